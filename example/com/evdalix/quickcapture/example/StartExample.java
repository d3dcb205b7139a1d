/*
 * Drives one CameraHelper capture session end to end under Robolectric and prints the result the
 * activity hands back. The run method reads the mode, image and output folder from system
 * properties. It sets the static Config.CaptureSupport fields, grants the camera permission,
 * installs the stub camera with the JPEG bytes and builds the activity. It then plays the user: in
 * the two camera modes it takes the shot, and in every mode it opens the crop and presses Done.
 * Each wait goes through until, which advances the main looper between checks.
 */
package com.evdalix.quickcapture.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.evdalix.quickcapture.sdk.CameraHelper;
import com.evdalix.quickcapture.sdk.Config;
import com.evdalix.quickcapture.stubs.StubCamera;
import com.evdalix.quickcapture.stubs.StubCameraApp;
import com.evdalix.quickcapture.stubs.StubDisplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The start example: does a host app's part under Robolectric and plays the user. Run it with
 * -Dexample.mode=CAMERA_CAPTURE_REVIEW|SYSTEM_CAMERA_CAPTURE_REVIEW|IMAGE_ATTACH_REVIEW
 * -Dexample.image=a JPEG -Dexample.output=a folder (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Polls up to 3000 times. Each miss advances the paused main looper by 20 ms of simulated time
     * and sleeps 10 ms of real time, so it gives up after about 60 s simulated or 30 s real. It
     * returns without throwing when the condition never holds, and the next step simply runs.
     */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        // valueOf throws IllegalArgumentException for any name that is not exactly a CaptureModes
        // constant, including one in the wrong case.
        Config.CaptureSupport.CaptureModes mode = Config.CaptureSupport.CaptureModes.valueOf(System.getProperty("example.mode", "CAMERA_CAPTURE_REVIEW"));
        File image = new File(System.getProperty("example.image", "example/document.jpg"));
        File output = new File(System.getProperty("example.output", "target/example-output"));
        output.mkdirs();
        // The whole file is read once, and the same bytes feed both the stub camera and, in system
        // camera mode, the simulated photo.
        byte[] jpeg = Files.readAllBytes(image.toPath());

        // The host app's part
        Application app = RuntimeEnvironment.getApplication();
        // These static settings are written before buildActivity, so anything the activity reads
        // while it is set up already sees them.
        Config.CaptureSupport.OutputPath = output.getAbsolutePath();
        Config.CaptureSupport.CaptureMode = mode;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        StubCamera.install(app, jpeg);
        Intent intent = new Intent(app, CameraHelper.class);
        if (mode == Config.CaptureSupport.CaptureModes.IMAGE_ATTACH_REVIEW) {
            // Only the attach mode gets the image, passed as a file Uri under the ATTACHED_IMAGE
            // extra.
            intent.putExtra("ATTACHED_IMAGE", Uri.fromFile(image.getAbsoluteFile()));
        }
        // setup() takes the activity through create, start and resume and makes it visible before
        // the user steps begin.
        CameraHelper helper = Robolectric.buildActivity(CameraHelper.class, intent).setup().get();

        // The user's part: shoot, review, Crop, Done
        if (mode == Config.CaptureSupport.CaptureModes.CAMERA_CAPTURE_REVIEW) {
            StubDisplay.showPreview(helper.textureView);
            // The picture button is pressed only once previewRequest is non-null.
            until(() -> helper.previewRequest != null);
            helper.pictureButton.performClick();
        } else if (mode == Config.CaptureSupport.CaptureModes.SYSTEM_CAMERA_CAPTURE_REVIEW) {
            until(() -> StubCameraApp.request(helper) != null);
            StubCameraApp.takePhoto(helper, jpeg);
        }
        // Crop is pressed only after the review frame is visible and useCropTempFile is true.
        until(() -> helper.reviewFrame.getVisibility() == View.VISIBLE && helper.useCropTempFile);
        helper.initCropButton.performClick();
        until(() -> helper.useCropTempFile && helper.polygonView.getVisibility() == View.INVISIBLE);
        (helper.doneDefaultCamButton.getVisibility() == View.VISIBLE ? helper.doneDefaultCamButton : helper.doneCaptureButton).performClick();
        // isFinishing becomes true once the activity calls finish; only then is the result intent
        // read.
        until(helper::isFinishing);

        Intent result = shadowOf(helper).getResultIntent();
        System.out.println("STATUS=" + result.getBooleanExtra("STATUS", false));
        System.out.println("DESCRIPTION=" + result.getStringExtra("DESCRIPTION"));
        System.out.println("fileCollection=" + result.getSerializableExtra("fileCollection"));
    }
}
