/*
 * Runs one bidding round over a fixed set of bid units for a request controller, acting as their
 * response handler. run first checks that the controller has a request, that there are units, that
 * priorities match and that the banner size is supported; otherwise it hands control back through
 * loadNext. It then reuses units with a valid cached bid and starts loads on the rest under one
 * shared auction id. As units answer, onAdResponse pushes their floors to the controller, and once
 * none is loading, loadNext runs on a later handler pass. After the controller picks a winner,
 * applyAuctionWinner sets its second price and notifies the cached losers.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.InternalLog
import com.velvovik.internal.mediation.AdResponseHandler
import com.velvovik.internal.mediation.MediationAdUnit
import com.velvovik.internal.mediation.MediationRequestController
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import java.util.UUID

internal class BidAuction(
    val units: Array<BidAd>,
    var priority: Int
) : AdResponseHandler, Runnable {

    /**
     * Each unit's responses arrive in onAdResponse here.
     */
    init {
        for (bid in units) {
            bid.setResponseHandler(this)
        }
    }

    /**
     * isAllFinished reports unfinished while this is true. run clears it on every exit path except
     * a postponed flow.
     */
    var running = false
    var owner: MediationRequestController? = null

    override val logTag: String get() {
        return (owner?.logTag ?: "Unlinked") + " > Bidding"
    }

    override fun size(): Int = units.size

    override fun getUnit(index: Int): MediationAdUnit = units[index]

    override fun run() {
        val controller = owner ?: return
        val request = controller.request
        if (request == null) {
            if (CAS.settings.debugMode) {
                InternalLog.log(
                    this, Log.DEBUG,
                    ": Skipped with no load params ${Log.getStackTraceString(null)}"
                )
            }
            running = false
            controller.loadNext()
            return
        }
        if (units.isEmpty()) {
            if (CAS.settings.debugMode) {
                InternalLog.log(
                    this, Log.VERBOSE,
                    ": Skip empty request ${Log.getStackTraceString(null)}"
                )
            }
            running = false
            controller.loadNext()
            return
        }
        if (priority != controller.priority) {
            if (CAS.settings.debugMode) {
                InternalLog.log(
                    this, Log.VERBOSE,
                    ": Skip low priority request ${Log.getStackTraceString(null)}"
                )
            }
            running = false
            controller.loadNext()
            return
        }
        // Size id 3 is the THIN banner size
        if (request is MediationBannerAdRequest && request.adSizeId == 3) {
            if (CAS.settings.debugMode) {
                InternalLog.log(
                    this, Log.DEBUG,
                    ": Skipped with no support THIN size banner ${Log.getStackTraceString(null)}"
                )
            }
            running = false
            controller.loadNext()
            return
        }
        // A postponed run returns without clearing running and without calling loadNext.
        if (Services.postponeFlow(this)) {
            if (CAS.settings.debugMode) {
                InternalLog.log(
                    this, Log.VERBOSE,
                    ": Flow was postponed ${Log.getStackTraceString(null)}"
                )
            }
            return
        }
        // One id is shared by every unit loaded in this pass.
        val auctionId = UUID.randomUUID().toString()
        for (bid in units) {
            if (bid.shouldSkipLoad()) {
                continue
            }
            if (bid.isAdCached) {
                // A released unit is not skipped by continue, so it falls through and is loaded
                // again below.
                if (!request.allowsRequest(bid.request)) {
                    if (CAS.settings.debugMode) {
                        InternalLog.log(
                            bid, Log.DEBUG,
                            ": The ad will be destroyed due to a change in the requested ad size. ${Log.getStackTraceString(null)}"
                        )
                    }
                    bid.releaseAd()
                } else {
                    val ad = bid.ad
                    if (CAS.settings.debugMode) {
                        InternalLog.log(
                            bid, Log.DEBUG,
                            "> ${if (ad == null) "x" else AdNetwork.getDisplayName(ad.sourceId)}: Cached Bid \$${
                                Services.priceFormat.format(bid.request.floor)
                            }"
                        )
                    }
                    controller.notifyEvent(bid, this)
                    controller.applyFloor(bid.request.floor)
                    continue
                }
            }
            // For a unit already loading, loadBid only updates its auction id and floor.
            bid.loadBid(request, auctionId, controller.requestFloor)
            controller.notifyEvent(bid, this)
        }
        running = false
        // If no unit is still loading, the controller advances now; otherwise the last
        // onAdResponse does it.
        if (isAllFinished()) controller.loadNext()
    }

    /**
     * Picks the cached unit with the highest floor. On a tie the later unit wins because the test
     * is not-greater, e.g. floors 1.0, 1.5, 1.5 select the third. Returns null when none is
     * cached.
     */
    fun findCachedWinner(): MediationAdUnit? {
        var winner: BidAd? = null
        for (bid in units) {
            if (bid.isAdCached && (winner == null || !(winner.request.floor > bid.request.floor))) {
                winner = bid
            }
        }
        return winner
    }

    fun isAllFinished(): Boolean {
        if (running) return false
        for (bid in units) {
            // Still loading
            if (bid.status == 10) {
                return false
            }
       }
        return true
    }

    /**
     * Every unit here gets notice 103 with the winner's floor and source id, whether or not it
     * holds a cached bid.
     */
    override fun onUnitWon(winner: MediationAdUnit) {
        val clearingPrice = winner.request.floor
        val networkId = winner.sourceId
        for (bid in units) {
            bid.noticeLoss(103, clearingPrice, networkId)
        }
    }

    override fun applyAuctionWinner(winner: MediationAdUnit, runnerUp: MediationAdUnit?) {
        val winnerBid = winner as BidAd
        // The second price starts at the runner-up floor, or 0.0 with runner-up id 33. Any cached
        // loser with a higher floor raises it, e.g. runner-up 0.8 and another loser at 1.1 give a
        // clearing price of 1.1. Each cached loser gets notice 102 with the winner price.
        var secondPrice = runnerUp?.request?.floor ?: 0.0
        var runnerUpId = runnerUp?.ad?.sourceId ?: 33
        for (unit in units) {
            if (unit === winner || !unit.isAdCached) {
                continue // It is winner or already notice
            }
            val floor = unit.request.floor
            if (secondPrice < floor) {
                secondPrice = floor
                runnerUpId = unit.sourceId
            }
            unit.noticeLoss(102, winner.request.floor, winner.sourceId)
        }
        winnerBid.runnerUpId = runnerUpId
        winnerBid.bidPrice = secondPrice
    }

    override fun onAdResponse(task: MediationAdUnit, success: Boolean) {
        val controller = owner ?: return
        controller.notifyEvent(task, this)
        controller.applyFloor(task.request.floor)
        // The post lets this callback return before the controller advances. The floor is applied
        // again when the posted block runs.
        if (isAllFinished()) {
            // Finish on the next handler pass
            CASHandler.post {
                controller.applyFloor(task.request.floor)
                controller.loadNext()
            }
        }
    }

}
