/*
 * Initialization and loading of one manager. initAds builds the configuration URL and posts the
 * request to the IO handler. onConfigResponse either fails the request or applies the
 * configuration, which ends in buildControllers filling one controller per format value. finish
 * then stores the outcome in result and notifies the queued initialization listeners on the main
 * thread; ListenerList answers later listeners from result directly. The loadAd overloads read the
 * controllers array through controllerFor, so loads depend on the last applied configuration.
 */
package com.velvovik.internal.main

import android.util.Log
import com.velvovik.internal.ConfigParser
import com.velvovik.internal.InternalLog
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.AdLoadQueue
import com.velvovik.internal.http.HttpRequestRunnable
import com.velvovik.internal.http.HttpResponse
import com.velvovik.internal.http.HttpResponseListener
import com.velvovik.internal.http.HttpUtils
import com.velvovik.internal.mediation.AdManagerImpl
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.MediationConstants
import com.velvovik.internal.mediation.MediationRequestController
import com.velvovik.internal.mediation.MediationUnitBuilder
import com.velvovik.internal.services.AdLoadPrefs
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.android.CAS
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * The adapter of one manager: its initialization fetches the manager's configuration from the
 * backend and builds a [MediationRequestController] per format, and each format's load is
 * answered with that format's controller.
 */
internal class MainAdAdapter(val casId: String) : MediationAdapterBase() {

    /** The manager this adapter serves. */
    @Volatile
    var manager: AdManagerImpl? = null

    /** The shared mediation state: configuration, core units and events. */
    val bidSet = AdapterBidSet(casId)

    /**
     * Both host and getMediation return the same bidSet instance.
     */
    val host: AdapterBidSet get() = bidSet

    fun getMediation(): AdapterBidSet = bidSet

    /** Per format value: the controller built from the configuration, null when none. */
    val controllers = arrayOfNulls<MediationRequestController>(FORMAT_COUNT)

    /** The controllers under the name the screen ads use. */
    val formatMediations: Array<MediationRequestController?> get() = controllers

    /** Per format value (ad view formats share 0): the queue of loads. */
    val loadQueues = arrayOfNulls<AdLoadQueue>(FORMAT_COUNT)

    /** Settings of the ads from the configuration. */
    val adsSettings = AdsSettings()

    /** The outcome of the last initialization, null while none ended. */
    @Volatile
    private var result: InitialConfiguration? = null

    /**
     * The completion listeners. A listener added after the initialization ended hears its result
     * at once.
     */
    var initializationListeners: ArrayList<InitializationListener>? = null
        set(value) {
            // The caller's list is copied into a new ListenerList, so later changes to that list
            // have no effect; null clears the listeners.
            field = value?.let { list -> ListenerList().also { it.addAll(list) } }
        }

    init {
        // The main adapter is the "Default" network (33), whose loads run in the background.
        config.setAdapter(MediationConstants.defaultNetwork.id, this)
        config.appID = casId
    }

    override val logTag: String
        get() = "Mediation"

    /**
     * Gives an empty string where the SDK version is null; getSDKVersion below passes null
     * through.
     */
    override fun getAdapterVersion(): String = CAS.getSDKVersion() ?: ""

    override fun getSDKVersion(): String? = CAS.getSDKVersion()

    // MARK: Initialization

    /**
     * Requests the configuration of [casId] from "<backend>/config" and applies it. The backend
     * address is [Services.backendUrl].
     */
    override fun initAds(request: MediationMutableInitAdRequest) {
        // Cleared so listeners added during this initialization are queued instead of being
        // answered with the previous outcome.
        result = null
        val base = Services.backendUrl
        // A missing address fails synchronously on the caller's thread, without posting any
        // request.
        if (base.isNullOrEmpty()) {
            fail(request, AdError(AdError.CODE_CONFIGURATION_ERROR, "Backend address not set (system property ${Services.BACKEND_URL_PROPERTY})"))
            return
        }
        val url = "$base/config".toHttpUrlOrNull()
        if (url == null) {
            fail(request, AdError(AdError.CODE_CONFIGURATION_ERROR, "Invalid backend address: $base"))
            return
        }
        // For example, an ID "abc" outside test mode gives
        // ".../config?id=abc&platform=android&sdk=<version>&test=0".
        val urlBuilder = url.newBuilder()
            .addQueryParameter("id", casId)
            .addQueryParameter("platform", "android")
            .addQueryParameter("sdk", CAS.getSDKVersion() ?: "")
            .addQueryParameter("test", if (Services.isTestMode()) "1" else "0")
        // The bundle and formats parameters need an application; formats is omitted when the
        // stored value is 0.
        Services.applicationOrNull?.let { app ->
            urlBuilder.addQueryParameter("bundle", app.packageName)
            val formats = AdLoadPrefs.loadedFormats(Services.preferences(), casId)
            if (formats != 0) urlBuilder.addQueryParameter("formats", formats.toString())
        }
        Services.frameworkTag?.let { urlBuilder.addQueryParameter("framework", it) }
        // Each extra gets the "extra_" prefix, e.g. key "mode" becomes "extra_mode".
        for ((key, value) in Services.mediationExtras) {
            urlBuilder.addQueryParameter("extra_$key", value)
        }
        val builder = HttpUtils.addUserAgent(Request.Builder().url(urlBuilder.build()))
        if (CAS.settings.debugMode) {
            InternalLog.log(this, Log.DEBUG, ": Request configuration " + Log.getStackTraceString(null))
        }
        CASHandler.postIO(HttpRequestRunnable(builder, HttpResponseListener {
            onConfigResponse(request, it)
        }, null))
    }

    private fun onConfigResponse(request: MediationMutableInitAdRequest, response: HttpResponse) {
        // The JSON is read before the status checks, but only the last two branches use it.
        val json = response.readJson()
        when {
            // The checks run in order: 404 is tested before the generic non-2xx case, so an
            // unregistered ID is a configuration error. A 503 reaches the third branch as
            // CODE_NO_CONNECTION "Backend response 503".
            response.code == 404 -> fail(request, AdError(AdError.CODE_CONFIGURATION_ERROR, "Not registered ID"))
            response.code == 0 || response.error != null ->
                fail(request, AdError(AdError.CODE_NO_CONNECTION, "Backend unreachable: ${response.error ?: "no response"}"))
            response.code !in 200..299 -> fail(request, AdError(AdError.CODE_NO_CONNECTION, "Backend response ${response.code}"))
            json == null -> fail(request, AdError(AdError.CODE_CONFIGURATION_ERROR, "Invalid configuration"))
            else -> try {
                applyConfig(AdConfig.parse(json, casId))
                // The request hears success before finish notifies the initialization listeners.
                request.onSuccess()
                Services.consentFlowManager.tryAutoPresent()
                finish(null)
            } catch (e: Throwable) {
                InternalLog.log(this, Log.ERROR, ": Apply configuration " + Log.getStackTraceString(e))
                fail(request, AdError(AdError.CODE_CONFIGURATION_ERROR, "Invalid configuration: $e"))
            }
        }
    }

    /**
     * Passing the message to finish builds an outcome with a non-null error, which marks the
     * initialization as failed.
     */
    private fun fail(request: MediationMutableInitAdRequest, error: AdError) {
        request.onFailure(error)
        finish(error.message)
    }

    /** Applies [newConfig]: the services, the adapters' options, the listeners and the controllers. */
    fun applyConfig(newConfig: AdConfig) {
        // bidSet is configured first and the controllers last, so the builder sees every applied
        // setting; isSdkReady is only set after that.
        bidSet.applyConfig(newConfig)
        // A configuration without settings leaves the options null.
        config.options = newConfig.settings?.let { ConfigParser.toMap(it) }
        adsSettings.configure(newConfig.json.optJSONObject("limits"))
        Services.applyConfig(newConfig)
        // These flags live in the shared CasManager, so the manager configured last sets them for
        // all managers.
        CasManager.mrecMode = newConfig.isEnabled("mrec_mode")
        CasManager.mrecShared = newConfig.isEnabled("mrec_shared")
        AdapterRegistry.configureAdapters(newConfig.adapters)
        val services = InitServices(newConfig, casId, Services.applicationOrNull)
        Services.consentFlowManager.configure(services)
        // The consent flow is configured just before these listeners. A throwing listener is
        // logged, and the remaining listeners still run.
        for (listener in SdkRegistry.configListeners) {
            try {
                listener.configure(services)
            } catch (e: Throwable) {
                InternalLog.log(this, Log.ERROR, ": Config listener " + Log.getStackTraceString(e))
            }
        }
        buildControllers(newConfig)
        Services.isSdkReady = true
    }

    /** A controller for each format the configuration prices or the manager enables. */
    private fun buildControllers(newConfig: AdConfig) {
        val manager = manager
        for (format in AdFormat.values()) {
            val prices = newConfig.prices[format.value]
            // Without a manager every format is wanted. For example, a manager that enables only
            // banners, with no prices for rewarded, gets a null rewarded controller, and its
            // rewarded loads fail with no fill.
            val wanted = prices != null || manager == null || manager.isEnabledFormat(format)
            // Each configuration rewrites every slot, so formats that are no longer wanted are
            // cleared. A builder failure nulls only that format.
            controllers[format.value] = if (wanted) {
                try {
                    MediationUnitBuilder.build(format, casId, newConfig, prices)
                } catch (e: Throwable) {
                    InternalLog.log(this, Log.ERROR, ": Build ${format.label} " + Log.getStackTraceString(e))
                    null
                }
            } else null
        }
    }

    /**
     * Every format not listed, including banner, checks the Banner ad type.
     */
    private fun AdManagerImpl.isEnabledFormat(format: AdFormat): Boolean {
        return when (format) {
            AdFormat.INTERSTITIAL -> isEnabled(com.cleversolutions.ads.AdType.Interstitial)
            AdFormat.REWARDED -> isEnabled(com.cleversolutions.ads.AdType.Rewarded)
            AdFormat.APP_OPEN -> isEnabled(com.cleversolutions.ads.AdType.AppOpen)
            AdFormat.NATIVE -> isEnabled(com.cleversolutions.ads.AdType.Native)
            else -> isEnabled(com.cleversolutions.ads.AdType.Banner)
        }
    }

    /** Tells every listener the outcome, on the main thread; [error] null on success. */
    private fun finish(error: String?) {
        // Without a manager, result stays null, so listeners keep being queued and none is
        // notified.
        val manager = manager ?: return
        // The flag is true when either GDPR or CCPA applies.
        val consent = Services.consentInfo
        val configuration = InitialConfiguration(
            error,
            manager,
            Services.geoInfo.countryCode,
            consent.isAppliesGDPR() || consent.isAppliesCCPA(),
            Services.consentFlowManager.status
        )
        // result is stored before the queue is drained, so ListenerList.add answers listeners
        // added from here on at once.
        result = configuration
        // The copy-and-clear runs under the list's own lock, which add also uses, so each queued
        // listener is taken once and notified outside the lock.
        val listeners = initializationListeners?.let {
            synchronized(it) {
                val copy = ArrayList(it)
                it.clear()
                copy
            }
        } ?: return
        for (listener in listeners) notify(listener, configuration)
    }

    private fun notify(listener: InitializationListener, configuration: InitialConfiguration) {
        // Listeners always run on the main thread, and an exception from one is logged, not
        // propagated.
        CASHandler.main {
            try {
                listener.onCASInitialized(configuration)
            } catch (e: Throwable) {
                InternalLog.log(this, Log.ERROR, ": Initialization listener " + Log.getStackTraceString(e))
            }
        }
    }

    /** A list that answers a listener at once when the initialization already ended. */
    private inner class ListenerList : ArrayList<InitializationListener>() {
        /**
         * Only add checks result; addAll, which the setter uses, stores listeners without
         * answering them.
         */
        override fun add(element: InitializationListener): Boolean {
            val done = result
            if (done != null) {
                notify(element, done)
                return true
            }
            return synchronized(this) { super.add(element) }
        }
    }

    // MARK: Loads

    /** The controller of the request's format; fails the request when the format has none. */
    private fun controllerFor(request: MediationAdUnitRequest, format: AdFormat?): MediationAdLoader? {
        // A content request's own format takes precedence over the overload's format, so a banner
        // load can use the controller of the format its request carries.
        val requestFormat = (request as? AdContentRequest)?.format ?: format
        val controller = requestFormat?.let { controllers[it.value] }
        // A missing controller fails the request with CODE_NO_FILL here and returns null to the
        // caller.
        if (controller == null) {
            request.onFailure(AdError(AdError.CODE_NO_FILL, "No ${requestFormat?.label ?: "ad"} networks configured"))
        }
        return controller
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? =
        controllerFor(request, AdFormat.BANNER)

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? =
        controllerFor(request, AdFormat.INTERSTITIAL)

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? =
        controllerFor(request, AdFormat.REWARDED)

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? =
        controllerFor(request, AdFormat.APP_OPEN)

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? =
        controllerFor(request, AdFormat.NATIVE)

    private companion object {
        // Both arrays are indexed by AdFormat.value, and buildControllers writes a slot for every
        // format, so every value must lie in 0..6.
        const val FORMAT_COUNT = 7
    }
}
