/*
 * Chooses a consent platform for a ConsentFlow, starts it and reports the final status. showFlow
 * is reached directly, through ConsentFlowDispatcher, or through tryAutoPresent and presentFlow.
 * It either ends early with a status or builds a ConsentPlatform, stores it in platform and runs
 * it on the main handler. While platform is set, new requests end with STATUS_FLOW_STILL_SHOWING.
 * A platform ends through scheduleFlow, which clears platform and posts startFlow; startFlow
 * resolves the final status, stores it in status and hands it to finishWithStatus, which calls the
 * dismiss listener on the main thread.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Application
import com.velvovik.internal.InternalLog
import com.velvovik.internal.main.ConfigListener
import com.velvovik.internal.main.InitServices
import com.velvovik.mediation.DebugUnit
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.services.Services

internal class ConsentFlowManager : DebugUnit, ConfigListener {

    /**
     * Both tryAutoPresent and showFlow set this to null, so at most one automatic presentation can
     * happen.
     */
    var consentFlow: ConsentFlow? = ConsentFlow()

    var platform: ConsentPlatform? = null
    /**
     * An id of 0 ends flows without any UI and 2 tries Google UMP first; any other id goes
     * straight to SimpleGdprDialog. configure may overwrite it, and fallbackToSimple sets it to 1.
     */
    var consentPlatformId: Int = 2

    var status: Int = 0

    override val logTag: String
        get() = "Consent Flow"

    var isShowing = false

    /**
     * Clearing platform at once lets new requests through and makes run() and complete() of the
     * old platform stop at their identity check. The final status is resolved later, in startFlow.
     */
    fun scheduleFlow(requestResult: Int, listener: ConsentFlow.OnDismissListener?) {
        platform = null
        isShowing = false
        CASHandler.post {
            startFlow(requestResult, this, listener)
        }
    }

    /**
     * Returns true only when a presentation was queued. Example: with consentPlatformId 0 and GDPR
     * applying, status becomes 5, it is reported to the listener, and the result is false.
     */
    fun tryAutoPresent(): Boolean {
        val flow = consentFlow ?: return false
        consentFlow = null
        if (!flow.isEnabled)
            return false
        if (consentPlatformId == 0) {
            status = if (Services.consentInfo.isAppliesGDPR()) 5 else 4
            finishWithStatus(status, flow.dismissListener)
            return false
        } else {
            if (Services.isForceTesting())
                flow.forceTesting = true
            if (CAS.settings.debugMode) debugOut(": Presented automatically ")
            isShowing = true

            // presentFlow calls showFlow with replaceRequest true, so the platform gets 3 retries.
            CASHandler.main { presentFlow(this, flow) }
            return true
        }
    }

    fun finishWithStatus(status: Int, listener: ConsentFlow.OnDismissListener?) {
        if (CAS.settings.debugMode) {
            debugOut(": Status: ${
                when (status) {
                    ConsentFlow.STATUS_OBTAINED -> "obtained"
                    5 -> "unavailable"
                    4 -> "not required"
                    ConsentFlow.STATUS_CONTEXT_INVALID -> "failed without UI Context"
                    ConsentFlow.STATUS_FLOW_STILL_SHOWING -> "failed due to another dialog already shown"
                    11 -> "no internet connection"
                    else -> "failed internal"
                }
            } ")
        }
        // Without a listener the status is only logged.
        if (listener == null) return
        CASHandler.main {
            notifyDismissed(this, listener, status)
        }
    }

    /**
     * optInt keeps the current id when the consentPlatform key is missing, and the let skips null
     * settings.
     */
    override fun configure(services: InitServices) {
        services.config.settings?.let {
            consentPlatformId = it.optInt("consentPlatform", consentPlatformId)
        }
    }

    fun showFlow(flow: ConsentFlow, manualRequest: Boolean, replaceRequest: Boolean) {
        consentFlow = null
        // Only one platform runs at a time: a second request is answered with
        // STATUS_FLOW_STILL_SHOWING and leaves the running platform alone.
        if (platform != null) {
            finishWithStatus(ConsentFlow.STATUS_FLOW_STILL_SHOWING, flow.dismissListener)
            return
        }

        if (consentPlatformId == 0) {
            status = if (Services.consentInfo.isAppliesGDPR()) 5 else 4
            // This scheduleFlow gets no listener, so it only resets state and updates status
            // through startFlow. The caller's listener receives the 5 or 4 status directly below.
            scheduleFlow(5, null)
            finishWithStatus(status, flow.dismissListener)
            return
        }

        // When bit 1 of Services.flags is clear and the flow carries an Activity, the request goes
        // to a ConsentFlowDispatcher and no platform is created in this call.
        if ((Services.flags and 1) != 1) {
            val act: Activity? = flow.uiContext
            if (act != null) {
                CASHandler.post(
                    ConsentFlowDispatcher(
                        act,
                        flow,
                        manualRequest,
                        replaceRequest
                    )
                )
                return
            }
        }

        val context: Application? = Services.appHolder.application
        if (context == null) {
            scheduleFlow(ConsentFlow.STATUS_CONTEXT_INVALID, null)
            finishWithStatus(ConsentFlow.STATUS_CONTEXT_INVALID, flow.dismissListener)
            return
        }

        var created: ConsentPlatform? = null
        // UMP is tried only for id 2 and only when its class is found at runtime. A factory that
        // throws is logged, and the code falls through to SimpleGdprDialog.
        if (consentPlatformId == 2) {
            if (InternalLog.findClass("com.google.android.ump.UserMessagingPlatform") != null) {
                if (CAS.settings.debugMode) debugOut(": Create Google User Messaging platform ")
                try {
                    created = ConsentDialogFactory.createPlatform(context)
                } catch (e: Exception) {
                    errorOut(": Failed: $e ")
                }
            }
            if (created == null && CAS.settings.debugMode)
                debugOut(": Google User Messaging platform not included in build ")
        }
        val item = created ?: run {
            if (CAS.settings.debugMode) debugOut(": Create Simple GDPR platform ")
            SimpleGdprDialog()
        }

        // A manual request allows the form. A replace request gets 3 retries; otherwise the
        // platform is reopenable only when the flow has no UI context, so it can wait for a later
        // activity.
        item.formAllowed = manualRequest
        item.activity = flow.uiContext
        item.dismissListener = flow.dismissListener
        item.tag = flow.privacyPolicyUrl
        item.debugGeography = flow.debugGeography
        item.forceTesting = flow.forceTesting
        if (replaceRequest)
            item.retryCount = 3
        else
            item.reopenable = flow.uiContext == null

        // platform is set before the item runs because ConsentPlatform.run() returns at once
        // unless it is the current platform.
        platform = item
        isShowing = true
        CASHandler.main(item)
    }

    companion object {
        @JvmStatic
        fun startFlow(
            requestResult: Int,
            manager: ConsentFlowManager,
            listener: ConsentFlow.OnDismissListener?
        ) {
            // The platform's result is mapped to the final status, which becomes manager.status
            // and is reported to the listener.
            val consentStatus = Services.consentInfo.resolvePlatform(requestResult)
            manager.status = consentStatus
            manager.isShowing = false
            manager.finishWithStatus(consentStatus, listener)

            if (!Services.isConsentReady())
                InternalLog.log(Services.pendingLog)
        }

        @JvmStatic
        fun notifyDismissed(
            manager: ConsentFlowManager,
            listener: ConsentFlow.OnDismissListener,
            status: Int
        ) {
            // A throwing listener is caught and logged, so the error does not escape the
            // main-thread callback.
            try {
                listener.onConsentFlowDismissed(status)
            } catch (e: Throwable) {
                errorOut(": On dismiss listener ", e, manager)
            }
        }

        @JvmStatic
        fun presentFlow(manager: ConsentFlowManager, flow: ConsentFlow) {
            manager.showFlow(flow, false, true)
        }
    }
}
