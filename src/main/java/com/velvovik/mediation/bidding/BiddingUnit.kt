package com.velvovik.mediation.bidding

import com.cleversolutions.ads.AdError
import com.velvovik.internal.http.HttpRequestTask
import com.velvovik.internal.http.HttpUtils
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationParameters
import okhttp3.Request

/**
 * A client-side bid of an adapter (from MediationAdapter.initBidding). The adapter loads the ad
 * of the bid and hands it to onLoaded; the library then sends the auction notices through
 * sendNotice and, after a win, passes the ad to the content request.
 */
abstract class BiddingUnit(
    val networkInfo: MediationInfo
) : MediationAdBid, DebugUnit {

    /**
     * The bid of the last load, null before a bid.
     */
    var bid: BidResponse? = null

    /**
     * The loaded ad of the bid.
     */
    var activeAd: MediationAd? = null

    /**
     * The request whose load callback hears onLoaded.
     */
    var loadAdRequest: MediationAdUnitRequest? = null

    override var sourceId: Int = networkInfo.sourceId
    override var unitId: String = ""
    override var creativeId: String? = null
    override var revenuePrecision: Int = 1
    override var extras: MediationParameters? = null
    override var listener: MediationAdListener? = null

    override val sourceName: String?
        get() = networkInfo.net

    override var costPerMille: Double
        get() = bid?.price ?: 0.0
        set(value) {
            // With no bid yet, setting a price creates one with a null object and empty request
            // id, currency and seat id. With a bid, those fields are kept and only the price
            // changes.
            bid = BidResponse(bid?.obj, value, bid?.requestId.orEmpty(), bid?.currency.orEmpty(), bid?.seatId.orEmpty())
        }

    override val bidResponse: String?
        get() = bid?.adm?.ifEmpty { null }

    /**
     * A unit with no bid is expired. A bid whose ad is not loaded yet is not.
     */
    override val isExpired: Boolean
        get() = bid == null || activeAd?.isExpired == true

    override val logTag: String
        get() = networkInfo.identifier + " Bid"

    /**
     * Takes the loaded ad of the bid and reports this unit as loaded to loadAdRequest.
     */
    open fun onLoaded(agent: MediationAgent) {
        activeAd = agent
        // A load with no bid gets a bid priced at the loaded agent's costPerMille.
        if (bid == null) bid = BidResponse(agent.costPerMille)
        if (creativeId == null) creativeId = agent.creativeId
        if (unitId.isEmpty()) unitId = agent.unitId
        // With no pending request the ad is still kept, for a later loadAdContent.
        val request = loadAdRequest ?: return
        // Cleared before answering, so a repeated onLoaded or onFailure cannot answer the same
        // request twice.
        loadAdRequest = null
        request.onSuccess(this)
    }

    /**
     * Fails the pending load of the bid.
     */
    fun onFailure(error: AdError) {
        val request = loadAdRequest ?: return
        loadAdRequest = null
        request.onFailure(error)
    }

    /**
     * Sends the bid's win or loss notice URL. The default requests the URL and tells the notice
     * the server answered; a bid without the URL answers null.
     */
    open fun sendNotice(notice: AuctionNotice) {
        val bid = bid
        val url = when {
            bid == null -> null
            notice.isWin -> bid.createWinNoticeUrl(notice.price)
            else -> bid.createLossNoticeUrl(notice.reason, notice.price)
        }
        if (url == null) {
            notice.response(null)
            return
        }
        HttpRequestTask(url) { notice.response(null) }.run()
    }

    /**
     * Sends the bid's loss notice URL, then releases the bid and its ad.
     */
    override fun noticeLoss(reason: Int, price: Double, winnerId: Int) {
        // The loss URL is built before destroy, which clears the bid it comes from.
        bid?.createLossNoticeUrl(reason, price)?.let { noticeTask(it, 0).run() }
        destroy()
    }

    /**
     * Sends the win notice and billing URL, then gives the loaded ad to request.
     */
    override fun loadAdContent(request: MediationAdContentRequest, price: Double, runnerUpId: Int) {
        val bid = bid
        // The win notice goes out even when the ad then fails as missing or expired.
        bid?.createWinNoticeUrl(price)?.let { noticeTask(it, 0).run() }
        // The billing URL is only stored: the library sends it on impression.
        bid?.createBillingUrl(price)?.let { request.setParameter("cas_bid_bill", noticeTask(it, 2000)) }
        val ad = activeAd
        if (ad == null || ad.isExpired) {
            request.onFailure(AdError(AdError.CODE_INTERNAL_ERROR, "Bid ad content not loaded"))
            return
        }
        // Cleared before the hand-over, so a later destroy of this unit leaves the ad that request
        // now owns.
        activeAd = null
        request.onSuccess(ad)
    }

    private fun noticeTask(url: String, retryDelayMs: Int): Runnable =
        HttpRequestTask(HttpUtils.configure(Request.Builder().url(url)), this, retryDelayMs)

    override fun destroy() {
        // Fields are cleared before the ad is destroyed, so during that call the unit already
        // reads as expired.
        val ad = activeAd
        activeAd = null
        bid = null
        loadAdRequest = null
        ad?.destroy()
    }
}
