/*
 * UI-thread task posted by CaptureDoneClickListener that shows the "Optimising & Saving" loading
 * indicator with true as its flag.
 */
package com.evdalix.quickcapture.sdk;

public final class SaveRunnable implements Runnable {
  public final CaptureDoneClickListener listener;
  
  public SaveRunnable(CaptureDoneClickListener listener) {
    this.listener = listener;
  }
  
  @Override
  public final void run() {
    this.listener.helper.showLoading("Optimising & Saving", true);
  }
}
