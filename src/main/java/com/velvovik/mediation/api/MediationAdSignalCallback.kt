package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError

/**
 * Receives the bidding signals an adapter collected, or the failure.
 */
interface MediationAdSignalCallback {
    /**
     * signalData holds the collected signals as text.
     */
    fun onSignalAdSuccess(signalData: String)

    fun onSignalAdFailure(error: AdError)
}
