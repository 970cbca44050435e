package com.velvovik.mediation

import android.app.Activity
import android.app.Application

/**
 * Gives adapters the application and the activity on screen.
 */
interface ContextService {
    /**
     * Never null, unlike activityOrNull.
     */
    val application: Application

    /**
     * The current activity, or null when none is known.
     */
    val activityOrNull: Activity?

}
