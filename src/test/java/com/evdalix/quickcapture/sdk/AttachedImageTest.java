/*
 * Robolectric tests of the attach-and-review mode: an attached image is cropped and saved, while a
 * missing image or a cancelled review ends the screen with a failed status. Each test starts from
 * the configuration restored by HostSupport.resetConfig.
 */
package com.evdalix.quickcapture.sdk;

import static com.evdalix.quickcapture.sdk.HostSupport.await;
import static com.evdalix.quickcapture.sdk.HostSupport.savedFiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttachedImageTest {

    @Before
    public void setUp() {
        HostSupport.resetConfig();
    }


    @Test
    public void attachedImageIsCroppedAndSaved() throws Exception {
        CameraHelper helper = HostSupport.attach();
        // In this mode the save button starts hidden, before any crop.
        assertEquals(View.INVISIBLE, helper.findViewById(R.id.btn_save_img_container).getVisibility());
        helper.initCropButton.performClick();
        // The crop completes asynchronously, so wait until the helper uses the temporary crop file
        // and has hidden the polygon before pressing done.
        await("the crop", () -> helper.useCropTempFile && helper.polygonView.getVisibility() == View.INVISIBLE);
        helper.doneCaptureButton.performClick();
        // A width under 500 shows the saved file is the crop rather than the full attached image.
        assertTrue(BitmapFactory.decodeFile(savedFiles(helper).get(0)).getWidth() < 500);
    }

    @Test
    public void missingUriAndCancelAreErrors() throws Exception {
        // With a null image URI the screen finishes by itself, so wait for finishing before
        // reading the result.
        CameraHelper noUri = HostSupport.start(Config.CaptureSupport.CaptureModes.IMAGE_ATTACH_REVIEW, null).get();
        await("the result", noUri::isFinishing);
        Intent result = shadowOf(noUri).getResultIntent();
        assertFalse(result.getBooleanExtra("STATUS", true));
        assertTrue(result.getStringExtra("DESCRIPTION").contains("Pass a valid bitmapUri"));

        CameraHelper cancelled = HostSupport.attach();
        cancelled.findViewById(R.id.btn_cancel_review_container).performClick();
        result = shadowOf(cancelled).getResultIntent();
        assertFalse(result.getBooleanExtra("STATUS", true));
        assertTrue(result.getStringExtra("DESCRIPTION").endsWith("User cancelled review"));
    }
}
