package com.velvovik.mediation.core

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationTargeting
import com.velvovik.mediation.MediationUserPrivacy

/**
 * What every request gives an adapter: contexts, privacy and targeting, parameters, and the way
 * to fail.
 */
interface MediationAdRequest : MediationParameters, DebugUnit {
    /**
     * The manager (app) id the request belongs to.
     */
    val casId: String

    /**
     * Service behind the contexts below.
     */
    val contextService: ContextService

    /**
     * Unlike uiContext, this is never null, so it works when no activity is shown.
     */
    val context: Context

    /**
     * The activity on screen, or null.
     */
    val uiContext: Activity?

    val unitLabel: String

    /**
     * Start time of the request in epoch milliseconds, 0 before it starts.
     */
    val timestamp: Long

    /**
     * User privacy settings of this request, for the adapter to pass to its network.
     */
    val privacy: MediationUserPrivacy

    val targeting: MediationTargeting

    fun isTestRequest(): Boolean

    /**
     * The activity on screen; when there is none the request fails with code 13 and null is
     * returned.
     */
    fun requireUIContext(): Activity?

    fun onFailure(error: AdError)
}
