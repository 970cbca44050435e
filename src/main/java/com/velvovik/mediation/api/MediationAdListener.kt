package com.velvovik.mediation.api

import android.app.Activity
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.core.MediationAd

/**
 * Hears the events of a shown ad. Adapters call it from any thread.
 */
interface MediationAdListener {
    /**
     * Gives the application and the current activity during a show.
     */
    val contextService: ContextService

    /**
     * The activity to show over; when there is none the show fails with code 13 and null is
     * returned.
     */
    fun requireUIContext(ad: MediationAd): Activity?

    fun onAdShowed(ad: MediationAd)

    /**
     * Separate from onAdShowed. MediationAgent.onAdShown sends onAdShowed first, then this.
     */
    fun onAdImpression(ad: MediationAd)

    fun onAdClicked(ad: MediationAd)

    fun onUserEarnedReward(ad: MediationAd)

    fun onAdDismissed(ad: MediationAd)

    fun onAdFailedToShow(ad: MediationAd, error: AdError)

    fun onAdExpired(ad: MediationAd)
}
