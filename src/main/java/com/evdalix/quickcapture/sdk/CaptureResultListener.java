/*
 * Drives the still-capture state machine from camera2 results. Partial and final results both go
 * through processResult, which first warns on low light and then acts on
 * CameraHelper.autoFocusState. This listener and the helper share that counter and reviewStage, so
 * between them they decide when live detection, focus handling, exposure precapture and the still
 * shot happen.
 */
package com.evdalix.quickcapture.sdk;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;

public final class CaptureResultListener extends CameraCaptureSession.CaptureCallback {

    public final CameraHelper helper;

    public CaptureResultListener(CameraHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        processResult(partialResult);
    }

    @Override
    public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        processResult(result);
    }

    public final void processResult(CaptureResult result) {
        // Results are ignored while reviewStage is 2, so in that stage no toast, detection or
        // capture step runs.
        if(helper.reviewStage == 2) return;

        try
        {
            Integer sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
            if (sensitivity != null){
                int sensorValue = sensitivity.intValue();
                // A sensitivity of 1200 or more counts as low light. For example, 1600 shows the
                // toast again on every result that reports it.
                if(sensorValue >= 1200){
                    helper.showToast("Keep Camera in light");
                    Log.d("QC_CameraHelper","Low light detected." );
                }
            }

            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);

            // State 0 starts live detection when that cropping mode is set, and 1 passes focus and
            // exposure states to onFocusStateChanged. State 2 waits for precapture to begin, and 3
            // waits for it to end before taking the still. State 4 and any other value do nothing.
            switch (helper.autoFocusState) {
                case 0:
                    if(Config.CaptureSupport.DocumentCropping  == Config.CaptureSupport.CroppingType.LiveDetection)
                        helper.startLiveDetection();
                    break;
                case 1:
                    CameraHelper.onFocusStateChanged(helper,afState,aeState);
                    break;
                case 2:
                    // A null exposure state counts as ready, so devices that report none still
                    // move on to state 3.
                    if (aeState == null || aeState == CaptureRequest.CONTROL_AE_STATE_PRECAPTURE
                            || aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        helper.autoFocusState = 3;
                    }
                    break;
                case 3:
                    if (aeState == null || aeState != CaptureRequest.CONTROL_AE_STATE_PRECAPTURE) {
                        // State 4 is set before captureStillPicture, so later results cannot
                        // trigger a second capture.
                        helper.autoFocusState = 4;
                        helper.captureStillPicture();
                    }
                    break;
            }
        }
        catch (Exception ex)
        {
            // Any failure while reading a result is logged and ends the capture with an error.
            CameraHelper.imageHelper.Log(ex,"QC_CameraHelper");
            helper.finishWithError("CameraCaptureSession",ex.getMessage());
        }
    }
}
