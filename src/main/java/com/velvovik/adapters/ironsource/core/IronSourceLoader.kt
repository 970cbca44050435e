/*
 * Bridges ironSource adapter load calls onto one mediation core request and hands the resulting ad
 * to at most two waiting floor wrappers. loadAd registers an AdWrapper as primary or secondary and
 * starts the core request only when none is pending; core results return through this object's
 * MediationAdLoadCallback methods. onAdLoadSuccess checks the ad price against the primary floor,
 * promotes the secondary when the price is too low, turns a bid into a content request, and
 * finally binds the content ad to the primary wrapper. The ReentrantLock guards the shared fields,
 * and every branch releases it before calling wrappers, listeners or the core.
 */
package com.velvovik.adapters.ironsource.core

import android.util.Log

import com.velvovik.internal.CASUtils
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType

import java.util.concurrent.locks.ReentrantLock

class IronSourceLoader(
    private val adFormat: AdFormat,
    private val adSize: AdSize?
) : MediationAdLoadCallback {

    /**
     * Held only while the fields below are read or written; no wrapper, listener or core call runs
     * while it is held.
     */
    private val lock = ReentrantLock()
    /**
     * Core request in flight, either the unit request or a bid's content request; while non-null,
     * a new loadAd joins it instead of starting another.
     */
    private var pendingRequest: MediationAdUnitRequest? = null
    private var loader: MediationAdLoader? = null
    /**
     * Set by onAdLoadFailure; loadAd replays it to later callers that reach that check instead of
     * loading again, and notifyLoss logs it when no ad is held.
     */
    private var lastError: AdError? = null
    /**
     * Latest ad delivered by the core; a bid is removed from here once its content load starts,
     * and notifyLoss takes it out to report the loss or destroy it.
     */
    private var loadedAd: MediationAd? = null

    /**
     * At most two floors wait at once: the primary is offered the ad first, and the secondary is
     * promoted when the ad is below the primary floor or failed with NO_FILL once the primary is
     * served.
     */
    private var primaryWrapper: AdWrapper? = null
    private var secondaryWrapper: AdWrapper? = null

    override fun getLogTag(): String {
        return adFormat.label + " > Bridge"
    }

    override fun onAdLoadBegin(
        request: MediationAdUnitRequest,
        loader: MediationAdLoader?
    ) {
        this.loader = loader
    }

    /**
     * Snapshots and clears all request state under the lock, then fails both wrappers outside it,
     * so a wrapper callback that calls loadAd finds no pending request and gets lastError
     * replayed.
     */
    override fun onAdLoadFailure(
        request: MediationAdUnitRequest,
        error: AdError
    ) {
        lock.lock()
        val wrapper = primaryWrapper
        val second = secondaryWrapper
        lastError = error
        pendingRequest = null
        loader = null
        primaryWrapper = null
        secondaryWrapper = null
        lock.unlock()
        wrapper?.notifyFailure(error)
        second?.notifyFailure(error)
    }

    /**
     * Runs for the unit result and, for a bid, again for its content result; loadAd also calls it
     * to replay a held ad to a new wrapper, and it recurses for a promoted secondary.
     */
    override fun onAdLoadSuccess(
        request: MediationAdUnitRequest,
        ad: MediationAd
    ) {
        lock.lock()
        loader = null
        // Stored before the wrapper checks so notifyLoss can still release the ad if no wrapper
        // takes it.
        loadedAd = ad
        val primary = primaryWrapper
        if (primary == null) {
            lock.unlock()
            CASUtils.print(
                this, Log.ERROR,
                "> ${AdNetwork.getDisplayName(ad.sourceId)}: (D) Core loaded but wrapper not found"
            )
            return
        }
        if (primary.coreAd != null) {
            lock.unlock()
            CASUtils.print(
                primary, Log.ERROR,
                "> ${AdNetwork.getDisplayName(ad.sourceId)}: (D) Core already applied to wrapper"
            )
            return
        }
        // Example: primary floor 3.0, secondary floor 1.0, ad CPM 2.0: the primary fails with
        // NO_FILL, the secondary is promoted, and the recursive call accepts the ad because 2.0 is
        // not below 1.0.
        if (ad.costPerMille < primary.floor) {
            if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) {
                CASUtils.print(
                    primary, Log.VERBOSE,
                    ": (D) Skip load ad bellow floor ${Log.getStackTraceString(null)}"
                )
            }
            // The ad is below this floor: the second wrapper becomes primary and gets the ad
            val second = secondaryWrapper
            val hasSecondary = second != null
            primaryWrapper = second
            secondaryWrapper = null
            lock.unlock()
            primary.notifyFailure(AdError.NO_FILL)
            // With no secondary, primaryWrapper is now null and the ad stays in loadedAd for
            // notifyLoss.
            val next = primaryWrapper
            if (hasSecondary && next != null && next.coreAd == null) {
                if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) {
                    CASUtils.print(
                        next, Log.VERBOSE,
                        "> ${AdNetwork.getDisplayName(ad.sourceId)}: (D) Handle second wrapper"
                    )
                }
                // Re-enters with the same ad so its price is checked again, now against the
                // promoted wrapper's floor.
                onAdLoadSuccess(request, ad)
            }
            return
        }
        // A bid is not bound directly: its content is loaded through a new request built with this
        // object as callback, and that request replaces pendingRequest so concurrent loadAd calls
        // keep waiting on it.
        if (ad is MediationAdBid) {
            loadedAd = null
            if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) {
                CASUtils.print(
                    primary, Log.DEBUG,
                    "> ${AdNetwork.getDisplayName(ad.sourceId)}: (D) Select loaded bid and try load ad content"
                )
            }
            val contentRequest: MediationAdContentRequest = MediationAdFactory.buildRequest(ad, this, request)
            pendingRequest = contentRequest
            lock.unlock()
            try {
                ad.loadAdContent(contentRequest, 0.001, 14)
            } catch (t: Throwable) {
                // A synchronous throw is treated as a core failure, which fails both wrappers and
                // records lastError.
                onAdLoadFailure(request, AdError(t.message))
            }
            return
        }
        // Setting coreAd makes loadAd refuse further loads on this loader while this wrapper stays
        // primary.
        primary.coreAd = ad
        ad.setListener(primary)
        // Cleared so a later loadAd is not handed this request; the secondary is detached here but
        // failed only after the primary has been notified.
        pendingRequest = null
        val second = secondaryWrapper
        secondaryWrapper = null
        lock.unlock()
        if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) {
            CASUtils.print(
                primary, Log.DEBUG,
                "> ${AdNetwork.getDisplayName(ad.sourceId)}: (D) Loaded ad content"
            )
        }
        if (request.format.isAdView) {
            primary.notifyBannerLoaded(request.forBannerAd(), ad)
        } else {
            primary.notifyLoaded(ad)
        }
        if (second != null) {
            if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) {
                CASUtils.print(
                    second, Log.VERBOSE,
                    ": (D) Skip with primary ad loaded already ${Log.getStackTraceString(null)}"
                )
            }
            second.notifyFailure(AdError.NO_FILL)
        }
    }

    /**
     * Read without the lock; null before any result, after a bid moves to content loading, and
     * after notifyLoss.
     */
    fun getLoadedAd(): MediationAd? {
        return loadedAd
    }

    /**
     * Example: floor 2.0 gives 1.5; floor 0.3 gives -0.2, raised to the 0.01 minimum; no primary
     * wrapper also gives 0.01.
     */
    fun getLossPrice(): Double {
        val floor = primaryWrapper?.floor ?: return 0.01
        return (floor - 0.5).coerceAtLeast(0.01)
    }

    /**
     * Takes the held ad out under the lock so it is reported at most once; a bid gets a loss
     * notice priced at winPrice when positive, otherwise getLossPrice, and any other ad is
     * destroyed, with errors from either call logged rather than rethrown.
     */
    fun notifyLoss(winPrice: Double, winnerId: Int) {
        lock.lock()
        if (primaryWrapper?.coreAd != null) {
            Log.e("CAS.AI_C", "Invalid state. Destroy core ad after apply")
        }
        val ad = loadedAd
        loadedAd = null
        lock.unlock()
        if (ad == null) {
            if (MediationAdFactory.isDevLogsEnabled) {
                Log.d("CAS.AI_C", "(D) Core adapter failed: ${lastError?.message}")
            }
            return
        }
        if (ad is MediationAdBid) {
            try {
                val clearingPrice = if (winPrice > 0) winPrice else getLossPrice()
                ad.noticeLoss(102, clearingPrice, winnerId)
            } catch (t: Throwable) {
                CASUtils.print(this, Log.ERROR, ": Notice loss ${Log.getStackTraceString(t)}")
            }
        } else {
            try {
                ad.destroy()
            } catch (t: Throwable) {
                Log.w("CAS.AI_C", "Destroy ad failed", t)
            }
        }
        if (MediationAdFactory.isDevLogsEnabled) {
            Log.d("CAS.AI_C", "(D) Core adapter loss")
        }
    }

    /**
     * Accepts both decimal separators: "1.25" parses directly, while "1,25" fails the first try
     * and parses as 1.25 after the comma is replaced; null or unparsable text gives null.
     */
    private fun parseFloor(floorStr: String?): Double? {
        if (floorStr != null) {
            try {
                return floorStr.toDouble()
            } catch (ignored: Throwable) {
            }
            try {
                return floorStr.replace(',', '.').toDouble()
            } catch (ignored: Throwable) {
            }
        }
        return null
    }

    /**
     * The checks run in a fixed order: an invalid floor, an already bound ad and a recorded core
     * failure each fail the listener before any wrapper is created.
     */
    fun loadAd(
        config: AdData,
        bridge: AdBridge,
        listener: AdapterAdListener
    ) {
        lock.lock()
        val floorStr = AdConfigParser.extractFloor(config)
        val floor = parseFloor(floorStr)
        if (floor == null) {
            lock.unlock()
            CASUtils.print(
                this, Log.WARN,
                ": (D) Skip load with invalid floor: $floorStr ${Log.getStackTraceString(null)}"
            )
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                AdError.CODE_CONFIGURATION_ERROR,
                "Invalid floor: $floorStr"
            )
            return
        }
        val primary = primaryWrapper
        if (primary?.coreAd != null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) {
                CASUtils.print(
                    this, Log.DEBUG,
                    ": (D) Skip load with ad already applied ${
                        Log.getStackTraceString(
                            null
                        )
                    }"
                )
            }
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                AdError.CODE_NO_FILL,
                AdError.NO_FILL.message
            )
            return
        }
        lastError?.let {
            lock.unlock()
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                it.code,
                it.message
            )
            return
        }
        val wrapper = AdWrapper(adFormat, floor, listener)
        bridge.setWrapper(wrapper)
        // The first waiting caller becomes primary and the second secondary; a third concurrent
        // caller is rejected with a configuration error.
        if (primary == null) {
            primaryWrapper = wrapper
        } else if (secondaryWrapper == null) {
            secondaryWrapper = wrapper
        } else {
            lock.unlock()
            CASUtils.print(
                this, Log.ERROR,
                ": Invalid load state. Try to load more then 2 floors in same time " +
                        Log.getStackTraceString(
                            null
                        )
            )
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                AdError.CODE_CONFIGURATION_ERROR,
                "Invalid state"
            )
            return
        }
        if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) {
            CASUtils.print(
                wrapper, Log.VERBOSE,
                ": (D) Load core ad ${Log.getStackTraceString(null)}"
            )
        }
        // A request is already running: a held ad is replayed through onAdLoadSuccess so the new
        // wrapper can take it; otherwise the pending callback will serve it later.
        val pending = pendingRequest
        if (pending != null) {
            val loaded = loadedAd
            lock.unlock()
            if (loaded != null) {
                onAdLoadSuccess(pending, loaded)
            }
            return
        }
        // If building the request throws, only this listener is failed and pendingRequest stays
        // null.
        val requestInfo: MediationMutableAdUnitRequest = try {
            MediationAdFactory.buildRequest(adFormat)
        } catch (t: Throwable) {
            lock.unlock()
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                AdError.CODE_INTERNAL_ERROR,
                t.message
            )
            return
        }
        // Published before unlocking so a loadAd arriving during initAndLoadAd joins this request
        // instead of starting another.
        pendingRequest = requestInfo
        lock.unlock()
        adSize?.let(requestInfo::setAdSize)
        requestInfo.sourceId = 33
        requestInfo.initAndLoadAd(this)
    }
}
