package com.velvovik.mediation.core

/**
 * Loader whose work runs on the calling (background) thread. It reports through
 * request.onSuccess(ad) or request.onFailure(error).
 */
interface MediationAdLoaderWork : MediationAdLoader {
    /**
     * Returns nothing, so the result reaches the library only through request.
     */
    fun loadAd(request: MediationAdUnitRequest)
}
