package com.velvovik.internal.mediation

/**
 * Owner of a group of [MediationAdUnit]s (the waterfall or the bidding auction): it hears their
 * load responses and settles the result when the controller picks a winner.
 */
internal interface AdResponseHandler {

    val logTag: String

    /** Number of units in the group. */
    fun size(): Int

    /**
     * Position runs from 0 to size() - 1.
     */
    fun getUnit(position: Int): MediationAdUnit

    /** A unit of the group finished loading, with an ad when [loaded]. */
    fun onAdResponse(unit: MediationAdUnit, loaded: Boolean)

    /** A unit of another group won the request; this group lost to it. */
    fun onUnitWon(winner: MediationAdUnit)

    /**
     * A unit of this group won against [runnerUp], the best unit of the other group. A group with
     * no auction to settle does nothing.
     */
    fun applyAuctionWinner(winner: MediationAdUnit, runnerUp: MediationAdUnit?) {
    }
}
