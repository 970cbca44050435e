package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.velvovik.internal.InternalLog
import com.velvovik.internal.consent.ConsentFlowManager
import com.velvovik.internal.consent.ConsentPreferencesListener
import com.velvovik.internal.consent.DialogHolder
import com.velvovik.internal.main.AdConfig
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationTargeting
import com.cleversolutions.ads.android.CAS
import okhttp3.OkHttpClient
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The same locator under the name some callers use. */
internal typealias ServiceLocator = Services

/**
 * The shared services of the library: context and activity tracking, app and device info,
 * network state, preferences, privacy and consent, trackers, the HTTP client and load delays.
 */
internal object Services : DebugUnit {

    override val logTag: String
        get() = "Services"

    // MARK: Settings of the backend

    /** System property that overrides the default backend address. */
    const val BACKEND_URL_PROPERTY = "cas.backend.url"

    /**
     * Base address of the library's backend, without a trailing slash. Read from the system
     * property [BACKEND_URL_PROPERTY] unless set here.
     */
    @JvmStatic
    var backendUrl: String? = null
        get() = field ?: System.getProperty(BACKEND_URL_PROPERTY)?.trimEnd('/')

    // MARK: State

    /** False in a second process: nothing is initialized there. */
    @Volatile
    var initEnabled = true

    /** True once [initialize] ran with a context. */
    @Volatile
    var isInitialized = false
        /**
         * Set only by initialize and never cleared.
         */
        private set

    /** True once a configuration was applied to a main adapter. */
    @Volatile
    var isSdkReady = false

    /** Extras the app passes to the mediation, sent with the configuration request. */
    val mediationExtras: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    /** Framework tag ("Name_version", at most 25 chars) sent with the configuration request. */
    var frameworkTag: String? = null

    /** Test ads are requested from the networks. */
    @Volatile
    private var testMode = false

    /** Debug logs of the adapters, enabled by the configuration. */
    @Volatile
    var debugLogsEnabled = false

    /**
     * Flags of the services: bit 0 is set once an activity of the app is known, so the consent
     * flow no longer waits for one.
     */
    @Volatile
    var flags = 0

    /** Consent flow testing forced by the configuration or the builder. */
    @Volatile
    var forceTesting = false

    /** Restart check of the launcher activity, enabled by the configuration. */
    @Volatile
    var restartCheck = false

    /** Delay in ms before loaded ads are delivered, from the configuration. */
    @Volatile
    var loadDelayMillis = 0

    /** Minimal delay in ms before an interstitial is available again, from the configuration. */
    @Volatile
    var minLoadDelayMillis = 0

    /** True when the Unity engine drives the app (framework tag starts with "Unity"). */
    val isUnityMainThread: Boolean
        get() = frameworkTag?.startsWith("Unity") == true

    /** A message logged while the consent status is still unknown. */
    val pendingLog: String
        get() = ": Consent status is not ready yet, privacy signals may be incomplete "

    // MARK: Facets

    /** Tracks the application and its activities. */
    @JvmStatic
    val activityTracker = ActivityTracker()

    /**
     * Aliases of one tracker instance.
     */
    val contextService: ActivityTracker get() = activityTracker
    val appContext: ActivityTracker get() = activityTracker
    val appHolder: ActivityTracker get() = activityTracker
    val activityHolder: ActivityTracker get() = activityTracker

    /** Context and foreground state of the app. */
    @JvmStatic
    val appState = AppState(activityTracker)

    /** Network state of the device. */
    @JvmStatic
    val network = NetworkState()

    /**
     * Aliases of the same network state.
     */
    val connectivity: NetworkState get() = network
    val networkInfo: NetworkState get() = network

    /** App and device info. */
    @JvmStatic
    val appInfo = AppInfo()

    val device: AppInfo get() = appInfo

    /** Country and city of the device, as far as known. */
    @JvmStatic
    val geoInfo = GeoInfo()

    val region: GeoInfo get() = geoInfo

    /** Privacy regulation, region and consent status. */
    @JvmStatic
    val consentInfo = ConsentInfo()

    /** The IAB values of the shared preferences, updated as they change. */
    @JvmStatic
    val consentPreferences = ConsentPreferencesListener()

    val consentPrefs: ConsentPreferencesListener get() = consentPreferences

    /** The consent flow of the app. */
    @JvmStatic
    val consentFlowManager = ConsentFlowManager()

    val consent: ConsentFlowManager get() = consentFlowManager

    val dialogHolder: DialogHolder get() = DialogHolder.shared

    /** User privacy as the adapters read it. */
    @JvmStatic
    val userPrivacy = UserPrivacy()

    val privacy: UserPrivacy get() = userPrivacy

    /** Targeting as the adapters read it. */
    val targeting: MediationTargeting
        get() = CAS.targetingOptions

    /** Ads waiting to be shown when the user returns to the app. */
    @JvmStatic
    val autoShowQueue = AutoShowQueue()

    /** Skip state of the next app return ad. */
    @JvmStatic
    val skipState = SkipState()

    /** Counts loaded and shown ads. */
    @JvmStatic
    val revenueTracker = AdTracker()

    fun adTracker(): AdTracker = revenueTracker

    val impressionDepth: Int
        get() = revenueTracker.impressionDepth

    val revenueTotalMicros: Long
        get() = revenueTracker.revenueTotalMicros

    /** Prices with three decimals, e.g. 1.5 gives "1.500". */
    @JvmStatic
    val priceFormat = DecimalFormat("0.000", DecimalFormatSymbols(Locale.US))

    val moneyFormat: DecimalFormat get() = priceFormat

    /** The client of every HTTP request of the library. */
    @JvmField
    var httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    // MARK: IDs

    /** An ID of this installation, kept in the preferences. */
    val defaultUserId: String?
        get() = appInfo.installId

    /**
     * Same value as defaultUserId, null until initialize has loaded the app info.
     */
    val fallbackUid: String?
        get() = appInfo.installId

    val firstInstallTime: Long
        get() = appInfo.firstInstallTime

    // MARK: Initialization

    /**
     * Starts the services with the context of the app. Repeated calls only update the activity.
     */
    @JvmStatic
    fun initialize(context: Context) {
        // A second process does nothing, not even hold the context.
        if (!initEnabled) return
        // Held before the initialized check, so repeated calls still update the activity.
        holdContext(context)
        if (isInitialized) return
        // Throws when no application is known. This happens before the flag is set, so a later
        // call can retry.
        val application = activityTracker.application
        // Double-checked: only the first caller loads. A concurrent caller may return while
        // loading is still underway.
        synchronized(this) {
            if (isInitialized) return
            isInitialized = true
        }
        appInfo.load(application)
        consentInfo.load(application)
        network.register(application)
        val prefs = preferences()
        // Read the IAB values once, then hear their changes.
        consentPreferences.onSharedPreferenceChanged(prefs, null)
        // Every stored key is fed to the listener so that values written earlier are read before
        // it starts listening.
        for (key in prefs.all.keys) {
            consentPreferences.onSharedPreferenceChanged(prefs, key)
        }
        // SharedPreferences holds listeners weakly, and the reference in this object keeps this
        // one alive.
        prefs.registerOnSharedPreferenceChangeListener(consentPreferences)
        if (CAS.settings.debugMode) {
            InternalLog.log(this, Log.DEBUG, ": Initialized for ${application.packageName} " +
                    Log.getStackTraceString(null))
        }
    }

    /**
     * Applies the parts of a manager's configuration the services keep: app, geo and privacy
     * info, load delays and debug switches.
     */
    @JvmStatic
    fun applyConfig(config: AdConfig) {
        val json = config.json
        appInfo.configure(json.optJSONObject("app"))
        geoInfo.configure(json.optJSONObject("geo"))
        val privacy = json.optJSONObject("privacy")
        consentInfo.configure(privacy)
        // Taken only when present and not negative. Otherwise the earlier status stays.
        privacy?.optInt("underAge", -1)?.takeIf { it >= 0 }?.let { userPrivacy.underAgeStatus = it }
        // Delays and switches reset to their defaults when absent, unlike app and geo values,
        // which keep earlier ones.
        loadDelayMillis = config.getIntParameter("load_delay_ms", 0)
        minLoadDelayMillis = config.getIntParameter("min_load_delay_ms", 0)
        restartCheck = config.isEnabled("restart_check")
        debugLogsEnabled = config.isEnabled("debug_logs")
        // A configuration can only turn forced testing on, never off.
        if (config.isEnabled("consent_force_testing")) forceTesting = true
    }

    /** Keeps the application of [context], and the activity when it is one. */
    @JvmStatic
    fun holdContext(context: Context) {
        activityTracker.attach(context)
    }

    /** The shared preferences that hold the IAB values and the library's own values. */
    @JvmStatic
    fun preferences(): SharedPreferences {
        // Throws before an application is known. The file name is the default shared preferences
        // file, where IAB values live.
        val context = activityTracker.application
        return context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun applyTestMode(enabled: Boolean) {
        testMode = enabled
    }

    @JvmStatic
    fun isTestMode(): Boolean = testMode

    /**
     * Same flag as isTestMode.
     */
    @JvmStatic
    fun isTestRequest(): Boolean = testMode

    @JvmStatic
    fun isDemoMode(): Boolean = testMode

    @JvmStatic
    fun isDebugMode(): Boolean = CAS.settings.debugMode

    /**
     * On when the configuration enables adapter logs or the global debug mode is on.
     */
    @JvmStatic
    fun isDebugEnabled(): Boolean = debugLogsEnabled || CAS.settings.debugMode

    @JvmStatic
    @get:JvmName("debugLogEnabled")
    val isDebugLogEnabled: Boolean
        get() = isDebugEnabled()

    @JvmStatic
    fun isDebugLogEnabled(): Boolean = isDebugEnabled()

    @JvmStatic
    fun isForceTesting(): Boolean = forceTesting

    @JvmStatic
    fun isRestartCheckEnabled(): Boolean = restartCheck

    /** True once the consent flow has a status, from the flow or from the stored IAB values. */
    @JvmStatic
    fun isConsentReady(): Boolean = consentFlowManager.status != 0 || consentPreferences.tcString != null

    /** True while no activity of the app is resumed. */
    val isPaused: Boolean
        get() = activityTracker.isPaused

    // MARK: Load delays

    /** Delay in ms before a loaded ad is delivered. */
    @JvmStatic
    fun loadDelay(): Int = loadDelayMillis

    /** Delay in ms before an interstitial may load, at least [loadDelay]. */
    @JvmStatic
    fun minLoadDelay(): Int = maxOf(loadDelayMillis, minLoadDelayMillis)

    // MARK: Postpone while offline

    /**
     * Postpones [task] until the network is available again. Returns true when it was postponed,
     * so the caller stops its run.
     */
    @JvmStatic
    fun postponeTask(task: Runnable): Boolean {
        // When online the caller runs the task itself.
        if (network.isAvailable()) return false
        // If the network came back meanwhile, the task is posted at once, and this still returns
        // true so the caller stops.
        network.postWhenAvailable(task)
        return true
    }

    @JvmStatic
    fun postponeFlow(task: Runnable): Boolean = postponeTask(task)

    @JvmStatic
    fun shouldPostpone(task: Runnable): Boolean = postponeTask(task)

    // MARK: Activity

    /**
     * Runs [task] when the next activity resumes. Returns false when the activities cannot be
     * tracked (no application yet), so the caller retries itself.
     */
    @JvmStatic
    fun waitForActivity(task: Runnable): Boolean = activityTracker.runOnNextActivity(task)

    /** Remembers [activity] as the one to show on, and tracks the activities of its app. */
    @JvmStatic
    fun waitForActivity(activity: Activity?) {
        // With a null activity and no application this does nothing.
        if (activity != null) {
            activityTracker.attach(activity)
        } else if (activityTracker.hasApplication) {
            // The application may come from the process lookup of applicationOrNull.
            activityTracker.register(activityTracker.application)
        }
    }

    /** The installation ID used when the app gives none. */
    internal fun newInstallId(): String = UUID.randomUUID().toString()

    /** The application, when the services have one. */
    val applicationOrNull: Application?
        get() = activityTracker.applicationOrNull
}
