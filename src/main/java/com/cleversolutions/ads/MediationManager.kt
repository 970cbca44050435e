package com.cleversolutions.ads

import android.app.Activity
import com.velvovik.sdk.base.CASEvent

/**
 * The manager of one app ID: loads and shows interstitial and rewarded ads.
 */
interface MediationManager {

    /** The event whose listeners ([AdLoadCallback]) hear each fullscreen load result. */
    fun getOnAdLoadEvent(): CASEvent<*>

    /**
     * The app's own ad, or null when none is set.
     */
    fun getLastPageAdContent(): LastPageAdContent?

    /** Sets the app's own ad; content with an empty destination URL is refused. */
    fun setLastPageAdContent(content: LastPageAdContent?)

    /**
     * Whether ads of [type] are allowed to load and show.
     */
    fun isEnabled(type: AdType): Boolean

    fun setEnabled(type: AdType, enable: Boolean)

    /** True when the manager serves test ads only. */
    fun isDemoAdMode(): Boolean

    /**
     * The app ID the manager was built with.
     */
    fun getManagerID(): String

    /** True while a fullscreen ad is on screen. */
    fun isFullscreenAdVisible(): Boolean

    /** The next return of the user to the app shows no ad. */
    fun skipNextAppReturnAds()

    /** Shows an interstitial each time the user returns to the app; [callback] hears them. */
    fun enableAppReturnAds(callback: AdCallback)

    /**
     * Stops the ads set up by enableAppReturnAds.
     */
    fun disableAppReturnAds()

    fun loadInterstitial()

    fun loadRewardedAd()

    fun isInterstitialReady(): Boolean

    fun isRewardedAdReady(): Boolean

    /**
     * Shows a ready interstitial in [activity]; [callback] may be null.
     */
    fun showInterstitial(activity: Activity, callback: AdCallback?)

    fun showRewardedAd(activity: Activity, callback: AdCallback?)
}
