/*
 * Runs one ad request through mediation and hands the outcome to subclass listeners. startLoad
 * checks loadDelay and schedules loadAd, which picks a unit and adapter through selectLoader and
 * passes the loader to a per-format AdLoadQueue on the main adapter. Results come back through the
 * MediationAdLoadCallback methods. A bid starts a second content load, and a final ad is delivered
 * on the main thread after loadDelay. A failure either reports the unit and reloads at once in
 * mode 3, or retries with a growing delay and posts the error. The loading and loaded flags and
 * the single loadJob gate new loads and pending tasks; once loaded is set, further loads and
 * retries stop.
 */
package com.velvovik.internal.content

import android.content.Context
import android.util.Log
import com.velvovik.internal.InternalLog
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.main.AdConfig
import com.velvovik.internal.main.AdapterBidSet
import com.velvovik.internal.main.CasManager
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.mediation.NetworkMediationInfo
import com.velvovik.internal.mediation.NoAdapter
import com.velvovik.internal.services.AdLoadPrefs
import com.velvovik.internal.services.ErrorReportTask
import com.velvovik.internal.services.Services
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference

/**
 * Subclasses supply onAdLoadSuccess(ad) and onAdLoadFailed(error) to reach listeners; everything
 * else here drives selection, retries and reporting.
 */
internal abstract class AbstractAdLoader(context: Context?, request: NativeAdRequest) : MediationAdLoadCallback {

    /**
     * Holds the one pending retry or delayed-delivery task; each scheduling path cancels the
     * previous job before storing a new one.
     */
    var loadJob: CASJob? = null
    /**
     * Counts retries scheduled by retryLoad and multiplies their delay; not-ready and
     * not-initialized errors reset it to 0.
     */
    @JvmField var reloadCount = 0
    /**
     * True from loadAd until the final success or failure callback; while set, loadAd returns
     * without doing anything.
     */
    var loading = false
    /**
     * Set by the final success and never cleared here; it blocks loadAd, scheduleLoad and
     * retryLoad.
     */
    @JvmField var loaded = false
    /**
     * Set in onAdLoadBegin; a non-timeout failure destroys and clears it, and a final success
     * clears it.
     */
    var loader: MediationAdLoader? = null
    /**
     * Passed in through startLoad and attached to the failure event; paths that drop a failed unit
     * set it to 3 before reloading.
     */
    @JvmField var loadMode = 0
    /**
     * Kept until a load that is waiting for initialization hands it to Services.holdContext and
     * clears it.
     */
    var context: Context? = context
    @JvmField val adRequest: AdContentRequest = request
    /**
     * Starts true and is refreshed by selectLoader; while true, every loadAd call selects a loader
     * again.
     */
    var waitingForInit = true
    /**
     * Automatic retry applies only to ad-view formats, and only when the loading mode setting is
     * not 5.
     */
    @JvmField var autoReload = request.format.isAdView && CAS.settings.loadingMode != 5

    /**
     * The same as [loadJob].
     */
    var reloadJob: CASJob?
        get() = loadJob
        set(value) {
            loadJob = value
        }

    override val logTag: String
        get() = adRequest.format.label

    /**
     * Keeps the loader so that a later failure can destroy it when it is also a MediationAd.
     */
    final override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader) {
        this.loader = loader
    }

    /**
     * Handles a failed stage: it cleans up, sends the request event, then sorts the error code
     * into one of three outcomes: drop the unit and reload, report it and reload, or retry and
     * notify listeners.
     */
    final override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        InternalLog.log(this, Log.WARN, ": Failed: $error " + Log.getStackTraceString(null))
        loading = false

        // On a timeout the loader stays referenced and is not destroyed; every other code destroys
        // it and drops the reference.
        if (error.code != AdError.CODE_TIMEOUT) {
            try {
                (loader as? MediationAd)?.destroy()
            } catch (th: Throwable) {
                InternalLog.log(this, Log.ERROR, ": On Destroy ad " + Log.getStackTraceString(th))
            }
            loader = null
        }
        loadJob?.cancelJob()
        loadJob = null

        // Reports the code, the elapsed time and the load mode on the bid set's event, when that
        // event exists.
        val adapter = CasManager.getMainAdapterAt(request.casId)
        val bidSet = adapter.bidSet
        val requestEvent = bidSet.events.eventFor(1)
        if (requestEvent != null) {
            requestEvent.setFormat(adRequest.format)
            requestEvent.params.name("error_code")
            requestEvent.params.value(error.code)
            requestEvent.params.name("latency")
            requestEvent.params.value(adRequest.elapsedMillis())
            requestEvent.setMode(loadMode)
            CASHandler.work(requestEvent)
        }

        var errorType = 0

        when (error.code) {
            // Resetting here means the retry below starts from the shortest delay: with the
            // default of 6 s, the count goes to 1 and the wait is 6000 ms.
            AdError.CODE_NOT_READY, AdError.CODE_NOT_INITIALIZED -> reloadCount = 0
            // Only when the request carries a unit does this path run: it clears the unit,
            // excludes it later in onMediationFailed and returns without telling listeners.
            // Without a unit it falls through to retry and failure.
            AdError.CODE_NETWORK_REJECTED, AdError.CODE_REACHED_CAP -> {
                val unit = (request as? AdContentRequest)?.adUnit
                if (unit != null) {
                    adRequest.adUnit = null
                    adRequest.adapter = null
                    adRequest.bid = null
                    val format = adRequest.format
                    CASHandler.post {
                        onMediationFailed(unit, bidSet, format, adapter, error, this@AbstractAdLoader)
                    }
                    return
                }
            }
            // Timeouts and lost connections are not reported; they go straight to retry and
            // failure.
            AdError.CODE_TIMEOUT, AdError.CODE_NO_CONNECTION -> {}
            // A configuration error is reported only for units whose label starts with "Core".
            AdError.CODE_CONFIGURATION_ERROR -> {
                if (request.unitLabel.startsWith("Core"))
                    errorType = 4
            }
            else -> {
                if (request.bidResponse != null)
                    errorType = 8
                else if (error is ContentException)
                    errorType = 16
            }
        }

        // A reported error with a known unit sends an ErrorReportTask, clears the selection and
        // reloads in mode 3; listeners are not told. Without a unit it falls through.
        if (errorType != 0) {
            val unit = (request as? AdContentRequest)?.adUnit
            if (unit != null) {
                val task = ErrorReportTask(errorType, request.casId, error, unit.source.networkId, adRequest.format, unit)
                CASHandler.work(task)

                adRequest.adUnit = null
                adRequest.adapter = null
                adRequest.bid = null
                loadMode = 3
                scheduleLoadAd()
                return
            }
        }

        // The retry is scheduled before listeners are notified; postFailure itself runs later on
        // the main thread.
        if (autoReload) {
            retryLoad()
        }
        failRequest(error)
        postFailure(error)
    }

    /**
     * Handles a successful stage. A bid is only the first stage, and its content load reports back
     * through these same callbacks. Any other ad is final.
     */
    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        loadJob?.cancelJob()

        // A throw from loadAdContent goes to onAdLoadFailure as a ContentException against the
        // content request.
        if (ad is MediationAdBid) {
            if (CAS.settings.debugMode) InternalLog.log(this, Log.VERBOSE, "> " + AdNetwork.getDisplayName(ad.sourceId) + ": Loaded bid, init load ad content")

            (request as AdContentRequest).bindRequest(adRequest)
            val contentRequest = MediationAdFactory.buildRequest(ad, this, request)
            try {
                ad.loadAdContent(contentRequest, 0.0, 33)
            } catch (th: Throwable) {
                onAdLoadFailure(contentRequest, ContentException("Load ad content", th))
            }
            return
        }

        // Final ad: it marks the loader loaded and not loading, and closes the request with a null
        // error.
        loader = null

        loaded = true
        loading = false

        failRequest(null)

        val delay = loadDelay
        if (delay > 0 && CAS.settings.debugMode) {
            InternalLog.log(this, Log.DEBUG, ": Wait of loaded callback after $delay ms " + Log.getStackTraceString(null))
        }

        // The WeakReference lets the delayed AdLoadedTask hold this loader without keeping it
        // reachable.
        loadJob = CASHandler.main(delay, AdLoadedTask(WeakReference(this), ad))
    }

    /**
     * A delay above 60000 ms makes startLoad postpone or refuse the load.
     */
    open val loadDelay: Int get() = Services.loadDelay()

    /**
     * Does nothing once loaded; otherwise it replaces any pending job with an AdRetryTask posted
     * after delay ms.
     */
    fun scheduleLoad(delay: Int) {
        if (loaded) return

        if (CAS.settings.debugMode) InternalLog.log(this, Log.DEBUG, ": Wait of automatic load ad after $delay ms " + Log.getStackTraceString(null))

        loadJob?.cancelJob()
        loadJob = CASHandler.post(delay, AdRetryTask(WeakReference(this)))
    }

    /**
     * Start of the loaded chain: onMediationLoaded, then onAdLoaded, then the abstract
     * onAdLoadSuccess(ad), which differs from the callback overload that takes a request.
     */
    open fun onMediationLoaded(ad: MediationAd) = onAdLoaded(ad)

    /**
     * Start of the failure chain, which ends in the abstract onAdLoadFailed.
     */
    open fun onLoadFailed(error: AdError) = onAdFailedToLoad(error)

    /**
     * Delivers a loaded ad (from [AdLoadedTask]); the same as [onMediationLoaded].
     */
    fun handleLoadedAd(ad: MediationAd) = onMediationLoaded(ad)

    /**
     * The same as [onMediationLoaded]; screen ads extend it.
     */
    open fun onAdLoaded(ad: MediationAd) = onAdLoadSuccess(ad)

    /**
     * Tells the listeners that [ad] is loaded; every loaded-ad name ends here.
     */
    abstract fun onAdLoadSuccess(ad: MediationAd)

    /**
     * The same as [onLoadFailed].
     */
    fun onLoadError(error: AdError) = onLoadFailed(error)

    /**
     * The same as [onLoadFailed]; screen ads extend it.
     */
    open fun onAdFailedToLoad(error: AdError) = onAdLoadFailed(error)

    /**
     * Tells the listeners that the load failed; every load-failure name ends here.
     */
    abstract fun onAdLoadFailed(error: AdError)

    /**
     * Notifies listeners on the main thread; an exception thrown by a listener is logged and not
     * passed on.
     */
    fun postFailure(error: AdError) {
        CASHandler.main {
            try {
                onLoadFailed(error)
            } catch (th: Throwable) {
                InternalLog.log(this, Log.ERROR, ": On Ad Failed " + Log.getStackTraceString(th))
            }
        }
    }

    /**
     * Runs loadAd later through CASHandler.post, using the format held when it runs, rather than
     * on the caller's stack.
     */
    fun scheduleLoadAd() {
        CASHandler.post {
            loadAd(adRequest.format)
        }
    }

    /**
     * Trying to retry loading mediation ad
     */
    fun retryLoad() {
        // Passes for counts 0 through 50, so at most 51 retries. Delay = 1000 × reload_delay_sec
        // (default 6) × count; for example, the third retry waits 18000 ms.
        if (reloadCount > MAX_RELOAD_COUNT || loaded) return
        reloadCount++

        var delaySec = 6
        CasManager.findBaseAdapter(adRequest.casId)?.config
            ?.getIntParameter("reload_delay_sec", delaySec)?.let {
                delaySec = it
            }
        scheduleLoad(1000 * delaySec * reloadCount)
    }

    /**
     * Excludes a rejected or capped unit, then reloads. A Core unit is disabled in the bid set for
     * the format. For any other unit, its network is penalized in both the waterfall and bidding
     * lists of the format's controller, except network id 32, which is skipped.
     */
    private fun onMediationFailed(unit: NetworkMediationInfo, bidSet: AdapterBidSet, format: AdFormat, adapter: MainAdAdapter, error: AdError, loader: AbstractAdLoader) {
        if (unit.label.startsWith("Core")) {
            bidSet.disableNetwork(format, unit)
        } else {
            adapter.controllers[format.value]?.let { controller ->
                val networkId = unit.source.networkId
                if (networkId != 32) {
                    controller.penalizeUnits(controller.waterfall, networkId, error)
                    controller.penalizeUnits(controller.bidding, networkId, error)
                }
            }
        }
        // Clearing loading in onAdLoadFailure lets this loadAd proceed, and since the unit was
        // cleared it selects again.
        loader.loadMode = 3
        loader.loadAd(format)
    }

    /**
     * Defaults to no direct unit; selectLoader asks for one only when the format has no enabled
     * Core unit.
     */
    open fun getBidInfo(config: AdConfig): NetworkMediationInfo? {
        return null
    }

    /**
     * Example: loadDelay 150000 ms. With autoReload the load is scheduled after 90000 ms; without
     * it, the log says 1 minute and listeners get CODE_NOT_PASSED_INTERVAL. The context is updated
     * only when the load goes ahead.
     */
    open fun startLoad(context: Context?, loadMode: Int) {
        val delay = loadDelay
        this.loadMode = loadMode
        if (delay > 60000) {
            if (autoReload) {
                scheduleLoad(delay - 60000)
            } else {
                if (CAS.settings.debugMode) {
                    InternalLog.log(this, Log.DEBUG, ": Load ad will be available in ${delay / 60000 - 1} minutes " + Log.getStackTraceString(null))
                }
                postFailure(AdError(AdError.CODE_NOT_PASSED_INTERVAL))
            }
            return
        }
        if (context != null) {
            this.context = context
        }

        if (CAS.settings.debugMode) InternalLog.log(this, Log.DEBUG, ": Load ad instance [Mode $loadMode] " + Log.getStackTraceString(null))

        scheduleLoadAd()
    }

    /**
     * Fills adRequest.adUnit and adapter. Before initialization it uses the pending unit with the
     * main adapter; afterwards it uses the first usable Core unit, then a direct unit, then the
     * pending unit again.
     */
    open fun selectLoader(mainAdapter: MainAdAdapter) {
        adRequest.unitId = ""

        waitingForInit = !mainAdapter.isInitialized

        if (waitingForInit) {
            if (CAS.settings.debugMode) {
                InternalLog.log(this, Log.DEBUG, ": Ads has not been initialized yet " + Log.getStackTraceString(null))
            }
            adRequest.adUnit = CasManager.pendingUnit
            adRequest.adapter = mainAdapter
            return
        }

        adRequest.adUnit = null
        adRequest.adapter = null
        // The loop repeats only after a Core unit with no adapter has been disabled.
        while (true) { // Core Cycle
            val bidSet = mainAdapter.bidSet
            val format = adRequest.format
            // First enabled "Core" unit of the format, the list is built once per format
            val unit = synchronized(bidSet.lock) {
                val list = bidSet.coreUnits[format.value]
                if (list != null) {
                    list.firstOrNull()
                } else {
                    val coreList = ArrayList<NetworkMediationInfo>()
                    bidSet.coreUnits[format.value] = coreList
                    val rates = bidSet.config.unitRates[format.value]
                    // Rates line up with config.units by index. Rates [0, 0.5, 1] over units
                    // Core-A, B and Core-C give [Core-C]: Core-A has rate 0 and B lacks the
                    // prefix. An empty list stays cached and yields null.
                    if (rates != null && rates.isNotEmpty()) {
                        rates.forEachIndexed { index, rate ->
                            if (rate > 0f) {
                                val core = bidSet.config.units.getOrNull(index)
                                if (core != null && core.label.startsWith("Core")) {
                                    coreList.add(core)
                                }
                            }
                        }
                        coreList.firstOrNull()
                    } else {
                        null
                    }
                }
            }
            if (unit == null) {
                val directUnit = getBidInfo(mainAdapter.bidSet.config)
                if (directUnit != null) {
                    adRequest.adUnit = directUnit
                    adRequest.adapter = directUnit.source.createAdapter(true)
                    if (CAS.settings.debugMode) {
                        InternalLog.log(this, Log.VERBOSE, ": Select direct ${directUnit.source.adapterName} loader " + Log.getStackTraceString(null))
                    }
                    return
                }
                adRequest.adUnit = CasManager.pendingUnit
                adRequest.adapter = mainAdapter
                return
            }

            val adapter = unit.source.createAdapter(true)
            // A missing adapter integration is logged, the unit is disabled for this format, and
            // the next Core unit is tried.
            if (adapter == NoAdapter.instance) {
                InternalLog.log(this, Log.WARN, ": Ads configuration requires integration of ${unit.source.adapterName}"
                        + " adapter version ${unit.source.adapterVersion}. Please contact your account manager for support. "
                        + Log.getStackTraceString(null))
                mainAdapter.bidSet.disableNetwork(adRequest.format, unit)
                continue
            }

            if (CAS.settings.debugMode) InternalLog.log(this, Log.DEBUG, ": Select core ${unit.source.adapterName} loader " + Log.getStackTraceString(null))

            // Marks this CAS id as current and activates the chosen adapter's config before
            // returning.
            CasManager.currentCasId = adRequest.casId
            adRequest.adUnit = unit
            adRequest.adapter = adapter
            adapter.config.activate(true)
            return
        }
    }

    /**
     * Ignored while loading or already loaded. Otherwise it validates inputs, selects a loader
     * when needed and queues this loader.
     */
    open fun loadAd(format: AdFormat) {
        if (loading || loaded) {
            if (CAS.settings.debugMode) InternalLog.log(this, Log.DEBUG, ": Loading Ad in progress, please wait for the load response " + Log.getStackTraceString(null))
            return
        }
        // An empty CAS id fails at once through the normal failure path, which reports it only for
        // Core units.
        if (adRequest.casId.isEmpty()) {
            onAdLoadFailure(adRequest, AdError(
                    AdError.CODE_CONFIGURATION_ERROR, "The CAS ID cannot be empty. You can use " +
                    "`BuildConfig.APPLICATION_ID` to set CAS ID for your application or `CAS.TEST_ID` to test integration."))
            return
        }

        loadJob?.cancelJob()
        loadJob = null

        loading = true
        adRequest.format = format

        // While initialization is pending, the context is handed to Services and this loader stops
        // holding it.
        if (waitingForInit) {
            context?.let {
                Services.holdContext(it)
                context = null
            }
        }

        if (Services.appState.context == null) {
            onAdLoadFailure(adRequest, AdError("Application context not found"))
            return
        }

        val mediationAdapter = CasManager.adapterForCas(adRequest.casId)

        // Saves the requested format or banner size before selecting. The size flags combine like
        // this: adSizeId 1 with an inline size gives 2 or 32 = 34, and adSizeId 3 inline gives 0
        // or 48 = 48. The adaptive flag is checked before inline.
        if (waitingForInit || adRequest.adUnit == null) {
            if (format.isAdView && adRequest is MediationBannerAdRequest) {
                val size = adRequest.adSize
                AdLoadPrefs.saveBannerSize(Services.preferences(),
                    when (adRequest.adSizeId) {
                        0 -> 1
                        1 -> 2
                        2 -> 4
                        else -> 0
                    } or if (size.isAdaptive) 8 else if (size.isInline) {
                        if (adRequest.adSizeId == 3) 48 else 32
                    } else 0, adRequest.casId
                )
            } else {
                AdLoadPrefs.saveFormat(Services.preferences(), format.bit, adRequest.casId)
            }
            selectLoader(mediationAdapter)
        }

        // All ad-view formats share queue 0; other formats use their own value. A missing queue is
        // created on first use.
        val formatIndex = if (!adRequest.format.isAdView) adRequest.format.value else 0
        (mediationAdapter.loadQueues[formatIndex] ?: run {
            val queue = AdLoadQueue()
            mediationAdapter.loadQueues[formatIndex] = queue
            queue
        }).loadAd(this, mediationAdapter)
    }

    /**
     * Closes the request with the error, or with null on success; subclasses may extend it.
     */
    open fun failRequest(error: AdError?) {
        adRequest.reportError(error)
    }

    companion object {
        /**
         * retryLoad stops once reloadCount exceeds this value.
         */
        private const val MAX_RELOAD_COUNT = 50
    }
}
