/*
 * Base for consent platforms. Each one runs repeatedly as a Runnable until complete() hands its
 * result to ConsentFlowManager. Every run() first checks that it is still the manager's platform.
 * It then waits out a paused app, defers while another dialog is held in DialogHolder, or calls
 * prepare() or show() depending on showing. complete() can keep the flow alive for a reopenable
 * context failure or a retried status 11; otherwise it swaps DialogHolder, calls scheduleFlow and
 * drops its activity and listener. findActivity() returns a usable Activity or completes with
 * STATUS_CONTEXT_INVALID, and fallbackToSimple() replaces the platform with a SimpleGdprDialog
 * that carries the same settings.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import com.velvovik.internal.content.screen.ScreenAd
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.android.CAS

abstract class ConsentPlatform : Runnable {

    /**
     * showFlow sets this from the flow's UI context, findActivity and onActivityResumed replace
     * it, and complete clears it.
     */
    var activity: Activity? = null
    open var formAllowed = false
    var tag: String? = null
    var forceTesting: Boolean = false
    var dismissListener: ConsentFlow.OnDismissListener? = null
    var debugGeography: Int = ConsentFlow.GEOGRAPHY_DISABLED
    /**
     * When false, the next run() calls prepare(); when true, it calls show().
     */
    var showing = false
    /**
     * When true, a context failure leaves the flow open until onActivityResumed supplies a new
     * activity.
     */
    var reopenable = false
    /**
     * One budget is shared by the paused wait, the pending-dialog wait and the status-11 retries.
     */
    open var retryCount: Int = 0

    abstract fun prepare()

    abstract fun show()

    override fun run() {
        // Stale instances stop here once scheduleFlow or fallbackToSimple has cleared or replaced
        // the manager's platform.
        if (Services.consentFlowManager.platform != this) return
        // While the app is in the background a shown dialog waits for an activity; with nothing
        // shown yet, the steps below run and findActivity() ends the flow with 12 if none is found.
        if (Services.isPaused && showing) {
            showing = false
            Services.waitForActivity(activity)
            // Each paused pass spends one retry; at 0 the next such pass drops to -1 and ends the
            // flow.
            retryCount = retryCount - 1
            if (retryCount < 0) {
                DialogHolder.get()?.dismiss()
                complete(ConsentFlow.STATUS_FLOW_STILL_SHOWING)
            } else {
                CASHandler.post(this)
            }
            return
        }

        val holder = DialogHolder.get()
        if (holder != null) {
            // Another dialog is held. If this one is already showing, nothing is done; otherwise
            // it waits through showAsPending.
            if (showing) return
            showAsPending()
            return
        }
        try {
            if (showing) show()
            else prepare()
        } catch (t: Throwable) {
            ConsentLogger.log(
                t,
                StringBuilder(": ").append(if (showing) "Show failed" else "Prepare failed").append(' '),
                Services.consentFlowManager,
                Log.ERROR
            )
            complete(10)
        }
    }

    // Result 12 waits for another activity when reopenable; result 11 is retried while attempts remain.
    open fun complete(status: Int) {
        val manager = Services.consentFlowManager
        if (manager.platform != this)
            return
        when (status) {
            // Only activity is cleared, so the platform stays current and the manager keeps
            // rejecting new requests until onActivityResumed reruns it.
            ConsentFlow.STATUS_CONTEXT_INVALID -> if (reopenable) {
                activity = null
                return
            }
            // Example: retryCount 3 retries at 3 and at 2, each after a delay of 1000; at 1 it
            // falls through and the flow ends with 11. An under-age status of 1 skips retries.
            11 -> if (retryCount > 1 && Services.privacy.underAgeStatus != 1) {
                retryCount--
                CASHandler.main(1000, this)
                return
            }
        }
        DialogHolder.swap(reopenable)
        // scheduleFlow clears the manager's platform, so later callbacks of this instance are
        // ignored.
        manager.scheduleFlow(status, dismissListener)
        activity = null
        dismissListener = null
        reopenable = false
    }

    fun findActivity(): Activity? {
        var act: Activity? = activity ?: Services.activityHolder.currentActivity
        if (act != null && act.isFinishing) {
            // Find another attached Activity while the current one is finishing
            val holder = Services.activityHolder
            val time = System.currentTimeMillis()
            // Polls without sleeping, for at most 10 seconds on the calling thread, until the
            // attached activity is not finishing.
            do {
                act = holder.findAttachedActivity()
            } while (act != null && act.isFinishing && System.currentTimeMillis() - time < 10_000L)
            if (act?.isFinishing == true) act = null
        }
        if (act == null) {
            ConsentLogger.log(null, StringBuilder(": Activity is null "), Services.consentFlowManager, Log.ERROR)
            Services.waitForActivity(null)
            complete(ConsentFlow.STATUS_CONTEXT_INVALID)
            return null
        }
        if (act.window == null) {
            ConsentLogger.log(
                null,
                StringBuilder(": Activity with null windows is passed in. "),
                Services.consentFlowManager,
                Log.ERROR
            )
            complete(ConsentFlow.STATUS_CONTEXT_INVALID)
            return null
        }
        if (act.isDestroyed) {
            ConsentLogger.log(null, StringBuilder(": Activity is destroyed "), Services.consentFlowManager, Log.ERROR)
            complete(ConsentFlow.STATUS_CONTEXT_INVALID)
            return null
        }
        // A visible fullscreen ad also counts as an invalid context, so a reopenable platform
        // waits for the next resumed activity.
        if (ScreenAd.activeAd != null) {
            ConsentLogger.log(null, StringBuilder(": Fullscreen Ad is visible "), Services.consentFlowManager, Log.WARN)
            complete(ConsentFlow.STATUS_CONTEXT_INVALID)
            return null
        }
        // The chosen activity is stored so that later passes reuse it.
        this.activity = act
        return act
    }

    fun onActivityResumed(activity: Activity) {
        // Only a reopenable platform reacts, and only to an activity other than its own.
        if (reopenable && activity != this.activity) {
            if (CAS.settings.debugMode) {
                ConsentLogger.log(
                    null,
                    StringBuilder(": Open new dialog on Activity resumed "),
                    Services.consentFlowManager,
                    Log.DEBUG
                )
            }
            this.activity = activity
            run()
        }
    }

    private fun showAsPending() {
        // Example: retryCount 0 becomes -1 and the flow ends with STATUS_FLOW_STILL_SHOWING; 1
        // becomes 0 and the run repeats after a delay of 10000.
        retryCount--
        if (retryCount < 0) {
            complete(ConsentFlow.STATUS_FLOW_STILL_SHOWING)
        } else {
            reportError("Consent Flow is pending ", null)
            CASHandler.post(10000, this)
        }
    }

    private fun reportError(message: String, e: Throwable?) =
        errorOut(": $message", e, Services.consentFlowManager)

    fun fallbackToSimple() {
        val manager = Services.consentFlowManager
        if (manager.platform != this)
            return
        // A simple dialog has nothing to fall back to, so the flow ends with status 10.
        if (this is SimpleGdprDialog) {
            manager.scheduleFlow(10, dismissListener)
            return
        }
        // Id 1 makes later showFlow calls skip the UMP attempt.
        manager.consentPlatformId = 1
        if (CAS.settings.debugMode) {
            ConsentLogger.log(null, StringBuilder(": Create Simple GDPR platform "), manager, Log.DEBUG)
        }
        SimpleGdprDialog().also {
            it.dismissListener = dismissListener
            it.activity = activity
            it.tag = tag
            it.reopenable = reopenable
            it.formAllowed = formAllowed
            it.forceTesting = forceTesting
            it.debugGeography = debugGeography
            it.retryCount = retryCount
            // The new dialog is installed as platform before run(), because run() returns unless
            // the instance is current.
            manager.platform = it
            it.run()
        }
    }
}
