package com.velvovik.sdk.screen

import com.cleversolutions.ads.AdError
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat

/**
 * Callbacks of one fullscreen ad, from load to dismiss. Every method has an empty default.
 */
interface ScreenAdContentCallback {
    fun onAdLoaded(ad: AdContentInfo) {}

    /**
     * Failures carry only the format and error, since no loaded ad exists to describe.
     */
    fun onAdFailedToLoad(format: AdFormat, error: AdError) {}

    fun onAdShowed(ad: AdContentInfo) {}

    fun onAdFailedToShow(format: AdFormat, error: AdError) {}

    fun onAdClicked(ad: AdContentInfo) {}

    fun onAdDismissed(ad: AdContentInfo) {}
}
