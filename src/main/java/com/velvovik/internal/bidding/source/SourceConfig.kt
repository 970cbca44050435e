package com.velvovik.internal.bidding.source

import com.velvovik.internal.content.InitRequest

/**
 * Settings shared by the OpenRTB bid source: its endpoint and publisher id, read from the
 * network's configuration.
 */
internal object SourceConfig {

    /**
     * The publisher id last read from a network configuration ("publisher_id"), or null when none
     * was given.
     */
    @Volatile
    @JvmStatic
    var publisherId: String? = null

    /**
     * Returns the "endpoint" parameter of the adapter's [config], else of the network's own settings
     * (its mediation info), or an empty string when neither has one (the bid then fails with
     * "Endpoint not set"). Also keeps the "publisher_id" found the same way.
     */
    @JvmStatic
    fun resolveEndpoint(config: InitRequest): String {
        // publisherId changes only when a non-empty value is found, so a config without one keeps
        // the value of an earlier config.
        find(config, "publisher_id")?.let { publisherId = it }
        return find(config, "endpoint") ?: ""
    }

    private fun find(config: InitRequest, key: String): String? {
        // Values are trimmed first, so a value of spaces only counts as missing and falls through
        // to the mediation info.
        val value = config.getStrParameter(key)?.trim()
        if (!value.isNullOrEmpty()) return value
        // A null mediationInfo or a blank value there gives null.
        return config.mediationInfo?.getStrParameter(key)?.trim()?.ifEmpty { null }
    }
}
