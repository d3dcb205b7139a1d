package com.evdalix.quickcapture.sdk;

import android.util.SparseIntArray;

public final class SaveRunnable implements Runnable {
  public final CaptureDoneClickListener listener;
  
  public SaveRunnable(CaptureDoneClickListener listener) {
    this.listener = listener;
  }
  
  @Override
  public final void run() {
    CameraHelper cameraHelper = this.listener.helper;
    SparseIntArray orientations = CameraHelper.jpegOrientations;
    cameraHelper.showLoading("Optimising & Saving", true);
  }
}
