/*
 * Runnable that passes the helper and a file path to CameraHelper.compressAndSaveFile. Compression
 * can then be posted to a handler or thread instead of running inline.
 */
package com.evdalix.quickcapture.build.callbacks;

import android.util.Log;

import com.evdalix.quickcapture.sdk.CameraHelper;

public final class CompressSaveTask implements Runnable {

    public final String path;
    public final CameraHelper helper;

    public CompressSaveTask(CameraHelper helper, String path) {
        this.helper = helper;
        this.path = path;
    }

    public final void run() {
        Log.d("QC_CameraHelper", "CompressSaveFile Started: ");
        CameraHelper.compressAndSaveFile(this.helper, this.path);
    }
}
