package com.velvovik.mediation.api

import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdUnitRequest

/**
 * Library helpers for adapters: the developer log switch and content requests for won bids.
 */
object MediationAdFactory {

    /**
     * True when developer logs (full bid bodies and requests) are on: debug mode with the
     * configuration's "debug_logs" enabled.
     */
    fun isDevLogsEnabled(): Boolean = Services.isDebugMode() && Services.debugLogsEnabled

    /**
     * A new content request for bid, copied from the bid's own request (unit, network, adapter,
     * markup, floor and parameters), that reports to callback. A copy is needed because the bid
     * clears its own request once the content load has started.
     */
    fun buildRequest(
        bid: MediationAdBid,
        callback: MediationAdLoadCallback,
        request: MediationAdUnitRequest
    ): MediationAdContentRequest {
        // The request must be an AdContentRequest; any other implementation throws
        // ClassCastException.
        val contentRequest = (request as AdContentRequest).toNativeAdRequest()
        contentRequest.setLoadCallback(callback)
        return contentRequest
    }
}
