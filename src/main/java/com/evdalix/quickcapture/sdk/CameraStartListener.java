/*
 * Picks the capture path once the review frame has been laid out, based on the global CaptureMode
 * setting. It updates the shared UseDefaultCamera flag in Config, and may change DocumentCropping,
 * before handing off to the helper. The helper then imports an attached image or launches the
 * system camera; for any other mode the flag is only cleared.
 */
package com.evdalix.quickcapture.sdk;

import android.net.Uri;
import android.view.ViewTreeObserver;

public final class CameraStartListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final CameraHelper helper;

    public CameraStartListener(CameraHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onGlobalLayout() {
        // The listener removes itself first so the setup runs on the first layout pass only,
        // because global layout fires again on later layouts.
        helper.reviewFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        try {
            Config.CaptureSupport.CaptureModes mode = Config.CaptureSupport.CaptureMode;
            if (mode == Config.CaptureSupport.CaptureModes.IMAGE_ATTACH_REVIEW) {
                Config.CaptureSupport.UseDefaultCamera = false;
                // The image comes as a Uri extra named ATTACHED_IMAGE on the helper's intent. If
                // the extra is missing this is null, and the branch below ends with an error.
                Uri attachedImage = helper.getIntent().getParcelableExtra("ATTACHED_IMAGE");
                // Live detection cannot run on an attached image, fall back to auto crop
                if (Config.CaptureSupport.DocumentCropping == Config.CaptureSupport.CroppingType.LiveDetection) {
                    Config.CaptureSupport.DocumentCropping = Config.CaptureSupport.CroppingType.AutoCrop;
                }
                if (attachedImage != null) {
                    helper.importGalleryImage(attachedImage);
                } else {
                    helper.finishWithError("On_app_Load", "Current capture mode is : IMAGE_ATTACH_REVIEW.Pass a valid bitmapUri of image.");
                }
            } else if (mode == Config.CaptureSupport.CaptureModes.SYSTEM_CAMERA_CAPTURE_REVIEW) {
                Config.CaptureSupport.UseDefaultCamera = true;
                helper.CaptureWithDefaultCamera();
            } else {
                Config.CaptureSupport.UseDefaultCamera = false;
            }
        } catch (Exception e) {
            helper.finishWithError("On_app_Load", "Current capture mode is : IMAGE_ATTACH_REVIEW.Pass a valid bitmapUri of image." + e.getMessage());
        }
    }
}
