package com.velvovik.internal.content.nativead

import android.content.Context
import android.util.Log
import com.velvovik.internal.InternalLog
import com.velvovik.internal.content.AbstractAdLoader
import com.velvovik.internal.content.AdContentRecord
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

/**
 * Loads native ads through a NativeAdRequest with video muted. Each loaded ad is wrapped with a
 * record and the current impression listener, then passed to contentCallback. Load errors go to
 * onNativeAdFailedToLoad. queueSize counts the loads still wanted: failRequest with a null error
 * takes one off and loads again while any remain, and a non-null error clears the queue and
 * reports.
 */
internal class NativeAdRenderer(
    context: Context?,
    casId: String,
    val contentCallback: NativeAdContentCallback
) : AbstractAdLoader(context, NativeAdRequest(casId)) {

    var impressionListener: OnAdImpressionListener? = null
    /**
     * Set by the caller; failRequest decrements it on success and zeroes it on error.
     */
    var queueSize = 0

    init {
        (adRequest as NativeAdRequest).videoMuted = true
    }

    override fun onLoadError(error: AdError) {
        contentCallback.onNativeAdFailedToLoad(error)
    }

    override fun onAdLoaded(ad: MediationAd) {
        val content = ad as MediationNativeAdContent
        (adRequest as NativeAdRequest).apply {
            val record = AdContentRecord(
                ad, AdFormat.NATIVE, casId, elapsedMillis(), 0
            )
            val wrapper = NativeAdContentWrapper(content, contentCallback, record, unitLabel)
            // The listener is copied at load time, so a later change to impressionListener does
            // not reach wrappers already delivered.
            wrapper.impressionListener = impressionListener

            contentCallback.onNativeAdLoaded(wrapper, wrapper.impression)
        }
    }

    override fun failRequest(e: AdError?) {
        // Example: with queueSize 2, a null error leaves 1 and loads again; the next null error
        // leaves 0 and reports.
        if (e == null) queueSize--
        else queueSize = 0
        // Load the next queued request instead of reporting the result
        if (queueSize > 0) {
            if (CAS.settings.debugMode) {
                val msg = "Requests left in the queue: $queueSize"
                InternalLog.log(this, Log.DEBUG, ": $msg ${Log.getStackTraceString(null)}")
            }
            // These load flags are cleared before scheduleLoadAd starts the next queued load.
            loaded = false
            loadMode = 0
            scheduleLoadAd()
        } else {
            adRequest.reportError(e)
        }
    }
}
