package com.velvovik.mediation.core

import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.sdk.AdFormat

/**
 * Request to load one ad of one network unit. The adapter's loader answers with onSuccess(ad) or
 * onFailure(error).
 */
interface MediationAdUnitRequest : MediationAdRequest {
    /**
     * Selects the loader overload. AdFormat.isAdView groups the three banner sizes.
     */
    val format: AdFormat

    /**
     * The network's ad unit id, "" when not resolved yet.
     */
    val unitId: String

    /**
     * Price floor in USD per thousand impressions.
     */
    val floor: Double

    /**
     * Bid markup to render, null for a waterfall request.
     */
    val bidResponse: String?

    /**
     * Reports the loaded ad.
     */
    fun onSuccess(ad: MediationAd)

    /**
     * The network's unit id stored under networkKey for this format. A missing required id fails
     * the request with code 10 and returns null.
     */
    fun getUnitId(networkKey: String, required: Boolean, banner: Boolean): String?

    fun forBannerAd(): MediationBannerAdRequest

    /**
     * The same request typed for native loading.
     */
    fun forNativeAd(): MediationNativeAdRequest

    /**
     * The same request typed for fullscreen loading.
     */
    fun forScreenAd(): MediationScreenAdRequest

    /**
     * Loads with the adapter already initialized.
     */
    fun loadAd(callback: MediationAdLoadCallback)

    /**
     * Initializes the adapter when needed, then loads.
     */
    fun initAndLoadAd(callback: MediationAdLoadCallback)

    /**
     * Like loadAd, this expects an adapter that is already initialized. initAndCollectSignals
     * initializes first.
     */
    fun collectSignals(callback: MediationAdSignalCallback)

    /**
     * Initializes the adapter when needed, then collects signals.
     */
    fun initAndCollectSignals(callback: MediationAdSignalCallback)
}
