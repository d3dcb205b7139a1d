/*
 * Manages the preview capture session for CameraHelper. Once configured, it stores the session,
 * chooses an autofocus mode and starts the preview. If the device is already gone or configuration
 * fails, it falls back to CaptureWithDefaultCamera. When the session closes, it stops and joins
 * the helper's background thread, then clears that thread and its handler.
 */
package com.evdalix.quickcapture.build.callbacks;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.StateCallback;
import android.hardware.camera2.CaptureRequest;

import com.evdalix.quickcapture.sdk.CameraHelper;

public final class CaptureSessionStateCallback extends StateCallback {

    public final CameraHelper helper;

    public CaptureSessionStateCallback(CameraHelper helper) {
        this.helper = helper;
    }

    public final void onConfigured(CameraCaptureSession cameraCaptureSession) {
        // cameraDevice is set to null on disconnect or error, so a session configured after that
        // is not used.
        if (this.helper.cameraDevice == null) {
            this.helper.CaptureWithDefaultCamera();
            return;
        }
        this.helper.captureSession = cameraCaptureSession;
        // singleShotAf is static, so clearing it here also affects later sessions.
        if (!CameraHelper.hasMinimumFocusDistance(this.helper)) {
            CameraHelper.singleShotAf = false;
        }
        if (CameraHelper.singleShotAf) {
            this.helper.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        } else {
            this.helper.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        }
        this.helper.updatePreview();
    }

    public final void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
        this.helper.CaptureWithDefaultCamera();
    }

    public final void onClosed(CameraCaptureSession cameraCaptureSession) {
        super.onClosed(cameraCaptureSession);
        if (this.helper.backgroundThread != null) {
            try {
                this.helper.backgroundThread.quitSafely();
                // A thread cannot wait for its own end, so the join is skipped when onClosed runs
                // on the background thread itself.
                if (Thread.currentThread() != this.helper.backgroundThread) {
                    this.helper.backgroundThread.join();
                }
                this.helper.backgroundThread = null;
                this.helper.backgroundHandler = null;
            } catch (InterruptedException e) {
                CameraHelper.imageHelper.Log(e, "QC_CameraHelper");
                this.helper.finishWithError("stopBackgroundThread", e.getMessage());
            }
        }
    }
}
