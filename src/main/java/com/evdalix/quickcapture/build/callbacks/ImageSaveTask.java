/*
 * Writes the first plane of a captured image to a file on the background thread. savingInProgress
 * stays raised during the write so CapturePollerTask waits. After the stream closes, review mode
 * shows a loading message and the capture review. Write errors end the helper with an error.
 */
package com.evdalix.quickcapture.build.callbacks;

import android.media.Image;

import com.evdalix.quickcapture.sdk.CameraHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class ImageSaveTask implements Runnable {

    public final Image image;
    public final File file;
    public final CameraHelper helper;

    public ImageSaveTask(CameraHelper helper, Image image, File file) {
        this.helper = helper;
        this.image = image;
        this.file = file;
    }

    public final void run() {
        FileOutputStream fileOutputStream = null;
        try {
            helper.savingInProgress = true;
            // Only plane 0 is copied, and it is written as-is; remaining() sizes the array to the
            // bytes left in the buffer.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(bytes);
        } catch (IOException e) {
            CameraHelper.imageHelper.Log(e, "QC_CameraHelper");
            helper.finishWithError("ImageSaveTask", e.getMessage());
        } finally {
            // The image is closed whether or not the write succeeded, which frees the reader's
            // slot for the next frame.
            image.close();
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                    if (CameraHelper.reviewEnabled) {
                        helper.showLoading("Analysing & Reviewing", true);
                        helper.showCaptureReview(false);
                    }
                } catch (IOException e) {
                    CameraHelper.imageHelper.Log(e, "QC_CameraHelper");
                }
            }
            // Cleared last, after close and review, so the poller finishes only after all of this
            // is done.
            helper.savingInProgress = false;
        }
    }
}
