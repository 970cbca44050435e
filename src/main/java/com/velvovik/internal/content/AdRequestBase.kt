/*
 * Base for ad requests that run as timed jobs. It holds the target network unit, the start time
 * and the Handler that carries the pending timeout. Context, privacy and targeting are read from
 * Services on each access. When the posted job fires, run reports a timeout; onFailure logs the
 * error and cancels any pending job.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.util.Log
import com.velvovik.internal.InternalLog
import com.velvovik.internal.mediation.NetworkMediationInfo
import com.velvovik.internal.services.Services
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationTargeting
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdRequest
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import java.util.HashSet

internal abstract class AdRequestBase(casId: String) : AdRequestBaseParent(null), CASJob, MediationAdRequest {

    /**
     * networkInfo and info are aliases of this field; unitLabel and getParameterKeys derive from
     * it.
     */
    var adUnit: NetworkMediationInfo? = null

    /**
     * The same as [adUnit].
     */
    var networkInfo: NetworkMediationInfo?
        get() = adUnit
        set(value) {
            adUnit = value
        }

    /**
     * The same as [adUnit].
     */
    var info: NetworkMediationInfo?
        get() = adUnit
        set(value) {
            adUnit = value
        }

    /**
     * Non-null exactly while a timeout is pending; run and cancelJob both clear it.
     */
    private var jobHandler: Handler? = null

    override var casId = casId

    /**
     * 0 means the request has not started, and elapsedMillis then returns 0.
     */
    var startTime = 0L

    override val contextService: ContextService
        get() = Services.contextService

    override val context: Application
        get() = Services.contextService.application

    override val uiContext: Activity?
        get() = Services.contextService.activityOrNull

    override fun getJobHandler() = jobHandler

    override fun isJobActive() = jobHandler != null

    override fun setJobHandler(handler: Handler?) {
        jobHandler = handler
    }

    override val unitLabel: String
        get() = adUnit?.label ?: ""

    override val timestamp: Long
        get() = startTime

    /**
     * With a start of 1000 and a current time of 1250, this returns 250.
     */
    fun elapsedMillis(): Long = if (startTime > 0L) System.currentTimeMillis() - startTime else 0L

    /**
     * The same as [elapsedMillis].
     */
    val elapsedMillis: Long
        get() = elapsedMillis()

    override fun getParameterKeys(): Set<Any> {
        val keys = super.getParameterKeys()
        // Without a unit, the parent's key set is returned as is.
        val adUnitKeys = adUnit?.getParameterKeys() ?: return keys
        // Copies into a new set so the parent's set is not modified; keys present in both collapse
        // into one.
        val allKeys = HashSet<Any>(keys)
        allKeys.addAll(adUnitKeys)
        return allKeys
    }

    override val privacy: MediationUserPrivacy
        get() = Services.userPrivacy

    override val targeting: MediationTargeting
        get() = Services.targeting

    override fun isTestRequest(): Boolean {
        return Services.isTestRequest()
    }

    override fun onFailure(error: AdError) {
        // Codes 10 and 8 and any ContentException log as warnings every time. Other errors log as
        // verbose, and only in debug mode.
        val logLevel = if (error.code == AdError.CODE_CONFIGURATION_ERROR || error.code == AdError.CODE_TIMEOUT || error is ContentException)
            Log.WARN else Log.VERBOSE
        // WARN is above DEBUG, so warnings always log, while VERBOSE logs only in debug mode.
        if (logLevel > Log.DEBUG || CAS.settings.debugMode) {
            InternalLog.log(this, logLevel, ": Failed: $error [${
                elapsedMillis()
            } ms] " + Log.getStackTraceString(null))
        }
        // Removes any pending timeout so run cannot fire after this failure.
        cancelJob()
    }

    override fun requireUIContext(): Activity? {
        val activity = uiContext
        if (activity != null) {
            return activity
        }
        // Callers must stop when this returns null, since the failure has already been reported.
        onFailure(AdError(AdError.CODE_NOT_FOREGROUND))
        return null
    }

    override fun run() {
        // Cleared first so the job reads as inactive while onFailure runs.
        jobHandler = null
        onFailure(AdError.TIMEOUT)
    }

    override fun cancelJob() {
        // Removes pending posts of this runnable from the handler's queue.
        jobHandler?.removeCallbacks(this)
        jobHandler = null
    }
}
