package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationInfo

/**
 * One unit of a mediation flow as the library's event handler (debug views, tests) sees it.
 */
interface MediationInternalEventUnit : DebugUnit {
    /**
     * The configuration entry the unit loads with.
     */
    val networkInfo: MediationInfo

    /**
     * 1 initial, 2 idle, 10 loading, 11 single ad presented, 16 ignored.
     */
    val status: Int

    /**
     * Last load error, null after success.
     */
    val error: AdError?

    val costPerMille: Double

    val revenuePrecision: Int

    val sourceName: String?

    /**
     * Version of the unit's adapter.
     */
    val versionInfo: String

    val isAdCached: Boolean

    /**
     * Turns ignore mode (status 16) on or off.
     */
    fun toggleIgnoreMode()
}
