/*
 * Updates the texture view's zoomFactor from pinch gestures, multiplying by each scale step.
 */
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
    // Clamps to between 1 and 4; for example, 3.0 times 1.5 gives 4.5, which is stored as 4.
    view.zoomFactor = Math.max(1f, Math.min(view.zoomFactor, 4f));
    return true;
  }
}
