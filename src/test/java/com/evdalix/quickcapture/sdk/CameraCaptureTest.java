/*
 * Robolectric tests that drive the camera screen through HostSupport: shooting, review with
 * retake, add-more and done, capture without review up to the page limit, flash and camera
 * toggles, pinch zoom and the back key. Each test resets the shared static Config first, because
 * tests change its fields. Outcomes are checked through saved files, toasts, preview requests and
 * the activity result.
 */
package com.evdalix.quickcapture.sdk;

import static com.evdalix.quickcapture.sdk.HostSupport.await;
import static com.evdalix.quickcapture.sdk.HostSupport.savedFiles;
import static com.evdalix.quickcapture.sdk.HostSupport.shoot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Color;
import android.hardware.camera2.CaptureRequest;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {

    @Before
    public void setUp() {
        HostSupport.resetConfig();
    }


    @Test
    public void shutterReviewCropDoneSavesTheCroppedPage() {
        CameraHelper helper = HostSupport.openCamera();
        shoot(helper);

        helper.doneCaptureButton.performClick();
        ArrayList<String> files = savedFiles(helper);
        assertEquals(1, files.size());
        Bitmap saved = BitmapFactory.decodeFile(files.get(0));
        // the cropped page, not the whole 600 x 800 photo
        assertTrue(saved.getWidth() + "x" + saved.getHeight(), saved.getWidth() < 500 && saved.getHeight() < 640);
    }

    @Test
    public void retakeAddMoreAndDoneSaveGreyStampedPages() {
        // Grey colour mode and a bottom stamp apply to every page this test saves.
        Config.CaptureSupport.ColorMode = Config.CaptureSupport.ColorModes.GRAY;
        Config.CaptureSupport.BottomStampData = "Branch 42";
        CameraHelper helper = HostSupport.openCamera();
        shoot(helper);
        // Retake hides review and discards the shot, so the collection stays empty.
        helper.findViewById(R.id.btn_re_shoot_container).performClick();
        assertEquals(View.INVISIBLE, helper.reviewFrame.getVisibility());
        // the focus triggers went out with their own requests: the preview repeats none
        Integer trigger = helper.previewRequest.get(CaptureRequest.CONTROL_AF_TRIGGER);
        // A null or idle trigger both mean the repeating preview request does not restart focus on
        // every frame.
        assertTrue(String.valueOf(trigger), trigger == null || trigger == CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        assertTrue(Config.Common.CapturedImageCollection.isEmpty());

        shoot(helper);
        helper.findViewById(R.id.btn_save_img_container).performClick();
        // Saving runs in the background; the page counts only once it is in the collection and the
        // saving flag has cleared.
        await("the first page", () -> Config.Common.CapturedImageCollection.size() == 1 && !helper.savingInProgress);
        assertEquals(View.INVISIBLE, helper.reviewFrame.getVisibility());

        shoot(helper);
        helper.doneCaptureButton.performClick();
        ArrayList<String> files = savedFiles(helper);
        assertEquals(2, files.size());
        Bitmap page = BitmapFactory.decodeFile(files.get(1));
        // The centre, a third of the way down, lies inside the page rather than the stamp band;
        // channels equal within 3 show it was turned grey.
        int middle = page.getPixel(page.getWidth() / 2, page.getHeight() / 3);
        assertEquals(Color.red(middle), Color.green(middle), 3);
        assertEquals(Color.red(middle), Color.blue(middle), 3);
        // the stamp's light grey band along the bottom
        int band = page.getPixel(page.getWidth() - 3, page.getHeight() - 3);
        // Only the red channel is compared against light grey, with a tolerance of 8.
        assertEquals(Color.red(Color.LTGRAY), Color.red(band), 8);
    }

    @Test
    public void withoutReviewEachShotIsSavedAndMaxPageFinishes() {
        // Without review each shutter press saves at once, and MaxPage 2 makes the second press
        // the last.
        Config.CaptureSupport.CaptureReview = false;
        Config.CaptureSupport.MaxPage = 2;
        Config.CaptureSupport.ShowCaptureCountAndLimit = true;
        Config.CaptureSupport.ColorMode = Config.CaptureSupport.ColorModes.BLACK_WHITE;
        CameraHelper helper = HostSupport.openCamera();
        helper.pictureButton.performClick();
        await("the first page", () -> Config.Common.CapturedImageCollection.size() == 1 && !helper.savingInProgress);
        assertEquals(View.INVISIBLE, helper.reviewFrame.getVisibility());
        assertEquals("1 Image Captured", ShadowToast.getTextOfLatestToast());
        // Advancing the main looper two seconds lets any delayed re-enable of the shutter run
        // before it is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(helper.pictureButton.isEnabled());

        helper.pictureButton.performClick();
        ArrayList<String> files = savedFiles(helper);
        // Reaching the limit ends capture with a toast counting both pages.
        assertEquals("Done maximum capture. Captured 2 images", ShadowToast.getTextOfLatestToast());
        assertEquals(2, files.size());
        Bitmap page = BitmapFactory.decodeFile(files.get(0));
        int grey = Color.red(page.getPixel(page.getWidth() / 2, page.getHeight() / 2));
        // Black-and-white output leaves the centre near black or near white: red below 40 or above
        // 215.
        assertTrue(String.valueOf(grey), grey < 40 || grey > 215);
    }

    @Test
    public void flashAndCameraToggles() {
        Config.CaptureSupport.EnableFlash = true;
        CameraHelper helper = HostSupport.openCamera();
        assertEquals(View.VISIBLE, helper.findViewById(R.id.flash_btn_container).getVisibility());
        // Tapping the off icon turns the torch on, so the icons swap and the preview request
        // carries torch mode; tapping the on icon sets it back to off.
        helper.flashOffIcon.performClick();
        assertEquals(View.VISIBLE, helper.flashOnIcon.getVisibility());
        assertEquals(View.INVISIBLE, helper.flashOffIcon.getVisibility());
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) helper.previewRequest.get(CaptureRequest.FLASH_MODE));
        helper.flashOnIcon.performClick();
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) helper.previewRequest.get(CaptureRequest.FLASH_MODE));

        helper.findViewById(R.id.btnToggleCam).performClick();
        // The switch reopens the camera asynchronously, so wait for a device with id 1 and a
        // session.
        await("the front camera", () -> helper.cameraDevice != null && "1".equals(helper.cameraDevice.getId()) && helper.captureSession != null);
        assertEquals("1", helper.cameraId);
    }

    /**
     * Builds a two-finger event on the line y 900, fingers spread either side of x 540;
     * ACTION_DOWN carries only the first pointer, as a real first touch does.
     */
    private static MotionEvent fingers(long time, int action, float spread) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 540 - spread;
        coords[1].x = 540 + spread;
        coords[0].y = coords[1].y = 900;
        int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        return MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchOnThePreviewZooms() {
        CameraHelper helper = HostSupport.openCamera();
        helper.textureView.dispatchTouchEvent(fingers(0, MotionEvent.ACTION_DOWN, 100));
        // The second finger goes down with pointer index 1 in the action's index bits.
        helper.textureView.dispatchTouchEvent(fingers(10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        for (int step = 1; step <= 5; step++) {
            // Each move widens the spread by 40, from 140 to 300 per side, so the gap grows from
            // 280 to 600 and the zoom factor should exceed 1.
            helper.textureView.dispatchTouchEvent(fingers(10 + 20 * step, MotionEvent.ACTION_MOVE, 100 + 40 * step));
        }
        assertTrue(String.valueOf(helper.textureView.zoomFactor), helper.textureView.zoomFactor > 1f);
    }

    @Test
    public void backKeyCancelsWithoutCapturesAndSucceedsWithThem() {
        CameraHelper helper = HostSupport.openCamera();
        // Back with no pages captured cancels: STATUS is false and the description ends with the
        // cancel text.
        helper.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent result = shadowOf(helper).getResultIntent();
        assertTrue(helper.isFinishing());
        assertEquals(false, result.getBooleanExtra("STATUS", true));
        assertTrue(result.getStringExtra("DESCRIPTION").endsWith("User cancelled the capture"));

        Config.CaptureSupport.CaptureReview = false;
        CameraHelper second = HostSupport.openCamera();
        second.pictureButton.performClick();
        await("a page", () -> Config.Common.CapturedImageCollection.size() == 1 && !second.savingInProgress);
        // Back after one saved page ends with exactly that page in the result instead of a cancel.
        second.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, savedFiles(second).size());
    }
}
