/*
 * Shows a short toast for an activity, then cancels it through ToastCanceler after 500 ms, well
 * before LENGTH_SHORT would end. The no-argument Handler binds to the calling thread's Looper, so
 * run must execute on a Looper thread such as the UI thread.
 */
package com.evdalix.quickcapture.sdk;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

public final class ShowMessageRunnable implements Runnable {
  public final Activity activity;
  
  public final String message;
  
  public ShowMessageRunnable(Activity activity, String message) {
    this.activity = activity;
    this.message = message;
  }
  
  @Override
  public final void run() {
    Toast toast = Toast.makeText(this.activity, this.message, Toast.LENGTH_SHORT);
    toast.show();
    // Hide the toast again after half a second
    (new Handler()).postDelayed(new ToastCanceler(toast), 500L);
  }
}
