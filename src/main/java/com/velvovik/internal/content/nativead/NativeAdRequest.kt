package com.velvovik.internal.content.nativead

import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.AdRequestBaseParent
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.AdFormat

/**
 * The request of one ad load, the base of every format: it answers adapters as a screen
 * (interstitial, rewarded, app open) or native request; banner requests add their size.
 */
internal open class NativeAdRequest(format: AdFormat, casId: String) : AdContentRequest(format, casId),
    MediationScreenAdRequest, MediationInterstitialAdRequest, MediationRewardedAdRequest,
    MediationAppOpenAdRequest, MediationNativeAdRequest {

    /**
     * The request this one was bound to, e.g. the loader's request for a bid's content load.
     */
    var mainRequest: MediationAdUnitRequest? = null
        private set

    /**
     * Binds this request to [request]: values this one lacks are read from it.
     */
    override fun bindRequest(request: MediationAdUnitRequest) {
        // Binding a request to itself would make it its own parent and loop every lookup.
        if (request === this) return
        // mainRequest is set even when the parent link below is refused.
        mainRequest = request
        // A request already reading from this one is not made its parent, so lookups end.
        var parent: AdRequestBaseParent? = request as? AdRequestBaseParent
        // This walks up from request. Reaching this object means request already reads through
        // this one, so linking back would close a cycle.
        while (parent != null && parent !== this) parent = parent.requestParent
        // A request that is not an AdRequestBaseParent is kept only as mainRequest, and its values
        // are never looked up.
        if (parent == null && request is AdRequestBaseParent) {
            requestParent = request
        }
    }
}
