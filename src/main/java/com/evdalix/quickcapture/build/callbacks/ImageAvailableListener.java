/*
 * Takes the newest frame from the ImageReader when one is ready. It posts an ImageSaveTask to the
 * helper's background handler, which writes the frame to CameraHelper.tempImageFile.
 */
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
        // acquireLatestImage skips older queued frames. The image is handed to ImageSaveTask,
        // which closes it in its finally block, so it must not be closed here.
        Image image = imageReader.acquireLatestImage();
        Log.d("QC_CameraHelper", "onImageAvailable: captured image width: " + image.getWidth());
        Log.d("QC_CameraHelper", "onImageAvailable: captured image height: " + image.getHeight());
        this.helper.backgroundHandler.post(new ImageSaveTask(this.helper, image, CameraHelper.tempImageFile));
        Log.d("QC_CameraHelper", "END mOnImageAvailableListener - onImageAvailable");
    }
}
