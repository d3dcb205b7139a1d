package com.evdalix.quickcapture.build.utils;

import android.util.SparseIntArray;

import com.evdalix.quickcapture.sdk.CameraHelper;

public final class PreviewSessionStarter implements Runnable {
  public final CameraHelper helper;
  
  public PreviewSessionStarter(CameraHelper helper) {
    this.helper = helper;
  }
  
  @Override
  public final void run() {
    CameraHelper cameraHelper = this.helper;
    SparseIntArray orientations = CameraHelper.jpegOrientations;
    cameraHelper.createCameraPreviewSession();
  }
}
