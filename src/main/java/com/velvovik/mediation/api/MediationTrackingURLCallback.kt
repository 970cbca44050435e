package com.velvovik.mediation.api

/**
 * Told when a tracking URL request has finished.
 */
fun interface MediationTrackingURLCallback {
    fun onTrackingURLSuccess(url: String)
}
