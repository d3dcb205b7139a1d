package com.evdalix.quickcapture.sdk;

import android.view.ScaleGestureDetector;

public final class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

  public final AutoFitTextureView view;

  public PinchZoomListener(AutoFitTextureView view) {
    this.view = view;
  }

  @Override
  public final boolean onScale(ScaleGestureDetector detector) {
    view.zoomFactor *= detector.getScaleFactor();
    view.zoomFactor = Math.max((float)1, Math.min(view.zoomFactor, (float)4.0));
    return true;
  }
}
