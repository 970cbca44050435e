package com.velvovik.mediation.core

/**
 * An ad instance that its network allows only once at a time, so it stays with its unit while
 * in use.
 */
interface MediationSingleAd : MediationAd {
    /**
     * Backed by MediationSingleAdBase.inUse: true while loading or showing.
     */
    val isInstanceInUse: Boolean
}
