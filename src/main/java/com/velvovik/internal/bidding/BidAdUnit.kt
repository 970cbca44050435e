/*
 * Turns one network's bid into an auction unit: it builds its own bid request from the content
 * request, loads a bid, keeps the returned ad with a five-minute expiry, and on a win turns that
 * bid into content or on a loss notifies the network. loadBid marks the unit loading.
 * onAdLoadSuccess then sets the bid floor from the ad's price, or from a configured price when the
 * ad reports none, and starts the expiry. loadAdContent hands the held ad to the caller.
 * noticeLoss or expiry release it. releaseAd clears the response, floor and expiry together, so a
 * released unit carries no price.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.InternalLog
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.ContentException
import com.velvovik.internal.main.CasManager
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.NetworkMediationInfo
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationSingleAd
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS

internal open class BidAdUnit(
    data: NetworkMediationInfo,
    request: AdContentRequest
) : BidAd(data, BidRequestBuilder(request.format, request.casId)) {

    /**
     * The constructor parameter shadows the property here. Unit id, ad unit and adapter are copied
     * from the content request into the unit's own BidRequestBuilder, which is then bound to it.
     */
    init {
        val builder = this.request
        builder.unitId = request.unitId
        builder.adUnit = request.adUnit
        builder.adapter = request.adapter
        builder.bindRequest(request)
    }

    /**
     * Delegates to the held ad. With no ad the getter gives 0 and the setter does nothing.
     */
    final override var revenuePrecision: Int
        get() = ad?.revenuePrecision ?: 0
        set(value) {
            ad?.revenuePrecision = value
        }

    /**
     * A cached ad counts only while expireTime is 0 or still in the future. Once it has expired,
     * reading this property notifies the listener, sends a loss notice to bidding ads and releases
     * the ad, so the getter changes state.
     */
    final override val isAdCached: Boolean get() {
        if (super.isAdCached) {
            val expTime = expireTime
            if (expTime == 0L || expTime > System.currentTimeMillis()) {
                return true
            }

            val mediationAd = ad
            if (mediationAd != null) {
                mediationAd.listener?.onAdExpired(mediationAd)
                if (mediationAd is MediationAdBid) {
                    try {
                        // A failing notice is only logged, so the expired ad is still released
                        // below.
                        mediationAd.noticeLoss(102, 0.0, 33)
                    } catch (e: Throwable) {
                        InternalLog.log(this, Log.ERROR,
                            ": Notice loss on expire ${Log.getStackTraceString(e)}")
                    }
                }
                releaseAd()
            }
        }
        return false
    }

    /**
     * Fails at once if a load is running or no ad is held. Otherwise it sets the clearing price,
     * then either loads content through a bidding ad or reports a non-bidding ad as loaded
     * straight away.
     */
    final override fun loadAdContent(request: MediationAdContentRequest, floor: Double, runnerUpId: Int) {
        val mediationAd = ad
        if (isInProgress || mediationAd == null) {
            request.onFailure(
                AdError(AdError.CODE_INTERNAL_ERROR, "Operation Load ad Content not applied")
            )
            return
        }
        // Loading
        status = 10

        // The clearing price is never below the auction floor, e.g. bid 1.2 with floor 1.5 gives
        // 1.5. runnerUpId is then kept, and the debug log looks it up as an adapter index.
        if (bidPrice < floor) {
            bidPrice = floor
            this.runnerUpId = runnerUpId
        }
        // This is reached only if the floor passed in is also about zero. The price then falls
        // back to 80% of the unit's own bid floor, e.g. 2.0 gives 1.6.
        if (bidPrice < 0.0001) {
            bidPrice = this.request.floor * 0.8
        }

        if (CAS.settings.debugMode) {
            val displayName = AdNetwork.getDisplayName(mediationAd.sourceId)
            val price = Services.priceFormat.format(this.request.floor)
            val bid = Services.priceFormat.format(bidPrice)
            InternalLog.log(
                this,
                Log.DEBUG,
                "> $displayName: Won notice \$$price, clearing price \$$bid" +
                        " from ${AdapterRegistry.getAdapterByIndex(this.runnerUpId).name}"
            )
        }
        // The held ad is detached first. Only a MediationSingleAd is put back and stays held; any
        // other ad is released at the end.
        expireTime = 0
        ad = null
        val continueBidding = mediationAd is MediationSingleAd

        if (continueBidding) {
            // Ad ready
            status = 11
            ad = mediationAd
        }

        // The cast throws if the caller did not pass an AdContentRequest.
        val controller = request as AdContentRequest
        controller.adUnit = data

        if (mediationAd is MediationAdBid) {
            // Any earlier job on the controller is cancelled, and the controller is posted to
            // CASHandler with 50000 before the bid ad starts loading content.
            controller.cancelJob()
            CASHandler.post(50000, controller)
            try {
                val loader = mediationAd as? MediationAdLoader
                if (loader != null) {
                    controller.getLoadCallback()?.onAdLoadBegin(controller, loader)
                }
                mediationAd.loadAdContent(request, bidPrice, this.runnerUpId)
            } catch (t: Throwable) {
                // On a throw the unit drops its ad, records the error and fails the request. The
                // return skips the final release, which has already happened.
                releaseAd()
                val error = ContentException("Load ad content exception", t)
                applyError(error, false)
                request.onFailure(error)
                return
            }
        } else {
            controller.onAdLoaded(null, mediationAd)
        }
        // A non-single ad is not kept after delivery.
        if (!continueBidding) releaseAd()
    }

    /**
     * Forwards a loss to a held bidding ad and then releases it. It does nothing while a load is
     * running. For reasons of 100 and above it keeps an unexpired ad whose source id is neither 8
     * nor 1.
     */
    final override fun noticeLoss(reason: Int, floor: Double, sourceId: Int) {
        val mediationAd = (ad as? MediationAdBid)
            ?: return // No instance or object released
        if (isInProgress) {
            if (CAS.settings.debugMode) {
                InternalLog.log(this, Log.DEBUG,
                    ": Operation Notice Loss not applied ${Log.getStackTraceString(null)}")
            }
            return // Ad load in progress by loadAdContent still
        }
        if (reason >= 100) {
            val expTime = expireTime
            if (expTime != 0L && data.source.id != 8 &&
                data.source.id != 1 && expTime >= System.currentTimeMillis()
            ) {
                return // Ad object still have valid time for show
            }
        }
        if (CAS.settings.debugMode) {
            InternalLog.log(
                this,
                Log.DEBUG,
                "> ${AdNetwork.getDisplayName(mediationAd.sourceId)}: Loss notice reason $reason" +
                        ", won ${AdapterRegistry.getAdapterByIndex(sourceId).name}" +
                        ":\$${Services.priceFormat.format(floor)}"
            )
        }
        try {
            mediationAd.noticeLoss(reason, floor, sourceId)
        } catch (e: Throwable) {
            InternalLog.log(this, Log.ERROR,
                ": Loss notice ${Log.getStackTraceString(e)}")
        }
        releaseAd()
    }

    /**
     * The ad's costPerMille becomes the bid floor. When that is zero or less, the first config
     * network with the same source id, a label ending in Bid and a price for this format at the
     * same index supplies the price, with revenuePrecision 3. If the floor is still not positive,
     * the bid fails with 9 and the success is not passed on.
     */
    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        var floor = ad.costPerMille
        this.request.floor = floor

        if (floor <= 0.0) {
            val bidSet = CasManager.getMainAdapter(request.casId)?.bidSet
            if (bidSet != null) {
                val unitNetId = ad.sourceId
                val unitType = request.format
                var priceIndex: Int? = null
                var predefinedPrice: Float? = null
                for (i in 0..bidSet.config.networks.lastIndex) {
                    val unit = bidSet.config.networks[i]
                    if (unit.source.id == unitNetId && unit.label.endsWith("Bid")) {
                        predefinedPrice =
                            bidSet.config.prices[unitType.value]?.getOrNull(i)
                        if (predefinedPrice != null) {
                            priceIndex = i
                            break
                        }
                    }
                }
                if (predefinedPrice != null && priceIndex != null) {
                    InternalLog.log(
                        this, Log.WARN,
                        "> ${AdNetwork.getDisplayName(ad.sourceId)}: " +
                                "Loaded encrypted price so used predefined value $predefinedPrice"
                    )
                    ad.costPerMille = predefinedPrice.toDouble()
                    ad.revenuePrecision = 3
                    floor = ad.costPerMille
                    this.request.floor = floor
                    ad.extras?.setParameter("cas_bid_unknown", 1)
                }
            }
            if (this.request.floor <= 0.0) {
                failBid(9)
                return
            }
        }

        // Non-bidding ads get a placeholder, so the request still holds a non-null response.
        this.request.bidResponse = (ad as? MediationAdBid)?.bidResponse ?: "Not Used"
        // Bids stay valid for 300000 ms, which isAdCached and noticeLoss check against.
        expireTime = System.currentTimeMillis() + 5 * 60000

        super.onAdLoadSuccess(request, ad)
    }

    /**
     * The bid fields are reset before the base release, so no stale price or response reaches the
     * next auction.
     */
    final override fun releaseAd() {
        request.bidResponse = null
        request.floor = 0.0
        expireTime = 0
        super.releaseAd()
    }

    /**
     * Auction id and floor are stored, and the bid response cleared, even when a load is already
     * running. Only an idle unit clears its error and ad, binds the main request, sets itself as
     * the load callback and calls initAdapter.
     */
    override fun loadBid(mainRequest: AdContentRequest, auctionId: String, floor: Double) {
        (request as BidRequestBuilder).also {
            it.auctionId = auctionId
            it.floor = floor
            it.bidResponse = null
        }
        // Already loading
        if (status == 10) return
        error = null
        ad = null
        status = 10
        request.bindRequest(mainRequest)
        request.also {
            it.setLoadCallback(this)
            it.initAdapter()
        }
    }
}
