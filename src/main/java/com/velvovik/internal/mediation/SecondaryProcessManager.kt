package com.velvovik.internal.mediation

import android.app.Activity
import com.velvovik.sdk.base.CASEvent
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager

/**
 * The manager returned where no ads can run: in a second process of the app, and for an empty
 * manager ID with a completion listener. Nothing loads; every show fails at once.
 */
internal class SecondaryProcessManager(private val managerID: String) : MediationManager {

    /**
     * Nothing in this class raises it. It exists so callers can subscribe here as on any other
     * manager.
     */
    private val adLoadEvent = CASEvent<Any>()

    override fun getOnAdLoadEvent(): CASEvent<*> = adLoadEvent

    override fun getLastPageAdContent(): LastPageAdContent? = null

    override fun setLastPageAdContent(content: LastPageAdContent?) {
        // Ignored: no ads run here.
    }

    /**
     * Every format reports disabled, and setEnabled is ignored, so no format ever becomes usable.
     */
    override fun isEnabled(type: AdType): Boolean = false

    override fun setEnabled(type: AdType, enable: Boolean) {
        // Ignored: no ads run here.
    }

    override fun isDemoAdMode(): Boolean = false

    override fun getManagerID(): String = managerID

    override fun isFullscreenAdVisible(): Boolean = false

    override fun skipNextAppReturnAds() {
    }

    override fun enableAppReturnAds(callback: AdCallback) {
    }

    override fun disableAppReturnAds() {
    }

    override fun loadInterstitial() {
    }

    override fun loadRewardedAd() {
    }

    override fun isInterstitialReady(): Boolean = false

    override fun isRewardedAdReady(): Boolean = false

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        // The failure is reported synchronously, before this method returns. With a null callback
        // the call does nothing.
        callback?.onShowFailed(NOT_AVAILABLE)
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        callback?.onShowFailed(NOT_AVAILABLE)
    }

    private companion object {
        const val NOT_AVAILABLE = "Ads are not available in this process"
    }
}
