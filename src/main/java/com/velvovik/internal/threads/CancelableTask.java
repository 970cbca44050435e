package com.velvovik.internal.threads;

import android.os.Handler;

import com.velvovik.sdk.base.CASJob;

/**
 * A task that remembers the handler it is posted to, so it can be removed from it before it runs.
 */
public abstract class CancelableTask implements CASJob {

    /**
     * The handler the task waits on, or null once it runs or is cancelled. Subclasses clear it
     * first in run().
     */
    protected volatile Handler handle;

    @Override
    public Handler getJobHandler() {
        return handle;
    }

    @Override
    public void setJobHandler(Handler handler) {
        handle = handler;
    }

    @Override
    public boolean isJobActive() {
        return handle != null;
    }

    @Override
    public void cancelJob() {
        // The field is read into a local and cleared before removal, so a second cancel, or one
        // racing with run(), finds null and does nothing.
        Handler handler = handle;
        handle = null;
        if (handler != null) {
            handler.removeCallbacks(this);
        }
    }
}
