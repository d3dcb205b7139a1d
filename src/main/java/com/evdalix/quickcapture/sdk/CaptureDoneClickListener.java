/*
 * Handles the capture-done tap. In the ID card profile it asks for the next side while no bitmap
 * has been captured yet. Otherwise it posts the "Optimising & Saving" loader to the UI thread,
 * sets saveOnCompletion, disables the button against repeat taps and starts saveImageToDisk.
 */
package com.evdalix.quickcapture.sdk;

import android.view.View;

public final class CaptureDoneClickListener implements View.OnClickListener {
  public final CameraHelper helper;
  
  public CaptureDoneClickListener(CameraHelper helper) {
    this.helper = helper;
  }
  
  public final void onClick(View view) {
    // An ID card needs both sides before it can be saved
    if (Config.CaptureSupport.CaptureProfile == Config.CaptureSupport.ProfileType.ID_CAPTURE && this.helper.capturedBitmaps.size() == 0) {
      this.helper.showToast("Capture next side");
    } else {
      this.helper.runOnUiThread(new SaveRunnable(this));
      this.helper.saveOnCompletion = true;
      this.helper.doneCaptureButton.setEnabled(false);
      this.helper.saveImageToDisk();
    } 
  }
}
