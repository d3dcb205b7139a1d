package com.evdalix.quickcapture.sdk;

import static com.evdalix.quickcapture.sdk.HostSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.evdalix.quickcapture.stubs.StubDisplay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {

    @Before
    public void setUp() {
        HostSupport.resetConfig();
    }

    private static CameraHelper openCamera() {
        CameraHelper helper = HostSupport.start(Config.CaptureSupport.CaptureModes.CAMERA_CAPTURE_REVIEW, null).get();
        StubDisplay.showPreview(helper.textureView);
        await("the preview session", () -> helper.captureSession != null && helper.previewRequest != null);
        return helper;
    }

    @Test
    public void shutterReviewCropDoneSavesTheCroppedPage() {
        CameraHelper helper = openCamera();
        helper.pictureButton.performClick();
        await("the review", () -> helper.reviewFrame.getVisibility() == View.VISIBLE && helper.useCropTempFile);

        helper.doneCaptureButton.performClick();
        await("the result", helper::isFinishing);
        Intent result = shadowOf(helper).getResultIntent();
        assertTrue(result.getBooleanExtra("STATUS", false));
        ArrayList<String> files = (ArrayList<String>) result.getSerializableExtra("fileCollection");
        assertEquals(1, files.size());
        Bitmap saved = BitmapFactory.decodeFile(files.get(0));
        // the cropped page, not the whole 600 x 800 photo
        assertTrue(saved.getWidth() + "x" + saved.getHeight(), saved.getWidth() < 500 && saved.getHeight() < 640);
    }
}
