/*
 * Wraps one network's slot in a mediation request. It holds the loaded MediationAd, the last error
 * and a status code that gates further loads. The loader callbacks update this state and then
 * notify the AdResponseHandler, which is held only through a weak reference; if the handler is
 * gone they log and stop. shouldSkipLoad decides before a load whether the unit is busy, is
 * holding a single ad still in use, or is still inside the retry delay that applyError stores as
 * request.startTime. takeAdToPresent hands the ad out, and releaseAd destroys it and returns the
 * unit to idle unless it is in ignore mode.
 */
package com.velvovik.internal.mediation

import android.util.Log

import com.velvovik.internal.CallbackRef
import com.velvovik.internal.InternalLog
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.ContentException
import com.velvovik.internal.services.ErrorReportTask
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.api.MediationInternalEventUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationSingleAd
import com.velvovik.mediation.core.MediationSingleAdBase
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS

import java.lang.ref.WeakReference
import kotlin.math.min

internal open class MediationAdUnit(
    val data: NetworkMediationInfo,
    @get:JvmName("getUnitRequest") val request: AdContentRequest
) : MediationInternalEventUnit, MediationAdLoadCallback {

    /**
     * Null when nothing is loaded. It is also null after a successful load in which the loader
     * reported this unit itself as the ad.
     */
    var ad: MediationAd? = null
    var loader: MediationAdLoader? = null

    /**
     * Holds a weak reference, so the unit does not keep its handler alive. logTag shows "Unlinked"
     * when no handler is reachable.
     */
    private val responseHandlerHolder = CallbackRef(null)

    final override var error: AdError? = null
        internal set
    /**
     * -1 means the penalty has not yet been read from the network settings. A success or a null
     * error resets it to -1.
     */
    private var penaltySec: Int = -1

    // 1 initial, 2 idle, 10 and above busy: 10 loading, 11 single ad presented, 16 ignored
    final override var status: Int = 1
        internal set

    // MARK: Mediation Unit implementation
    final override val networkInfo: MediationInfo
        get() = data

    /**
     * Stored as the request floor, so reading and writing both go through request.floor.
     */
    final override var costPerMille: Double
        get() = request.floor
        set(value) = setCostPerMille(value)

    override var revenuePrecision: Int = 2

    /**
     * Reads the loaded ad's id, falling back to the network's. Setting it only changes the ad and
     * does nothing while no ad is loaded.
     */
    var sourceId: Int
        get() = ad?.sourceId ?: data.source.id
        set(value) = setSourceId(value)

    final override val sourceName: String?
        get() = ad?.sourceName ?: data.source.getNetworkName()

    final override val versionInfo: String
        get() = data.source.getAdapter(true).adapterVersion

    final override val logTag: String
        get() = ((responseHandlerHolder.value?.get() as AdResponseHandler?)?.logTag ?: "Unlinked") +
                " > " + data.identifier

    /**
     * A null ad gives false, since null == false is false. A busy unit is never reported as
     * cached.
     */
    override val isAdCached: Boolean
        get() = !isInProgress && ad?.isExpired == false

    val isInProgress: Boolean
        get() = status >= 10

    /**
     * Leaving ignore mode clears startTime, so a pending penalty does not block the next load.
     * Entering it works from any status, including busy.
     */
    final override fun toggleIgnoreMode() {
        status = if (status == 16) 2 else 16
        if (status == 2) {
            request.startTime = 0L
        }
    }

    // MARK: Mediation Unit Callback implementation
    final override fun onAdLoadBegin(
        adUnitRequest: MediationAdUnitRequest,
        loader: MediationAdLoader?
    ) {
        this.loader = loader
        if (loader is MediationSingleAdBase) {
            loader.fieldExpired = false
        }
        // Only while loading, the request's pending job is cancelled and the request is posted to
        // CASHandler again with 10000, so only one job stays scheduled.
        if (status == 10) {
            request.cancelJob()
            CASHandler.post(
                10000,
                request
            )
        }
    }

    override fun onAdLoadSuccess(adUnitRequest: MediationAdUnitRequest, ad: MediationAd) {
        // Clears the error, sets status 2 outside ignore mode and zeroes startTime, so the next
        // load is not delayed.
        applyError(null, false)
        this.ad = if (ad === this) null else ad
        penaltySec = -1
        (responseHandlerHolder.value?.get() as AdResponseHandler?
            ?: run {
                InternalLog.log(
                    this,
                    Log.WARN,
                    ": Response Handler not set " + Log.getStackTraceString(null)
                )
                return
            }).onAdResponse(this, true)
    }

    final override fun onAdLoadFailure(
        adUnitRequest: MediationAdUnitRequest,
        adError: AdError
    ) {
        // A timeout keeps any ad already loaded; every other error destroys it.
        if (adError.code != AdError.CODE_TIMEOUT) {
            releaseAd()
        }
        // Must run after releaseAd, which clears error and sets status 2 outside ignore mode. In
        // the other order the new error would be wiped.
        applyError(adError, false)

        (responseHandlerHolder.value?.get() as AdResponseHandler?
            ?: run {
                InternalLog.log(
                    this,
                    Log.WARN,
                    ": Response Handler not set " + Log.getStackTraceString(null)
                )
                return
            }).onAdResponse(this, false)
    }

    open fun destroy() {
        releaseAd()
    }

    /**
     * The ad field is cleared before destroy is called, so a throwing destroy still leaves the
     * unit without the ad, and the exception is only logged.
     */
    open fun releaseAd() {
        this.ad?.let {
            if (CAS.settings.debugMode) {
                val name = AdNetwork.getDisplayName(it.sourceId)
                val type = if (it is MediationAdBid) "Bid" else "Ad"
                InternalLog.log(
                    this,
                    Log.VERBOSE,
                    "> $name: Destroy $type"
                )
            }
            ad = null
            @Suppress("TooGenericExceptionCaught")
            try {
                it.destroy()
            } catch (e: Throwable) {
                InternalLog.log(this, Log.ERROR, ": On Destroy " + Log.getStackTraceString(e))
            }
        }
        // Ignore mode survives the release.
        if (status != 16) status = 2
        error = null
        request.cancelJob()
    }


    // MARK: Mediation Ad required
    open fun takeAdToPresent(): MediationAd? {
        val current = this.ad
        if (CAS.settings.debugMode) {
            InternalLog.log(
                this,
                Log.VERBOSE,
                "> ${current?.let { AdNetwork.getDisplayName(it.sourceId) } ?: "x"}: Prepare Ad to present"
            )
        }

        // A single ad stays referenced with status 11 so the unit is not reloaded while it is
        // shown. Any other ad is handed over and the unit becomes idle. The bid response is
        // dropped in both cases.
        if (current is MediationSingleAd) {
            status = 11
        } else {
            ad = null
            status = 2
        }
        error = null
        request.bidResponse = null
        return current
    }


    // MARK: Ad Content Implementation
    open fun getFloorPenaltySec(): Int = data.source.getSettings().getIntParameter(
        "floor_penalty_sec",
        30
    )

    @JvmName("applyCostPerMille")
    fun setCostPerMille(costPerMille: Double) {
        request.floor = costPerMille
    }

    @JvmName("applySourceId")
    fun setSourceId(sourceId: Int) {
        ad?.sourceId = sourceId
    }

    fun setSourceName(name: String) {
        // Not supported: the name is taken from the loaded ad
    }

    fun getRequest() = request

    /**
     * Status 11 is checked before isInProgress because 11 is also at least 10 and would otherwise
     * always skip. When the single ad is no longer in use, it is released and the load proceeds
     * without checking the penalty timer.
     */
    fun shouldSkipLoad(): Boolean {
        when {
            status == 11 -> {
                val current = ad as? MediationSingleAd
                if (current?.isInstanceInUse == true) {
                    if (CAS.settings.debugMode) {
                        val name = ad?.sourceId?.let { AdNetwork.getDisplayName(it) }
                            ?: "x"
                        InternalLog.log(
                            this,
                            Log.VERBOSE,
                            "> $name: Skipped as Single Ad in use"
                        )
                    }
                    return true
                }
                releaseAd()
            }
            // Covers status 10 (loading) and 16 (ignored).
            isInProgress -> return true
            else -> {
                // startTime holds an absolute retry time, and 0 means no delay. For example, a
                // startTime 5000 ms ahead of now gives wait 5000, so the load is skipped.
                val timer = request.startTime
                if (timer != 0L) {
                    val wait = timer - System.currentTimeMillis()
                    if (wait > 0) {
                        if (CAS.settings.debugMode) {
                            val msg = "Skipped with penalty $wait ms"
                            InternalLog.log(this, Log.VERBOSE, ": " + msg + " " + Log.getStackTraceString(null))
                        }
                        return true
                    }
                }
            }
        }
        return false
    }

    fun setResponseHandler(handler: AdResponseHandler?) {
        // Passing null unlinks the handler, after which the load callbacks only log.
        responseHandlerHolder.value = if (handler == null) null else WeakReference(handler)
    }

    /**
     * Status returns to idle even on error, except in ignore mode. The delay chosen below is
     * stored as an absolute time in request.startTime.
     */
    fun applyError(adError: AdError?, isBidding: Boolean) {
        error = adError
        if (status != 16) {
            status = 2
        }

        val timer: Long

        if (adError == null) {
            timer = 0L
            penaltySec = -1
        } else {
            timer = when (adError.code) {
                AdError.CODE_NOT_READY -> {
                    // No delay
                    0L
                }
                AdError.CODE_NETWORK_REJECTED, AdError.CODE_REACHED_CAP -> {
                    // Retry after 10 minutes
                    System.currentTimeMillis() + 600000L
                }
                // Online, a timeout waits 600000 ms. Offline it waits only 10000 ms, as with no
                // connection.
                AdError.CODE_TIMEOUT -> {
                    System.currentTimeMillis() +
                            if (Services.network.isOnline()) 600000L
                            else 10000L
                }
                AdError.CODE_NO_CONNECTION -> {
                    // Retry after 10 seconds
                    System.currentTimeMillis() + 10000L
                }
                AdError.CODE_CONFIGURATION_ERROR -> {
                    // Besides the fixed delay, a report task is queued on CASHandler's worker.
                    CASHandler.work(
                        ErrorReportTask(
                            4,
                            request.casId,
                            adError,
                            sourceId,
                            request.format,
                            data
                        )
                    )

                    // Retry after 10 minutes
                    System.currentTimeMillis() + 600000L
                }
                else -> {
                    // Bidding failures and ContentException errors use a fixed delay and leave the
                    // growing penalty untouched.
                    if (isBidding || adError is ContentException) {
                        // Retry after 10 minutes
                        System.currentTimeMillis() + 600000L
                    } else {
                        // With the default setting of 30: the first failure waits 30 s and sets
                        // the next penalty to 30/3+30=40, then waits 40 s and sets 53, and so on
                        // until the 500 s cap. A setting of 0 never delays.
                        if (penaltySec == -1) {
                            penaltySec = getFloorPenaltySec()
                        }
                        val nextTime = penaltySec
                        if (nextTime == 0) {
                            0L
                        } else {
                            // Penalty grows by a third on each failure, up to 500 seconds
                            penaltySec = min(nextTime / 3 + nextTime, 500)
                            nextTime * 1000L + System.currentTimeMillis()
                        }
                    }
                }
            }
        }
        // shouldSkipLoad compares this value against the current time.
        request.startTime = timer
    }
}
