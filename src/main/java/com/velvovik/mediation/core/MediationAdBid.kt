package com.velvovik.mediation.core

/**
 * A bid that won or lost an auction. Its content is loaded only after it wins.
 */
interface MediationAdBid : MediationAd {
    /**
     * Ad markup or bid payload, null when there is none.
     */
    val bidResponse: String?

    /**
     * Tells the bidder it lost: reason, the winning price and the winner's network id.
     */
    fun noticeLoss(reason: Int, price: Double, winnerId: Int)

    /**
     * Tells the bidder it won at price and loads the ad content through request.
     * runnerUpId is the network id of the runner-up (33 when unknown).
     */
    fun loadAdContent(request: MediationAdContentRequest, price: Double, runnerUpId: Int)
}
