/*
 * Holds the shared state of a mediation agent that takes part in bidding: the clearing price, an
 * expiry deadline, the runner-up network id and a weakly held listener. The unit id and bid
 * response are not stored here but read from and written to the UnitRequest. Subclasses implement
 * loadBid, and failBid is their common path for rejecting a bid. takeAdToPresent hands out this
 * agent only while isAdCached holds.
 */
package com.velvovik.internal.bidding

import android.util.Log

import com.velvovik.internal.WeakHolder
import com.velvovik.internal.content.UnitRequest
import com.velvovik.internal.logMessage
import com.velvovik.internal.mediation.AdUnitData
import com.velvovik.internal.mediation.MediationAgent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationParameters
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

import java.lang.ref.WeakReference

internal abstract class BidAd(data: AdUnitData, request: UnitRequest) : MediationAgent(data, request), MediationAdBid {

    /**
     * Clearing price for this bid; it stays 0.0 until a subclass raises it when content is loaded.
     */
    @JvmField
    var bidPrice: Double = 0.0

    /**
     * Deadline in System.currentTimeMillis terms; zero means no deadline is set.
     */
    @JvmField
    var expireTime: Long = 0L

    @JvmField
    var runnerUpId = 33

    /**
     * Keeps the listener only through a WeakReference, so this agent does not keep the listener
     * alive.
     */
    @JvmField
    val listenerHolder = WeakHolder(null)

    final override val bidResponse: String? get() = request.bidResponse

    /** The request this bid loads with; the same object as request. */
    val bidContext get() = request

    override var creativeId: String?
        get() {
            return ad?.creativeId
        }
        set(value) {
            ad?.creativeId = value
        }
    final override var extras: MediationParameters? = null
    /**
     * Reads give null once the referent has been collected; setting null clears the holder instead
     * of wrapping null.
     */
    final override var listener: MediationAdListener?
        get() = listenerHolder.reference?.get() as MediationAdListener?
        set(value) {
            listenerHolder.reference = if (value != null) WeakReference(value) else null
        }
    final override var unitId: String
        get() = request.unitId
        set(value) {
            request.unitId = value
        }

    override val isExpired: Boolean
        get() = !isAdCached

    abstract fun loadBid(mainRequest: UnitRequest, auctionId: String, floor: Double)

    final override fun takeAdToPresent(): MediationAd? {
        return if (isAdCached) this else null
    }

    /**
     * Penalty in seconds from the source parameter bid_penalty_sec, 0 when absent.
     */
    final override fun getFloorPenaltySec(): Int {
        return data.source.parameters().getIntParameter("bid_penalty_sec", 0)
    }

    /**
     * Maps reason 3, 7, 9 or 10 to a fixed message (for example 9 gives "Missing bid price") and
     * any other code to a generic text, sends a loss notice with that reason and price 0.0, then
     * reports an internal-error load failure.
     */
    fun failBid(reason: Int) {
        val message = when (reason) {
            3 -> "Invalid Bid response"
            7 -> "Missing ad markup"
            9 -> "Missing bid price"
            10 -> "Missing minimum data, or invalid currency"
            else -> "Invalid bid with reason $reason"
        }
        if (CAS.settings.debugMode) {
            logMessage(this, Log.DEBUG, ": Failed: $message " + Log.getStackTraceString(null))
        }

        status = 2
        noticeLoss(reason, 0.0, 33)
        onAdLoadFailure(request, AdError(AdError.CODE_INTERNAL_ERROR, message))
    }
}
