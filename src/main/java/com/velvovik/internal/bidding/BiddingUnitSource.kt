/*
 * Adapts a BiddingUnit to the BidAdUnit auction flow. loadBid attaches the unit to the request
 * builder. The HTTP response then becomes either a bid stored on the unit or a failure on the bid
 * context. Load callbacks are rerouted so that the parent class receives the unit rather than the
 * raw ad.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.InternalLog
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.http.HttpResponse
import com.velvovik.internal.http.HttpResponseListener
import com.velvovik.internal.mediation.MediationInfoData
import com.velvovik.internal.parseBidError
import com.velvovik.internal.parseBidResponse
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

internal class BiddingUnitSource(
    private val unit: BiddingUnit,
    request: AdContentRequest
) : BidAdUnit(
    unit.networkInfo as MediationInfoData, request
), HttpResponseListener {

    init {
        unitId = unit.unitId
    }

    override fun loadBid(mainRequest: AdContentRequest, auctionId: String, bidFloor: Double) {
        (bidContext as BidRequestBuilder).bidUnit = unit
        // The unit and its precision are set before super.loadBid so the request built there
        // already carries them.
        unit.revenuePrecision = 1
        super.loadBid(mainRequest, auctionId, bidFloor)
    }

    @Suppress("KotlinConstantConditions")
    override fun onReceiveHttpResponse(response: HttpResponse) {
        val json = response.jsonBody()
        val statusCode = response.responseCode
        // Status codes are checked before the transport error and the body. A 204 means no fill
        // and a 400 a configuration error. Only a response with no error and a non-empty JSON body
        // is parsed.
        if (statusCode == 204) {
            bidContext.onFailure(AdError.NO_FILL)
        } else if (statusCode == 400) {
            bidContext.onFailure(AdError(AdError.CODE_CONFIGURATION_ERROR, "Invalid Bid request"))
        } else if (response.error != null) {
            bidContext.onFailure(AdError(AdError.CODE_INTERNAL_ERROR, response.error.toString()))
        } else if (json != null && json.length() != 0) {
            val builder = bidContext as BidRequestBuilder
            // A parse exception is logged and treated like a null result, so both end in an
            // internal error whose message comes from the same JSON.
            val bid = try {
                parseBidResponse(json, builder.placementId)
            } catch (e: Throwable) {
                InternalLog.log(this, Log.ERROR, ": Create bid response ${Log.getStackTraceString(e)}")
                null
            }
            if (bid == null) {
                bidContext.onFailure(
                    AdError(AdError.CODE_INTERNAL_ERROR, parseBidError(json))
                )
            } else {
                // The bid and creative id are stored on the unit before onBidReady, so the builder
                // receives a complete unit.
                unit.bid = bid
                unit.creativeId = bid.creativeID
                builder.onBidReady(null, unit)
            }
        } else {
            // A null or empty body with any other status counts as no fill, and the log line is
            // written only in debug mode.
            if (CAS.settings.debugMode)
                InternalLog.log(this, Log.VERBOSE, ": Bid Response with empty json body ${Log.getStackTraceString(null)}")
            bidContext.onFailure(AdError.NO_FILL)
        }
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        if (ad is MediationAdBid) {
            super.onAdLoadSuccess(request, unit)
        } else if (ad is MediationAgent) {
            // An agent completes through the unit itself: this object becomes the request's load
            // callback and the unit loads the agent, without calling the parent class.
            request as AdContentRequest
            request.setLoadCallback(this)
            unit.loadAdRequest = request
            unit.onLoaded(ad)
        } else {
            // Any other ad gives the unit a new bid built from its CPM, plus its creative id and
            // precision, before the parent is told the unit loaded.
            unit.activeAd = ad
            unit.bid = BidResponse(ad.costPerMille)
            unit.creativeId = ad.creativeId
            unit.revenuePrecision = ad.revenuePrecision
            super.onAdLoadSuccess(request, unit)
        }
    }
}
