/*
 * Carries one auction result (reason, price, source id) to a bidding unit's network and logs the
 * reply. run and sendBidNotice ask the unit to send this notice only when it holds a bid, and a
 * thrown error becomes an error JSON passed to response. response logs only in debug mode and does
 * nothing without a unit.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.InternalLog
import com.velvovik.internal.http.HttpResponse
import com.velvovik.mediation.bidding.AuctionNotice
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAd
import com.cleversolutions.ads.android.CAS
import org.json.JSONObject

internal class BidAuctionNotice(
    reason: Int,
    price: Double,
    sourceId: Int,
    val bidUnit: BiddingUnit?
) : AuctionNotice(reason, price, sourceId), Runnable {

    override val ad: MediationAd?
        get() = bidUnit?.activeAd

    /**
     * A reply that is not JSON is replaced by an object holding the error text and status code.
     */
    override fun onReceiveHttpResponse(response: HttpResponse) {
        response(response.readJson() ?: JSONObject()
            .put("error", response.error.toString())
            .put("code", response.code))
    }

    override fun response(json: JSONObject?) {
        val bidUnit = bidUnit ?: return
        if (json != null && CAS.settings.debugMode) {
            InternalLog.log(
                bidUnit, Log.VERBOSE,
                ": Notice response: $json ${Log.getStackTraceString(null)}"
            )
        }
    }

    override fun run() {
        sendBidNotice(bidUnit ?: return)
    }

    fun sendBidNotice(unit: BiddingUnit) {
        try {
            if (unit.bid != null) {
                unit.sendNotice(this)
            }
        } catch (e: Throwable) {
            response(JSONObject().put("error", e.toString()))
        }
    }
}
