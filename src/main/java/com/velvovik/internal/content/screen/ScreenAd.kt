/*
 * Manages one full-screen ad unit through load, show, dismissal and reload, and uses a
 * companion-level activeAd slot shared by every instance to allow only one screen ad on screen at
 * a time. A show runs from showAd through showDelayed to tryShow on the main handler. tryShow
 * checks foreground state, connection and any ad already visible, then takes content from the
 * local or global cache, hands it to the network and schedules a break task. Network events come
 * back through onAdShowed, onAdDismissed and handleShowFailed, which return early unless this
 * instance is activeAd. Load results go to screenCallback when one is set, and otherwise to the
 * AdLoadCallback listeners in loadEvent.
 */
package com.velvovik.internal.content.screen

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.content.BaseAdContent
import com.velvovik.internal.content.ThrowableAdError
import com.velvovik.internal.log
import com.velvovik.internal.main.SdkRegistry
import com.velvovik.internal.mediation.MediationSelector
import com.velvovik.internal.mediation.MediationSource
import com.velvovik.internal.mediation.getNetworkInfo
import com.velvovik.internal.removeAllListeners
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.CASUtilities
import com.velvovik.sdk.base.CASEvent
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong

/**
 * Every adRequest cast below assumes the ScreenState passed to the base constructor here, which
 * also holds the format and the callbacks.
 */
internal abstract class ScreenAd(context: Context?, casId: String, format: AdFormat)
    : BaseAdContent(context, ScreenState(format, casId)) {

    /**
     * Mirrors whether this instance is in ServiceLocator.autoShowQueue, so setAutoShowEnabled can
     * skip the queue when nothing changes.
     */
    private var autoShowEnabled = false
    private var loadEvent: CASEvent<*>? = null
    internal var legacyCallback: AdCallback? = null
    private val callbackEvent = CASEvent<Any>()

    /**
     * An ad that finished loading while this instance was on screen. It is kept out of currentAd
     * so the visible content is not replaced. startLoad restores it, and destroy releases it.
     */
    private var pendingAd: MediationAd? = null

    /**
     * Set on every showAd call. It picks "A" or "M" for the show_mode analytics value and lets
     * reportShowFailed keep some errors from the callbacks.
     */
    internal var showModeAuto = false
    /**
     * Reset to null on each tryShow. lastActivityClass records the foreground activity class just
     * before the content is handed to the network.
     */
    internal var screenActivityClass: Class<*>? = null
    internal var lastActivityClass: Class<*>? = null
    /**
     * Time at which tryShow handed content to the network. Another instance reads it from activeAd
     * to decide whether the visible ad has timed out.
     */
    private var showTimeMillis = 0L

    /**
     * Stored on ScreenState rather than on this object. reportShowFailed and handleClosed set it
     * to null, so a callback serves one show attempt.
     */
    var adCallback: AdCallback?
        get() = (adRequest as ScreenState).adCallback
        set(value) {
            (adRequest as ScreenState).adCallback = value
        }
    val screenCallback: ScreenAdContentCallback?
        get() = (adRequest as ScreenState).screenCallback

    /**
     * False while this instance is the one displayed. Otherwise it needs an unexpired currentAd
     * and a loadDelay below 1, meaning no interval is still pending.
     */
    val isAvailable: Boolean
        get() = this !== activeAd && currentAd?.let {
            !it.isExpired && loadDelay < 1
        } == true

    fun setLoadEvent(onLoadEvent: CASEvent<*>?) {
        loadEvent = onLoadEvent
    }

    /**
     * When the value changes, the queue is rebuilt under its lock so other threads never see a
     * half-edited list.
     */
    fun setAutoShowEnabled(enable: Boolean) {
        if (enable != autoShowEnabled) {
            autoShowEnabled = enable
            if (CAS.settings.debugMode) {
                log(this, Log.DEBUG, ": Set auto show enabled $enable ")
            }
            val queue = ServiceLocator.autoShowQueue
            synchronized(queue.lock) {
                // Keep other live renderers, drop this one and cleared references
                val size = queue.renderers.size
                // Rotates exactly size entries: each is taken off the front and appended again
                // only if it is live and not this instance. For example, [A, this, cleared, B]
                // becomes [A, B], and [A, B, this] when enable is true.
                for (i in 0 until size) {
                    val reference = queue.renderers.removeFirst()
                    val renderer = reference.get()
                    if (renderer != null && renderer !== this) {
                        queue.renderers.add(reference)
                    }
                }
                if (enable) {
                    queue.renderers.add(WeakReference(this))
                }
            }
        }
    }

    override fun onClicked(ad: MediationAd) {
        impression?.let { screenCallback?.onAdClicked(it) }
        adCallback?.onClicked()
    }

    /**
     * An ad that arrives while this instance is displayed is parked instead of passing through the
     * base class, which would make it the current content.
     */
    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        if (this === activeAd) {
            pendingAd = ad
            if (CAS.settings.debugMode) {
                log(
                    this, Log.VERBOSE,
                    "> ${AdNetwork.getDisplayName(ad.sourceId)}: Saved as pending content during impression"
                )
            }
            return
        }
        super.onAdLoadSuccess(request, ad)
    }

    override fun onAdLoadSuccess(ad: MediationAd) {
        // screenCallback takes precedence: when it is set, the legacy listeners are skipped even
        // if impression is null.
        screenCallback?.let {
            impression?.let(it::onAdLoaded)
            return
        }

        // Notify AdLoadCallback listeners
        val event = loadEvent ?: return
        // Subclasses other than interstitial and rewarded notify no legacy listener.
        val type = when (this) {
            is InterstitialScreenAd -> AdType.Interstitial
            is RewardedScreenAd -> AdType.Rewarded
            else -> return
        }
        // next is read before the callback runs, so a listener that removes itself does not break
        // the walk. An exception from one listener is logged and the remaining listeners still
        // run.
        var node = event.root
        while (node != null) {
            val next = node.next
            try {
                (node.value as AdLoadCallback).onAdLoaded(type)
            } catch (e: Throwable) {
                Log.e("CAS", "From event", e)
            }
            node = next
        }
    }

    override fun onAdLoadFailed(error: AdError) {
        screenCallback?.let {
            it.onAdFailedToLoad((adRequest as ScreenState).format, error)
            return
        }

        // Notify AdLoadCallback listeners
        val event = loadEvent ?: return
        // With no listeners registered, there is nothing to resolve or notify.
        if (event.root == null) return
        val type = when (this) {
            is InterstitialScreenAd -> AdType.Interstitial
            is RewardedScreenAd -> AdType.Rewarded
            else -> return
        }
        val message = error.message
        var node = event.root
        while (node != null) {
            val next = node.next
            try {
                (node.value as AdLoadCallback).onAdFailedToLoad(type, message)
            } catch (e: Throwable) {
                Log.e("CAS", "From event", e)
            }
            node = next
        }
    }

    /**
     * The pending companion job is cancelled once the network confirms display. Callbacks and the
     * analytics event with code 9 are issued only when trySetShown returns true for this ad.
     */
    override fun onAdShowed(ad: MediationAd) {
        if (this !== activeAd) {
            return
        }
        val imp = impression ?: return
        activeJob?.cancelJob()
        activeJob = null

        if (imp.trySetShown(ad, this)) {
            if (screenCallback != null || adCallback != null) {
                // Callbacks are posted to the main handler, because the network may report display
                // on another thread.
                CASHandler.main { notifyShown(imp) }
            }

            val event = imp.manager.analytics.createEvent(9)
            if (event != null) {
                val params = event.params
                params.name("show_mode")
                params.stringValue(if (showModeAuto) "A" else "M")
                event.setImpression(imp, null)
                CASHandler.work(event)
            }
        }
    }

    private fun notifyShown(imp: AdImpression) {
        try {
            screenCallback?.onAdShowed(imp)
            adCallback?.onShown(imp)
        } catch (e: Throwable) {
            log(this, Log.ERROR, ": On Ad Shown " + Log.getStackTraceString(e))
        }
    }

    override fun onAdDismissed(ad: MediationAd) {
        if (this !== activeAd) {
            return
        }
        impression?.let {
            // When checkAndSetFlag(16) returns true, the dismissal is dropped. Otherwise
            // handleClosed runs on the main handler after 100 ms.
            if (it.checkAndSetFlag(16)) {
                return
            }
        }
        CASHandler.main(100) { handleClosed(ad) }
    }

    /**
     * activeAd is cleared before clearAd because clearAd only schedules listener cleanup when no
     * ad is active. A reload with loadMode 1 follows when autoReload is on.
     */
    override fun handleShowFailed(ad: MediationAd, error: AdError) {
        if (this !== activeAd) {
            return
        }
        activeAd = null
        clearAd(false)
        reportShowFailed(ad, error)

        if (autoReload) {
            startLoad(null, 1)
        }
    }

    fun reportShowFailed(ad: MediationAd?, error: AdError) {
        // "x" stands in for the network name when the failure happened before any content was
        // chosen.
        val name = if (ad == null) "x" else AdNetwork.getDisplayName(ad.sourceId)
        log(this, Log.ERROR, "> $name: Show Failed: $error")

        // Auto show does not pass these errors to the callbacks
        val skipCallbacks = showModeAuto && when (error.code) {
            // In auto mode these codes reach neither callback: not ready, interval not passed,
            // already displayed, not in foreground. Every other code, and every code in manual
            // mode, is reported.
            AdError.CODE_NOT_READY, AdError.CODE_NOT_PASSED_INTERVAL, AdError.CODE_ALREADY_DISPLAYED, AdError.CODE_NOT_FOREGROUND -> true
            else -> false
        }
        if (!skipCallbacks) {
            try {
                screenCallback?.onAdFailedToShow((adRequest as ScreenState).format, error)
                adCallback?.onShowFailed(error.message)
            } catch (e: Throwable) {
                log(this, Log.ERROR, ": On Ad Failed To Show " + Log.getStackTraceString(e))
            }
        }
        // The callback is dropped even when it was skipped, so the next show needs a new one.
        adCallback = null

        val state = adRequest as ScreenState
        val event = SdkRegistry.createUnitEvent(8, state.mediationUnit)
        if (event != null) {
            event.params.name("error_code")
            event.params.intValue(error.code)
            event.params.name("show_mode")
            event.params.stringValue(if (showModeAuto) "A" else "M")
            val imp = impression
            // The analytics event carries the impression only when a concrete ad failed. Otherwise
            // it records just the format.
            if (ad != null && imp != null) {
                event.setImpression(imp, null)
            } else {
                event.setFormat(state.format)
            }
            CASHandler.work(event)
        }
    }

    override fun onImpressionRecorded(impression: AdImpression) {
        impressionListener?.onAdImpression(impression)
        (adCallback as? AdPaidCallback)?.onAdRevenuePaid(impression)
    }

    /**
     * Runs a series of gates, and any failed gate ends the attempt through reportShowFailed. Unit
     * parameters compared with "!= false" stay active when missing, while
     * screenad_break_impr_samef blocks only when it is explicitly true.
     */
    fun tryShow(auto: Boolean) {
        val state = adRequest as ScreenState
        val mediationUnit = state.mediationUnit
        val adapter = SdkRegistry.getAdapter(mediationUnit)
        val unitConfig = adapter?.config
        val appState = ServiceLocator.appState

        if (appState != null && appState.isPaused &&
                unitConfig?.getParameter("screenad_check_app_pause") != false &&
                !CASUtilities.isForegroundProcess(ServiceLocator.contextService.application)
        ) {
            // In auto mode, a paused app that is not in the foreground is retried every 500 ms
            // until the app returns. A manual show fails with CODE_NOT_FOREGROUND.
            if (auto) {
                if (CAS.settings.debugMode) {
                    log(this, Log.DEBUG, ": Trying to wait a little longer since the screen is still locked ")
                }
                showDelayed(500, true)
            } else {
                reportShowFailed(null, AdError(AdError.CODE_NOT_FOREGROUND))
            }
            return
        }

        // Break show if the system has no connection, except for Core units
        if (!state.unitLabel.startsWith("Core")
                && unitConfig?.getParameter("screenad_check_connection") != false
                && !ServiceLocator.network.isConnected()
        ) {
            reportShowFailed(null, AdError.NO_CONNECTION)
            return
        }

        // Another ad is still marked as visible.
        val shownAd = activeAd
        val shownContent = shownAd?.currentAd
        if (shownAd != null && shownContent != null) {
            // Another screen ad of other format is still visible
            if (shownAd !== this
                    && (shownAd.adRequest as ScreenState).format != state.format
                    && unitConfig?.getParameter("screenad_break_impr_samef") == true
            ) {
                reportShowFailed(null, AdError(AdError.CODE_ALREADY_DISPLAYED))
                return
            }

            // Checks time out for show
            val timeout = getNetworkInfo(shownContent.sourceId).settings
                    .getIntParameter("screen_fail_after_sec", 50)
            // With the default of 50 seconds, an ad shown at 1,000,000 ms blocks new shows until
            // 1,050,000 ms. A negative timeout blocks them as long as the ad stays active. After
            // the timeout, another instance is failed so this show can go ahead, while the same
            // instance only logs and shows again.
            val currentTime = System.currentTimeMillis()
            if (timeout < 0 || currentTime < shownAd.showTimeMillis + timeout * 1000) {
                if (shownAd === this) {
                    log(this, Log.WARN, ": Ad show requested, but a screen ad is still being displayed ")
                } else {
                    reportShowFailed(null, AdError(AdError.CODE_ALREADY_DISPLAYED))
                }
                return
            }
            val description = "Visible ads skipped after timeout: ${currentTime - shownAd.showTimeMillis}"
            if (shownAd === this) {
                log(this, Log.WARN, ": $description ")
            } else {
                shownAd.onAdFailedToShow(shownContent, AdError(AdError.CODE_INTERNAL_ERROR, description))
            }
        }

        // The wait on the global cache lasts at most screenad_show_mct ms, 500 by default, and a
        // negative value skips it. Only a non-null result is applied through applyAd.
        if (currentAd == null && autoReload && unitConfig != null) {
            // No ad in local cache and reload enabled:
            // try to take an ad from the global cache
            val selector = adapter?.formatMediations?.get(state.format.value)
            if (selector != null) {
                val showTime = unitConfig.getIntParameter("screenad_show_mct", 500)
                if (showTime >= 0) {
                    try {
                        CASHandler.await(showTime) { selectCachedAd(selector) }?.let { applyAd(it) }
                    } catch (e: Throwable) {
                        log(this, Log.ERROR, ": Find ad in global cache " + Log.getStackTraceString(e))
                    }
                }
            }
        }

        val content = currentAd
        if (content == null) {
            reportShowFailed(
                    null,
                    if (ServiceLocator.network.isConnected()) AdError.NOT_READY else AdError.NO_CONNECTION
            )
            return
        }

        // The slot is claimed before the checks below, because handleShowFailed ignores any
        // instance that is not activeAd.
        ScreenAd.activeAd = this
        if (content !is MediationScreenAd) {
            onAdFailedToShow(
                    content,
                    AdError(AdError.CODE_INTERNAL_ERROR, "${content::class} must implement ${MediationScreenAd::class.simpleName}")
            )
            return
        }

        val imp = impression
        if (imp == null) {
            onAdFailedToShow(content, AdError(AdError.CODE_INTERNAL_ERROR, "Invalid state, impression not created"))
            return
        }
        showTimeMillis = System.currentTimeMillis()

        if (CAS.settings.debugMode) {
            log(this, Log.VERBOSE, "> ${AdNetwork.getDisplayName(content.sourceId)}: Try show")
        }
        lastActivityClass = ServiceLocator.contextService.activityOrNull?.javaClass
        screenActivityClass = null

        try {
            // The listener is attached before showScreen so that callbacks fired during the call
            // reach this instance.
            content.listener = this
            content.showScreen(this)
        } catch (e: Throwable) {
            onAdFailedToShow(content, ThrowableAdError("Show exception", e))
            return
        }

        // Skip the break task when flag 1 is already set on the impression
        if ((imp.flags and 1) == 1) return

        // Run show break task
        val timeout = imp.manager
                .settings
                .getIntParameter("screenad_break_dfs", 4000)
        ShowBreakTask.schedule(timeout, 3, this)
    }

    /**
     * Stores the given activity as the last activity and records the show request as analytics
     * event 7. A pending loadDelay fails the show with CODE_NOT_PASSED_INTERVAL, which auto mode
     * keeps from the callbacks. The log rounds down, so 2500 ms prints as 2 seconds.
     */
    fun showAd(activity: Activity?, auto: Boolean) {
        if (activity != null) {
            ServiceLocator.contextService.lastActivity.reference = WeakReference(activity)
        }

        showModeAuto = auto
        // An automatic (app return) show reports to the callback given for app return ads.
        if (auto && legacyCallback != null) adCallback = legacyCallback
        val state = adRequest as ScreenState
        val event = SdkRegistry.createUnitEvent(7, state.mediationUnit)
        if (event != null) {
            event.setFormat(state.format)
            event.params.name("show_mode")
            event.params.stringValue(if (showModeAuto) "A" else "M")
            CASHandler.work(event)
        }

        val delay = loadDelay
        if (delay > 0) {
            if (CAS.settings.debugMode) {
                log(this, Log.DEBUG, ": Ad will be available in ${delay / 1000} seconds ")
            }
            reportShowFailed(null, AdError(AdError.CODE_NOT_PASSED_INTERVAL))
        } else {
            showDelayed(0, true)
        }
    }

    /**
     * Among bidding units that are idle and hold a loaded ad that is not a bid, the highest floor
     * wins, and ties go to the later unit because only a strictly higher earlier floor is kept.
     * With floors 1.0, 2.0 and 2.0, the third unit is chosen. A cached waterfall unit replaces it
     * only with a strictly higher floor, and -10.0 stands for no bidding candidate.
     */
    private fun selectCachedAd(selector: MediationSelector): MediationScreenAd? {
        var bestUnit: MediationSource? = null
        for (unit in selector.bidding.units) {
            if (!unit.isInProgress) {
                val ad = unit.ad
                if (ad != null && ad !is MediationAdBid
                        && (bestUnit == null || !(bestUnit.request.floor > unit.request.floor))) {
                    bestUnit = unit
                }
            }
        }

        val bestFloor = bestUnit?.request?.floor ?: -10.0
        val waterfallUnit = selector.waterfall.findCachedUnit()
        if (waterfallUnit != null && bestFloor < waterfallUnit.request.floor) {
            bestUnit = waterfallUnit
        }
        return bestUnit?.takeAdToPresent() as? MediationScreenAd
    }

    fun showDelayed(delayMillis: Int, auto: Boolean) {
        // Always runs tryShow on the main handler, even with a delay of 0.
        CASHandler.main(delayMillis) { tryShow(auto) }
    }

    open fun handleClosed(ad: MediationAd) {
        // Blocks the auto-show queue for 10 seconds after a close. activeAd is cleared before
        // clearAd so that clearAd can schedule listener cleanup. The callback is dropped after it
        // has been notified.
        ServiceLocator.autoShowQueue.blockedUntilMillis = System.currentTimeMillis() + 10000L
        activeAd = null

        if (CAS.settings.debugMode) {
            log(this, Log.DEBUG, "> ${AdNetwork.getDisplayName(ad.sourceId)}: Closed")
        }
        clearAd(false)

        try {
            impression?.let {
                screenCallback?.onAdDismissed(it)
            }
            adCallback?.onClosed()
        } catch (e: Throwable) {
            log(this, Log.ERROR, ": On Ad Dismissed " + Log.getStackTraceString(e))
        }
        adCallback = null

        if (autoReload) {
            startLoad(null, 1)
        }
    }

    override fun startLoad(context: Context?, loadMode: Int) {
        // A load is refused while this instance is displayed, and failRequest reports the refusal.
        if (this === activeAd) {
            log(this, Log.WARN, ": Ad load requested, but a screen ad is still being displayed." +
                    " Please wait for the screen ad to be dismissed before loading a new one. ")
            failRequest(AdError(AdError.CODE_ALREADY_DISPLAYED, "Ad load requested, but a screen ad is still being displayed"))
            return
        }
        currentAd?.let {
            // An unexpired cached ad is reported as loaded again instead of starting a new
            // request.
            if (!it.isExpired) {
                if (CAS.settings.debugMode) {
                    log(this, Log.DEBUG, ": Ad load requested, but an ad is already ready to be shown. ")
                }
                onAdLoadSuccess(it)
                return
            }
        }

        pendingAd?.let {
            pendingAd = null
            if (CAS.settings.debugMode) {
                log(this, Log.VERBOSE, "> ${AdNetwork.getDisplayName(it.sourceId)}: Restore as pending content")
            }
            // The parked ad goes through the request-level path. Because this instance is no
            // longer active, the base class handles it as a normal load.
            onAdLoadSuccess(adRequest, it)
            return
        }

        super.startLoad(context, loadMode)
    }

    /**
     * Ignored while this ad is displayed. Otherwise it turns off auto load, clears the ad and
     * callback, leaves the auto-show queue and releases the parked ad. A failure while releasing
     * that ad is only logged.
     */
    fun destroy() {
        if (this === activeAd) {
            if (CAS.settings.debugMode) {
                log(this, Log.DEBUG, ": The Destroy() call is ignored, the ad is still displayed ")
            }
            return
        }
        setAutoLoad(false)
        clearAd(false)
        adCallback = null
        setAutoShowEnabled(false)

        try {
            pendingAd?.destroy()
            pendingAd = null
        } catch (e: Throwable) {
            log(this, Log.ERROR, ": Destroy pending content " + Log.getStackTraceString(e))
        }
    }

    override fun clearAd(full: Boolean) {
        // activeJob is shared by all instances, so clearing any ad cancels it.
        activeJob?.cancelJob()
        activeJob = null
        super.clearAd(full)

        // Listener cleanup is posted only on a partial clear with no ad on screen.
        if (!full && activeAd == null && callbackEvent.root != null) {
            CASHandler.post {
                callbackEvent.removeAllListeners()
            }
        }
    }

    /**
     * State shared by all screen ads. activeAd is the single instance whose content is being
     * displayed, and activeJob is cancelled when display is confirmed and on every clearAd.
     */
    internal companion object {
        /** When the last interstitial closed, in ms; the interstitial interval counts from it. */
        val lastCloseMillis = AtomicLong(0)

        var activeAd: ScreenAd? = null
        var activeJob: CASJob? = null
    }
}
