package com.velvovik.internal.content.screen

import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.mediation.NetworkMediationInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.cleversolutions.ads.AdCallback

/**
 * The request of a screen ad (interstitial, rewarded), with the callbacks of its next show.
 */
internal class ScreenState(format: AdFormat, casId: String) : NativeAdRequest(format, casId) {

    /**
     * The app's callback for the next show; dropped after each close or show failure.
     */
    var adCallback: AdCallback? = null

    /**
     * The content callback of the screen ad, which replaces the load event listeners when set.
     */
    var screenCallback: ScreenAdContentCallback? = null

    /**
     * The manager (CAS ID) whose mediation serves this ad.
     */
    val mediationUnit: String
        get() = casId

    /**
     * The network unit chosen for the current load.
     */
    val mediationInfo: NetworkMediationInfo?
        get() = adUnit
}
