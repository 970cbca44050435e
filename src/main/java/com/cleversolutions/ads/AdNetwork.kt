package com.cleversolutions.ads

import com.velvovik.internal.mediation.MediationConstants

/**
 * Names of the ad networks by their id, for logs and apps.
 */
object AdNetwork {

    /**
     * The name of the network with [networkId] in the network table, which also holds the
     * networks added by the configuration; "Network<id>" for an id outside it.
     */
    @JvmStatic
    fun getDisplayName(networkId: Int): String {
        // getOrNull sends a negative or out-of-range id to the fallback instead of throwing; -1
        // gives "Network-1".
        return MediationConstants.adapters.getOrNull(networkId)?.name ?: "Network$networkId"
    }
}
