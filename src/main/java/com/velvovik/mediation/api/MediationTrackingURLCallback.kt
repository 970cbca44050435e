package com.velvovik.mediation.api

/**
 * Told when a tracking URL request has been answered.
 */
fun interface MediationTrackingURLCallback {
    fun onTrackingURLSuccess(url: String)
}
