package com.velvovik.sdk

/**
 * Hears each recorded ad impression with its revenue.
 */
fun interface OnAdImpressionListener {
    /**
     * A fun interface, so Kotlin callers can pass a lambda.
     */
    fun onAdImpression(ad: AdContentInfo)
}
