/*
 * Runs on a loader's behalf when an ad has loaded. It resolves the loader through a weak
 * reference, clears the loader's loaded flag and then hands the ad to the loader's handler,
 * logging anything thrown.
 */
package com.velvovik.internal.content;

import android.util.Log;

import com.velvovik.internal.InternalLog;
import com.velvovik.internal.threads.CancelableTask;
import com.velvovik.mediation.core.MediationAd;
import com.cleversolutions.ads.AdNetwork;
import com.cleversolutions.ads.android.CAS;

import java.lang.ref.WeakReference;

public final class AdLoadedTask extends CancelableTask {

    public final WeakReference ownerRef;
    public final MediationAd ad;

    public AdLoadedTask(WeakReference ownerRef, MediationAd ad) {
        this.ownerRef = ownerRef;
        this.ad = ad;
    }


    @Override
    public void run() {
        // The handle is cleared before anything else, even when the loader has been collected.
        handle = null;
        AbstractAdLoader loader = (AbstractAdLoader) ownerRef.get();
        if (loader == null) return;

        loader.loaded = false;
        // A negative cost per mille marks a back fill ad: it is still delivered, but with auto
        // reload on it also triggers another load. A non-negative price resets the reload counter.
        if (ad.getCostPerMille() < 0.0) {
            // Back Filling
            if (CAS.settings.getDebugMode()) {
                String network = AdNetwork.getDisplayName(ad.getSourceId());
                InternalLog.log(loader, Log.DEBUG, "> " + network + ": Apply back fill ad");
            }
            if (loader.autoReload) {
                loader.retryLoad();
            }
        } else {
            loader.reloadCount = 0;
        }
        try {
            loader.handleLoadedAd(ad);
        } catch (Throwable e) {
            InternalLog.log(loader, Log.ERROR, ": On Ad Loaded " + Log.getStackTraceString(e));
        }
    }
}
