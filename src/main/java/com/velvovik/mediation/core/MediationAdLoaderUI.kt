package com.velvovik.mediation.core

/**
 * Loader whose work runs on the main thread. It reports through request.onSuccess(ad) or
 * request.onFailure(error).
 */
interface MediationAdLoaderUI : MediationAdLoader {
    /**
     * Returns nothing, so the result reaches the library only through request.
     */
    fun loadAdUI(request: MediationAdUnitRequest)
}
