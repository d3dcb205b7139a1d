/*
 * Tests document-corner handling and the image filters on top of OpenCV. PolygonView orders four
 * corners and judges whether they form a valid shape. CropManager turns a contour or a border into
 * crop corners. The review and live crop helpers detect a page in a photo and write its corners
 * into the shared PolygonView. StartCropping saves the crop through the chosen filter, and
 * ImageEnhancement's filters are checked on small synthetic Mats. Config fields and
 * AutoCropSupport.autoCropCounter are static, so setUp resets them before every test.
 */
package com.evdalix.quickcapture.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.SparseArray;
import android.widget.FrameLayout;

import com.evdalix.quickcapture.sdk.views.ImageEnhancement;
import com.evdalix.quickcapture.sdk.views.PolygonView;
import com.evdalix.quickcapture.sdk.views.PolygonViewLive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CropRulesTest {

    static {
        // The native OpenCV library has to be loaded before any Mat, Imgproc or Imgcodecs call, so
        // it is loaded once when the class loads.
        System.loadLibrary("opencv_java4");
    }

    private Context context;
    private PolygonView polygonView;
    private AutoCropSupport.ReviewCropSupport review;

    @Before
    public void setUp() {
        HostSupport.resetConfig();
        // One test switches perspective correction off, so it is switched back on here for every
        // test.
        Config.CaptureSupport.PerspectiveCorrection = true;
        context = RuntimeEnvironment.getApplication();
        polygonView = new PolygonView(context);
        review = new AutoCropSupport().getReviewCropSupport();
        // The review helper writes its detected corners into this view, and the tests read them
        // back from it.
        review.SetPoligonView(polygonView);
        // The counter is static, so it is zeroed to keep each test's starting count independent of
        // test order.
        AutoCropSupport.autoCropCounter = 0;
    }

    /**
     * Pairs a flat x,y list into points, for example points(0, 0, 10, 0) gives (0,0) and (10,0).
     * An odd-length list throws ArrayIndexOutOfBoundsException on the last xy[i + 1].
     */
    private static List<PointF> points(float... xy) {
        List<PointF> points = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) {
            points.add(new PointF(xy[i], xy[i + 1]));
        }
        return points;
    }

    @Test
    public void pointsAreOrderedTopLeftTopRightBottomLeftBottomRight() {
        // The corners are given as BR, TL, BL, TR. Keys 0 to 3 must come back as TL, TR, BL, BR,
        // which is not the TL, TR, BR, BL order of HostSupport.PAGE.
        SparseArray<PointF> ordered = polygonView.getOrderedPoints(points(520, 690, 110, 140, 90, 650, 480, 110));
        assertEquals(new PointF(110, 140), ordered.get(0));
        assertEquals(new PointF(480, 110), ordered.get(1));
        assertEquals(new PointF(90, 650), ordered.get(2));
        assertEquals(new PointF(520, 690), ordered.get(3));
        assertTrue(polygonView.isValidShape(ordered));

        // The same corners with TL and TR swapped make the top edge cross itself, so the shape
        // must be rejected.
        SparseArray<PointF> crossed = new SparseArray<>();
        crossed.put(0, new PointF(480, 110));
        crossed.put(1, new PointF(110, 140));
        crossed.put(2, new PointF(90, 650));
        crossed.put(3, new PointF(520, 690));
        assertFalse(polygonView.isValidShape(crossed));
        SparseArray<PointF> upsideDown = polygonView.getOrderedPoints(points(0, 0, 10, 0, 0, 10, 10, 10));
        // Moving bottom-left to y = -5 puts it above the top edge of the square.
        upsideDown.put(2, new PointF(0, -5));
        assertFalse(polygonView.isValidShape(upsideDown));
    }

    @Test
    public void fallbackToTheBorderComesOnlyEveryFourthCall() {
        // The expected fallback corners lie 10 px inside this border: 57 + 10 = 67, 1023 - 10 =
        // 1013 and 1383 - 10 = 1373.
        Rect border = new Rect(57, 57, 1023, 1383);
        for (int call = 0; call < 3; call++) {
            // The first three calls must return null. Only the fourth gives corners, and the fifth
            // is null again.
            assertNull(AutoCropSupport.CropManager.fallbackCropPoints(border));
        }
        ArrayList<PointF> fallback = AutoCropSupport.CropManager.fallbackCropPoints(border);
        assertEquals(Arrays.asList(new PointF(67, 67), new PointF(1013, 67), new PointF(67, 1373), new PointF(1013, 1373)), fallback);
        assertNull(AutoCropSupport.CropManager.fallbackCropPoints(border));
    }

    @Test
    public void liveDetectionNeedsFortyPercentOfTheBorderArea() {
        Rect border = new Rect(0, 0, 1000, 1000);
        // The small square is 500 x 500 = 250,000, which is 25% of the 1,000,000 border area. That
        // is below the 40% that live mode needs, while review mode still accepts it.
        MatOfPoint small = new MatOfPoint(new Point(100, 100), new Point(600, 100), new Point(600, 600), new Point(100, 600));
        // By the shoelace formula this quad covers 486,100, or about 48.6% of the border, which is
        // enough for live mode.
        MatOfPoint large = new MatOfPoint(new Point(100, 100), new Point(800, 120), new Point(820, 800), new Point(90, 780));
        assertNull(AutoCropSupport.CropManager.computeCropPoints(small, border, true));
        assertNotNull(AutoCropSupport.CropManager.computeCropPoints(small, border, false));
        ArrayList<PointF> corners = AutoCropSupport.CropManager.computeCropPoints(large, border, true);
        // With perspective correction on, the contour's own corner (100,100) comes back as the
        // top-left point.
        assertEquals(new PointF(100, 100), polygonView.getOrderedPoints(corners).get(0));

        Config.CaptureSupport.PerspectiveCorrection = false;
        ArrayList<PointF> box = AutoCropSupport.CropManager.computeCropPoints(large, border, true);
        // With perspective correction off, the result is an axis-aligned box listed TL, TR, BR,
        // BL. It spans x 90 to 821 and y 100 to 801, one past the contour's largest x (820) and y
        // (800).
        assertEquals(Arrays.asList(new PointF(90, 100), new PointF(821, 100), new PointF(821, 801), new PointF(90, 801)), box);
    }

    @Test
    public void largestThresholdQuadIsTakenWhenNoEdgeIsSharp() throws Exception {
        // a white page filling the photo, fading over 150 px to a grey margin: too soft for Canny,
        // so the page is the thresholded quad, the first and largest one found
        int[] pixels = new int[600 * 800];
        // Builds a 600 x 800 grey ramp from 130 at the edge to 255 at 150 px inside. For example,
        // pixel (20, 400) is 20 px from the nearest edge, so its value is 130 + 125 * 20 / 150 =
        // 146.
        for (int y = 0; y < 800; y++) {
            for (int x = 0; x < 600; x++) {
                int inside = Math.min(Math.min(x, 599 - x), Math.min(y, 799 - y));
                int value = 130 + 125 * Math.min(inside, 150) / 150;
                pixels[y * 600 + x] = Color.rgb(value, value, value);
            }
        }
        Bitmap photo = Bitmap.createBitmap(pixels, 600, 800, Bitmap.Config.ARGB_8888);
        FrameLayout frame = new FrameLayout(context);
        frame.layout(0, 0, 600, 800);
        review.shapeDetection(photo, frame, new Rect(0, 0, 600, 800));
        // where the grey reaches the first threshold (141.7), 14 px in
        PointF topLeft = polygonView.getPoints().get(0);
        // In integer steps the value is 130 + 125 * 14 / 150 = 141 at 14 px and 142 at 15 px. The
        // 4 px tolerance covers where the threshold lands.
        assertEquals(14, topLeft.x, 4);
        assertEquals(14, topLeft.y, 4);

        // live detection on the same frame
        polygonView.setPoints(polygonView.getOrderedPoints(points(0, 0, 600, 0, 0, 800, 600, 800)));
        AutoCropSupport.LiveDetectCropSupport live = new AutoCropSupport().getLiveDetectCropSupport();
        // polygonView is passed as the second view, and the assertion afterwards reads its points.
        live.SetPoligonViews(new PolygonViewLive(context), polygonView);
        live.shapeDetectionLive(photo, 600, 800, new Rect(0, 0, 600, 800));
        assertEquals(14, polygonView.getPoints().get(0).x, 4);
    }

    /**
     * CropFilter is a static Config field, so it is set before StartCropping and stays set until
     * the next call or setUp. The file is named after the filter, and Imgcodecs.imread reads it
     * back as a BGR Mat.
     */
    private Mat crop(Bitmap photo, Config.CaptureSupport.CropImageFilterType filter) throws Exception {
        Config.CaptureSupport.CropFilter = filter;
        File out = new File(context.getFilesDir(), filter + ".jpg");
        review.StartCropping(out);
        return Imgcodecs.imread(out.getAbsolutePath());
    }

    @Test
    public void cropFiltersApplyTheirEnhancement() throws Exception {
        byte[] jpeg = HostSupport.documentPhoto();
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        FrameLayout frame = new FrameLayout(context);
        frame.layout(0, 0, 600, 800);
        review.shapeDetection(photo, frame, new Rect(0, 0, 600, 800));

        Mat plain = crop(photo, Config.CaptureSupport.CropImageFilterType.NONE);
        // val[0] is the mean of the blue channel, since imread gives BGR order.
        double plainMean = Core.mean(plain).val[0];
        // the page alone: light, as high as its shorter side (510)
        assertTrue(plainMean > 180);
        // The page's left edge runs from (110,140) to (90,650), about sqrt(20² + 510²) ≈ 510 px
        // long.
        assertEquals(510, plain.rows(), 15);
        // Both filters must raise the mean by more than 5 levels over the unfiltered crop.
        assertTrue(Core.mean(crop(photo, Config.CaptureSupport.CropImageFilterType.ENHANCE_COLOR)).val[0] > plainMean + 5);
        assertTrue(Core.mean(crop(photo, Config.CaptureSupport.CropImageFilterType.REMOVE_SHADOW)).val[0] > plainMean + 5);

        Mat xerox = crop(photo, Config.CaptureSupport.CropImageFilterType.XEROX_FILTER);
        Mat grey = new Mat();
        Imgproc.cvtColor(xerox, grey, Imgproc.COLOR_BGR2GRAY);
        Mat middleTones = new Mat();
        // Pixels between 60 and 195 count as middle tones, and fewer than 5% of all pixels may
        // fall in that range.
        Core.inRange(grey, new Scalar(60), new Scalar(195), middleTones);
        assertTrue(Core.countNonZero(middleTones) < grey.total() / 20);
    }

    @Test
    public void removeShadowBrightensTheLargestLightAreaByHalf() {
        // The grey-50 desk holds two grey-150 squares: one 60 x 60 (3,600 px) and one 10 x 10 (100
        // px).
        Mat page = new Mat(100, 100, CvType.CV_8UC3, new Scalar(50, 50, 50));
        Imgproc.rectangle(page, new Point(2, 2), new Point(61, 61), new Scalar(150, 150, 150), -1);
        Imgproc.rectangle(page, new Point(80, 80), new Point(89, 89), new Scalar(150, 150, 150), -1);
        Mat result = new ImageEnhancement().removeShadow(page);
        // the large area blends 150 with 150 x 1.3; the small one and the desk stay as they were
        assertEquals((150 + 195) / 2.0, result.get(30, 30)[0], 3);
        // (85,85) is inside the small square and (row 75, column 20) is on the desk.
        assertEquals(150, result.get(85, 85)[0], 3);
        assertEquals(50, result.get(75, 20)[0], 3);
    }

    @Test
    public void everyEnhancementFilterGivesAnImage() {
        // The Mat is 80 rows by 60 columns.
        Mat page = new Mat(80, 60, CvType.CV_8UC3, new Scalar(60, 50, 45));
        Imgproc.rectangle(page, new Point(10, 10), new Point(50, 70), new Scalar(230, 235, 235), -1);
        Imgproc.putText(page, "ab", new Point(15, 40), Imgproc.FONT_HERSHEY_SIMPLEX, 0.5, new Scalar(20, 20, 20));
        ImageEnhancement filters = new ImageEnhancement();

        // With 50, the result has half of the 80 rows, so 40.
        assertEquals(40, filters.resizeImage(page.clone(), 50).rows());
        List<Mat> results = Arrays.asList(filters.performPreprocessing(page.clone()), filters.preprocessForOCR(page.clone()),
                filters.convertToBlackAndWhite(page.clone()), filters.improveBrightnessAndReduceShadow(page.clone()),
                filters.enhanceColor(page.clone()), filters.enhanceBrightness(page.clone()), filters.enhanceContrast(page.clone()),
                filters.invertColors(page.clone()), filters.PerformImagePostProcessing(page.clone()), filters.removeShadow(page.clone()),
                filters.xeroxFilter(page.clone()), filters.EnhanceDocument(page.clone()), filters.simpleImageEnhancement(page.clone()));
        for (Mat result : results) {
            assertEquals(page.size(), result.size());
            // countNonZero only accepts a single channel, so the three-channel result is reshaped
            // to one channel first. The check fails only if every byte is zero.
            assertTrue(Core.countNonZero(result.reshape(1)) > 0);
        }
        Mat inverted = filters.invertColors(page.clone());
        // The background's first channel is 60, so it inverts to 195.
        assertEquals(255 - 60, inverted.get(0, 0)[0], 0);
        Mat input = page.clone();
        // simpleImageEnhancement hands back the very Mat it was given, not a copy.
        assertSame(input, filters.simpleImageEnhancement(input));
    }
}
