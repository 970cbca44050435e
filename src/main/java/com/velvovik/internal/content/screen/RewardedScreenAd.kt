/*
 * Rewarded ad content that can fall back to an interstitial request after a failed rewarded load,
 * and that decides on close whether the user gets the reward. adFormatType carries this state:
 * onAdFailedToLoad sets 7, loadAd maps the code to the format it requests and stores that format's
 * value, and failRequest and handleClosed read it back. The earned flag set by onUserEarnedReward
 * is read and cleared in handleClosed, and rewardUser uses impression flag 4 so the reward is paid
 * once.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import android.util.Log
import com.velvovik.internal.InternalLog
import com.velvovik.internal.content.AdContentRecord
import com.velvovik.internal.content.CasExtras
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.screen.OnRewardEarnedListener
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import java.util.concurrent.atomic.AtomicBoolean

internal class RewardedScreenAd(context: Context?, casId: String) :
    ScreenAd(context, casId, AdFormat.REWARDED) {

    /**
     * Only 2 lets onAdFailedToLoad start the fallback; 7 marks it pending, and 1 makes loadAd ask
     * for REWARDED and handleClosed reward without an earned signal.
     */
    var adFormatType = 2

    var rewardListener: OnRewardEarnedListener? = null

    /**
     * Null defers to the global allowInterstitialAdsWhenVideoCostAreLower; selectLoader fills it
     * from the remote "rewarded_extra_fill" value when present.
     */
    var extraFillEnabled: Boolean? = null

    /**
     * Atomic; set by onUserEarnedReward and cleared at the end of handleClosed.
     */
    val rewardEarned = AtomicBoolean()

    override fun onUserEarnedReward(ad: MediationAd) {
        rewardEarned.set(true)
    }

    override val loadDelay: Int get() {
        // Rewarded loads never wait, not even for Services.minLoadDelay.
        return 0
    }

    override fun onAdFailedToLoad(error: AdError) {
        // A no-connection error, or any error while adFormatType isn't 2, goes straight to the
        // base failure handling.
        if (adFormatType == 2 && error.code != AdError.CODE_NO_CONNECTION) {
            if (extraFillEnabled ?: CAS.settings.allowInterstitialAdsWhenVideoCostAreLower) {
                InternalLog.log(
                    this,
                    Log.INFO,
                    ": Try load Interstitial Ad for Rewarded " + Log.getStackTraceString(null)
                )
                // Marks a pending interstitial attempt, see loadAd
                adFormatType = 7
                // Restarts with the same loadMode; loadAd then sees 7 and requests INTERSTITIAL
                // instead of reporting this failure.
                startLoad(null, loadMode)
                return
            }
        }
        super.onAdFailedToLoad(error)
    }

    override fun handleClosed(ad: MediationAd) {
        impression?.let { impression ->
            if (rewardEarned.get() || adFormatType == 1) {
                rewardUser(impression, ad)
            } else {
                // Check Remote config setting is available for network
                val mediation = (ad.extras as? CasExtras)?.mediation
                val alwaysRewarded =
                    mediation?.parameters()?.getIntParameter("always_reward_user", 0)

                if (alwaysRewarded == 1) {
                    if (CAS.settings.debugMode)
                        InternalLog.log(
                            this,
                            Log.DEBUG,
                            "> ${AdNetwork.getDisplayName(ad.sourceId)}: Remote config allows rewarding the user"
                        )
                    rewardUser(impression, ad)
                }
            }
        }
        // The reward of this impression is settled, so the next one starts unearned.
        rewardEarned.set(false)
        super.handleClosed(ad)
    }

    fun rewardUser(impression: AdContentRecord, ad: MediationAd) {
        // When checkAndSetFlag(4) returns true nothing happens; ScreenAdUtils sets the same flag
        // to block rewards after a single-task restart.
        if (impression.checkAndSetFlag(4)) return
        if (CAS.settings.debugMode)
            InternalLog.log(
                this,
                Log.VERBOSE,
                "> ${AdNetwork.getDisplayName(ad.sourceId)}: User Earned Reward"
            )

        // Service 5, if present, is attached to the impression and run before the listeners are
        // told.
        impression.manager.services.getService(5)?.apply {
            attach(impression, null)
            CASHandler.work(this)
        }

        // Listener exceptions are logged here, so handleClosed still reaches super.handleClosed.
        try {
            rewardListener?.onUserEarnedReward(impression)
            adCallback?.onComplete()
        } catch (e: Throwable) {
            InternalLog.log(
                this,
                Log.ERROR, ": On User earned reward " +
                        Log.getStackTraceString(e)
            )
        }
    }

    override fun selectLoader(mainAdapter: MainAdAdapter) {
        super.selectLoader(mainAdapter)
        if (!mainAdapter.isInitialized) return

        mainAdapter.config.getBooleanOrNull("rewarded_extra_fill")?.let {
            extraFillEnabled = it
            if (CAS.settings.debugMode)
                InternalLog.log(
                    this,
                    Log.DEBUG,
                    ": Extra fill interstitial ad enabled = $it by remote configuration " +
                            Log.getStackTraceString(null)
                )
        }
    }

    override fun loadAd(format: AdFormat) {
        // 1 and 7 override the requested format; the stored value then replaces the code for later
        // checks.
        val next = when (adFormatType) {
            1 -> AdFormat.REWARDED
            7 -> AdFormat.INTERSTITIAL
            else -> format
        }
        adFormatType = next.value
        super.loadAd(next)
    }

    override fun failRequest(e: AdError?) {
        // With code 1 the error is reported under INTERSTITIAL, then the request format is put
        // back to REWARDED.
        if (adFormatType == 1) {
            // Earlier was try Interstitial
            (adRequest as ScreenState).format = AdFormat.INTERSTITIAL
            adRequest.reportError(e)
            (adRequest as ScreenState).format = AdFormat.REWARDED
        } else {
            adRequest.reportError(e)
        }
    }

    override fun clearAd(force: Boolean) {
        super.clearAd(force)
        // Cleared after the base clear, so a listener isn't kept past this ad.
        rewardListener = null
    }
}
