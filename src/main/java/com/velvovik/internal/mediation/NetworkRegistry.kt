package com.velvovik.internal.mediation

/**
 * Looks networks up by id; another name for [AdapterRegistry.getAdapterByIndex].
 */
internal object NetworkRegistry {

    /** The network with the id, or the default network when there is none. */
    @JvmStatic
    fun byId(id: Int): MediationConstants = AdapterRegistry.getAdapterByIndex(id)
}

/** The network with the id, or the default network when there is none. */
internal fun getNetworkInfo(id: Int): MediationConstants = AdapterRegistry.getAdapterByIndex(id)
