/*
 * Handles the capture button by starting the image save and marking the helper to finish once
 * saving is done. It then polls on the main looper every 10 ms through CapturePollerTask until
 * savingInProgress clears.
 */
package com.evdalix.quickcapture.build.callbacks;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;

import com.evdalix.quickcapture.sdk.CameraHelper;

public final class CaptureClickListener implements OnClickListener {

    public final CameraHelper helper;

    public CaptureClickListener(CameraHelper helper) {
        this.helper = helper;
    }

    public final void onClick(View view) {
        // The loading indicator appears only if saveRequested was already set before this click,
        // because the flag is cleared afterwards.
        if (CameraHelper.saveRequested) {
            helper.showLoading("Optimising", true);
        }

        helper.saveImageToDisk();
        helper.finishRequested = true;
        helper.finishWhenDone = true;
        CameraHelper.saveRequested = false;
        helper.timeoutHandler = new Handler(Looper.getMainLooper());
        helper.timeoutRunnable = new CapturePollerTask(this);
        helper.timeoutHandler.postDelayed(helper.timeoutRunnable, 10L);
    }
}
