/*
 * Robolectric tests of the review screen's crop polygon and the captures built from it. They check
 * that the polygon lands on the page corners of a document photo, and that dragged corners and an
 * edge handle decide the crop and can be re-cropped. They also check that the ID-card profile
 * saves front and back as one tall image, and that live detection's polygon carries into the
 * review and into a saved crop of the page alone. Each test starts from reset config, gets a
 * CameraHelper through HostSupport, drives it with clicks and synthetic touches, and polls
 * asynchronous results with await. onPageCorners compares the polygon with PAGE scaled to the
 * screen, allowing 15 pixels.
 */
package com.evdalix.quickcapture.sdk;

import static com.evdalix.quickcapture.sdk.HostSupport.PAGE;
import static com.evdalix.quickcapture.sdk.HostSupport.await;
import static com.evdalix.quickcapture.sdk.HostSupport.savedFiles;
import static com.evdalix.quickcapture.sdk.HostSupport.shoot;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReviewCropTest {

    // The review frame and the preview are 1080 wide: the 600 x 800 photo is shown at 1.8
    private static final float SCALE = 1.8f;

    @Before
    public void setUp() {
        // Config is static and the tests change it (CaptureProfile, DocumentCropping), so every
        // test must start again from the defaults.
        HostSupport.resetConfig();
    }



    /** Points 0..3 lie on the page's corners TL, TR, BL, BR, PAGE being shown at scaleX, scaleY. */
    private static boolean onPageCorners(SparseArray<PointF> points, float scaleX, float scaleY) {
        int[] corner = {0, 1, 3, 2}; // PAGE lists TL, TR, BR, BL
        // PAGE holds x,y pairs, so entry i is PAGE[2i], PAGE[2i+1], checked against point
        // corner[i]; for example i = 2 is PAGE's BR, which is point 3.
        for (int i = 0; i < 4; i++) {
            PointF point = points.get(corner[i]);
            // A miss of more than 15 px on either axis fails; a PAGE x of 100 at scale 1.8 accepts
            // point.x from 165 to 195.
            if (Math.abs(PAGE[2 * i] * scaleX - point.x) > 15 || Math.abs(PAGE[2 * i + 1] * scaleY - point.y) > 15) {
                return false;
            }
        }
        return true;
    }

    private static void assertOnPageCorners(SparseArray<PointF> points) {
        // The points' toString is the failure message, so a miss shows where the polygon actually
        // went.
        assertTrue(points.toString(), onPageCorners(points, SCALE, SCALE));
    }

    private static void drag(View handle, float dx, float dy) {
        // One gesture is sent straight to the handle rather than through its parent: down at
        // (5,5), a single move by (dx,dy), and up where the move ended.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 5 + dx, 5 + dy, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 5 + dx, 5 + dy, 0));
    }

    private static int cropHeight() {
        // while the crop is being written the file does not decode yet
        Bitmap crop = BitmapFactory.decodeFile(CameraHelper.tempCropFile.getAbsolutePath());
        // A crop that does not decode yet counts as infinitely tall, so an await comparing it
        // against a smaller height keeps waiting instead of failing on null.
        return crop == null ? Integer.MAX_VALUE : crop.getHeight();
    }

    @Test
    public void reviewFindsThePageCorners() throws Exception {
        CameraHelper helper = HostSupport.attach();
        // The corners must be on the page right after attaching, before anything is dragged.
        assertOnPageCorners(helper.polygonView.getPoints());
    }

    @Test
    public void draggedCornersAndEdgesDecideTheCropAndReCropReturns() throws Exception {
        CameraHelper helper = HostSupport.attach();
        int before = cropHeight();
        SparseArray<PointF> start = helper.polygonView.getPoints();

        // The first drag must move point 0 by exactly (30,40), within 1 px. The outline colour is
        // the test's view of the shape: white after this modest move, dark grey after the 800 px
        // push, white again once it is undone.
        drag(helper.polygonView.corners[0], 30, 40);
        PointF topLeft = helper.polygonView.getPoints().get(0);
        assertEquals(start.get(0).x + 30, topLeft.x, 1);
        assertEquals(start.get(0).y + 40, topLeft.y, 1);
        assertEquals(Color.WHITE, helper.polygonView.paint.getColor());
        drag(helper.polygonView.corners[0], 800, 0);
        assertEquals(helper.getResources().getColor(R.color.darkGrey), helper.polygonView.paint.getColor());
        drag(helper.polygonView.corners[0], -800, 0);
        assertEquals(Color.WHITE, helper.polygonView.paint.getColor());

        // the bottom edge's handle lifts both bottom corners, and itself as far
        float edgeY = helper.polygonView.edges[1].getY();
        drag(helper.polygonView.edges[1], 0, -180);
        assertEquals(edgeY - 180, helper.polygonView.edges[1].getY(), 1);
        SparseArray<PointF> moved = helper.polygonView.getPoints();
        // Points 2 and 3 are BL and BR in getPoints' order; they are compared with the snapshot
        // taken before any drag.
        assertEquals(start.get(2).y - 180, moved.get(2).y, 1);
        assertEquals(start.get(3).y - 180, moved.get(3).y, 1);

        // The bottom edge rose 180 px on screen, which is 100 px in the photo at 1.8, so the new
        // crop must come out more than 80 px shorter than before.
        helper.initCropButton.performClick();
        await("the new crop", () -> cropHeight() < before - 80 && helper.polygonView.getVisibility() == View.INVISIBLE);

        // Re-cropping must return to editing: the polygon and the crop button come back and the
        // re-crop button hides.
        helper.reCropButton.performClick();
        await("the polygon again", () -> helper.polygonView.getVisibility() == View.VISIBLE && helper.initCropButton.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, helper.reCropButton.getVisibility());
    }

    @Test
    public void idCardSavesFrontAndBackAsOneImage() {
        // The profile is set before openCamera so the helper starts with the front-side hint.
        Config.CaptureSupport.CaptureProfile = Config.CaptureSupport.ProfileType.ID_CAPTURE;
        CameraHelper helper = HostSupport.openCamera();
        assertEquals("Capture ID Card Front", helper.hintText);
        shoot(helper);
        assertEquals("Add Back side", ((TextView) helper.findViewById(R.id.textLabel3)).getText().toString());

        // Done after only the front must not save anything yet: it asks for the next side by toast
        // and the collection stays empty.
        helper.doneCaptureButton.performClick();
        await("the toast", () -> "Capture next side".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Config.Common.CapturedImageCollection.isEmpty());

        // Saving keeps the front in memory as one captured bitmap and hides the review for the
        // second shot.
        helper.findViewById(R.id.btn_save_img_container).performClick();
        await("the front kept", () -> helper.capturedBitmaps.size() == 1 && helper.reviewFrame.getVisibility() == View.INVISIBLE);
        helper.pictureButton.performClick();
        await("the back", () -> helper.reviewFrame.getVisibility() == View.VISIBLE && helper.useCropTempFile
                && helper.doneCaptureButton.getVisibility() == View.VISIBLE);
        // One file taller than twice its width means front and back were stacked vertically,
        // rather than saved as two files or as one side.
        helper.doneCaptureButton.performClick();
        ArrayList<String> files = savedFiles(helper);
        assertEquals(1, files.size());
        Bitmap card = BitmapFactory.decodeFile(files.get(0));
        assertTrue(card.getWidth() + "x" + card.getHeight(), card.getHeight() > 2 * card.getWidth());
    }

    @Test
    public void liveDetectionFollowsThePageAndTheReviewTakesItsPoints() throws Exception {
        Config.CaptureSupport.DocumentCropping = Config.CaptureSupport.CroppingType.LiveDetection;
        // a 600 x 1000 photo: shown at 1.8 in a 1080 x 1800 preview, PAGE at 1.8 across and 2.25 down
        CameraHelper helper = HostSupport.openCamera(HostSupport.documentPhoto(600, 1000));
        // the preview frames go through live detection until the polygon sits on the page
        await("the live polygon", () -> onPageCorners(helper.polygonView.getPoints(), 1.8f, 2.25f));
        // These live points are in preview coordinates; they locate the drawn outline below.
        SparseArray<PointF> live = helper.polygonView.getPoints();

        // The checks below wait until the overlay's layout matches the preview's height, so they
        // see its final size.
        HostSupport.await("the live polygon's layout", () -> helper.polygonViewLive.getHeight() == helper.textureView.getHeight());
        int[] preview = new int[2], overlay = new int[2];
        helper.textureView.getLocationOnScreen(preview);
        helper.polygonViewLive.getLocationOnScreen(overlay);
        // The overlay must sit exactly over the preview, or its points would be drawn off the page
        // on screen.
        assertArrayEquals(preview, overlay);
        Bitmap drawn = Bitmap.createBitmap(helper.polygonViewLive.getWidth(), helper.polygonViewLive.getHeight(), Bitmap.Config.ARGB_8888);
        helper.polygonViewLive.draw(new Canvas(drawn));
        // This is the midpoint of the top edge between points 0 and 1. OR-ing with 0xFF000000
        // forces full alpha, so only the colour decides whether the outline is drawn there.
        PointF top = new PointF((live.get(0).x + live.get(1).x) / 2, (live.get(0).y + live.get(1).y) / 2);
        assertEquals(Color.WHITE, drawn.getPixel(Math.round(top.x), Math.round(top.y)) | 0xFF000000);

        // After the shot, the review polygon must start where live detection left it, at PAGE
        // scaled 1.8 across and 2.25 down.
        shoot(helper);
        assertTrue(helper.polygonView.getPoints().toString(), onPageCorners(helper.polygonView.getPoints(), 1.8f, 2.25f));

        helper.doneCaptureButton.performClick();
        Bitmap saved = BitmapFactory.decodeFile(savedFiles(helper).get(0));
        // the page alone (its edges are 372 to 433 across and 638 to 726 down in the photo): no desk or black along the cut
        assertEquals(400, saved.getWidth(), 40);
        assertEquals(680, saved.getHeight(), 60);
        // A 4-pixel margin is skipped. Every pixel on the inner border must have red above 150, so
        // a light page runs all the way to the cut.
        int right = saved.getWidth() - 5, bottom = saved.getHeight() - 5;
        for (int x = 4; x <= right; x++) {
            assertTrue(x + ",top/bottom", Color.red(saved.getPixel(x, 4)) > 150 && Color.red(saved.getPixel(x, bottom)) > 150);
        }
        for (int y = 4; y <= bottom; y++) {
            assertTrue("left/right," + y, Color.red(saved.getPixel(4, y)) > 150 && Color.red(saved.getPixel(right, y)) > 150);
        }

        // Attaching again is expected to reset DocumentCropping from LiveDetection back to
        // AutoCrop.
        HostSupport.attach();
        assertEquals(Config.CaptureSupport.CroppingType.AutoCrop, Config.CaptureSupport.DocumentCropping);
    }
}
