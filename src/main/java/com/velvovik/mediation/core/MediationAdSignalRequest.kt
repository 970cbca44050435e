package com.velvovik.mediation.core

/**
 * Request for bidding signals; the adapter answers onSuccess(signals) or onFailure(error).
 */
interface MediationAdSignalRequest : MediationAdRequest {
    /**
     * An empty string means no SDK signals, as MediationAdapterBase's default answers.
     */
    fun onSuccess(signalsData: String)
}
