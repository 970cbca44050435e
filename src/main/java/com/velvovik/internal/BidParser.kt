package com.velvovik.internal

import com.velvovik.mediation.bidding.BidResponse
import org.json.JSONObject

/**
 * Same as [BidResponse.parse]: the bid of an OpenRTB bid response for the auction [auctionId], or
 * null when the response holds no bid.
 */
fun parseBidResponse(json: JSONObject, auctionId: String?): BidResponse? =
    BidResponse.parse(json, auctionId.orEmpty())

/**
 * Describes why a bid response holds no bid: its error or message text, else its OpenRTB no-bid
 * reason code, else the body itself.
 */
fun parseBidError(json: JSONObject): String {
    // opt, not get, so a missing "error" member gives null instead of throwing.
    val error = json.opt("error")
    if (error is JSONObject) {
        // An empty message falls through to the whole error object.
        error.optString("message").ifEmpty { null }?.let { return it }
        return error.toString()
    }
    // A JSON null error counts as no error.
    if (error != null && error != JSONObject.NULL) {
        return error.toString()
    }
    json.optString("message").ifEmpty { null }?.let { return it }
    if (json.has("nbr")) {
        // For example {"nbr":2} gives "No bid, reason 2".
        return "No bid, reason " + json.optInt("nbr")
    }
    return json.toString()
}
