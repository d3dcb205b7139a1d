package com.evdalix.quickcapture.build.callbacks;

public final class CapturePollerTask implements Runnable {

    public final CaptureClickListener owner;

    public CapturePollerTask(CaptureClickListener owner) {
        this.owner = owner;
    }

    public final void run() {
        if (!this.owner.helper.savingInProgress.booleanValue()) {
            this.owner.helper.finishWithSuccess();
        } else {
            this.owner.helper.timeoutHandler.postDelayed(this, 10L);
        }
    }
}
