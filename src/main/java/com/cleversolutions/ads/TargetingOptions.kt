package com.cleversolutions.ads

import android.location.Location
import com.velvovik.mediation.MediationTargeting

/**
 * Audience data the app gives for every ad request (read through CAS.targetingOptions).
 */
class TargetingOptions : MediationTargeting {

    /** One of [GENDER_UNKNOWN], [GENDER_MALE], [GENDER_FEMALE]. */
    override var gender: Int = GENDER_UNKNOWN

    /** Age in years, 0 when unknown. */
    override var age: Int = 0

    /**
     * The app's own identifier of the user, or null.
     */
    override var userID: String? = null

    /**
     * The user's location, or null when not known.
     */
    override var location: Location? = null

    /**
     * Words that describe the user's interests, or null.
     */
    override var keywords: Set<String>? = null

    override var contentUrl: String? = null

    companion object {
        const val GENDER_UNKNOWN = 0
        const val GENDER_MALE = 1
        const val GENDER_FEMALE = 2
    }
}
