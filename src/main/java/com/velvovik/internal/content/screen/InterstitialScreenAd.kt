/*
 * Interstitial ad content that holds back the next load until a minimum interval has passed since
 * the last close. The interval comes from the remote limit captured in selectLoader, else
 * customInterval, else the global settings. handleClosed stamps the close time that loadDelay
 * measures from.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import android.util.Log
import com.velvovik.internal.InternalLog
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.android.CAS

internal class InterstitialScreenAd(context: Context?, casId: String) :
    ScreenAd(context, casId, AdFormat.INTERSTITIAL) {

    /**
     * Stays -1 until an initialized adapter supplies its limit; any value from 0 up then beats the
     * custom and global intervals, and 0 turns the wait off.
     */
    var remoteInterval = -1

    var customInterval = -1

    override val loadDelay: Int get() {
        var delay = Services.minLoadDelay()
        // Remote interval first, then the custom one, then the global settings
        val interval = if (remoteInterval > -1) remoteInterval
        else if (customInterval != -1) customInterval
        else CAS.settings.interstitialInterval
        if (interval > 0) {
            // With a 30 s interval and a close 10 s ago, diff is 20000 ms, so the delay becomes
            // the larger of minLoadDelay and 20000.
            val diff = (interval * 1000L) + lastCloseMillis.get() - System.currentTimeMillis()
            if (diff > 0L) delay = delay.coerceAtLeast(diff.toInt())
        }
        return delay
    }

    override fun handleClosed(ad: MediationAd) {
        // Stamped before super so any load triggered by closing already counts from this close.
        lastCloseMillis.set(System.currentTimeMillis())
        super.handleClosed(ad)
    }

    override fun selectLoader(mainAdapter: MainAdAdapter) {
        super.selectLoader(mainAdapter)
        if (!mainAdapter.isInitialized) return

        val interval = mainAdapter.adsSettings.limits.minInterval
        remoteInterval = interval
        if (interval > 0 && CAS.settings.debugMode) {
            InternalLog.log(
                this,
                Log.DEBUG,
                ": Min interval locked to $interval by remote configuration " +
                        Log.getStackTraceString(null)
            )
        }
    }
}
