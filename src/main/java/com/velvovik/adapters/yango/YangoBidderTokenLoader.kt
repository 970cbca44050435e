/*
 * Turns a CAS signal request into a Yandex bidder token request. The class is its own load
 * listener, so the token or the failure reason goes straight back to the request's onSuccess or
 * onFailure. Callers start it with requestBidderToken, which builds a configuration for the
 * request's format and then starts the load. Unsupported formats and landscape app-open requests
 * fail at once, and the loader is never called for them.
 */
package com.velvovik.adapters.yango

import com.velvovik.adapters.yango.YangoUtils.requirePortrait
import com.velvovik.adapters.yango.YangoUtils.toBannerAdSize
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.cleversolutions.ads.AdError
import com.yandex.mobile.ads.common.AdapterIdentity
import com.yandex.mobile.ads.common.BidderTokenLoadListener
import com.yandex.mobile.ads.common.BidderTokenLoader
import com.yandex.mobile.ads.common.BidderTokenRequestConfiguration

class YangoBidderTokenLoader(
    private val request: MediationAdSignalRequest
) : BidderTokenLoadListener {

    /**
     * The SDK's reason text is wrapped as an internal error. The same path reports unsupported
     * formats.
     */
    override fun onBidderTokenFailedToLoad(failureReason: String) {
        request.onFailure(AdError(AdError.CODE_INTERNAL_ERROR, failureReason))
    }

    override fun onBidderTokenLoaded(bidderToken: String) {
        request.onSuccess(bidderToken)
    }

    fun requestBidderToken() {
        // The same adapter identity goes into every configuration type.
        val adapterIdentity = AdapterIdentity("cas", "7.18.1.0")
        val configuration: BidderTokenRequestConfiguration
        if (request.format.isAdView) {
            // Ad view formats get a banner configuration whose size comes from the banner request:
            // inline for adaptive or inline sizes, fixed otherwise.
            configuration = BidderTokenRequestConfiguration.Banner(
                adapterIdentity,
                request.forBannerAd().toBannerAdSize()
            )
        } else {
            // Format values: 1 interstitial, 2 rewarded, 3 app open, 4 native
            configuration = when (request.format.value) {
                1 -> {
                    BidderTokenRequestConfiguration.Interstitial(adapterIdentity)
                }

                2 -> BidderTokenRequestConfiguration.Rewarded(adapterIdentity)

                3 -> {
                    // requirePortrait has already reported the failure, so the method just
                    // returns.
                    if (!request.requirePortrait()) {
                        return
                    }
                    BidderTokenRequestConfiguration.AppOpenAd(adapterIdentity)
                }

                4 -> {
                    BidderTokenRequestConfiguration.Native(adapterIdentity)
                }

                else -> {
                    onBidderTokenFailedToLoad("Not supported format ${request.format.label}")
                    return
                }
            }
        }
        // This is reached only after a configuration is set, and this object receives the
        // callback.
        BidderTokenLoader.loadBidderToken(request.context, configuration, this)
    }
}
