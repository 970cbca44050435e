/*
 * Drives one mediation ad request through adapter resolution, adapter initialization, bid-signal
 * collection and content loading, and sends each outcome to a weakly held callback. A caller
 * starts with initAndCollectSignals or initAndLoadAd; both store their callback and then call
 * initAdapter, whose success handler onInitAdSuccess collects signals if a signal callback is
 * still alive and loads content otherwise. Loading picks the UI or IO thread, then startLoad gets
 * a loader from createLoader and runs its work and UI stages. Results go through onAdLoaded or
 * onFailure. The two callback references, adapter, networkInfo, unitId and format are shared
 * mutable state, and customParams is read only under lock.
 */
package com.velvovik.internal.content

import android.content.ActivityNotFoundException
import android.util.Log
import com.velvovik.internal.InternalLog
import com.velvovik.internal.main.CasManager
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.mediation.AdapterConfig
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.NoAdapter
import com.velvovik.internal.http.HttpRequestTask
import com.velvovik.internal.http.HttpUtils
import com.velvovik.internal.services.Services
import com.velvovik.internal.CallbackRef
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import kotlin.NotImplementedError
import kotlin.text.replace
import kotlin.text.startsWith
import okhttp3.Request
import org.json.JSONException

/**
 * Abstract base for format-specific requests. forBannerAd, forNativeAd, forScreenAd and
 * createLoader cast this to format interfaces, so a subclass that lacks the matching interface
 * fails with ClassCastException.
 */
internal abstract class AdContentRequest(format: AdFormat, casId: String) : AdRequestBase(casId),
    MediationAdUnitRequest, MediationInitAdCallback, MediationAdSignalRequest, MediationMutableAdUnitRequest,
    MediationAdContentRequest {

    /**
     * Logged as the price in startLoad, and used by onAdLoaded as the fallback costPerMille when
     * the ad reports none.
     */
    override var floor = 0.0
    /**
     * When non-null, createLoader skips the init* agent path, and onAdLoaded gives a fallback
     * price revenuePrecision 1 instead of 2.
     */
    override var bidResponse: String? = null

    /**
     * Mutable: resolveUnitId switches it to NATIVE when a native override unit id is configured
     * for this format.
     */
    final override var format: AdFormat = format

    /**
     * An empty value means not resolved yet; initAdapter fills it, and getUnitId returns it
     * directly for the key "id".
     */
    override var unitId: String = ""
    /**
     * Filled lazily by resolveAdapter or setSourceId, and read by loadAd, logTag and
     * applyAdDefaults.
     */
    var adapter: MediationAdapterBase? = null
    /**
     * Weak references, so the request never keeps a callback alive; once a referent is collected,
     * get() returns null and the code treats the request as finished. A live signal callback
     * routes onFailure and onInitAdSuccess to the signal path.
     */
    private val signalCallbackRef = CallbackRef<MediationAdSignalCallback?>(null)
    private val loadCallbackRef = CallbackRef<MediationAdLoadCallback?>(null)

    /**
     * Values from networkInfo take precedence; a null from it falls through to the base lookup.
     */
    override fun getParameter(key: String): Any? {
        val info = networkInfo
        if (info != null) {
            val inInfo = info.getParameter(key)
            if (inInfo != null) return inInfo
        }
        return super.getParameter(key)
    }

    /**
     * The load callback's own tag wins when the callback is still alive.
     */
    override val logTag: String get() {
        getLoadCallback()?.logTag?.let { return it }
        return "${format.label} > ${adapter?.logTag ?: "(Adapter not set)"}"
    }

    /**
     * The key is format.field + "_" + networkKey. For example, networkKey "id" on a
     * MEDIUM_RECTANGLE banner lookup with mrecShared false becomes "<field>_idmrec". An empty
     * configured value counts as missing. A missing required id reports a configuration error
     * through onFailure before null is returned.
     */
    override fun getUnitId(networkKey: String, required: Boolean, banner: Boolean): String? {
        if (this.unitId.isNotEmpty() && networkKey == "id") {
            return this.unitId
        }
        var key = format.field + "_" + networkKey
        if (banner && CasManager.mrecShared.not() && format == AdFormat.MEDIUM_RECTANGLE) {
            key += "mrec"
        }
        getStrParameter(key)?.let {
            if (it.isNotEmpty()) return it
        }
        if (required) {
            onFailure(AdError(AdError.CODE_CONFIGURATION_ERROR, "Required ${format.label} Unit Id not set for key '$networkKey'"))
        }
        return null
    }

    override fun collectSignals(callback: MediationAdSignalCallback) {
        setSignalCallback(callback)
        val adapter = resolveAdapter() ?: return
        val operation = Runnable { collectSignalsTask(adapter, callback) }
        val config = adapter.config
        // in_ui_signals selects the thread. It defaults to 1 only for network id 10. The value 1
        // runs collection on the main thread, and any other value posts it.
        val flags = config.getIntParameter(
            "in_ui_signals",
            if (config.networkId == 10) 1 else 0
        )
        if (flags == 1) CASHandler.main(operation)
        else CASHandler.post(operation)
    }

    override fun forBannerAd(): MediationBannerAdRequest = this as MediationBannerAdRequest

    override fun forNativeAd(): MediationNativeAdRequest = this as MediationNativeAdRequest

    override fun forScreenAd(): MediationScreenAdRequest = this as MediationScreenAdRequest

    /**
     * The callback is stored before initialization so that onInitAdSuccess sees it and chooses
     * signal collection.
     */
    override fun initAndCollectSignals(callback: MediationAdSignalCallback) {
        setSignalCallback(callback)
        initAdapter()
    }

    /**
     * Storing only the load callback makes onInitAdSuccess fall through to loadAdContent.
     */
    override fun initAndLoadAd(callback: MediationAdLoadCallback) {
        setLoadCallback(callback)
        initAdapter()
    }

    private fun collectSignalsTask(adapter: MediationAdapterBase, callback: MediationAdSignalCallback) {
        setSignalCallback(callback)
        // Resetting startTime makes elapsedMillis in the signal log measure from this point.
        startTime = System.currentTimeMillis()
        if (CAS.settings.getDebugMode()) {
            InternalLog.log(this, Log.DEBUG, ": Collect signals" +
                " [$unitId; ${if (CASHandler.isMainThread()) "UI" else "BG"}]" +
                " ${Log.getStackTraceString(null)}")
        }
        try {
            adapter.collectSignals(this)
            // onSuccess and onSignalFailed clear the reference, so a live callback here means the
            // adapter has not answered yet.
            if (signalCallbackRef.ref?.get() != null) {
                // Request is still pending: restart the timeout
                cancelJob()
                // Reposts this request itself with a 3000 ms delay after cancelling the previously
                // scheduled job.
                CASHandler.post(3000, this)
            }
        } catch (ex: ActivityNotFoundException) {
            onFailure(AdError(AdError.CODE_INTERNAL_ERROR, "Required context (Activity) not found"))
        } catch (e: Throwable) {
            onFailure(ContentException("Collect signals exception", e))
        }
    }

    /**
     * If the load callback has been collected, nothing can be delivered, so the request is only
     * reported to its load queue as completed with no error.
     */
    override fun loadAdContent() {
        val adCallback = getLoadCallback()
        if (adCallback == null) {
            InternalLog.log(this, Log.ERROR, ": Callback lost due loading process " + Log.getStackTraceString(null))
            reportError(null)
        } else {
            loadAd(adCallback)
        }
    }

    override fun loadAd(callback: MediationAdLoadCallback) {
        setLoadCallback(callback)
        val adapter = this.adapter
        if (adapter == null) {
            onFailure(ContentException("Not set required info to load ad", Error()))
            return
        }
        // The main adapter has not finished initializing for a waiting ContentLoadCallback, so
        // loading is deferred. The posted task reselects the loader, stores the callback again and
        // reruns initAdapter, whose success path restarts loading.
        if (adapter is MainAdAdapter && callback is ContentLoadCallback && callback.waitingForInit) {
            if (CAS.settings.getDebugMode())
                InternalLog.log(callback, Log.VERBOSE, ": Restart load process after Main adapter initialized ${Log.getStackTraceString(null)}")
            CASHandler.post {
                // Restart the request after the main adapter is initialized
                callback.selectLoader(adapter)
                setLoadCallback(callback)
                initAdapter()
            }
            return
        }
        val operation = Runnable {
            loadSourceAd(this)
        }
        val config = adapter.config
        // Default thread mask per network. For example, network 2 with an ad-view format gives 0
        // and loads on IO, while network 10 gives format.bit and loads on the UI thread. The
        // in_ui_load parameter overrides either default.
        val bit = when (config.networkId) {
            10 -> format.bit
            0, 28 -> if (format == AdFormat.NATIVE) 0 else format.bit
            2, 26 -> if (format.isAdView) 0 else format.bit
            else -> 0
        }
        val flags = config.getIntParameter("in_ui_load", bit)
        // The load runs on the main thread only when every bit of format.bit is set in the flags.
        if ((flags and format.bit) == format.bit) CASHandler.main(operation)
        else CASHandler.postIO(operation)
    }

    abstract fun bindRequest(request: MediationAdUnitRequest)

    /**
     * The main adapter of the manager this request loads for.
     */
    val mainAdapter: MainAdAdapter
        get() = CasManager.adapterForCas(casId)

    /**
     * Builds a sibling request through CasManager.createRequest and copies this request's routing
     * and pricing state into it; customParams is read under lock.
     */
    fun toNativeAdRequest(): NativeAdRequest {
        val request = CasManager.createRequest(format, casId)
        request.bindRequest(this)
        request.unitId = unitId
        request.networkInfo = networkInfo
        request.adapter = adapter
        request.bidResponse = bidResponse
        request.floor = floor
        synchronized(lock) {
            request.customParams = customParams
        }
        return request
    }

    /**
     * Permits every request by default; subclasses may narrow it.
     */
    open fun allowsRequest(request: AdContentRequest): Boolean = true

    /**
     * Source 33 takes the manager's default info and adapter for casId. Any other id replaces the
     * adapter only when its network id differs, and it clears networkInfo at the same time.
     */
    override fun setSourceId(sourceId: Int) {
        if (sourceId == 33) {
            networkInfo = CasManager.defaultInfo
            adapter = CasManager.getAdapter(casId)
            return
        }
        if (adapter?.config?.networkId != sourceId) {
            networkInfo = null
            adapter = AdapterRegistry.getSource(sourceId).getAdapter(true)
        }
    }

    /**
     * Pass a loader to reuse it; pass null to build one with createLoader. onAdLoadBegin is
     * notified even for a null agent, and a null agent ends this method there.
     */
    fun startLoad(loader: MediationAgent?) {
        val adCallback = getLoadCallback()
        if (adCallback == null) {
            InternalLog.log(this, Log.ERROR, ": Callback lost due loading process " + Log.getStackTraceString(null))
            reportError(null)
            return
        }
        val adapter = resolveAdapter() ?: return
        if (CAS.settings.getDebugMode()) {
            val formattedPrice = Services.priceFormat.format(floor)
            // Logs only the first 40 characters of the bid with newlines removed and "..."
            // appended.
            val shortBid = bidResponse?.run { take(40).replace("\n", "") + "..." } ?: ""
            InternalLog.log(this, Log.DEBUG, ": Load Ad" +
                " [$unitId; $$formattedPrice; ${if (CASHandler.isMainThread()) "UI" else "BG"}; $shortBid]" +
                " ${Log.getStackTraceString(null)}")
        }
        startTime = System.currentTimeMillis()

        val agent = loader ?: try {
            createLoader(adapter)
        } catch (ex: ActivityNotFoundException) {
            onFailure(AdError(AdError.CODE_INTERNAL_ERROR, "Required context (Activity) not found"))
            return
        } catch (e: Throwable) {
            onFailure(ContentException("Adapter loader exception", e))
            return
        }
        getLoadCallback()?.onAdLoadBegin(this, agent)
        if (agent == null) return

        // Defaults are applied before loading so the agent already carries unitId and sourceId.
        if (agent is MediationAd) {
            applyAdDefaults(agent)
        }

        // An agent may be both a work loader and a UI loader. The work stage runs on the current
        // thread first, and a throw returns before the UI stage.
        if (agent is MediationAdLoaderWork) {
            try {
                agent.loadAd(this)
            } catch (ex: ActivityNotFoundException) {
                onFailure(AdError(AdError.CODE_INTERNAL_ERROR, "Required context (Activity) not found"))
                return
            } catch (e: Throwable) {
                onFailure(ContentException("Loader Work exception", e))
                return
            }
        }
        // The UI stage always runs through CASHandler.main.
        if (agent is MediationAdLoaderUI) {
            CASHandler.main {
                loadAdUiTask(agent)
            }
        }
    }

    /**
     * Configuration errors get the source name prefixed, except for source 33 or labels starting
     * with "Core". For example, "Required ... not set" becomes "<source name>: Required ... not
     * set". Exceptions thrown by the callback are only logged.
     */
    private fun onFailure(adCallback: MediationAdLoadCallback, error: AdError) {
        try {
            val info = networkInfo
            // Prefix the error message with the source name
            if (info != null && error.code == AdError.CODE_CONFIGURATION_ERROR && info.source.id != 33 && !info.label.startsWith("Core")) {
                adCallback.onAdLoadFailure(this, AdError(error.code, "${info.source.name}: ${error.message}"))
            } else {
                adCallback.onAdLoadFailure(this, error)
            }
        } catch (e: Throwable) {
            InternalLog.log(this, Log.ERROR, ": Load failure " + Log.getStackTraceString(e))
        }
    }

    /**
     * Fills an empty unitId. Source id 33 is replaced by networkInfo's source id, or by the
     * adapter's network id when there is no info.
     */
    fun applyAdDefaults(ad: MediationAd) {
        if (ad.unitId.isEmpty()) {
            ad.unitId = unitId
        }
        if (ad.sourceId == 33) {
            val info = networkInfo
            if (info != null) {
                ad.sourceId = info.source.id
            } else {
                val adapter = this.adapter
                if (adapter != null) {
                    ad.sourceId = adapter.config.networkId
                }
            }
        }
    }

    /**
     * The same as [onAdLoaded] for this request.
     */
    override fun onSuccess(ad: MediationAd) = onAdLoaded(null, ad)

    /**
     * cancelJob stops the pending timeout. If the callback is gone, the ad is destroyed. Otherwise
     * the ad receives a creative id, extras and price defaults, and the callback is cleared before
     * it is invoked.
     */
    fun onAdLoaded(request: MediationAdUnitRequest?, ad: MediationAd) {
        cancelJob()
        applyAdDefaults(ad)
        val callback = getLoadCallback()
        if (callback == null) {
            InternalLog.log(this, Log.ERROR, "> ${AdNetwork.getDisplayName(ad.sourceId)}: " +
                    "Ad loaded after request completed. " +
                    "Ad destroying cause request callback not set.")
            try {
                ad.destroy()
            } catch (e: Throwable) {
                InternalLog.log(this, Log.ERROR, ": On Destroy " + Log.getStackTraceString(e))
            }
            return
        }
        // The cas_bid_crid parameter fills creativeId only when the ad has none.
        val crid = findParameter("cas_bid_crid") as? String
        if (crid != null && ad.creativeId == null) {
            ad.creativeId = crid
        }
        synchronized(lock) {
            // Custom params are copied only into extras the ad already has; new extras built below
            // get their own copy of the map.
            if (customParams?.isNotEmpty() == true) {
                ad.extras?.let { extras ->
                    customParams?.forEach {
                        extras.setParameter(it.key, it.value)
                    }
                }
            }
            val info = networkInfo

            // Bid ads and ads that already have extras are left alone. A sourceId that differs
            // from the info's source is labelled "Lost" with the registry's source for that id.
            if (info != null && ad.extras == null && ad !is MediationAdBid) {
                val currentParams = customParams
                val params =
                    if (currentParams != null && currentParams.isNotEmpty()) HashMap(currentParams) else null

                if (info.source.id == ad.sourceId) {
                    ad.extras = CasExtras(
                        params,
                        info.label,
                        "cas",
                        info.source
                    )
                } else {
                    ad.extras = CasExtras(
                        params,
                        "Lost",
                        "cas",
                        AdapterRegistry.getSource(ad.sourceId)
                    )
                }
            }
        }
        // Example: floor 1.5 with no bidResponse gives costPerMille 1.5 and precision 2; the same
        // floor with a bid response gives precision 1.
        if (ad.costPerMille == 0.0 && ad.revenuePrecision != 0 && ad !is MediationAdBid) {
            ad.costPerMille = floor
            ad.revenuePrecision = if (bidResponse == null) 2 else 1
        }
        if (CAS.settings.getDebugMode()) {
            val kind = if (ad is MediationAdBid) "Bid " else "Content loaded "
            InternalLog.log(
                this,
                Log.DEBUG,
                "> ${AdNetwork.getDisplayName(ad.sourceId)}: ${kind}$${Services.priceFormat.format(ad.costPerMille)} [$elapsedMillis ms]"
            )
        }
        setLoadCallback(null) // Prevent double load callback
        callback.onAdLoadSuccess(request ?: this, ad)
    }

    /**
     * The init* agent path is tried only when networkInfo is present, there is no bid response and
     * the adapter is a MediationAdapter. NotImplementedError falls through silently, and other
     * throwables are logged in debug mode. Format value 5 uses the MEDIUM_RECTANGLE size.
     */
    @Throws(JSONException::class)
    open fun createLoader(adapter: MediationAdapterBase): MediationAdLoader? {
        var agent: MediationAgent? = null
        val info = this.networkInfo
        if (info != null && bidResponse == null && adapter is MediationAdapter) {
            try {
                agent = when (format.value) {
                    0 -> adapter.initBanner(info, (this as MediationBannerAdRequest).adSize)
                    5 -> adapter.initBanner(info, AdSize.MEDIUM_RECTANGLE)
                    1 -> adapter.initInterstitial(info)
                    2 -> adapter.initRewarded(info)
                    6 -> adapter.initBanner(info, (this as MediationBannerAdRequest).adSize)
                    else -> null
                }
            } catch (e: NotImplementedError) {
                // Ignore. Method not overridden
            } catch (e: Throwable) {
                if (CAS.settings.getDebugMode())
                    InternalLog.log(this, Log.DEBUG, ": (Obsolete) Create agent failed: $e ${Log.getStackTraceString(null)}")
            }
        }
        if (agent != null) return agent
        // Fallback by format value: 0, 5 and 6 share the banner loader. An unknown value reports
        // "Format not implemented" and returns null.
        return when (format.value) {
            0, 5, 6 -> adapter.loadAd(this as MediationBannerAdRequest)
            1 -> adapter.loadAd(this as MediationInterstitialAdRequest)
            2 -> adapter.loadAd(this as MediationRewardedAdRequest)
            3 -> adapter.loadAd(this as MediationAppOpenAdRequest)
            4 -> adapter.loadAd(this as MediationNativeAdRequest)
            else -> {
                failNotImplemented()
                null
            }
        }
    }

    fun failNotImplemented() {
        onFailure(AdError(AdError.CODE_CONFIGURATION_ERROR, "Format not implemented"))
    }

    /**
     * All ad-view formats share queue 0, and other formats use their format value. A missing queue
     * is created and stored. The method returns silently when casId has no manager adapter.
     */
    fun reportError(error: AdError?) {
        val queueId = if (format.isAdView) 0 else format.value
        val queueManager = CasManager.getAdapter(casId) ?: return
        val queues = queueManager.loadQueues
        val queue = queues[queueId] ?: AdLoadQueue().also { queues[queueId] = it }

        queue.onRequestCompleted(this, error)
    }

    /**
     * The cast assumes a MediationAdLoaderUI; startLoad only calls this with one.
     */
    fun loadAdUiTask(loader: MediationAdLoader) {
        try {
            (loader as MediationAdLoaderUI).loadAdUI(this)
        } catch (ex: ActivityNotFoundException) {
            onFailure(AdError(AdError.CODE_INTERNAL_ERROR, "Required context (Activity) not found"))
        } catch (e: Throwable) {
            onFailure(ContentException("Loader UI exception", e))
        }
    }

    fun getLoadCallback(): MediationAdLoadCallback? = loadCallbackRef.ref?.get()

    /**
     * Only a weak reference is kept; passing null marks the load as finished.
     */
    fun setLoadCallback(callback: MediationAdLoadCallback?) {
        loadCallbackRef.ref = if (callback != null) WeakReference(callback) else null
    }

    fun setSignalCallback(callback: MediationAdSignalCallback?) {
        signalCallbackRef.ref = if (callback != null) WeakReference(callback) else null
    }

    /**
     * A live signal callback takes precedence, so a failure during signal collection never reaches
     * the load callback.
     */
    override fun onFailure(error: AdError) {
        if (signalCallbackRef.ref?.get() != null) {
            onSignalFailed(error)
        } else {
            onLoadFailed(error)
        }
    }

    /**
     * The signal callback is cleared before it is invoked, so later failures fall through to the
     * load path.
     */
    override fun onSuccess(signalsData: String) {
        cancelJob()
        val signalCallback = signalCallbackRef.ref?.get()
        if (signalCallback != null) {
            setSignalCallback(null)
            if (CAS.settings.getDebugMode()) {
                val signalString = "Signals [$elapsedMillis ms]: " + signalsData.replace('\n', ' ')
                InternalLog.log(this, Log.DEBUG, ": $signalString ${Log.getStackTraceString(null)}")
            }
            try {
                signalCallback.onSignalAdSuccess(signalsData)
            } catch (e: Throwable) {
                InternalLog.log(this, Log.ERROR, ": Signal success " + Log.getStackTraceString(e))
            }
        } else {
            InternalLog.log(this, Log.WARN, ": Collect signals success but callback is not set ${Log.getStackTraceString(null)}")
        }
    }

    private fun onSignalFailed(error: AdError) {
        // The base failure handling runs before the callback is notified.
        super.onFailure(error)
        val signalCallback = signalCallbackRef.ref?.get()
        if (signalCallback != null) {
            setSignalCallback(null)
            try {
                signalCallback.onSignalAdFailure(error)
            } catch (e: Throwable) {
                InternalLog.log(this, Log.ERROR, ": Signal failure " + Log.getStackTraceString(e))
            }
        }
    }

    /**
     * A timeout keeps the load callback, so a late onAdLoaded or a later failure can still be
     * delivered. Any other error clears it.
     */
    private fun onLoadFailed(error: AdError) {
        super.onFailure(error)
        val adCallback = getLoadCallback()
        if (adCallback == null) {
            InternalLog.log(this, Log.ERROR, ": Ad load failure after request completed " + Log.getStackTraceString(null))
            reportError(null)
            return
        }
        if (error.code != AdError.CODE_TIMEOUT) {
            setLoadCallback(null)
        }
        val lossUrl = findParameter("cas_loss_url")?.toString()
        // The loss notice is sent only when the ${AUCTION_LOSS} placeholder is no longer in the
        // URL. It is started with run() directly rather than posted.
        if (lossUrl != null && !lossUrl.contains("\${AUCTION_LOSS}")) {
            if (CAS.settings.getDebugMode())
                InternalLog.log(this, Log.VERBOSE, ": Loss notice on load content failed " + Log.getStackTraceString(null))
            val builder = HttpUtils.configure(Request.Builder().url(lossUrl))
            HttpRequestTask(builder, this, 0).run()
        }
        onFailure(adCallback, error)
    }

    /**
     * The live signal callback decides between signal collection and content loading.
     */
    override fun onInitAdSuccess() {
        val signalCallback = signalCallbackRef.ref?.get()
        if (signalCallback != null) {
            collectSignals(signalCallback)
        } else {
            loadAdContent()
        }
    }

    override fun onInitAdFailure(error: AdError) {
        onFailure(error)
    }

    /**
     * Unit id resolution is skipped when unitId is already set or the adapter is the main adapter.
     * Networks 2, 7, 13, 26, 31 and 33 use unitLabel. Others try a network-specific key first and
     * then "id". For example, network 5 tries "zoneID" before "id". A failure names the priority
     * key when one exists.
     */
    fun initAdapter() {
        val adapter = resolveAdapter() ?: return

        if (unitId.isEmpty() && adapter !is MainAdAdapter) {
            val config = adapter.config
            val networkId = config.networkId
            // These sources use the unit label instead of a unit id
            val required: String? = when (networkId) {
                2, 7, 13, 26, 31, 33 -> null
                else -> "id"
            }
            if (required == null) {
                this.unitId = unitLabel
            } else {
                val priorityType: String? = when (networkId) {
                    0 -> "AdUnit"
                    1, 4, 10 -> "PlacementID"
                    5 -> "zoneID"
                    else -> null
                }
                if (priorityType == null || resolveUnitId(config, priorityType).not()) {
                    if (resolveUnitId(config, required).not()) {
                        onFailure(AdError(
                            AdError.CODE_CONFIGURATION_ERROR,
                            "Required ${format.label} Unit Id not set for key '${priorityType ?: required}'"
                        ))
                        return
                    }
                }
            }
        }

        try {
            val config = adapter.config
            // A null unit from prepareInit ends initialization without reporting anything.
            val unit = config.prepareInit(casId, this) ?: return

            // mediationInfo is set only when empty, so the first request's info stays.
            if (adapter.config.mediationInfo == null) {
                adapter.config.mediationInfo = networkInfo
            }

            synchronized(lock) {
                // Custom params are pushed to the unit before initialize so they take part in
                // initialization.
                if (customParams?.isNotEmpty() == true) {
                    customParams?.forEach {
                        unit.setParameter(it.key, it.value)
                    }
                }
            }
            unit.initialize()
        } catch (e: Throwable) {
            onFailure(ContentException("Initialize adapter exception", e))
        }
    }

    /**
     * Returns the cached adapter, or takes one from networkInfo's source and caches it. Missing
     * info and the NoAdapter sentinel both report a failure and return null.
     */
    fun resolveAdapter(): MediationAdapterBase? {
        var adapter = this.adapter
        if (adapter != null) {
            return adapter
        }
        adapter = networkInfo?.run { source.getAdapter(true) }

        if (adapter == null) {
            onFailure(ContentException("Not set required info to load ad", Error()))
            return null
        }
        if (adapter === NoAdapter.instance) {
            onFailure(AdError(AdError.CODE_NOT_INITIALIZED))
            return null
        }
        this.adapter = adapter
        return adapter
    }

    /**
     * For a non-native format, a native override key (format field, native field, priority type)
     * is tried first. A hit switches format to NATIVE. Otherwise the key is field_priorityType
     * plus "mrec" when MRec ids are not shared and uniq_mrec is 1, which is the default for the
     * listed network ids. A hit stores its toString() as unitId.
     */
    fun resolveUnitId(sourceConfig: AdapterConfig, priorityType: String): Boolean {
        var idParameter: Any? = null
        if (format != AdFormat.NATIVE) {
            val prefix = format.field + "_" + AdFormat.NATIVE.field

            idParameter = getParameter(prefix + "_" + priorityType)
            // Ad-view formats asking for "id" also try the prefix with the priority type appended
            // directly.
            if (idParameter == null && format.isAdView && priorityType == "id") {
                idParameter = getParameter(prefix + priorityType)
            }
            if (idParameter != null) {
                format = AdFormat.NATIVE
                // Continue to assign the unit id below
            }
        }
        if (idParameter == null) {
            val suffix = if (CasManager.mrecShared.not() && format == AdFormat.MEDIUM_RECTANGLE) {
                if (sourceConfig.getIntParameter("uniq_mrec", when (sourceConfig.networkId) {
                        1, 5, 11, 14, 16, 24, 19, 20 -> 1
                        27, 28, 29 -> 1
                        else -> 0
                    }) == 1) "mrec" else ""
            } else ""

            idParameter = getParameter(format.field + "_" + priorityType + suffix)
        }
        return if (idParameter != null) {
            unitId = idParameter.toString()
            true
        } else false
    }

    companion object {
        /**
         * Any throwable from startLoad is turned into a ContentException failure for this request.
         */
        fun loadSourceAd(request: AdContentRequest) {
            try {
                request.startLoad(null)
            } catch (e: Throwable) {
                request.onFailure(ContentException("Load source ad failed", e))
            }
        }
    }
}
