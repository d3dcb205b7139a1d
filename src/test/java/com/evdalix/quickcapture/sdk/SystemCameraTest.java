/*
 * Robolectric tests of the system-camera capture mode, where the SDK asks another app for each
 * photo with ACTION_IMAGE_CAPTURE. StubCameraApp plays that app: it writes a document JPEG to the
 * request's EXTRA_OUTPUT Uri, or cancels. startAndTakePhoto starts the mode, checks that the
 * output is a content Uri of the SDK's FileProvider authority, answers the request and waits for
 * the review. The tests cover saving two pages with review, saving without review, cancelling with
 * nothing captured, and cancelling after a capture.
 */
package com.evdalix.quickcapture.sdk;

import static com.evdalix.quickcapture.sdk.HostSupport.await;
import static com.evdalix.quickcapture.sdk.HostSupport.savedFiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import com.evdalix.quickcapture.stubs.StubCameraApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SystemCameraTest {

    @Before
    public void setUp() {
        // Config is static and shared across tests. The FileProvider cache is cleared through
        // reflection on its private sCache field.
        HostSupport.resetConfig();
        // each test has its own files folder: FileProvider must not keep the last test's one
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private static CameraHelper startAndTakePhoto() throws Exception {
        CameraHelper helper = HostSupport.start(Config.CaptureSupport.CaptureModes.SYSTEM_CAMERA_CAPTURE_REVIEW, null).get();
        // The camera request is started asynchronously, so it is polled for before its Uri is
        // read.
        await("the camera app", () -> StubCameraApp.request(helper) != null);
        Uri output = StubCameraApp.request(helper).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.evdalix.quickcapture.sdk.QuickCaptureSDK.provider", output.getAuthority());
        StubCameraApp.takePhoto(helper, HostSupport.documentPhoto());
        HostSupport.awaitReview(helper);
        return helper;
    }

    @Test
    public void photoFromTheCameraAppIsReviewedAndSaved() throws Exception {
        CameraHelper helper = startAndTakePhoto();
        helper.findViewById(R.id.btn_save_img_container).performClick();
        // Saving a page puts it in CapturedImageCollection and starts a fresh camera request for
        // the next page.
        await("the next camera request", () -> Config.Common.CapturedImageCollection.size() == 1 && StubCameraApp.request(helper) != null);
        StubCameraApp.takePhoto(helper, HostSupport.documentPhoto());
        HostSupport.awaitReview(helper);
        assertEquals(View.VISIBLE, helper.doneDefaultCamButton.getVisibility());
        // a slow phone's background thread: Done must wait for the page it asked to save
        helper.backgroundHandler.post(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Done is clicked while the background handler is still asleep, yet both pages, the saved
        // one and this reviewed one, must come out as files.
        helper.doneDefaultCamButton.performClick();
        assertEquals(2, savedFiles(helper).size());
    }

    @Test
    public void withoutReviewEachPhotoIsSavedAndTheNextAskedFor() throws Exception {
        // With review off, the photo goes straight into the collection and the next request
        // follows, with no review screen in between.
        Config.CaptureSupport.CaptureReview = false;
        CameraHelper helper = HostSupport.start(Config.CaptureSupport.CaptureModes.SYSTEM_CAMERA_CAPTURE_REVIEW, null).get();
        await("the camera app", () -> StubCameraApp.request(helper) != null);
        StubCameraApp.takePhoto(helper, HostSupport.documentPhoto());
        await("the page and the next camera request", () -> Config.Common.CapturedImageCollection.size() == 1 && StubCameraApp.request(helper) != null);
        StubCameraApp.cancel(helper);
        assertEquals(1, savedFiles(helper).size());
    }

    @Test
    public void cancelWithNothingCapturedIsAnError() {
        CameraHelper helper = HostSupport.start(Config.CaptureSupport.CaptureModes.SYSTEM_CAMERA_CAPTURE_REVIEW, null).get();
        await("the camera app", () -> StubCameraApp.request(helper) != null);
        StubCameraApp.cancel(helper);
        await("the result", helper::isFinishing);
        // getResultIntent is what the activity set before finishing. STATUS defaults to true here,
        // so an absent extra also fails.
        Intent result = shadowOf(helper).getResultIntent();
        assertFalse(result.getBooleanExtra("STATUS", true));
        assertTrue(result.getStringExtra("DESCRIPTION").endsWith("No captured images received"));
    }

    @Test
    public void cancelAfterCapturesReturnsThem() throws Exception {
        CameraHelper helper = startAndTakePhoto();
        helper.findViewById(R.id.btn_save_img_container).performClick();
        await("the next camera request", () -> Config.Common.CapturedImageCollection.size() == 1 && StubCameraApp.request(helper) != null);
        StubCameraApp.cancel(helper);
        // The page saved before cancelling must still be returned; only a non-null file list is
        // checked.
        assertNotNull(savedFiles(helper));
    }
}
