package com.velvovik.mediation.core

import com.velvovik.mediation.MediationAgent

/**
 * Agent for networks that keep one ad instance at a time: the instance stays with its unit while
 * it is in use.
 */
abstract class MediationSingleAdBase : MediationAgent(), MediationSingleAd {
    /**
     * Set by the subclass while the network still uses the instance (loading or showing).
     */
    @Volatile
    var inUse = false

    /**
     * Volatile inUse lets other threads read what the subclass sets without a lock.
     */
    override val isInstanceInUse: Boolean
        get() = inUse
}
