/*
 * Polls savingInProgress every 10 ms on the helper's timeoutHandler, reposting itself while a save
 * runs and calling finishWithSuccess once it stops.
 */
package com.evdalix.quickcapture.sdk;

public final class PollingRunnable implements Runnable {
  public final DoneCaptureClickListener listener;
  
  public PollingRunnable(DoneCaptureClickListener listener) {
    this.listener = listener;
  }
  
  @Override
  public final void run() {
    // Re-check every 10 ms until saving is done, then finish
    if (!this.listener.helper.savingInProgress) {
      this.listener.helper.finishWithSuccess();
    } else {
      // Relies on the Handler stored by DoneCaptureClickListener before the first post.
      this.listener.helper.timeoutHandler.postDelayed(this, 10L);
    } 
  }
}
