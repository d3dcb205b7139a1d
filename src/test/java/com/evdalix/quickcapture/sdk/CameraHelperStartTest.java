/*
 * Starts the capture activity directly with Robolectric, with review mode, flash, the back-default
 * camera toggle and an output folder set in Config. It then checks the screen once with the camera
 * permission granted and once with it refused.
 */
package com.evdalix.quickcapture.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.evdalix.quickcapture.sdk.views.PolygonView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraHelperStartTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Output goes to the app's files directory, created below so saves have a folder to write
        // into.
        Config.CaptureSupport.OutputPath = app.getFilesDir().getAbsolutePath();
        Config.CaptureSupport.CaptureMode = Config.CaptureSupport.CaptureModes.CAMERA_CAPTURE_REVIEW;
        Config.CaptureSupport.EnableFlash = true;
        Config.CaptureSupport.CameraToggle = Config.CaptureSupport.CameraToggleType.ENABLE_BACK_DEFAULT;
        new File(Config.CaptureSupport.OutputPath).mkdirs();
    }

    @Test
    public void hostStartsCaptureScreenWithItsControls() {
        // With CAMERA granted before setup, the screen goes on to build its preview and controls.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraHelper helper = Robolectric.buildActivity(CameraHelper.class, new Intent(app, CameraHelper.class)).setup().get();

        assertFalse(helper.isFinishing());
        assertNotNull(helper.textureView);
        assertTrue(helper.polygonView instanceof PolygonView);
        assertEquals(View.VISIBLE, helper.findViewById(R.id.picture).getVisibility());
        assertEquals(View.VISIBLE, helper.findViewById(R.id.flash_btn_container).getVisibility());
        assertEquals(View.VISIBLE, helper.cameraToggleContainer.getVisibility());
        assertEquals(View.INVISIBLE, helper.reviewFrame.getVisibility());
        // The back-default toggle starts on camera id 0.
        assertEquals("0", helper.cameraId);
    }

    @Test
    public void refusedCameraPermissionFinishesWithStatusFalse() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<CameraHelper> controller = Robolectric.buildActivity(CameraHelper.class, new Intent(app, CameraHelper.class)).setup();
        CameraHelper helper = controller.get();
        // With the permission denied, setup asks for CAMERA instead of opening the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(helper).getLastRequestedPermission().requestedPermissions[0]);

        // Delivers a denial for CAMERA under request code 1001, as the system does after the user
        // refuses.
        helper.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(helper.isFinishing());
        Intent result = shadowOf(helper).getResultIntent();
        // A refusal still returns RESULT_OK; the failure shows only in STATUS false and the
        // description text.
        assertEquals(Activity.RESULT_OK, shadowOf(helper).getResultCode());
        assertFalse(result.getBooleanExtra("STATUS", true));
        assertTrue(result.getStringExtra("DESCRIPTION").contains("Permissions not granted"));
    }
}
