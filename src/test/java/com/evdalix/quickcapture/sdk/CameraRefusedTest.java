/*
 * Checks that CameraHelper gives up cleanly when the camera cannot be opened. A Robolectric shadow
 * replaces CameraManager so that every openCamera call throws CAMERA_IN_USE. The test starts
 * CameraHelper in camera-review mode and hands it its preview surface. It then runs the main
 * looper until the activity finishes. Finally it checks that the result reports failure and that
 * the open/close lock has its one permit back.
 */
package com.evdalix.quickcapture.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import com.evdalix.quickcapture.stubs.StubDisplay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

/** A camera that another app holds: opening it throws. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = CameraRefusedTest.BusyCameras.class)
public class CameraRefusedTest {

    /**
     * Installed through the class-level Config annotation, so every CameraManager in this test
     * class uses it.
     */
    @Implements(CameraManager.class)
    public static class BusyCameras extends ShadowCameraManager {
        @Implementation
        protected void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler) throws CameraAccessException {
            // The exception is thrown before any StateCallback is called, so neither onOpened nor
            // onError ever reaches CameraHelper.
            throw new CameraAccessException(CameraAccessException.CAMERA_IN_USE);
        }
    }

    @Before
    public void setUp() {
        // The Config fields are static and other tests change them, so each test restores the
        // shared defaults first.
        HostSupport.resetConfig();
    }

    @Test
    public void aCameraThatCannotOpenFinishesWithAnErrorAndFreesItsLock() {
        CameraHelper helper = HostSupport.start(Config.CaptureSupport.CaptureModes.CAMERA_CAPTURE_REVIEW, null).get();
        // Gives the activity its preview surface, as HostSupport.openCamera does for a working
        // camera.
        StubDisplay.showPreview(helper.textureView);
        // Runs the main looper for up to 30 seconds and fails the test if the activity never
        // finishes.
        HostSupport.await("the error", helper::isFinishing);
        Intent result = shadowOf(helper).getResultIntent();
        // The default of true makes a missing STATUS extra fail this check as well.
        assertFalse(result.getBooleanExtra("STATUS", true));
        // closing the camera when the screen pauses must not wait for it
        assertEquals(1, helper.cameraOpenCloseLock.availablePermits());
    }
}
