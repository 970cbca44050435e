package com.velvovik.mediation.bidding

import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * One bid of an OpenRTB bid response: price, markup, creative and the win, loss and billing
 * notice URLs, whose auction macros are filled in on request.
 */
class BidResponse(
    /**
     * The "bid" object of the response, null for a bid known only by its price.
     */
    val obj: JSONObject?,
    ecpm: Double = obj?.optDouble("price", 0.0) ?: 0.0,
    /**
     * The auction (bid request) id.
     */
    val requestId: String = "",
    /**
     * Currency of the response, "" when not given (USD).
     */
    var currency: String = "",
    val seatId: String = ""
) {

    /**
     * A bid known only by its price, as for an ad loaded by the network itself.
     */
    constructor(costPerMille: Double) : this(null, costPerMille)

    /**
     * NaN becomes 0 so price comparisons and sums stay usable. Infinite values are kept as is.
     */
    val price: Double = if (ecpm.isNaN()) 0.0 else ecpm

    /**
     * optString gives "" for a missing key, and orEmpty covers a null obj, so these fields are
     * never null.
     */
    val id: String = obj?.optString("id").orEmpty()

    val impId: String = obj?.optString("impid").orEmpty()

    val adId: String = obj?.optString("adid").orEmpty()

    /**
     * Ad markup, "" when absent.
     */
    val adm: String = obj?.optString("adm").orEmpty()

    /**
     * An empty crid becomes null, unlike the other fields, which stay "".
     */
    val creativeID: String? = obj?.optString("crid")?.ifEmpty { null }

    val winNoticeUrl: String = obj?.optString("nurl").orEmpty()

    val lossNoticeUrl: String = obj?.optString("lurl").orEmpty()

    val billingUrl: String = obj?.optString("burl").orEmpty()

    /**
     * The win notice URL for a clearing price, null when the bid has none.
     */
    fun createWinNoticeUrl(price: Double): String? {
        if (winNoticeUrl.isEmpty()) return null
        // Uses the clearing price when it is above 0, else this bid's own price.
        return applyMacros(winNoticeUrl, this.price, price, "")
    }

    /**
     * The loss notice URL with the loss reason code and the winning price (0 when unknown), null
     * when the bid has none.
     */
    fun createLossNoticeUrl(reason: Int, price: Double): String? {
        if (lossNoticeUrl.isEmpty()) return null
        // bidPrice is 0 here, so an unknown winning price (0) fills the price macros with "0".
        return applyMacros(lossNoticeUrl, 0.0, price, reason.toString())
    }

    /**
     * The billing URL for a clearing price, null when the bid has none.
     */
    fun createBillingUrl(price: Double): String? {
        if (billingUrl.isEmpty()) return null
        return applyMacros(billingUrl, this.price, price, "")
    }

    /**
     * Replaces the OpenRTB auction macros in text. ${AUCTION_PRICE} and ${AUCTION_MIN_TO_WIN}
     * get clearingPrice, or bidPrice when clearingPrice is not above 0. ${AUCTION_LOSS} gets
     * lossReason. Plain and URL-encoded macro forms are both replaced.
     */
    fun applyMacros(text: String, bidPrice: Double, clearingPrice: Double, lossReason: String): String {
        // Quick exit when no macro can be present. The check is case-sensitive, as the
        // replacements below are.
        if (!text.contains("AUCTION_")) return text
        // For example, clearing 0 with bid 1.5 gives "1.5", and clearing 2.25 gives "2.25".
        val price = formatPrice(if (clearingPrice > 0.0) clearingPrice else bidPrice)
        val values = linkedMapOf(
            "AUCTION_ID" to requestId,
            "AUCTION_BID_ID" to id,
            "AUCTION_IMP_ID" to impId,
            "AUCTION_SEAT_ID" to seatId,
            "AUCTION_AD_ID" to adId,
            "AUCTION_PRICE" to price,
            "AUCTION_MIN_TO_WIN" to price,
            "AUCTION_CURRENCY" to currency.ifEmpty { "USD" },
            "AUCTION_LOSS" to lossReason
        )
        var result = text
        for ((name, value) in values) {
            // Replaces "${NAME}", "%24%7BNAME%7D" and "%24%7bNAME%7d". Mixed-case hex forms are
            // left alone. Values go in without URL encoding.
            result = result.replace("\${$name}", value)
                .replace("%24%7B$name%7D", value)
                .replace("%24%7b$name%7d", value)
        }
        return result
    }

    override fun toString(): String = "BidResponse(price=$price, id=$id, crid=$creativeID)"

    companion object {
        /**
         * Reads the first bid of an OpenRTB response (seatbid[].bid[]). Returns null when the
         * response holds no bid.
         */
        @JvmStatic
        fun parse(json: JSONObject, auctionId: String): BidResponse? {
            // A response without "seatbid" has no bid.
            val seats = json.optJSONArray("seatbid") ?: return null
            for (i in 0 until seats.length()) {
                // Entries that are not objects, and seats without a "bid" array, are skipped.
                val seat = seats.optJSONObject(i) ?: continue
                val bids = seat.optJSONArray("bid") ?: continue
                for (j in 0 until bids.length()) {
                    val bid = bids.optJSONObject(j) ?: continue
                    // Only the first bid object of the first seat that has one is read. Later bids
                    // and seats are ignored.
                    return BidResponse(
                        bid,
                        requestId = json.optString("id").ifEmpty { auctionId },
                        currency = json.optString("cur"),
                        seatId = seat.optString("seat")
                    )
                }
            }
            return null
        }

        /**
         * Price as plain decimal text with at most 6 places: 1.5 gives "1.5".
         */
        @JvmStatic
        fun formatPrice(price: Double): String {
            // NaN and infinite prices become "0", which BigDecimal could not represent.
            if (price.isNaN() || price.isInfinite()) return "0"
            // Rounds half up at 6 places, then drops trailing zeros. For example, 1.23456789 gives
            // "1.234568", 2.0 gives "2", and 10.0 gives "10" rather than "1E+1", thanks to
            // toPlainString.
            return BigDecimal(price).setScale(6, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString()
        }
    }
}
