/*
 * Implements MediationManager by passing interstitial and rewarded work to one
 * InterstitialScreenAd and one RewardedScreenAd, both created for the manager ID and wired in init
 * to the same load event. An integer bitmask of enabled ad types is kept here, and setEnabled
 * changes its bits and then activates or destroys the matching loader. Load, readiness and show
 * calls go straight to those loaders. Last-page content, demo mode, fullscreen visibility and the
 * return-ad skip flag are read from or written to CasManager, Services and ScreenAd.
 */
package com.velvovik.internal.mediation

import android.app.Activity
import android.util.Log
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.InternalLog
import com.velvovik.internal.content.screen.InterstitialScreenAd
import com.velvovik.internal.content.screen.RewardedScreenAd
import com.velvovik.internal.content.screen.ScreenAd
import com.velvovik.internal.main.CasManager
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CASEvent
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS

internal class AdManagerImpl(enabledTypes: Int, private val managerID: String) : MediationManager {

    /**
     * Both loaders share this single event, and getOnAdLoadEvent returns it, so one listener sees
     * loads of either type.
     */
    private val adLoadEvent = CASEvent<Any>()

    private val interstitialAds = InterstitialScreenAd(null, managerID)
    private val rewardedAds = RewardedScreenAd(null, managerID)

    /**
     * Bitmask of enabled ad types, seeded from the constructor argument and changed only by
     * setEnabled.
     */
    private var enabledTypes = enabledTypes

    val casId: String get() = managerID

    init {
        interstitialAds.setLoadEvent(getOnAdLoadEvent())
        rewardedAds.setLoadEvent(getOnAdLoadEvent())
    }

    override fun getOnAdLoadEvent(): CASEvent<*> {
        return adLoadEvent
    }

    override fun getLastPageAdContent(): LastPageAdContent? {
        // The content is held on CasManager, not on this manager instance.
        return CasManager.lastPageAdContent
    }

    override fun setLastPageAdContent(content: LastPageAdContent?) {
        @Suppress("name_shadowing")
        var content = content
        // Content without a destination URL is logged as an error and replaced by null, so the
        // stored value is cleared rather than left at the old one.
        if (content != null && content.destinationURL.isEmpty()) {
            ErrorLogger.processError(
                null,
                StringBuilder(
                    ": Last Page Ad should always have a non-empty destination URL. " +
                            "Please fill ad fields and try again to apply the content. "
                ),
                Services,
                Log.ERROR
            )
            content = null
        }
        CasManager.lastPageAdContent = content
    }

    override fun isEnabled(type: AdType): Boolean {
        val flag = type.toFlag()
        // Every bit of the flag must be set; for example a mask of 6 with a flag of 2 gives 6 and
        // 2 = 2, so the result is true.
        return enabledTypes and flag == flag
    }

    override fun setEnabled(type: AdType, enable: Boolean) {
        val flag = type.toFlag()
        enabledTypes = if (enable) {
            enabledTypes or flag
        } else {
            enabledTypes and flag.inv()
        }
        // Bit 2 drives the interstitial loader and bit 4 the rewarded one, and one flag can carry
        // both. When enabling, activate receives whether CAS.settings.loadingMode differs from 5.
        if (flag and 2 == 2) {
            if (enable) {
                interstitialAds.activate(
                    CAS.settings.loadingMode != 5
                )
            } else {
                interstitialAds.destroy()
            }
        }
        if (flag and 4 == 4) {
            if (enable) {
                rewardedAds.activate(
                    CAS.settings.loadingMode != 5
                )
            } else {
                rewardedAds.destroy()
            }
        }
    }

    override fun isDemoAdMode(): Boolean {
        return Services.isDemoMode()
    }

    override fun getManagerID(): String {
        return managerID
    }

    override fun isFullscreenAdVisible(): Boolean {
        // Reads ScreenAd.activeAd through the class rather than through either loader of this
        // manager.
        return ScreenAd.activeAd != null
    }

    override fun skipNextAppReturnAds() {
        val skipState = Services.skipState
        // Only sets skipNextState on Services.skipState; nothing in this class reads it back.
        skipState.skipNextState = true
        if (CAS.settings.debugMode) {
            InternalLog.log(
                skipState, Log.DEBUG,
                ": The next ad will be skip ${Log.getStackTraceString(null)}"
            )
        }
    }

    override fun enableAppReturnAds(callback: AdCallback) {
        // The callback is kept as legacyCallback, which is separate from the adCallback that
        // showInterstitial assigns.
        interstitialAds.legacyCallback = callback
        interstitialAds.setAutoShowEnabled(true)
    }

    override fun disableAppReturnAds() {
        interstitialAds.setAutoShowEnabled(false)
    }

    override fun loadInterstitial() {
        interstitialAds.startLoad(null, 0)
    }

    override fun loadRewardedAd() {
        rewardedAds.startLoad(null, 0)
    }

    override fun isInterstitialReady(): Boolean {
        return interstitialAds.isAvailable
    }

    override fun isRewardedAdReady(): Boolean {
        return rewardedAds.isAvailable
    }

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        // The callback is assigned before showAd, so a null argument replaces any callback left
        // from an earlier show.
        interstitialAds.adCallback = callback
        interstitialAds.showAd(activity, false)
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        rewardedAds.adCallback = callback
        rewardedAds.showAd(activity, false)
    }

}
