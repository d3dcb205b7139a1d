/*
 * Shutter handler: disables the button, schedules ReenableRunnable 1500 ms later so that quick
 * repeat taps are ignored, then takes the picture.
 */
package com.evdalix.quickcapture.sdk;

import android.view.View;

public final class PictureClickListener implements View.OnClickListener {
  public final CameraHelper helper;
  
  public PictureClickListener(CameraHelper helper) {
    this.helper = helper;
  }
  
  public final void onClick(View view) {
    this.helper.pictureButton.setEnabled(false);
    this.helper.pictureButton.postDelayed(new ReenableRunnable(this), 1500L);
    this.helper.takePicture(view);
  }
}
