/*
 * Handles the done tap: it starts a save, sets both finish flags and clears the static
 * saveRequested flag. It then stores a main-looper Handler and a PollingRunnable in the helper,
 * which poll until saving ends and then finish.
 */
package com.evdalix.quickcapture.sdk;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public final class DoneCaptureClickListener implements View.OnClickListener {
  public final CameraHelper helper;
  
  public DoneCaptureClickListener(CameraHelper helper) {
    this.helper = helper;
  }
  
  public final void onClick(View view) {
    // The loading message shows only if a save was already requested before this tap.
    if (CameraHelper.saveRequested)
      this.helper.showLoading("Optimising", true); 
    this.helper.saveImageToDisk();
    this.helper.finishRequested = true;
    this.helper.finishWhenDone = true;
    CameraHelper.saveRequested = false;
    this.helper.timeoutHandler = new Handler(Looper.getMainLooper());
    this.helper.timeoutRunnable = new PollingRunnable(this);
    this.helper.timeoutHandler.postDelayed(this.helper.timeoutRunnable, 10L);
  }
}
