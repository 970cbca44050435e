// Stand-in for an ad network's adapter module (an ad service that cannot be had here), handed in as
// an app would: the library finds it by class name for the network named "StandIn" in the
// configuration. It loads a plain placeholder interstitial or rewarded ad, shows it over the
// activity, and reports shown, impression, click, reward and dismiss through the adapter API.
// A rewarded ad can also be skipped, which closes it without the reward.
// A unit whose id is "nofill" has no ad to give.
package com.velvovik.adapters.standin

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest

class StandInAdapter : MediationAdapterBase() {

    override fun getAdapterVersion(): String = "1.0"

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader =
        StandInAd(rewarded = false)

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader =
        StandInAd(rewarded = true)

    /** One placeholder ad: a full-window panel with the word "Ad" and a close button. */
    open class StandInAd(private val rewarded: Boolean) : MediationAgent() {
        private var panel: FrameLayout? = null

        override fun requestAd() {
            val request = request ?: return
            if (request.unitId == "nofill") {
                onAdFailedToLoad(AdError.NO_FILL)
                return
            }
            costPerMille = request.floor
            creativeId = if (request.bidResponse != null) "bid" else "waterfall"
            onAdLoaded()
        }

        override fun showAd(activity: Activity) {
            activity.runOnUiThread {
                val panel = FrameLayout(activity).apply {
                    tag = TAG_PANEL
                    setBackgroundColor(if (rewarded) Color.rgb(0, 96, 64) else Color.rgb(32, 48, 96))
                    setOnClickListener { onAdClicked() }
                }
                panel.addView(TextView(activity).apply {
                    text = if (rewarded) "Rewarded ad" else "Ad"
                    setTextColor(Color.WHITE)
                    textSize = 32f
                }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                panel.addView(Button(activity).apply {
                    tag = TAG_CLOSE
                    text = "Close"
                    setOnClickListener { close() }
                }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
                if (rewarded) panel.addView(Button(activity).apply {
                    tag = TAG_SKIP
                    text = "Skip"
                    setOnClickListener { close(completed = false) }
                }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
                activity.addContentView(panel, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                this.panel = panel
                onAdShown()
            }
        }

        private fun close(completed: Boolean = true) {
            val shown = panel ?: return
            panel = null
            (shown.parent as? ViewGroup)?.removeView(shown)
            if (rewarded && completed) onAdCompleted()
            onAdClosed()
        }
    }

    companion object {
        const val TAG_PANEL = "standin-ad"
        const val TAG_CLOSE = "standin-close"
        const val TAG_SKIP = "standin-skip"
    }
}
