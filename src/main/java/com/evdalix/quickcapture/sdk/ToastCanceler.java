/*
 * Runnable that cancels a toast it was given, used to cut its display short.
 */
package com.evdalix.quickcapture.sdk;

import android.widget.Toast;

public final class ToastCanceler implements Runnable {
  public final Toast toast;
  
  public ToastCanceler(Toast toast) {
    this.toast = toast;
  }
  
  @Override
  public final void run() {
    this.toast.cancel();
  }
}
