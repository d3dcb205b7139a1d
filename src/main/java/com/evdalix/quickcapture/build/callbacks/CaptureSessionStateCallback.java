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
        if (this.helper.cameraDevice == null) {
            this.helper.CaptureWithDefaultCamera();
            return;
        }
        this.helper.captureSession = cameraCaptureSession;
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
        CameraHelper cameraHelper = this.helper;
        if (cameraHelper.backgroundThread != null) {
            try {
                cameraHelper.backgroundThread.quitSafely();
                if (Thread.currentThread() != cameraHelper.backgroundThread) {
                    cameraHelper.backgroundThread.join();
                }
                cameraHelper.backgroundThread = null;
                cameraHelper.backgroundHandler = null;
            } catch (InterruptedException e) {
                CameraHelper.imageHelper.Log(e, "QC_CameraHelper");
                cameraHelper.finishWithError("stopBackgroundThread", e.getMessage());
            }
        }
    }
}
