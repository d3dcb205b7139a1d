package com.evdalix.quickcapture.sdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.evdalix.quickcapture.stubs.StubCamera;
import com.evdalix.quickcapture.stubs.StubDisplay;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Plays the host app and the user around CameraHelper in the tests. */
final class HostSupport {

    private HostSupport() {
    }

    /** A light page photographed at an angle on a darker desk: corners TL, TR, BR, BL in a 600 x 800 photo. */
    static final float[] PAGE = {110, 140, 480, 110, 520, 690, 90, 650};

    static byte[] documentPhoto() {
        return documentPhoto(600, 800);
    }

    /** The same scene stretched to another size: PAGE's x times width / 600, y times height / 800. */
    static byte[] documentPhoto(int width, int height) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.scale(width / 600f, height / 800f);
        canvas.drawColor(Color.rgb(60, 50, 45));
        Path page = new Path();
        page.moveTo(PAGE[0], PAGE[1]);
        for (int i = 2; i < 8; i += 2) {
            page.lineTo(PAGE[i], PAGE[i + 1]);
        }
        page.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(235, 235, 230));
        canvas.drawPath(page, paint);
        paint.setColor(Color.rgb(30, 30, 30));
        paint.setTextSize(28);
        for (int line = 0; line < 8; line++) {
            canvas.drawText("Invoice line " + line, 170, 250 + 50 * line, paint);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 92, out);
        return out.toByteArray();
    }

    /** The host's part: settings, the CAMERA permission, the cameras, then CameraHelper started for a result. */
    static ActivityController<CameraHelper> start(Config.CaptureSupport.CaptureModes mode, Intent extras) {
        return start(mode, extras, documentPhoto());
    }

    static ActivityController<CameraHelper> start(Config.CaptureSupport.CaptureModes mode, Intent extras, byte[] photo) {
        Application app = RuntimeEnvironment.getApplication();
        File output = new File(app.getFilesDir(), "captures");
        output.mkdirs();
        Config.CaptureSupport.OutputPath = output.getAbsolutePath();
        Config.CaptureSupport.CaptureMode = mode;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        StubCamera.install(app, photo);
        Intent intent = new Intent(app, CameraHelper.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(CameraHelper.class, intent).setup();
    }

    /** The attached-image mode on the test photo, up to its review. */
    static CameraHelper attach() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "attached.jpg");
        Files.write(photo.toPath(), documentPhoto());
        Intent extras = new Intent().putExtra("ATTACHED_IMAGE", Uri.fromFile(photo));
        CameraHelper helper = start(Config.CaptureSupport.CaptureModes.IMAGE_ATTACH_REVIEW, extras).get();
        awaitReview(helper);
        return helper;
    }

    /** The in-app camera mode, up to its running preview. */
    static CameraHelper openCamera() {
        return openCamera(documentPhoto());
    }

    static CameraHelper openCamera(byte[] photo) {
        CameraHelper helper = start(Config.CaptureSupport.CaptureModes.CAMERA_CAPTURE_REVIEW, null, photo).get();
        StubDisplay.showPreview(helper.textureView);
        await("the preview session", () -> helper.captureSession != null && helper.previewRequest != null);
        return helper;
    }

    /** The shutter, up to the photo's review. */
    static void shoot(CameraHelper helper) {
        helper.pictureButton.performClick();
        awaitReview(helper);
    }

    /** Waits for CameraHelper to finish, checks that it succeeded and gives the saved files. */
    static ArrayList<String> savedFiles(CameraHelper helper) {
        await("the result", helper::isFinishing);
        Intent result = shadowOf(helper).getResultIntent();
        assertTrue(result.getStringExtra("DESCRIPTION"), result.getBooleanExtra("STATUS", false));
        return (ArrayList<String>) result.getSerializableExtra("fileCollection");
    }

    /** Waits until the photo is shown for review, with its crop file made. */
    static void awaitReview(CameraHelper helper) {
        await("the review", () -> helper.reviewFrame.getVisibility() == View.VISIBLE && helper.useCropTempFile);
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    static void resetConfig() {
        Config.CaptureSupport.CaptureReview = true;
        Config.CaptureSupport.MaxPage = 0;
        Config.CaptureSupport.ColorMode = Config.CaptureSupport.ColorModes.RBG;
        Config.CaptureSupport.BottomStampData = "";
        Config.CaptureSupport.ShowCaptureCountAndLimit = false;
        Config.CaptureSupport.EnableFlash = false;
        Config.CaptureSupport.CaptureProfile = Config.CaptureSupport.ProfileType.DEFAULT;
        Config.CaptureSupport.DocumentCropping = Config.CaptureSupport.CroppingType.AutoCrop;
        Config.CaptureSupport.CropFilter = Config.CaptureSupport.CropImageFilterType.NONE;
        Config.CaptureSupport.CameraToggle = Config.CaptureSupport.CameraToggleType.ENABLE_BACK_DEFAULT;
        Config.CaptureSupport.UseDefaultCamera = false;
    }
}
