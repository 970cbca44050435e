package com.velvovik.mediation

import android.location.Location

/**
 * Audience data an app gives for ad requests.
 */
interface MediationTargeting {
    /**
     * 0 unknown, 1 male, 2 female.
     */
    val gender: Int

    /**
     * Age in years, 0 when unknown.
     */
    val age: Int

    /**
     * Null when not given.
     */
    val userID: String?

    val location: Location?

    val keywords: Set<String>?

    val contentUrl: String?
}
