/*
 * Retries an ad load for a weakly held loader. It stops if the loader is gone, if the services
 * layer postpones the task, or if auto reload is off. Otherwise it sets load mode 1, selects the
 * request's main adapter and loads the request's format.
 */
package com.velvovik.internal.content;

import android.util.Log;

import com.velvovik.internal.InternalLog;
import com.velvovik.internal.services.Services;
import com.velvovik.internal.threads.CancelableTask;
import com.cleversolutions.ads.android.CAS;

import java.lang.ref.WeakReference;

public final class AdRetryTask extends CancelableTask {

    public final WeakReference ownerRef;

    public AdRetryTask(WeakReference ownerRef) {
        this.ownerRef = ownerRef;
    }

    @Override
    public void run() {
        handle = null;
        AbstractAdLoader loader = (AbstractAdLoader) ownerRef.get();
        if (loader == null) return;
        if (Services.postponeTask(this)) return;
        if (!loader.autoReload) return;

        if (CAS.settings.getDebugMode()) {
            String message = "Automatic request retry #" + loader.reloadCount;
            InternalLog.log(loader, Log.DEBUG, ": " + message + " " + Log.getStackTraceString(null));
        }
        loader.loadMode = 1;
        loader.selectLoader(loader.adRequest.getMainAdapter());
        loader.loadAd(loader.adRequest.getFormat());
    }
}
