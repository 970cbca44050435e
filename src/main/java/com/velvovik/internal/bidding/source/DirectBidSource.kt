package com.velvovik.internal.bidding.source

import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.OpenRtbRequest
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.InitRequest
import com.velvovik.internal.mediation.NetworkMediationInfo

/**
 * OpenRTB 2.5 bid source that asks a network's own bidder directly at the "endpoint" config
 * parameter. Its body is sent uncompressed (isSourceAllowed is false for it) and the adapter's
 * signals go to "imp.ext.signal".
 */
internal open class DirectBidSource(
    data: NetworkMediationInfo,
    request: AdContentRequest,
    config: InitRequest
) : OpenRtbRequest(data, request, SourceConfig.resolveEndpoint(config), 5) {

    /**
     * The signal is written even when empty, so "imp.ext" always holds a "signal" key. The open
     * and close must stay paired to keep the JSON nested correctly.
     */
    override fun writeImpression(imp: JsonWriter) {
        super.writeImpression(imp)
        imp.name("ext").open(3, "{")
        imp.name("signal").value(signalData)
        imp.close("}", 3, 5)
    }
}
