package com.velvovik.mediation.api;

import com.cleversolutions.ads.AdError;
import com.velvovik.mediation.DebugUnit;
import com.velvovik.mediation.core.MediationAd;
import com.velvovik.mediation.core.MediationAdLoader;
import com.velvovik.mediation.core.MediationAdUnitRequest;

/**
 * Hears how the load of one ad unit request goes. The loader passed to onAdLoadBegin may be null
 * when the adapter created none.
 */
public interface MediationAdLoadCallback extends DebugUnit {

    /**
     * loader may be null, so check it before use.
     */
    void onAdLoadBegin(MediationAdUnitRequest request, MediationAdLoader loader);

    void onAdLoadSuccess(MediationAdUnitRequest request, MediationAd ad);

    void onAdLoadFailure(MediationAdUnitRequest request, AdError error);
}
