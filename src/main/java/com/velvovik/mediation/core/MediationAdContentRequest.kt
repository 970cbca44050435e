package com.velvovik.mediation.core

import com.velvovik.sdk.base.CASJob

/**
 * Request that loads the content of a won bid. It is also its own timeout job.
 */
interface MediationAdContentRequest : MediationAdUnitRequest, CASJob {
    /**
     * Loads the ad content through the request's load callback.
     */
    fun loadAdContent()
}
