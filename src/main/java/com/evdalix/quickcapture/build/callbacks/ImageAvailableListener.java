package com.evdalix.quickcapture.build.callbacks;

import android.media.Image;
import android.media.ImageReader;
import android.media.ImageReader.OnImageAvailableListener;
import android.util.Log;

import com.evdalix.quickcapture.sdk.CameraHelper;

public final class ImageAvailableListener implements OnImageAvailableListener {

    public final CameraHelper helper;

    public ImageAvailableListener(CameraHelper helper) {
        this.helper = helper;
    }

    public final void onImageAvailable(ImageReader imageReader) {
        Log.d("QC_CameraHelper", "START mOnImageAvailableListener - onImageAvailable");
        Image acquireLatestImage = imageReader.acquireLatestImage();
        StringBuilder sb = new StringBuilder("onImageAvailable: captured image width: ");
        sb.append(acquireLatestImage.getWidth());
        Log.d("QC_CameraHelper", sb.toString());
        StringBuilder sb2 = new StringBuilder("onImageAvailable: captured image height: ");
        sb2.append(acquireLatestImage.getHeight());
        Log.d("QC_CameraHelper", sb2.toString());
        CameraHelper cameraHelper = this.helper;
        cameraHelper.backgroundHandler.post(new ImageSaveTask(cameraHelper, acquireLatestImage, CameraHelper.tempImageFile));
        Log.d("QC_CameraHelper", "END mOnImageAvailableListener - onImageAvailable");
    }
}
