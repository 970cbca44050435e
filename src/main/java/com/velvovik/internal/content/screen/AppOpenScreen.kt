/*
 * Loads app-open ads on top of ScreenAd. Each load result is handed to the one-shot load callback
 * stored on adRequest, and the callback is then cleared so it fires at most once. When the config
 * holds no mediation unit for this format, getMediationUnit can fall back to a direct adapter.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import android.util.Log

import com.velvovik.internal.InternalLog
import com.velvovik.internal.main.AdConfig
import com.velvovik.internal.mediation.AdapterStatus
import com.velvovik.internal.mediation.MediationConstants
import com.velvovik.internal.mediation.NetworkMediationInfo
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError

internal class AppOpenScreen(
    context: Context?,
    casId: String
) : ScreenAd(context, casId, AdFormat.APP_OPEN) {

    /**
     * Runs the base handler first. It then reports success to the pending load callback and nulls
     * it, so a later load result cannot notify it again.
     */
    override fun onAdLoaded(ad: MediationAd) {
        super.onAdLoaded(ad)
        val loadCallback = adRequest.loadCallback
        if (loadCallback != null) {
            loadCallback.onAdLoaded()
            adRequest.loadCallback = null
        }
    }

    /**
     * Mirrors onAdLoaded: the error goes to the pending callback, which is then dropped.
     */
    override fun onAdFailedToLoad(error: AdError) {
        super.onAdFailedToLoad(error)
        val loadCallback = adRequest.loadCallback
        if (loadCallback != null) {
            loadCallback.onAdFailedToLoad(error)
            adRequest.loadCallback = null
        }
    }

    /**
     * Returns a unit only when config.mediationUnits has no entry for this format's value.
     * Example: unitId "a/b" with the direct adapter not MISSING yields a "Direct" unit and copies
     * the id into adRequest.unitId. A unitId without '/' gives null. A MISSING adapter logs an
     * error and also gives null.
     */
    override fun getMediationUnit(config: AdConfig): NetworkMediationInfo? {
        val format = adRequest.format
        if (config.mediationUnits[format.value] == null) {
            val unitId = config.unitId
            if (unitId != null && unitId.indexOf('/') != -1) {
                val info = MediationConstants.directAdapter
                if (info.getStatus(true) != AdapterStatus.MISSING) {
                    val unit = NetworkMediationInfo(info, "Direct", 12)
                    adRequest.unitId = unitId
                    return unit
                }
                InternalLog.log(
                    this,
                    Log.ERROR,
                    ": Ads configuration requires integration of ${info.networkName} adapter version " +
                            "${info.adapterVersion}. Please contact your account manager for support. " +
                            Log.getStackTraceString(null)
                )
            }
        }
        return null
    }
}
