/*
 * Finds a four-cornered outline in a bitmap with OpenCV, puts its corners on a PolygonView, and
 * later cuts and straightens that region from the full-size image into a file. Detection scales
 * the bitmap to fit a view and keeps the full image in sourceMat, with the full-to-scaled height
 * ratio in imageRatio. It then searches each color channel with Canny edges and binary thresholds
 * for nearly rectangular quads through CropManager. The inner support classes share the outer
 * object's fields, while polygonView and autoCropCounter are static and shared by all instances. A
 * detection or GetScaledImage must run, and a polygon view must be set, before StartCropping.
 */
package com.evdalix.quickcapture.sdk;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;
import android.widget.FrameLayout;

import com.evdalix.quickcapture.sdk.views.ImageEnhancement;
import com.evdalix.quickcapture.sdk.views.PolygonView;
import com.evdalix.quickcapture.sdk.views.PolygonViewLive;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class AutoCropSupport {
    /**
     * Counts consecutive fallbackCropPoints calls. It is static, so every AutoCropSupport instance
     * shares one count, and a successful live detection resets it to zero.
     */
    public static int autoCropCounter = 0;
    /**
     * Static, so setting it through any support object replaces it for all instances.
     * computeCropPoints also reads it to order corners.
     */
    public static PolygonView polygonView;
    /**
     * Scratch image reused by every Canny, dilate and threshold step. Its size after the last step
     * also sets the area window used to pick a threshold quad.
     */
    public final Mat edgeMap = new Mat();
    public PolygonViewLive livePolygonView;
    /**
     * The full-size image in three-channel BGR, from which StartCropping cuts the polygon. Each
     * detection or GetScaledImage replaces it.
     */
    public Mat sourceMat;
    /**
     * Full-size height divided by scaled height, used to carry polygon points back to sourceMat
     * pixels. It is 0 until the first detection or GetScaledImage.
     */
    public float imageRatio;
    // Candidate contours found by the last detection; the first one is used for the crop
    public List<MatOfPoint> contourPoints;

    /**
     * Each call returns a new inner object, but the state lives in this outer object, so all of
     * them work on the same image, ratio and candidates.
     */
    public ReviewCropSupport getReviewCropSupport() {
        return new ReviewCropSupport();
    }

    public LiveDetectCropSupport getLiveDetectCropSupport() {
        return new LiveDetectCropSupport();
    }

    public float GetLastImageRatio() {
        return imageRatio;
    }

    public class ReviewCropSupport {
        /**
         * Writes the static field, so the view is shared by every instance and must be set before
         * any detection or crop.
         */
        public void SetPoligonView(PolygonView view) {
            polygonView = view;
        }

        /**
         * Nothing changes on the first three calls, because fallbackCropPoints returns null until
         * its counter passes 3. On the fourth call the corners are placed 10 px inside BorderRect.
         */
        public void ResetCropArea(Rect BorderRect) {
            ArrayList<PointF> pointfs = CropManager.fallbackCropPoints(BorderRect);
            if (pointfs != null) {
                SparseArray<PointF> orderedPoints = polygonView.getOrderedPoints(pointfs);
                LogPoints(orderedPoints);
                polygonView.setPoints(orderedPoints);
            }
        }

        /**
         * Scales the image to the crop frame's current size, detects the best quad in it and puts
         * that quad's corners on the polygon view. It returns the scaled bitmap for display. The
         * frame must already be laid out, since a zero width or height makes scaleBitmapToFit
         * throw.
         */
        public Bitmap shapeDetection(Bitmap originalBm, FrameLayout ImageCrop_frame, Rect BorderRect) throws IOException {
            Bitmap bitmap = CropManager.scaleBitmapToFit(originalBm, ImageCrop_frame.getWidth(), ImageCrop_frame.getHeight());
            Mat scaledMat = new Mat();
            sourceMat = new Mat();
            Utils.bitmapToMat(bitmap, scaledMat);
            Utils.bitmapToMat(originalBm, sourceMat);
            // Turns the four-channel RGBA Mat from bitmapToMat into three-channel BGR, the order
            // imwrite expects when StartCropping saves the crop.
            Imgproc.cvtColor(sourceMat, sourceMat, Imgproc.COLOR_RGB2BGR);
            // Example: a 4000x3000 bitmap fitted into a 1080x1920 frame becomes 1080x810, giving a
            // ratio of 3000 / 810 ≈ 3.70. Only heights are needed because the fit keeps the aspect
            // ratio.
            imageRatio = (float) (sourceMat.size().height / scaledMat.size().height);
            Mat blurredMat = new Mat();
            // A 9-pixel median blur removes fine texture and noise, so edges and thresholds follow
            // larger shapes.
            Imgproc.medianBlur(scaledMat, blurredMat, 9);
            Mat channelMat = new Mat(blurredMat.size(), CvType.CV_8U);
            contourPoints = new ArrayList<>();
            ArrayList<MatOfPoint> quadContours = new ArrayList<>();
            SparseArray<MatOfPoint> indexedQuads = new SparseArray<>();
            ArrayList<Integer> quadIndices = new ArrayList<>();
            // The blurred Mat is still RGBA, so channels 0, 1 and 2 are red, green and blue. Each
            // is copied alone into channelMat and searched separately.
            for (int channel = 0; channel < 3; channel++) {
                MatOfInt fromTo = new MatOfInt(channel, 0);
                List<Mat> sourceList = new ArrayList<>();
                sourceList.add(blurredMat);
                List<Mat> destList = new ArrayList<>();
                destList.add(channelMat);
                Core.mixChannels(sourceList, destList, fromTo);
                // Pass 0 runs Canny with low thresholds from 10 to 60 in steps of 10 and a high
                // threshold twice the low one, dilating the edges twice to close small gaps.
                // Passes 1 and 2 use plain binary thresholds instead.
                for (int pass = 0; pass < 3; pass++) {
                    if (pass == 0) {
                        int cannyThreshold = 10;
                        while (cannyThreshold <= 60) {
                            Imgproc.Canny(channelMat, edgeMap, cannyThreshold, cannyThreshold * 2);
                            Imgproc.dilate(edgeMap, edgeMap, new Mat(), new Point(-1.0d, -1.0d), 2);
                            // The key is channel plus threshold, from 10 (red at 10) to 62 (blue
                            // at 60), so keys from different steps never collide.
                            CropManager.collectQuadsByIndex(edgeMap, indexedQuads, channel + cannyThreshold, scaledMat, quadIndices);
                            cannyThreshold += 10;
                        }
                    } else {
                        // Pass 1 cuts at 200 - 175/3 ≈ 141.7 and pass 2 at 200 - 175/4 = 156.25.
                        // Pixels brighter than the cut become white and all others black.
                        Imgproc.threshold(channelMat, edgeMap, 200.0f - (175.0f / (pass + 2.0f)), 256.0d, Imgproc.THRESH_BINARY);
                        CropManager.collectQuads(edgeMap, quadContours, scaledMat);
                    }
                }
            }
            // Picks the largest key, so the Canny quad from the highest threshold wins, with ties
            // going to the later channel. For example, 60 + 0 = 60 beats 50 + 2 = 52.
            int maxIndex = -1;
            for (int index : quadIndices) {
                if (index > maxIndex) {
                    maxIndex = index;
                }
            }
            // maxIndex stays -1 when no Canny step found a quad, and then nothing is added here.
            if (maxIndex != -1) {
                contourPoints.add(indexedQuads.get(maxIndex));
            }
            int bestIndex = -1;
            MatOfPoint bestContour = new MatOfPoint();
            if (quadContours.size() != 0) {
                // Only threshold quads larger than half the edge map and smaller than all of it
                // qualify, and the largest one wins. For a 1080x810 image the area must fall
                // between 437,400 and 874,800.
                double maxArea = (edgeMap.size().height * edgeMap.size().width) / 2.0d;
                for (int j = 0; j < quadContours.size(); j++) {
                    double contourArea = Imgproc.contourArea(quadContours.get(j), false);
                    if (contourArea > maxArea && contourArea < edgeMap.size().height * edgeMap.size().width) {
                        bestIndex = j;
                        maxArea = contourArea;
                    }
                }
                if (quadContours.size() <= 0 || bestIndex < 0) {
                    // With no qualifying quad, the whole scaled image stands in, with corners in
                    // the order top-left, top-right, bottom-left, bottom-right.
                    ArrayList<Point> corners = new ArrayList<>();
                    corners.add(new Point(0.0d, 0.0d));
                    corners.add(new Point(scaledMat.size().width, 0.0d));
                    corners.add(new Point(0.0d, scaledMat.size().height));
                    corners.add(new Point(scaledMat.size().width, scaledMat.size().height));
                    bestContour.fromList(corners);
                } else {
                    bestContour = quadContours.get(bestIndex);
                }
            } else {
                // Reached only with an empty quadContours, so the loop is skipped and the
                // full-image rectangle below is built.
                double maxArea = -1.0d;
                for (int j = 0; j < quadContours.size(); j++) {
                    double contourArea2 = Imgproc.contourArea(quadContours.get(j), false);
                    if (contourArea2 > maxArea && contourArea2 < edgeMap.size().height * edgeMap.size().width) {
                        bestIndex = j;
                        maxArea = contourArea2;
                    }
                }
                if (quadContours.size() > 0) {
                    bestContour = quadContours.get(bestIndex);
                } else {
                    ArrayList<Point> corners = new ArrayList<>();
                    corners.add(new Point(0.0d, 0.0d));
                    corners.add(new Point(scaledMat.size().width, 0.0d));
                    corners.add(new Point(0.0d, scaledMat.size().height));
                    corners.add(new Point(scaledMat.size().width, scaledMat.size().height));
                    bestContour.fromList(corners);
                }
            }
            // The resulting order is: the top Canny quad if one exists, then the chosen threshold
            // quad or full-image rectangle, then every other Canny and threshold quad.
            contourPoints.add(bestContour);
            // A key that appears several times in quadIndices appends the same map entry several
            // times.
            for (int index : quadIndices) {
                if (index != maxIndex) {
                    contourPoints.add(indexedQuads.get(index));
                }
            }
            for (int j = 0; j < quadContours.size(); j++) {
                if (j != bestIndex) {
                    contourPoints.add(quadContours.get(j));
                }
            }
            // Only this first candidate drives the polygon; the rest stay in contourPoints.
            MatOfPoint firstContour = contourPoints.get(0);
            if (firstContour == null) {
                ArrayList<PointF> pointfs = CropManager.fallbackCropPoints(BorderRect);
                if (pointfs != null) {
                    SparseArray<PointF> orderedPoints = polygonView.getOrderedPoints(pointfs);
                    LogPoints(orderedPoints);
                    polygonView.setPoints(orderedPoints);
                }
                scaledMat.release();
                return bitmap;
            }
            // Passing false means no size floor, so even the full-image rectangle can become the
            // polygon.
            ArrayList<PointF> cropPoints = CropManager.computeCropPoints(firstContour, BorderRect, false);
            if (cropPoints != null) {
                SparseArray<PointF> orderedPoints2 = polygonView.getOrderedPoints(cropPoints);
                LogPoints(orderedPoints2);
                polygonView.setPoints(orderedPoints2);
            }
            scaledMat.release();
            return bitmap;
        }

        /**
         * Scales each of the four ordered corners by the last image ratio into sourceMat pixels
         * and logs them. requireNonNull throws NullPointerException if any of keys 0 to 3 is
         * missing.
         */
        public void LogPoints(SparseArray<PointF> orderedPoints)
        {
            float x1 = 0, x2 = 0, x3 = 0, x4 = 0;
            float y1 = 0, y2 = 0, y3 = 0, y4 = 0;

            float tempratio = GetLastImageRatio();
            x1 = Objects.requireNonNull(orderedPoints.get(0)).x * tempratio;
            x2 = Objects.requireNonNull(orderedPoints.get(1)).x * tempratio;
            x3 = Objects.requireNonNull(orderedPoints.get(2)).x * tempratio;
            x4 = Objects.requireNonNull(orderedPoints.get(3)).x * tempratio;
            y1 = Objects.requireNonNull(orderedPoints.get(0)).y * tempratio;
            y2 = Objects.requireNonNull(orderedPoints.get(1)).y * tempratio;
            y3 = Objects.requireNonNull(orderedPoints.get(2)).y * tempratio;
            y4 = Objects.requireNonNull(orderedPoints.get(3)).y * tempratio;
            Log.d("QC_CameraHelper", "LogPoints - Area (" + x1 + "," + y1 + "," + x2 + "," + y2 + "," + x3 + "," + y3 + "," + x4 + "," + y4 + ") - Ratio- " +
                    tempratio);
        }

        /**
         * Reads the polygon as it stands now, including any user edits, and scales keys 0 to 3
         * into sourceMat pixels as top-left, top-right, bottom-left and bottom-right. It warps
         * that quadrilateral into an upright rectangle, applies the configured filter and writes
         * the result to croppedImageFile in the format chosen by its extension.
         */
        public void StartCropping(File croppedImageFile) {
            SparseArray<PointF> pointsToCrop = polygonView.getPoints();
            float actualTL_X=0,actualTR_X=0,actualBL_X=0,actualBR_X=0,actualTL_y=0,actualTR_y=0, actualBL_y=0,actualBR_y=0;
            float ratio=GetLastImageRatio();
            actualTL_X = Objects.requireNonNull(pointsToCrop.get(0)).x * ratio;
            actualTR_X = Objects.requireNonNull(pointsToCrop.get(1)).x * ratio;
            actualBL_X = Objects.requireNonNull(pointsToCrop.get(2)).x * ratio;
            actualBR_X = Objects.requireNonNull(pointsToCrop.get(3)).x * ratio;
            actualTL_y = Objects.requireNonNull(pointsToCrop.get(0)).y * ratio;
            actualTR_y = Objects.requireNonNull(pointsToCrop.get(1)).y * ratio;
            actualBL_y = Objects.requireNonNull(pointsToCrop.get(2)).y * ratio;
            actualBR_y = Objects.requireNonNull(pointsToCrop.get(3)).y * ratio;
            Mat source = sourceMat;
            Mat output ;

            // Compute the final width and height of the polygon
            int width1 = (int)Math.sqrt(Math.pow((actualBR_X - actualBL_X), 2) + Math.pow((actualBR_y - actualBL_y), 2));
            int width2 = (int)Math.sqrt(Math.pow((actualTR_X - actualTL_X), 2) + Math.pow((actualTR_y - actualTL_y), 2));
            // height1 measures the right edge and height2 the left edge.
            int height1 = (int)Math.sqrt(Math.pow((actualTR_X - actualBR_X), 2) + Math.pow((actualTR_y - actualBR_y), 2));
            int height2 = (int)Math.sqrt(Math.pow((actualTL_X - actualBL_X), 2) + Math.pow((actualTL_y - actualBL_y), 2));
            // Takes the shorter of each pair of opposite edges. With a top edge of 1000 px and a
            // bottom edge of 980 px, the output is 980 px wide.
            int maxWidth = Math.min(width1, width2);
            int maxHeight = Math.min(height1, height2);
            // A three-channel 8-bit Mat, matching the BGR sourceMat that the warp reads.
            output = Mat.zeros(maxHeight, maxWidth, CvType.CV_8UC3);
            ArrayList<Point> source_points = new ArrayList<>();
            ArrayList<Point> dest_points = new ArrayList<>();
            // The target corners follow the polygon's key order, top-left, top-right, bottom-left,
            // bottom-right. The minus one places the far corners on the last pixel.
            source_points.add(new Point(0, 0));
            source_points.add(new Point(maxWidth - 1, 0));
            source_points.add(new Point(0, maxHeight - 1));
            source_points.add(new Point(maxWidth - 1, maxHeight - 1));
            dest_points.add(new Point(actualTL_X, actualTL_y));
            dest_points.add(new Point(actualTR_X, actualTR_y));
            dest_points.add(new Point(actualBL_X, actualBL_y));
            dest_points.add(new Point(actualBR_X, actualBR_y));
            MatOfPoint2f source_mat ;
            MatOfPoint2f dest_mat ;
            source_mat = new MatOfPoint2f();
            source_mat.fromList(source_points);
            dest_mat = new MatOfPoint2f();
            dest_mat.fromList(dest_points);
            // The polygon points are the source and the rectangle is the target, so the matrix
            // maps image pixels into the upright output.
            Mat transformation = Imgproc.getPerspectiveTransform(dest_mat, source_mat);

            // The size comes from the zero Mat made above, so the warp fills exactly maxWidth by
            // maxHeight.
            Imgproc.warpPerspective(source, output, transformation, output.size());
            // Each matching filter branch replaces output with the Mat the filter returns; only
            // the branch equal to CropFilter runs.
            if (Config.CaptureSupport.CropFilter != Config.CaptureSupport.CropImageFilterType.NONE) {


                ImageEnhancement imageFilter = new ImageEnhancement();
                if (Config.CaptureSupport.CropFilter == Config.CaptureSupport.CropImageFilterType.REMOVE_SHADOW) {
                    output = imageFilter.removeShadow(output);
                }
                if (Config.CaptureSupport.CropFilter == Config.CaptureSupport.CropImageFilterType.XEROX_FILTER) {
                    output = imageFilter.xeroxFilter(output);
                }

                if (Config.CaptureSupport.CropFilter == Config.CaptureSupport.CropImageFilterType.ENHANCE_COLOR) {
                    output = imageFilter.simpleImageEnhancement(output);
                }

            }
            Imgcodecs.imwrite(croppedImageFile.getAbsolutePath(), output);

            // Only output is freed; sourceMat stays allocated, so StartCropping can run again on
            // the same image.
            output.release();
        }
    }

    public class LiveDetectCropSupport {

        /**
         * Sets both views. polygonView is the static shared one, while livePolygonView belongs to
         * this outer object.
         */
        public void SetPoligonViews(PolygonViewLive liveView, PolygonView view) {
            livePolygonView = liveView;
            polygonView = view;
        }

        /**
         * Prepares sourceMat and imageRatio for StartCropping without any detection, leaving the
         * polygon as it is. The scaled Mat is needed only for its height and is released at once.
         */
        public Bitmap GetScaledImage(Bitmap originalBm, int Width, int Height) {
            Bitmap bitmap = CropManager.scaleBitmapToFit(originalBm, Width, Height);
            Mat mat = new Mat();
            sourceMat = new Mat();

            Utils.bitmapToMat(bitmap, mat);
            Utils.bitmapToMat(originalBm, sourceMat);
            Imgproc.cvtColor(sourceMat, sourceMat, Imgproc.COLOR_RGB2BGR);
            imageRatio = (float) (sourceMat.size().height / mat.size().height);
            mat.release();
            return bitmap;
        }

        /**
         * The same search as the review detection, but it releases the previous sourceMat first
         * and frees its working Mats. It also requires the found box to cover 40% of BorderRect
         * and copies the corners onto both the live and review polygons.
         */
        public Bitmap shapeDetectionLive(Bitmap originalBm, int Width, int Height, Rect BorderRect) throws IOException {
            Bitmap bitmap = CropManager.scaleBitmapToFit(originalBm, Width, Height);
            Mat scaledMat = new Mat();
            if (sourceMat != null) {
                sourceMat.release();
            }
            sourceMat = new Mat();

            Utils.bitmapToMat(bitmap, scaledMat);
            Utils.bitmapToMat(originalBm, sourceMat);
            Imgproc.cvtColor(sourceMat, sourceMat, Imgproc.COLOR_RGB2BGR);
            imageRatio = (float) (sourceMat.size().height / scaledMat.size().height);
            Mat blurredMat = new Mat();
            Imgproc.medianBlur(scaledMat, blurredMat, 9);
            Mat channelMat = new Mat(blurredMat.size(), CvType.CV_8U);
            contourPoints = new ArrayList<>();
            ArrayList<MatOfPoint> quadContours = new ArrayList<>();
            SparseArray<MatOfPoint> indexedQuads = new SparseArray<>();
            ArrayList<Integer> quadIndices = new ArrayList<>();
            for (int channel = 0; channel < 3; channel++) {
                MatOfInt fromTo = new MatOfInt(channel, 0);
                List<Mat> sourceList = new ArrayList<>();
                sourceList.add(blurredMat);
                List<Mat> destList = new ArrayList<>();
                destList.add(channelMat);
                Core.mixChannels(sourceList, destList, fromTo);
                for (int pass = 0; pass < 3; pass++) {
                    if (pass == 0) {
                        int cannyThreshold = 10;
                        while (cannyThreshold <= 60) {
                            Imgproc.Canny(channelMat, edgeMap, cannyThreshold, cannyThreshold * 2);
                            Imgproc.dilate(edgeMap, edgeMap, new Mat(), new Point(-1.0d, -1.0d), 2);
                            CropManager.collectQuadsByIndex(edgeMap, indexedQuads, channel + cannyThreshold, scaledMat, quadIndices);
                            cannyThreshold += 10;
                        }
                    } else {
                        Imgproc.threshold(channelMat, edgeMap, 200.0f - (175.0f / (pass + 2.0f)), 256.0d, Imgproc.THRESH_BINARY);
                        CropManager.collectQuads(edgeMap, quadContours, scaledMat);
                    }
                }
            }
            // Freed here, since only edgeMap and scaledMat are used after this point.
            blurredMat.release();
            channelMat.release();
            int maxIndex = -1;
            for (int index : quadIndices) {
                if (index > maxIndex) {
                    maxIndex = index;
                }
            }
            if (maxIndex != -1) {
                contourPoints.add(indexedQuads.get(maxIndex));
            }
            int bestIndex = -1;
            MatOfPoint bestContour = new MatOfPoint();
            if (quadContours.size() != 0) {
                double maxArea = (edgeMap.size().height * edgeMap.size().width) / 2.0d;
                for (int j = 0; j < quadContours.size(); j++) {
                    double contourArea = Imgproc.contourArea(quadContours.get(j), false);
                    if (contourArea > maxArea && contourArea < edgeMap.size().height * edgeMap.size().width) {
                        bestIndex = j;
                        maxArea = contourArea;
                    }
                }
                if (quadContours.size() <= 0 || bestIndex < 0) {
                    ArrayList<Point> corners = new ArrayList<>();
                    corners.add(new Point(0.0d, 0.0d));
                    corners.add(new Point(scaledMat.size().width, 0.0d));
                    corners.add(new Point(0.0d, scaledMat.size().height));
                    corners.add(new Point(scaledMat.size().width, scaledMat.size().height));
                    bestContour.fromList(corners);
                } else {
                    bestContour = quadContours.get(bestIndex);
                    contourPoints.add(bestContour);
                }
            } else {
                double maxArea = -1.0d;
                for (int j = 0; j < quadContours.size(); j++) {
                    double contourArea2 = Imgproc.contourArea(quadContours.get(j), false);
                    if (contourArea2 > maxArea && contourArea2 < edgeMap.size().height * edgeMap.size().width) {
                        bestIndex = j;
                        maxArea = contourArea2;
                    }
                }
                if (quadContours.size() > 0) {
                    bestContour = quadContours.get(bestIndex);
                    contourPoints.add(bestContour);
                } else {
                    ArrayList<Point> corners = new ArrayList<>();
                    corners.add(new Point(0.0d, 0.0d));
                    corners.add(new Point(scaledMat.size().width, 0.0d));
                    corners.add(new Point(0.0d, scaledMat.size().height));
                    corners.add(new Point(scaledMat.size().width, scaledMat.size().height));
                    bestContour.fromList(corners);
                }
            }
            contourPoints.add(bestContour);
            for (int index : quadIndices) {
                if (index != maxIndex) {
                    contourPoints.add(indexedQuads.get(index));
                }
            }
            for (int j = 0; j < quadContours.size(); j++) {
                if (j != bestIndex) {
                    contourPoints.add(quadContours.get(j));
                }
            }

            MatOfPoint firstContour;
            if (contourPoints.isEmpty()) {
                firstContour = null;
            } else {
                firstContour = contourPoints.get(0);
            }
            if (firstContour == null) {
                ArrayList<PointF> pointfs = CropManager.fallbackCropPoints(BorderRect);
                if (pointfs != null) {
                    SparseArray<PointF> orderedPoints = polygonView.getOrderedPoints(pointfs);
                    livePolygonView.setPoints(orderedPoints);
                    polygonView.setPoints(orderedPoints);
                }
                scaledMat.release();
                return bitmap;
            } else {
                // Passing true makes computeCropPoints return null when the clamped box covers
                // less than 40% of BorderRect.
                ArrayList<PointF> cropPoints = CropManager.computeCropPoints(firstContour, BorderRect, true);
                // A miss leaves both polygons unchanged until the fourth consecutive miss, when
                // fallbackCropPoints supplies the inset border rectangle.
                if (cropPoints == null) {
                    ArrayList<PointF> pointfs = CropManager.fallbackCropPoints(BorderRect);
                    if (pointfs != null) {
                        SparseArray<PointF> orderedPoints = polygonView.getOrderedPoints(pointfs);
                        livePolygonView.setPoints(orderedPoints);
                        polygonView.setPoints(orderedPoints);
                    }
                } else {
                    // A hit resets the miss counter, so a fallback needs four misses in a row.
                    autoCropCounter = 0;
                    SparseArray<PointF> orderedPoints2 = polygonView.getOrderedPoints(cropPoints);
                    // Both views receive the same ordered points, so the review polygon already
                    // matches what the live one shows.
                    livePolygonView.setPoints(orderedPoints2);
                    polygonView.setPoints(orderedPoints2);
                }
                scaledMat.release();
                return bitmap;
            }
        }


        /**
         * this detects the edges of the image and sets the detection polygon points
         *
         * @param originalBitmap - the image as bitmap to be detected
         * @param SupportingViewWidth - width to scale the image to
         * @param SupportingViewHeight - height to scale the image to
         * @param BorderRect - The rect of the cameraView.. used to reset polygon points if needed
         */
        public Bitmap shapeDetection(Bitmap originalBitmap, int SupportingViewWidth, int SupportingViewHeight, Rect BorderRect) throws IOException {

            // Throws IllegalArgumentException when either view dimension is zero or less.
            Bitmap scaledBitmap = CropManager.scaleBitmapToFit(originalBitmap, SupportingViewWidth, SupportingViewHeight);

            // keep ratio of src vs. scaled
            Mat scaledMat = new Mat();
            sourceMat = new Mat();

            // convert orig & scaled bitmap to Mat object
            Utils.bitmapToMat(scaledBitmap, scaledMat);
            Utils.bitmapToMat(originalBitmap, sourceMat);

            // convert the color channel order of the source
            Imgproc.cvtColor(sourceMat, sourceMat, Imgproc.COLOR_RGB2BGR);

            // calculate the difference between the source and scaled images
            // so we can use this to transpose the polygon detected shape to source image
            imageRatio = (float) (sourceMat.size().height / scaledMat.size().height);

            Mat img_Blur = new Mat();
            Imgproc.medianBlur(scaledMat, img_Blur, 9);
            Mat gray0 = new Mat(img_Blur.size(), CvType.CV_8U);
            int lowThreshold;
            // Canny's high threshold is this multiple of the low one.
            int ratio = 2;
            contourPoints = new ArrayList<>(); // empty list
            ArrayList<MatOfPoint> relaxedRect = new ArrayList<>();
            SparseArray<MatOfPoint> relaxedPositiveRects = new SparseArray<>();
            ArrayList<Integer> relaxedPositiveRectScores = new ArrayList<>();

            for (int c = 0; c < 3; c++) {
                MatOfInt fromTo = new MatOfInt(c, 0);

                List<Mat> sources_img = new ArrayList<>();
                sources_img.add(img_Blur);
                List<Mat> dsts_img = new ArrayList<>();
                dsts_img.add(gray0);
                Core.mixChannels(sources_img, dsts_img, fromTo);

                for (int l = 0; l < 3; l++) {
                    if (l == 0) {
                        for (lowThreshold = 10; lowThreshold <= 60; lowThreshold += 10) {
                            Imgproc.Canny(gray0, edgeMap, lowThreshold, lowThreshold * ratio);
                            Imgproc.dilate(edgeMap, edgeMap, new Mat(), new Point(-1.0D, -1.0D), 2);
                            // Keys follow the same scheme as the review search, c + lowThreshold,
                            // from 10 to 62.
                            CropManager.collectQuadsByIndex(edgeMap, relaxedPositiveRects, c + lowThreshold, scaledMat, relaxedPositiveRectScores);
                        }
                    } else {
                        // 175.0F makes this a float division, giving cuts of about 141.7 for l = 1
                        // and 156.25 for l = 2.
                        Imgproc.threshold(gray0, edgeMap, 200.0F - 175.0F / (l + 2), 256.0D, Imgproc.THRESH_BINARY);
                        CropManager.collectQuads(edgeMap, relaxedRect, scaledMat);
                    }
                }
            }

            // find the highest score among the Canny based rectangles
            int maxScore = -1;
            // Keys are at least 10, so maxScore stays -1 only when no Canny step found a quad.
            for(Integer i : relaxedPositiveRectScores)
                if(i > maxScore)
                    maxScore = i;

            // Get contour with the max score
            if(maxScore != -1){
                contourPoints.add(relaxedPositiveRects.get(maxScore));
            }

            // pick the largest threshold based rectangle

            int rectSize = -1;
            MatOfPoint maxContour = new MatOfPoint();
            if (relaxedRect.size() != 0) {
                // Only a quad whose area lies between half and all of edgeMap can replace the
                // full-image rectangle.
                double max_area = edgeMap.size().height * edgeMap.size().width / 2;
                for (int i = 0; i < relaxedRect.size(); i++) {
                    double contour_area = Imgproc.contourArea(relaxedRect.get(i), false);

                    if (contour_area > max_area && contour_area < edgeMap.size().height * edgeMap.size().width) {
                        max_area = contour_area ;
                        rectSize = i;
                    }
                }

                if (relaxedRect.size() > 0 && rectSize >= 0) {
                    maxContour = relaxedRect.get(rectSize);
                    contourPoints.add(maxContour);

                } else {
                    ArrayList<Point> defaultCorners = new ArrayList<>();
                    defaultCorners.add(new Point(0.0D, 0.0D));
                    defaultCorners.add(new Point(scaledMat.size().width, 0.0D));
                    defaultCorners.add(new Point(0.0D, scaledMat.size().height));
                    defaultCorners.add(new Point(scaledMat.size().width, scaledMat.size().height));
                    maxContour.fromList(defaultCorners);
                }
            } else {
                // Entered only with an empty relaxedRect, so this branch always ends with the
                // full-image rectangle.
                double max_area = -1.0D;
                for (int i = 0; i < relaxedRect.size(); i++) {
                    double contour_area = Imgproc.contourArea(relaxedRect.get(i), false);
                    if (contour_area > max_area && contour_area < edgeMap.size().height * edgeMap.size().width) {
                        max_area = contour_area;
                        rectSize = i;
                    }
                }

                if (relaxedRect.size() > 0) {
                    maxContour = relaxedRect.get(rectSize);
                    contourPoints.add(maxContour);

                } else {
                    ArrayList<Point> defaultCorners = new ArrayList<>();
                    defaultCorners.add(new Point(0.0D, 0.0D));
                    defaultCorners.add(new Point(scaledMat.size().width, 0.0D));
                    defaultCorners.add(new Point(0.0D, scaledMat.size().height));
                    defaultCorners.add(new Point(scaledMat.size().width, scaledMat.size().height));
                    maxContour.fromList(defaultCorners);
                }
            }

            contourPoints.add(maxContour); // acts like a dummy shape to avoid a null pointer

            // Every Canny quad except the top-scoring key is appended, once for each time its key
            // was recorded.
            for(Integer i : relaxedPositiveRectScores)
                if(i != maxScore){
                    contourPoints.add(relaxedPositiveRects.get(i));
                }

            for (int i = 0; i < relaxedRect.size(); i++) {
                // dont check the largest shape
                if(i != rectSize)
                    contourPoints.add(relaxedRect.get(i));
            }

            // The top Canny quad comes first when one exists; otherwise the chosen threshold quad
            // or the full-image rectangle does.
            MatOfPoint maxFirstContour = contourPoints.isEmpty() ? null : contourPoints.get(0);

            if (maxFirstContour == null) {
                // get corners
                ArrayList<PointF> defaultPoints = CropManager.fallbackCropPoints(BorderRect);

                if(defaultPoints != null) {
                    // reset polygon points
                    SparseArray<PointF> points = polygonView.getOrderedPoints(defaultPoints);

                    // set points on the live polygon
                    livePolygonView.setPoints(points);

                    // set points on review polygon in case
                    // the next click is capture
                    polygonView.setPoints(points);
                }

                scaledMat.release();
                return scaledBitmap;
            }

            // Passing true enforces the 40% floor against BorderRect.
            ArrayList<PointF> points = CropManager.computeCropPoints(maxFirstContour, BorderRect, true);

            if (points == null) {
                // get corners
                ArrayList<PointF> defaultPoints = CropManager.fallbackCropPoints(BorderRect);

                if(defaultPoints != null) {
                    // reset polygon points
                    SparseArray<PointF> pointsP = polygonView.getOrderedPoints(defaultPoints);

                    // set points on the live polygon
                    livePolygonView.setPoints(pointsP);

                    // set points on review polygon in case
                    // the next click is capture
                    polygonView.setPoints(pointsP);
                }

                scaledMat.release();
                return scaledBitmap;
            }

            // reset the polygon
            autoCropCounter = 0;

            // reset polygon points
            SparseArray<PointF> pointsP = polygonView.getOrderedPoints(points);

            // set points on the live polygon
            livePolygonView.setPoints(pointsP);

            // set points on review polygon in case
            // the next click is capture
            polygonView.setPoints(pointsP);

            scaledMat.release();
            return scaledBitmap;
        }
    }

    /**
     * Static helpers shared by all detection paths. computeCropPoints reads the outer static
     * polygonView, so a view must be set before it runs with perspective correction on.
     */
    public static class CropManager {

        /**
         * Returns null on the first three calls after a reset, then on the fourth call the inset
         * border rectangle, after which the counter resets. Example: with BorderRect
         * (0,0,1080,1440), the fourth call gives (10,10), (1070,10), (10,1430), (1070,1430), in
         * the order top-left, top-right, bottom-left, bottom-right.
         */
        public static ArrayList<PointF> fallbackCropPoints(Rect BorderRect) {
            ArrayList<PointF> cropPoints = new ArrayList<>();
            // Only fall back to the border area after more than three consecutive calls
            autoCropCounter++;
            if (autoCropCounter > 3) {
                cropPoints.add(new PointF(BorderRect.left + 10.0f, BorderRect.top + 10.0f));
                cropPoints.add(new PointF(BorderRect.right - 10.0f, BorderRect.top + 10.0f));
                cropPoints.add(new PointF(BorderRect.left + 10.0f, BorderRect.bottom - 10.0f));
                cropPoints.add(new PointF(BorderRect.right - 10.0f, BorderRect.bottom - 10.0f));
                autoCropCounter = 0;
            } else {
                cropPoints = null;
            }
            return cropPoints;
        }

        /**
         * Turns a contour into four crop points within BorderRect. Either it uses the contour's
         * bounding box clamped to BorderRect, or it orders the contour's own four corners with
         * polygonView and clamps them to that box. The contour needs at least four points, since
         * indices 0 to 3 are read for logging.
         */
        public static ArrayList<PointF> computeCropPoints(MatOfPoint contour, Rect BorderRect, Boolean applyMinArea) {
            Point[] computedPoints = contour.toArray();
            ArrayList<PointF> cropPoints = new ArrayList<>();
            Log.d("AutoCrop", " X-Cordinate (" + computedPoints[0].x + "," + computedPoints[1].x + "," + computedPoints[2].x + "," + computedPoints[3].x + ")");
            Log.d("AutoCrop", " Y-Cordinate (" + computedPoints[0].y + "," + computedPoints[1].y + "," + computedPoints[2].y + "," + computedPoints[3].y + ")");
            org.opencv.core.Rect boundingRect = Imgproc.boundingRect(contour);
            Log.d("AutoCrop", " Rect (" + boundingRect.x + "," + boundingRect.y + "," + (boundingRect.x + boundingRect.width) + "," + (boundingRect.y + boundingRect.height) + ")");
            // Any side of the bounding box that lies outside BorderRect is pulled onto its edge.
            int top = boundingRect.y;
            int bottom = boundingRect.y + boundingRect.height;
            int left = boundingRect.x;
            int right = boundingRect.x + boundingRect.width;
            if (top < BorderRect.top) {
                top = BorderRect.top;
            }
            if (bottom > BorderRect.bottom) {
                bottom = BorderRect.bottom;
            }
            if (left < BorderRect.left) {
                left = BorderRect.left;
            }
            if (right > BorderRect.right) {
                right = BorderRect.right;
            }
            // Example: a 1000x1500 BorderRect gives a floor of 600,000, so a clamped 700x800 box
            // of 560,000 returns null. applyMinArea is a Boolean, so passing null throws on
            // unboxing.
            if (applyMinArea && ((right - left) * (bottom - top)) < (((BorderRect.right - BorderRect.left) * (BorderRect.bottom - BorderRect.top)) * 0.4d)) {
                return null;
            }
            // Without perspective correction, the box corners come in the order top-left,
            // top-right, bottom-right, bottom-left.
            if (!Config.CaptureSupport.PerspectiveCorrection) {
                cropPoints.add(new PointF(left, top));
                cropPoints.add(new PointF(right, top));
                cropPoints.add(new PointF(right, bottom));
                cropPoints.add(new PointF(left, bottom));
            } else {
                cropPoints.add(new PointF((float) computedPoints[0].x, (float) computedPoints[0].y));
                cropPoints.add(new PointF((float) computedPoints[1].x, (float) computedPoints[1].y));
                cropPoints.add(new PointF((float) computedPoints[2].x, (float) computedPoints[2].y));
                cropPoints.add(new PointF((float) computedPoints[3].x, (float) computedPoints[3].y));
                // Needs the static polygonView to be set; keys 0 to 3 of the result are read
                // below.
                SparseArray<PointF> orderedPoints = polygonView.getOrderedPoints(cropPoints);
                float x1 = 0, x2 = 0, x3 = 0, x4 = 0;
                float y1 = 0, y2 = 0, y3 = 0, y4 = 0;
                x1 = Objects.requireNonNull(orderedPoints.get(0)).x;
                x2 = Objects.requireNonNull(orderedPoints.get(1)).x;
                x3 = Objects.requireNonNull(orderedPoints.get(2)).x;
                x4 = Objects.requireNonNull(orderedPoints.get(3)).x;
                y1 = Objects.requireNonNull(orderedPoints.get(0)).y;
                y2 = Objects.requireNonNull(orderedPoints.get(1)).y;
                y3 = Objects.requireNonNull(orderedPoints.get(2)).y;
                y4 = Objects.requireNonNull(orderedPoints.get(3)).y;

                Log.d("AutoCrop", " X-getOrderedPoints (" + x1 + "," + x2 + "," + x3 + "," + x4 + ")");
                Log.d("AutoCrop", " Y-getOrderedPoints (" + y1 + "," + y2 + "," + y3 + "," + y4 + ")");
                // Keys 0 and 2 may not sit left of the box and keys 1 and 3 not right of it; keys
                // 0 and 1 may not sit above it and keys 2 and 3 not below. This matches top-left,
                // top-right, bottom-left, bottom-right.
                if (x1 < left) {
                    x1 = left;
                }
                if (x3 < left) {
                    x3 = left;
                }
                if (x2 > right) {
                    x2 = right;
                }
                if (x4 > right) {
                    x4 = right;
                }
                if (y1 < top) {
                    y1 = top;
                }
                if (y2 < top) {
                    y2 = top;
                }
                if (y3 > bottom) {
                    y3 = bottom;
                }
                if (y4 > bottom) {
                    y4 = bottom;
                }
                // Rebuilt in key order 0 to 3 from the clamped values.
                ArrayList<PointF> clampedPoints = new ArrayList<>();
                clampedPoints.add(new PointF(x1, y1));
                clampedPoints.add(new PointF(x2, y2));
                clampedPoints.add(new PointF(x3, y3));
                clampedPoints.add(new PointF(x4, y4));
                cropPoints = clampedPoints;
            }
            return cropPoints;
        }

        /**
         * Finds all contours in the edge map and simplifies each one. It keeps convex quads that
         * are large enough and nearly right-angled, storing each under the given key and recording
         * that key in indices.
         */
        public static void collectQuadsByIndex(Mat edges, SparseArray<MatOfPoint> quadsByIndex, int index, Mat referenceMat, ArrayList<Integer> indices) {
            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat();
            // RETR_TREE returns inner as well as outer contours, so nested outlines can both
            // become candidates.
            Imgproc.findContours(edges, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);
            MatOfPoint2f approx = new MatOfPoint2f();
            for (int j = 0; j < contours.size(); j++) {
                MatOfPoint2f contour2f = new MatOfPoint2f();
                contour2f.fromArray(contours.get(j).toArray());
                // The tolerance is 3% of the closed perimeter, so a contour 2000 px around may
                // shift up to 60 px when simplified.
                Imgproc.approxPolyDP(contour2f, approx, Imgproc.arcLength(contour2f, true) * 0.03d, true);
                MatOfPoint quad = new MatOfPoint();
                quad.fromArray(approx.toArray());
                // A quad needs exactly four vertices, an area above one twenty-fifth of the
                // reference image, and a convex shape. For 1080x810 that area is 216 x 162 =
                // 34,992.
                if (approx.total() == 4 && Math.abs(Imgproc.contourArea(approx)) > (referenceMat.size().width / 5.0d) * (referenceMat.size().height / 5.0d) && Imgproc.isContourConvex(quad)) {
                    // Largest cosine of the corner angles; small values mean nearly right angles
                    double maxCosine = 0.0d;
                    // For k from 2 to 4, this measures the angle at vertex k - 1 between neighbors
                    // k % 4 and k - 2, so vertices 1, 2 and 3 are checked. The 1e-10 keeps a
                    // zero-length edge from dividing by zero.
                    for (int k = 2; k < 5; k++) {
                        Point point = approx.toArray()[k % 4];
                        Point point2 = approx.toArray()[k - 2];
                        Point point3 = approx.toArray()[k - 1];
                        double dx1 = point.x - point3.x;
                        double dy1 = point.y - point3.y;
                        double dx2 = point2.x - point3.x;
                        double dy2 = point2.y - point3.y;
                        double dx2Sq = dx2 * dx2;
                        double dy2Sq = dy2 * dy2;
                        double dx1Sq = dx1 * dx1;
                        double dy1Sq = dy1 * dy1;
                        maxCosine = Math.max(maxCosine, Math.abs(((dx2 * dx1) + (dy2 * dy1)) / Math.sqrt(((dx2Sq + dy2Sq) * (dx1Sq + dy1Sq)) + 1.0E-10d)));
                    }
                    // A cosine below 0.5 means every checked angle lies between 60 and 120
                    // degrees.
                    if (maxCosine < 0.5d) {
                        // Quads passing in one call share the key, so the last one stays in the
                        // map while the key is added each time.
                        quadsByIndex.put(index, quad);
                        indices.add(index);
                    }
                }
            }
            hierarchy.release();
        }

        /**
         * Uses the same filters as collectQuadsByIndex, but appends passing quads to a plain list
         * with no key.
         */
        public static void collectQuads(Mat edges, ArrayList<MatOfPoint> quads, Mat referenceMat) {
            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat();
            Imgproc.findContours(edges, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);
            MatOfPoint2f approx = new MatOfPoint2f();
            for (int j = 0; j < contours.size(); j++) {
                MatOfPoint2f contour2f = new MatOfPoint2f();
                contour2f.fromArray(contours.get(j).toArray());
                Imgproc.approxPolyDP(contour2f, approx, Imgproc.arcLength(contour2f, true) * 0.03d, true);
                MatOfPoint quad = new MatOfPoint();
                quad.fromArray(approx.toArray());
                if (approx.total() == 4 && Math.abs(Imgproc.contourArea(approx)) > (referenceMat.size().width / 5.0d) * (referenceMat.size().height / 5.0d) && Imgproc.isContourConvex(quad)) {
                    // Largest cosine of the corner angles; small values mean nearly right angles
                    double maxCosine = 0.0d;
                    for (int k = 2; k < 5; k++) {
                        Point point = approx.toArray()[k % 4];
                        Point point2 = approx.toArray()[k - 2];
                        Point point3 = approx.toArray()[k - 1];
                        double dx1 = point.x - point3.x;
                        double dy1 = point.y - point3.y;
                        double dx2 = point2.x - point3.x;
                        double dy2 = point2.y - point3.y;
                        double dx2Sq = dx2 * dx2;
                        double dy2Sq = dy2 * dy2;
                        double dx1Sq = dx1 * dx1;
                        double dy1Sq = dy1 * dy1;
                        maxCosine = Math.max(maxCosine, Math.abs(((dx2 * dx1) + (dy2 * dy1)) / Math.sqrt(((dx2Sq + dy2Sq) * (dx1Sq + dy1Sq)) + 1.0E-10d)));
                    }
                    if (maxCosine < 0.5d) {
                        quads.add(quad);
                    }
                }
            }
            hierarchy.release();
        }

        /**
         * Scales so the whole bitmap fits inside Width x Height with its aspect ratio kept, using
         * filtered sampling. Example: 4000x3000 into 1080x1920 takes the smaller factor, 1080/4000
         * = 0.27, and gives 1080x810.
         */
        public static Bitmap scaleBitmapToFit(Bitmap bitmap, int Width, int Height) {
            if (bitmap == null) {
                throw new IllegalArgumentException("Input bitmap is null.");
            }
            if (Width <= 0 || Height <= 0) {
                throw new IllegalArgumentException("Invalid width or height.");
            }
            Matrix matrix = new Matrix();
            // ScaleToFit.CENTER applies one factor to both axes; its centering shift does not
            // change the size of the created bitmap.
            matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, Width, Height), Matrix.ScaleToFit.CENTER);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

    }
}
