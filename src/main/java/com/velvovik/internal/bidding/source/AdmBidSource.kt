package com.velvovik.internal.bidding.source

import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.OpenRtbRequest
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.InitRequest
import com.velvovik.internal.mediation.NetworkMediationInfo
import com.velvovik.mediation.bidding.BidResponse

/**
 * OpenRTB 2.5 bid source for source type 8. Posts to the "endpoint" config parameter with the
 * adapter's signals in "user.buyeruid"; the bid's "adm" is the markup.
 */
internal class AdmBidSource(
    data: NetworkMediationInfo,
    request: AdContentRequest,
    config: InitRequest
) : OpenRtbRequest(data, request, SourceConfig.resolveEndpoint(config), 5) {

    /**
     * The base user fields are written first. An empty signal string leaves "buyeruid" out rather
     * than sending an empty id.
     */
    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)
        if (signalData.isNotEmpty()) {
            user.name("buyeruid").value(signalData)
        }
    }

    /** A markup of blanks only counts as missing, so the bid fails with reason 7. */
    override fun getMarkup(bid: BidResponse): String? {
        // ifBlank turns "", "  " and similar into null, so a markup of blanks is never handed on
        // as content.
        return bid.adm.ifBlank { null }
    }
}
