package com.velvovik.mediation

import com.cleversolutions.ads.AdSize
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAdapterBase

/**
 * Adapter of the older form: it reads each network entry in prepareSettings and creates agents
 * per format. Create methods not overridden throw NotImplementedError, and the library then
 * uses the loadAd overloads of MediationAdapterBase.
 */
abstract class MediationAdapter : MediationAdapterBase() {

    /**
     * A message when the integration is incomplete, else null or "".
     */
    open val verifyError: String?
        get() = null

    /**
     * Called with each configuration entry before initAds.
     */
    open fun prepareSettings(info: MediationInfo) {}

    /**
     * Called when initialization timed out (error code 8).
     */
    open fun onInitializeTimeout() {}

    /**
     * An override may return null. Only a method left as is throws, which routes the format to the
     * loadAd overloads.
     */
    open fun initBanner(info: MediationInfo, size: AdSize): MediationAgent? {
        throw NotImplementedError()
    }

    /**
     * Same contract as initBanner: an override may return null.
     */
    open fun initInterstitial(info: MediationInfo): MediationAgent? {
        throw NotImplementedError()
    }

    /**
     * Same contract as initBanner: an override may return null.
     */
    open fun initRewarded(info: MediationInfo): MediationAgent? {
        throw NotImplementedError()
    }

    /**
     * A client-side bidding unit for the format bits, or null when the network does not bid for
     * it.
     */
    open fun initBidding(format: Int, info: MediationInfo, size: AdSize?): BiddingUnit? = null
}
