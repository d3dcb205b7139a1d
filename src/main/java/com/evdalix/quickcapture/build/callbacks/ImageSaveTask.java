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
            helper.savingInProgress = Boolean.valueOf(true);
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bArr = new byte[buffer.remaining()];
            buffer.get(bArr);
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(bArr);
        } catch (IOException e2) {
            CameraHelper.imageHelper.Log(e2, "QC_CameraHelper");
            helper.finishWithError("ImageSaveTask", e2.getMessage());
        } finally {
            image.close();
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                    if (CameraHelper.reviewEnabled) {
                        helper.showLoading("Analysing & Reviewing", true);
                        helper.showCaptureReview(Boolean.valueOf(false));
                    }
                } catch (IOException e3) {
                    CameraHelper.imageHelper.Log(e3, "QC_CameraHelper");
                }
            }
            helper.savingInProgress = Boolean.valueOf(false);
        }
    }
}
