/*
 * Shows a processed bitmap in the review image and applies new layout params to the polygon
 * overlay, then makes it visible. It re-enables the re-shoot, save and both done controls and
 * calls showLoading with false for the scanning message. Every step touches views held by the
 * CameraHelper, so run must execute on the UI thread.
 */
package com.evdalix.quickcapture.build.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import com.evdalix.quickcapture.sdk.CameraHelper;
import com.evdalix.quickcapture.sdk.R;

public final class DetectedPointsUpdater implements Runnable {
  public final Bitmap bitmap;
  
  public final CameraHelper helper;
  
  public final FrameLayout.LayoutParams params;
  
  public DetectedPointsUpdater(CameraHelper helper, Bitmap bitmap, FrameLayout.LayoutParams params) {
    this.helper = helper;
    this.bitmap = bitmap;
    this.params = params;
  }
  
  @Override
  public final void run() {
    this.helper.reviewImage.setImageBitmap(this.bitmap);
    this.helper.polygonView.setLayoutParams(this.params);
    this.helper.polygonView.setVisibility(View.VISIBLE);
    // The two button containers are looked up by id on each run instead of being held in fields.
    View reShootButton = this.helper.findViewById(R.id.btn_re_shoot_container);
    View saveButton = this.helper.findViewById(R.id.btn_save_img_container);
    reShootButton.setEnabled(true);
    saveButton.setEnabled(true);
    this.helper.doneDefaultCamButton.setEnabled(true);
    this.helper.doneCaptureButton.setEnabled(true);
    this.helper.showLoading("scanning document", false);
  }
}
