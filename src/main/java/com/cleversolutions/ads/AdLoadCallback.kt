package com.cleversolutions.ads

/**
 * Listener of the manager's load event (MediationManager.getOnAdLoadEvent) for fullscreen ads.
 */
interface AdLoadCallback {
    /**
     * A fullscreen ad of [type] finished loading.
     */
    fun onAdLoaded(type: AdType)

    /**
     * Loading [type] failed; [error] may be null.
     */
    fun onAdFailedToLoad(type: AdType, error: String?)
}
