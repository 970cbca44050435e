package com.velvovik.internal.services

import android.app.Activity
import android.util.Log
import com.velvovik.internal.InternalLog
import com.velvovik.internal.content.screen.ScreenAd
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference

/** Counts the loaded ads and the revenue the ads reported in this session. */
internal class AdTracker {

    /** Number of ads registered in this session. */
    @Volatile
    var impressionDepth = 0
        private set

    /** Revenue of the tracked ads in micros of USD. */
    @Volatile
    var revenueTotalMicros = 0L
        private set

    /** Registers a loaded ad. */
    fun register(ad: MediationAd) {
        // Volatile alone does not make ++ atomic, so increments are locked; the volatile field
        // still lets readers see the latest count without the lock.
        synchronized(this) { impressionDepth++ }
    }

    /** Adds the revenue of one impression of [ad] (its cpm / 1000). */
    fun track(ad: MediationAd) {
        val cpm = ad.costPerMille
        // Zero, negative and NaN cpm add nothing, since NaN > 0.0 is false.
        if (cpm > 0.0) {
            // cpm is USD per 1000 impressions, so one impression is cpm/1000 USD, which is cpm *
            // 1000 micros. For example, cpm 2.5 adds 2500. Fractions of a micro are truncated.
            synchronized(this) { revenueTotalMicros += (cpm * 1000.0).toLong() }
        }
    }
}

/** Whether the next app return ad is skipped. */
internal class SkipState : DebugUnit {

    override val logTag: String
        get() = "App Return"

    @Volatile
    var skipNextState = false
}

/**
 * Screen ads that show themselves when the user returns to the app, in the order they were
 * enabled.
 */
internal class AutoShowQueue {

    val lock = Object()

    val renderers = ArrayDeque<WeakReference<ScreenAd>>()

    /** No app return ad is shown before this time, e.g. 10 s after an ad closed. */
    @Volatile
    var blockedUntilMillis = 0L

    /** Shows the first ad of the queue on [activity] unless blocked or skipped. */
    fun onAppReturn(activity: Activity) {
        val skip = Services.skipState
        // The flag is cleared before returning, so one request skips exactly one return.
        if (skip.skipNextState) {
            skip.skipNextState = false
            if (CAS.settings.debugMode) {
                InternalLog.log(skip, Log.DEBUG, ": Skipped by request " + Log.getStackTraceString(null))
            }
            return
        }
        if (System.currentTimeMillis() < blockedUntilMillis) return
        // Nothing is shown while another screen ad is active.
        if (ScreenAd.activeAd != null) return
        // Only the search is locked and showAd runs outside the lock. Collected references are
        // passed over but stay in the queue.
        val renderer = synchronized(lock) {
            renderers.firstNotNullOfOrNull { it.get() }
        } ?: return
        renderer.showAd(activity, true)
    }
}
