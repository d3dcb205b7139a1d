package com.evdalix.quickcapture.build.utils;

import android.app.Activity;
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
    ((View)this.helper.polygonView).setLayoutParams(this.params);
    ((View)this.helper.polygonView).setVisibility(View.VISIBLE);
    CameraHelper cameraHelper = this.helper;
    View view1 = ((Activity)cameraHelper).findViewById(R.id.btn_re_shoot_container);
    View view2 = ((Activity)cameraHelper).findViewById(R.id.btn_save_img_container);
    view1.setEnabled(true);
    view2.setEnabled(true);
    ((View)cameraHelper.doneDefaultCamButton).setEnabled(true);
    ((View)cameraHelper.doneCaptureButton).setEnabled(true);
    CameraHelper cameraHelper2 = this.helper;
    cameraHelper2.showLoading("scanning document", false);
  }
}
