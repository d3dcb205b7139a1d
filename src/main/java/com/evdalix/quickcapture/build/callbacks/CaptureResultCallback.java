/*
 * Reacts to the outcome of a still capture request. On completion it logs, warns the user when
 * shouldCaptureOnFocus is set, and saves to disk unless review is enabled. On failure it ends the
 * helper with an error.
 */
package com.evdalix.quickcapture.build.callbacks;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;

import com.evdalix.quickcapture.sdk.CameraHelper;

public final class CaptureResultCallback extends CaptureCallback {

    public final CameraHelper helper;

    public CaptureResultCallback(CameraHelper helper) {
        this.helper = helper;
    }

    public final void onCaptureCompleted(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, TotalCaptureResult totalCaptureResult) {
        Log.d("QC_CameraHelper", "captureStillPicture - onCaptureCompleted");
        // The toast is only a warning, and the result is still processed below.
        if (this.helper.shouldCaptureOnFocus) {
            this.helper.showToast("Image might not be good. Keep device stable");
        }
        // With review enabled, no save is started from here.
        if (!CameraHelper.reviewEnabled) {
            this.helper.saveImageToDisk();
        }
    }

    public final void onCaptureFailed(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, CaptureFailure captureFailure) {
        Log.d("QC_CameraHelper", "captureStillPicture - onCaptureFailed");
        this.helper.finishWithError("CaptureStillPicture", "Capture failed");
    }
}
