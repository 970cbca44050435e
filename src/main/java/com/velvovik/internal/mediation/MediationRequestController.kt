/*
 * Runs one ad request across a bidding auction and a waterfall and picks the unit to present.
 * loadAd stores the request, raises the floor and calls startRequest, which posts the auction when
 * it is idle and, in sequential mode, starts the waterfall; loadNext and completeRequest are then
 * called again as parts finish. completeRequest waits until both parts are done, compares the
 * cached bidding winner with the cached waterfall unit by floor, and either hands the ad to the
 * request or reports the highest error code. A positive priority makes a failed round restart
 * instead of failing, counting down to zero.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.CallbackRef
import com.velvovik.internal.InternalLog
import com.velvovik.internal.bidding.BidAuction
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.services.Services
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.api.MediationInternalEventHandler
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS

internal class MediationRequestController(
    val format: AdFormat,
    val bidding: BidAuction,
    val waterfall: WaterfallRequest,
    var priority: Int,
    val sequential: Boolean
) : DebugUnit, MediationAdLoaderWork {

    override val logTag: String get() {
        // Uses the request's tag while a request is held, and the format label otherwise.
        return request?.logTag ?: format.label
    }

    /**
     * Highest floor seen in this round; applyFloor only raises it, and completeRequest resets it
     * to 0 before choosing.
     */
    var requestFloor = 0.0
    /**
     * Pending request; null means there is nothing to deliver, and startRequest then returns at
     * once.
     */
    var request: AdContentRequest? = null
    /**
     * True only when the auction has units and the request carries the cas_mediation_bid_only
     * parameter; the waterfall is then ignored.
     */
    var biddingOnly = false

    override fun loadAd(request: MediationAdUnitRequest) {
        // Throws ClassCastException if the request is any other MediationAdUnitRequest.
        request as AdContentRequest

        applyFloor(request.floor)

        biddingOnly = bidding.units.size > 0
                && request.getParameter("cas_mediation_bid_only") != null
        if (biddingOnly && CAS.settings.debugMode) {
            InternalLog.log(
                this, Log.DEBUG,
                ": Request use Bidding Only mode ${Log.getStackTraceString(null)}"
            )
        }
        this.request = request
        startRequest()
    }

    /**
     * Holds the handler that notifyEvent forwards to; it starts empty, so events are dropped until
     * ref is set.
     */
    val eventSource = CallbackRef(null)

    fun loadNext() {
        // In bidding-only or sequential mode the waterfall is not advanced from here (sequential
        // mode starts it in startRequest), so control goes to completeRequest, which returns early
        // while anything is still pending.
        if (biddingOnly || sequential) {
            completeRequest()
        } else {
            waterfall.start(this)
        }
    }

    fun startRequest() {
        if (request == null) {
            return
        }
        // In bidding-only mode a priority request is downgraded at once, with both priorities set
        // to 0, so a failure is reported instead of restarting through updatePriority.
        if (priority > 0) {
            if (biddingOnly) {
                bidding.priority = 0
                priority = 0
            } else if (CAS.settings.debugMode) {
                InternalLog.log(
                    this, Log.VERBOSE,
                    ": Begin request with priority $priority ${Log.getStackTraceString(null)}"
                )
            }
        }

        // Cached results from earlier rounds raise the floor before new loads begin.
        bidding.findCachedWinner()?.let {
            applyFloor(it.request.floor)
        }
        if (!biddingOnly) {
            waterfall.findCachedUnit()?.let {
                applyFloor(it.request.floor)
            }
            if (sequential) {
                waterfall.start(this)
            }
        }

        // The auction is posted only when all its units are finished, so a still-running auction
        // is not posted a second time; owner is set in either case.
        bidding.owner = this
        if (bidding.isAllFinished()) {
            if (CAS.settings.debugMode) {
                InternalLog.log(
                    bidding, Log.VERBOSE,
                    ": Begin request ${Log.getStackTraceString(null)}"
                )
            }
            bidding.running = true
            CASHandler.post(bidding)
        }
    }

    fun completeRequest() {
        // Returns early while any auction unit is pending or, outside bidding-only mode, while the
        // waterfall index has not passed its last unit.
        if (!bidding.isAllFinished()) {
            if (CAS.settings.debugMode) {
                InternalLog.log(
                    bidding, Log.DEBUG,
                    ": Waiting for completion ${Log.getStackTraceString(null)}"
                )
            }
            return
        }
        if (!biddingOnly) {
            if (waterfall.index < waterfall.units.size) {
                if (CAS.settings.debugMode) {
                    InternalLog.log(
                        waterfall, Log.DEBUG,
                        ": Waiting for completion ${Log.getStackTraceString(null)}"
                    )
                }
                return
            }
        }
        val req = request
        // Without a load callback the request is dropped and reportError(null) is called on it;
        // when no request is held at all, nothing is reported.
        if (req?.getLoadCallback() == null) {
            if (CAS.settings.debugMode) {
                InternalLog.log(
                    this, Log.DEBUG,
                    ": Ad Container is not exist ${Log.getStackTraceString(null)}"
                )
            }
            request = null
            req?.reportError(null)
            return
        }

        var winner = bidding.findCachedWinner()
        var loser = if (biddingOnly) null else waterfall.findCachedUnit()
        val winnerHandler: AdResponseHandler
        val loserHandler: AdResponseHandler
        // The waterfall wins when the auction has no winner or the waterfall unit has a strictly
        // higher floor, and ties go to bidding. Example: bidding 1.5 against waterfall 2.0 swaps
        // them, so the waterfall unit wins and the bidding unit becomes the loser.
        if (winner == null || (loser != null && winner.request.floor < loser.request.floor)) {
            winnerHandler = waterfall
            loserHandler = bidding
            val temp = winner
            winner = loser
            loser = temp
        } else {
            // Bidding unit wins
            winnerHandler = bidding
            loserHandler = waterfall
        }

        requestFloor = 0.0
        if (winner == null) {
            // The reported error is the highest code among all unit errors, starting from
            // CODE_INTERNAL_ERROR; units with no error are skipped.
            var error = AdError(AdError.CODE_INTERNAL_ERROR)
            for (i in 0 until bidding.units.size) {
                bidding.units[i].error?.let {
                    if (error.code < it.code) {
                        error = it
                    }
                }
            }
            for (i in 0 until waterfall.units.size) {
                waterfall.units[i].error?.let {
                    if (error.code < it.code) {
                        error = it
                    }
                }
            }
            // While priority is positive a failed round restarts instead of failing; for example
            // priority 3 retries with 2, then 1, then 0, and the failure after that is reported.
            if (updatePriority(false)) {
                startRequest()
                return
            }

            if (CAS.settings.debugMode) {
                InternalLog.log(
                    this, Log.DEBUG,
                    ": Ads status: $error ${Log.getStackTraceString(null)}"
                )
            }
            request?.let {
                // The controller drops the request before onFailure runs.
                request = null
                it.onFailure(error)
            }
        } else {
            if (CAS.settings.debugMode) {
                InternalLog.log(this, Log.DEBUG, ": Ads status: Loaded ${Log.getStackTraceString(null)}")
            }
            // A success ends any priority countdown at once.
            updatePriority(true)
            val ad = winner.takeAdToPresent()
            // When the winner gives no ad, completeRequest runs again from the top with the floor
            // already reset.
            if (ad == null) {
                InternalLog.log(
                    this, Log.ERROR,
                    ": Win unit return null from free ad ${Log.getStackTraceString(null)}"
                )
                completeRequest()
                return
            }
            if (loser != null) {
                if (CAS.settings.debugMode) {
                    val loserAd = loser.ad
                    val netName = if (loserAd != null) {
                        AdNetwork.getDisplayName(loserAd.sourceId)
                    } else "x"
                    InternalLog.log(
                        loserHandler, Log.DEBUG,
                        "> $netName: Loss with \$${Services.moneyFormat.format(loser.request.floor)}"
                    )
                }
                // The loser's handler learns which unit won before the winner's handler records
                // the auction result.
                loserHandler.onUnitWon(winner)
            }
            if (CAS.settings.debugMode) {
                InternalLog.log(
                    winnerHandler, Log.DEBUG,
                    "> ${AdNetwork.getDisplayName(ad.sourceId)}: " +
                            "Won with \$${Services.moneyFormat.format(ad.costPerMille)}"
                )
            }

            winnerHandler.applyAuctionWinner(winner, loser)
            // The request is detached before onAdLoaded, and exceptions from that callback are
            // only logged, so they do not leave completeRequest.
            request = null
            try {
                req.onAdLoaded(winner.request, ad)
            } catch (e: Throwable) {
                InternalLog.log(this, Log.ERROR, ": On Load success callback failed ${Log.getStackTraceString(e)}")
            }
        }
    }

    fun applyFloor(value: Double) {
        // The floor only goes up; for example 1.0 followed by 0.5 keeps 1.0.
        if (requestFloor < value) {
            requestFloor = value
            if (CAS.settings.debugMode) {
                InternalLog.log(
                    this, Log.DEBUG,
                    ": Apply request floor $value ${Log.getStackTraceString(null)}"
                )
            }
        }
    }

    fun penalizeUnits(handler: AdResponseHandler, sourceId: Int, error: AdError) {
        var i = 0
        // Every unit whose network source id matches loses its ad, gets the error applied with
        // true, and is reported through notifyEvent; other units are left alone.
        val size = handler.size()
        while (i < size) {
            val unit = handler.getUnit(i++)
            if (unit.data.source.id == sourceId) {
                unit.releaseAd()
                unit.applyError(error, true)
                notifyEvent(unit, handler)
                InternalLog.log(
                    unit, Log.WARN,
                    ": Ad Unit get penalty with error: $error ${Log.getStackTraceString(null)}"
                )
            }
        }
    }

    /**
     * Passes the unit event to the referenced internal event handler, if any.
     */
    fun notifyEvent(unit: MediationAdUnit, handler: AdResponseHandler) {
        // Waterfall events are sent with code 2 and all others with 1; the referenced object must
        // be a MediationInternalEventHandler, or the cast throws.
        eventSource.ref?.get()?.let { source ->
            val event = if (handler is WaterfallRequest) 2 else 1
            (source as MediationInternalEventHandler).onEvent(unit, event)
        }
    }

    /**
     * Returns true only if priority was positive on entry. adFound or a value of 100 sets it to 0,
     * otherwise it drops by one. On reaching 0, the waterfall startIndex is reset to 0 unless it
     * is negative, and the auction priority is set to 0.
     */
    fun updatePriority(adFound: Boolean): Boolean {
        val priority = priority
        if (priority > 0) {
            if (adFound || priority == 100) { // Force complete priority request
                this.priority = 0
            } else {
                this.priority--
            }
            if (this.priority == 0) {
                if (waterfall.startIndex >= 0) {
                    waterfall.startIndex = 0
                }
                bidding.priority = 0
            }
            return true
        }
        return false
    }
}
