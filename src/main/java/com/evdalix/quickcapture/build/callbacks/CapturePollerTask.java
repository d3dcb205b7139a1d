/*
 * Runs on the handler that CaptureClickListener created and calls finishWithSuccess once the
 * helper's savingInProgress is false.
 */
package com.evdalix.quickcapture.build.callbacks;

public final class CapturePollerTask implements Runnable {

    public final CaptureClickListener owner;

    public CapturePollerTask(CaptureClickListener owner) {
        this.owner = owner;
    }

    public final void run() {
        if (!this.owner.helper.savingInProgress) {
            this.owner.helper.finishWithSuccess();
        } else {
            // Reposts itself, so polling continues until saving completes.
            this.owner.helper.timeoutHandler.postDelayed(this, 10L);
        }
    }
}
