/*
 * Runnable that defers one call to createCameraPreviewSession, so a Handler or another thread can
 * start the camera preview later.
 */
package com.evdalix.quickcapture.build.utils;

import com.evdalix.quickcapture.sdk.CameraHelper;

public final class PreviewSessionStarter implements Runnable {
  public final CameraHelper helper;
  
  public PreviewSessionStarter(CameraHelper helper) {
    this.helper = helper;
  }
  
  @Override
  public final void run() {
    this.helper.createCameraPreviewSession();
  }
}
