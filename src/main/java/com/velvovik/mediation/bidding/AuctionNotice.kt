package com.velvovik.mediation.bidding

import com.velvovik.internal.http.HttpResponseListener
import com.velvovik.mediation.core.MediationAd
import org.json.JSONObject

/**
 * The result of an auction for one bid: reason 0 is a win at price, any other reason is a loss
 * to the network sourceId that won at price.
 */
abstract class AuctionNotice(
    val reason: Int,
    val price: Double,
    val sourceId: Int
) : HttpResponseListener {

    /**
     * Any nonzero reason, negative ones included, counts as a loss.
     */
    val isWin: Boolean
        get() = reason == 0

    /**
     * The ad the notice is about, when known.
     */
    open val ad: MediationAd?
        get() = null

    /**
     * The notice server's answer, or an error object; null when nothing was sent.
     */
    abstract fun response(json: JSONObject?)
}
