/*
 * Drives the initialization of one mediation adapter and passes its outcome to waiting listeners.
 * requestInit collects listeners and returns this request only when no init is running. initialize
 * then prepares adapter settings and checks verifyError, start picks the thread from the
 * in_ui_init parameter, and startInit calls initAds with this request, which the adapter answers
 * through onSuccess or onFailure. initState is set to 10 while starting, 2 on success and 1 on
 * failure. For some error codes, onFailure schedules retryInit so that a later requestInit can try
 * again.
 */
package com.velvovik.internal.content

import android.content.ActivityNotFoundException
import android.util.Log
import com.velvovik.internal.main.CasManager
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.velvovik.mediation.core.MediationParameters
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.InternalLog
import com.velvovik.internal.CallbackRef
import com.velvovik.internal.mediation.AdapterConfig
import com.velvovik.internal.mediation.MediationInfoData
import com.velvovik.internal.mediation.AdUnitData
import com.velvovik.internal.mediation.constants
import java.lang.ref.WeakReference
import kotlin.text.startsWith

internal class InitRequest : AdapterConfig(),
    MediationMutableInitAdRequest,
    Iterable<MediationParameters> {

    /**
     * The adapter is held weakly: once it is collected, getAdapter returns null and each method
     * that needs it stops or reports the loss.
     */
    private val adapterRef = CallbackRef<MediationAdapterBase>(null)
    /**
     * Listeners waiting on the running init. Each path that notifies them sets this to null first,
     * so listeners added during notification go into a new list.
     */
    private var initCallbacks: ArrayList<MediationInitAdCallback>? = null

    override var appID: String
        get() = appId
        set(value) {
            appId = value
        }

    /**
     * The initialization logs under its adapter's tag.
     */
    override val logTag: String
        get() = getAdapter()?.logTag ?: "Adapter (lost)"

    override val configurations: Iterable<MediationParameters>
        get() = this

    override val isDebugLogsEnabled: Boolean
        get() = Services.isDebugMode() && Services.debugLogsEnabled

    override fun migrate(target: Int) {
        getAdapter()?.migrateToMediation(target)
    }

    /**
     * An empty appId also calls onFailure with a configuration error before returning null.
     */
    override fun requireAppID(): String? {
        if (appId.isEmpty()) {
            onFailure(AdError(AdError.CODE_CONFIGURATION_ERROR, "App ID not configured"))
            return null
        }
        return appId
    }

    /**
     * The unit level comes from mediationInfo's constants when present, and otherwise from this
     * request's own level.
     */
    override fun iterator(): Iterator<MediationParameters> {
        val info = CasManager.findAdapter(casId)?.host?.config
        val constants = mediationInfo?.constants
        val unitLevel = constants?.level ?: level
        return AdUnitData(info, unitLevel)
    }

    /**
     * Ignored once the adapter is gone. An adapter that reports success but is not initialized is
     * turned into a NOT_INITIALIZED failure, and with no waiting listeners nothing is notified.
     */
    override fun onSuccess() {
        val adapter = getAdapter() ?: return
        if (CAS.settings.debugMode) {
            InternalLog.log(this, Log.DEBUG, ": Successes [" + elapsedMillis +
                    " ms] " + Log.getStackTraceString(null))
        }
        cancelJob()
        initState = 2
        initError = null
        when {
            !adapter.isInitialized() -> {
                onFailure(AdError.NOT_INITIALIZED)
            }
            initCallbacks != null -> {
                val callbacks = initCallbacks ?: return
                initCallbacks = null
                // The after_init_ms parameter delays listener notification. With no parameter set,
                // level 5 waits 500 ms and other levels notify at once.
                val delay = getIntParameter(
                    "after_init_ms",
                    if (level == 5) 500 else 0
                )
                if (delay > 0) {
                    CASHandler.post(delay) {
                        notifyInitSuccess(callbacks)
                    }
                } else {
                    notifyInitSuccess(callbacks)
                }
            }
        }
    }

    override fun onFailure(error: AdError) {
        // The parent runs before the adapter check, so it sees every failure. The state and
        // listeners below are updated only while the adapter is alive.
        super.onFailure(error)
        val adapter = getAdapter() ?: return
        initState = 1
        initError = error
        initCallbacks?.also {
            initCallbacks = null
            for (i in it.indices) {
                it[i].onInitAdFailure(error)
            }
        }
        // Internal errors reach retryInit after 60 s and lost connections after 10 s. A timeout
        // instead calls onInitializeTimeout on a MediationAdapter, and any exception it throws is
        // only logged.
        when (error.code) {
            AdError.CODE_INTERNAL_ERROR -> {
                scheduleTimeout(60_000)
            }
            AdError.CODE_NO_CONNECTION -> {
                scheduleTimeout(10_000)
            }
            AdError.CODE_TIMEOUT -> {
                if (adapter is MediationAdapter) {
                    try {
                        adapter.onInitializeTimeout()
                    } catch (e: Throwable) {
                        InternalLog.log(this, Log.ERROR,
                            ": Timeout error " + Log.getStackTraceString(e))
                    }
                }
            }
        }
    }

    override fun initialize() {
        val adapter = getAdapter()
        // A lost adapter fails all waiting listeners, and the null check on the next line then
        // returns.
        if (adapter == null) {
            val error = AdError(
                AdError.CODE_INTERNAL_ERROR,
                "Adapter instance is lost"
            )
            initCallbacks?.also {
                initCallbacks = null
                for (i in it.indices) {
                    it[i].onInitAdFailure(error)
                }
            }
        }

        val nnAdapter = getAdapter() ?: return
        initState = 10
        initError = null
        // Adapters other than the main one take their config from the host adapter found by casId.
        if (nnAdapter !is MainAdAdapter) {
            updateConfig(CasManager.findAdapter(casId)?.host?.config, null)
        }
        // Only a MediationAdapter gets settings preparation and the verifyError check; any other
        // adapter starts directly.
        if (nnAdapter !is MediationAdapter) {
            start()
            return
        }
        for (data in this) {
            try {
                // The first entry iterated becomes mediationInfo. If prepareSettings fails for one
                // entry, the failure is logged and the remaining entries still run.
                if (mediationInfo == null) {
                    mediationInfo = data as MediationInfoData
                }
                nnAdapter.prepareSettings(data as MediationInfo)
            } catch (e: Throwable) {
                InternalLog.log(nnAdapter, Log.WARN,
                    ": Prepare settings failed " + Log.getStackTraceString(e))
            }
        }

        var errorMsg: String?
        try {
            // An exception thrown while reading verifyError becomes the error message itself, so
            // it fails init just as a reported message does.
            errorMsg = nnAdapter.verifyError
        } catch (e: Throwable) {
            errorMsg = e.toString()
        }
        if (errorMsg.isNullOrEmpty()) {
            start()
        } else {
            onFailure(AdError(AdError.CODE_CONFIGURATION_ERROR, errorMsg))
        }
    }

    private fun start() {
        val runnable = Runnable {
            runInit(this)
        }
        // There are four cases. On the main thread, init starts at once when in_ui_init is 1 and
        // is posted when it is 0. Off the main thread, 1 moves it to the main thread and 0 starts
        // it at once. For example, level 10 with no in_ui_init parameter defaults to 1, so from a
        // background thread it runs through CASHandler.main.
        if (CASHandler.isMainThread()) {
            val init = getIntParameter("in_ui_init", if (level == 4 || level == 10 || level == 15) 1 else 0) == 1
            if (init) {
                startInit()
            } else {
                CASHandler.post(runnable)
            }
        } else {
            val init = getIntParameter("in_ui_init", if (level == 4 || level == 10 || level == 15) 1 else 0) == 1
            if (init) {
                CASHandler.main(runnable)
            } else {
                startInit()
            }
        }
    }

    private fun startInit() {
        val adapter = getAdapter()
        if (adapter == null) {
            val error = AdError(
                AdError.CODE_INTERNAL_ERROR,
                "Adapter instance is lost"
            )
            initCallbacks?.also {
                initCallbacks = null
                for (i in it.indices) {
                    it[i].onInitAdFailure(error)
                }
            }
        }

        val nnAdapter = getAdapter() ?: return
        startTime = System.currentTimeMillis()
        initState = 10
        if (CAS.settings.debugMode) {
            InternalLog.log(
                this, Log.DEBUG,
                ": Begin [" + nnAdapter.adapterVersion + "; "
                        + (if (CASHandler.isMainThread())
                    "UI" else "BG") + "; " + appId
                        + "] " + Log.getStackTraceString(null)
            )
        }
        try {
            nnAdapter.initAds(this)

            // Applies when initAds returned with the state still 10, for an adapter other than the
            // main one whose unitLabel does not start with Core. After cancelJob, this request is
            // posted to CASHandler with a 5000 ms delay.
            if (initState == 10
                && nnAdapter !is MainAdAdapter
                && !unitLabel.startsWith("Core")) {
                cancelJob()
                CASHandler.post(5000, this)
            }
        } catch (ignored: ActivityNotFoundException) {
            if (CAS.settings.debugMode) {
                InternalLog.log(this, Log.DEBUG,
                    ": Delayed to wait Activity " + Log.getStackTraceString(null))
            }

            val waitRunnable = Runnable { initOnThread(this) }

            if (!Services.waitForActivity(waitRunnable)) {
                CASHandler.post(1000, waitRunnable)
            }
        } catch (e: NoClassDefFoundError) {
            onFailure(AdError(AdError.CODE_CONFIGURATION_ERROR, "SDK Not Found"))
        } catch (e: ClassNotFoundException) {
            onFailure(AdError(AdError.CODE_CONFIGURATION_ERROR, "SDK Not Found"))
        } catch (e: Throwable) {
            onFailure(ContentException("Initialize exception", e))
        }
    }

    fun getAdapter(): MediationAdapterBase? {
        return adapterRef.reference?.get()
    }

    fun getRunnable(): Runnable {
        return Runnable { runInit(this) }
    }

    fun setAdapter(level: Int, adapter: MediationAdapterBase) {
        adapterRef.reference = if (adapter != null) WeakReference(adapter) else null
        this.level = level
    }

    /**
     * Returns this only when the caller should go on to initialize. A lost adapter, an already
     * initialized adapter or a stored error answers the listener at once and returns null.
     * Otherwise the listener joins initCallbacks; with state 10 an init is already running, so
     * null is returned and the listener is answered when that init ends.
     */
    fun requestInit(casId: String, listener: MediationInitAdCallback?): InitRequest? {
        val adapter: MediationAdapterBase = getAdapter() ?: run {
            listener?.onInitAdFailure(AdError(AdError.CODE_INTERNAL_ERROR,
                "Weak adapter lost"))
            return null
        }
        if (adapter.isInitialized()) {
            listener?.onInitAdSuccess()
            return null
        }
        val initError = initError
        if (initError != null) {
            listener?.onInitAdFailure(initError)
            return null
        }
        if (listener != null) {
            var callbacks = initCallbacks
            if (callbacks == null) {
                callbacks = ArrayList()
                initCallbacks = callbacks
            }
            callbacks.add(listener)
        }
        if (initState == 10) {
            return null
        }
        this.casId = casId
        return this
    }

    /**
     * After the delay, retryInit only clears the stored error; it restarts init directly only for
     * the main adapter.
     */
    private fun scheduleTimeout(delay: Int) {
        CASHandler.post(delay) {
            retryInit(this)
        }
    }

    companion object {
        private fun runInit(request: InitRequest) {
            request.startInit()
        }

        private fun initOnThread(request: InitRequest) {
            val isMain = CASHandler.isMainThread()
            if (isMain) {
                val init = request.getIntParameter("in_ui_init", if (request.level == 4 || request.level == 10 || request.level == 15) 1 else 0) == 1
                if (init) {
                    request.startInit()
                } else {
                    CASHandler.post(request.getRunnable())
                }
            } else {
                val init = request.getIntParameter("in_ui_init", if (request.level == 4 || request.level == 10 || request.level == 15) 1 else 0) == 1
                if (init) {
                    CASHandler.main(request.getRunnable())
                } else {
                    request.startInit()
                }
            }
        }

        private fun notifyInitSuccess(callbacks: java.util.ArrayList<MediationInitAdCallback>) {
            var i = 0
            // The size is read on each step, so callbacks appended during notification are reached
            // too.
            while (i < callbacks.size) {
                callbacks[i++].onInitAdSuccess()
            }
        }

        private fun retryInit(request: InitRequest) {
            // Does nothing if the error was already cleared. Clearing it and setting state 1 makes
            // the next requestInit return this request for a fresh initialize instead of replaying
            // the failure.
            if (request.initError != null) {
                request.initError = null
                request.initState = 1
                if (CAS.settings.debugMode) {
                    InternalLog.log(request, Log.DEBUG,
                        ": Initialization Restored " + Log.getStackTraceString(null))
                }

                if (request.getAdapter() is MainAdAdapter) {
                    request.startInit()
                }
            }
        }
    }
}
