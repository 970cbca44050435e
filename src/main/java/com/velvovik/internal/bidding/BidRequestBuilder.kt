package com.velvovik.internal.bidding

import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat

/**
 * The request a client-side bid unit loads its bid with. It copies the unit id, ad unit and adapter
 * of the network's own request, and carries the auction id and, for adapter bidding units, the
 * unit that bids.
 */
internal class BidRequestBuilder(format: AdFormat, casId: String) : NativeAdRequest(format, casId) {

    /** The id shared by every bid of one auction pass. Empty until a bid is loaded. */
    var auctionId: String = ""

    /** The adapter's bidding unit, set by BiddingUnitSource before each load. */
    var bidUnit: BiddingUnit? = null

    /** The placement the bid is made for: the bidding unit's id, else this request's unit id. */
    val placementId: String
        get() = bidUnit?.unitId?.ifEmpty { null } ?: unitId

    /**
     * Takes the settings of [request] (the main load request or the network's request). The unit
     * id, ad unit and adapter are taken only while this request has none of its own.
     */
    override fun bindRequest(request: MediationAdUnitRequest) {
        // Base settings come first; the fields below only fill gaps left by them.
        super.bindRequest(request)
        // Binding to itself would copy its own empty fields, so the identity check skips that.
        if (request is AdContentRequest && request !== this) {
            // A unit id already set is kept; only an empty one is filled from [request].
            if (unitId.isEmpty()) unitId = request.unitId
            if (adUnit == null) adUnit = request.adUnit
            // Like adUnit, the adapter is taken only when none is set.
            if (adapter == null) adapter = request.adapter
        }
    }

    /** A bid is ready: [ad] is handed to the load callback as the loaded ad. */
    fun onBidReady(request: MediationAdUnitRequest?, ad: MediationAd) = onAdLoaded(request, ad)
}
