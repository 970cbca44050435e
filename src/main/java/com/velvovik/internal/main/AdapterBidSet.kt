package com.velvovik.internal.main

import com.velvovik.internal.services.AdEvent
import com.velvovik.internal.services.Services
import com.velvovik.internal.mediation.NetworkMediationInfo
import com.velvovik.mediation.DebugUnit
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat

/**
 * The mediation state of one manager that its loads and impressions share: the configuration,
 * the "Core" units of each format and the factory of its events.
 */
internal class AdapterBidSet(val casId: String) : DebugUnit {

    override val logTag: String
        get() = "Mediation"

    /**
     * Guards the config swap and coreUnits together, so a reader under the lock never sees units
     * built from another configuration.
     */
    val lock = Any()

    /** The configuration, empty until the backend answered. */
    @Volatile
    var config: AdConfig = AdConfig.empty(casId)

    /** Per format value: the enabled "Core" units, built on first use from the configuration. */
    val coreUnits = arrayOfNulls<MutableList<NetworkMediationInfo>>(7)

    /** The configuration as the impressions read it. */
    val waterfall: AdConfig get() = config
    val parameters: AdConfig get() = config
    val settings: AdConfig get() = config

    /** The events of this manager under the names the callers use. */
    val events: AdapterBidSet get() = this
    val eventTracker: AdapterBidSet get() = this
    val analytics: AdapterBidSet get() = this
    val services: AdapterBidSet get() = this

    fun eventFactory(): AdapterBidSet = this

    /** Applies a new configuration and forgets the units built from the old one. */
    fun applyConfig(newConfig: AdConfig) {
        synchronized(lock) {
            config = newConfig
            // Cleared in the same lock as the swap, so units of the old configuration are never
            // used with the new one.
            coreUnits.fill(null)
        }
    }

    /** Drops [unit] from the "Core" units of [format], so the next load picks another. */
    fun disableNetwork(format: AdFormat, unit: NetworkMediationInfo) {
        synchronized(lock) {
            // If the format's units were not built yet, nothing is removed.
            coreUnits[format.value]?.remove(unit)
        }
    }

    /**
     * A new event of type [id] for this manager, or null when no backend is set or the
     * configuration turns the event off.
     */
    fun createEvent(id: Int): AdEvent? {
        // Without a backend URL, no event is ever created.
        if (Services.backendUrl == null) return null
        val mask = config.eventMask
        // Only ids 0..62 are filtered by the mask, and any other id is always created. For
        // example, mask 0b1000 lets event 3 through. The default of -1 lets every event through.
        if (id in 0..62 && (mask and (1L shl id)) == 0L) return null
        return AdEvent(id, casId)
    }

    fun getService(id: Int): AdEvent? = createEvent(id)

    operator fun get(id: Int): AdEvent? = createEvent(id)

    fun eventFor(id: Int): AdEvent? = createEvent(id)

    /** Reports that the revenue of [record] changed from [previousCpm]. */
    fun onRevenueUpdated(record: AdContentInfo, previousCpm: Double) {
        // Nothing is posted when the configuration turns event 3 off.
        createEvent(3)?.apply {
            setContent(record, null)
            params.name("prev_cpm").value(previousCpm)
            post()
        }
    }
}
