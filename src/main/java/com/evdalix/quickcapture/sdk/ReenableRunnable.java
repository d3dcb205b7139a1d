/*
 * Delayed task that turns the shutter button back on; while review mode is enabled the button
 * stays disabled.
 */
package com.evdalix.quickcapture.sdk;

public final class ReenableRunnable implements Runnable {
  public final PictureClickListener listener;
  
  public ReenableRunnable(PictureClickListener listener) {
    this.listener = listener;
  }
  
  @Override
  public final void run() {
    if (!CameraHelper.reviewEnabled)
      this.listener.helper.pictureButton.setEnabled(true);
  }
}
