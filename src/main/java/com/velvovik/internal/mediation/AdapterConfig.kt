package com.velvovik.internal.mediation

import com.velvovik.internal.content.AdRequestBase
import com.velvovik.internal.content.InitRequest
import com.velvovik.internal.main.AdConfig
import com.velvovik.mediation.api.MediationInitAdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork

/**
 * The configuration of one network adapter: its options from the backend configuration, its app
 * id, its network and its initialization state. [InitRequest] builds on it.
 */
internal abstract class AdapterConfig : AdRequestBase("") {

    /** The network kind of the adapter, set with the adapter. */
    var level: Int = 0

    /**
     * Empty until updateConfig finds one of APP_ID_KEYS among the parameters.
     */
    var appId: String = ""

    /** The first unit info of the network, seeded by the first request or initialization. */
    var mediationInfo: MediationInfoData? = null

    /** 1 idle or failed, 10 running, 2 initialized. */
    var initState: Int = 1

    var initError: AdError? = null

    /** False once the adapter's units are moved out of the waterfall (to bidding or another mediation). */
    var enabled: Boolean = true
        /**
         * Only setActive changes it.
         */
        private set

    /** The source id whose units were moved out by the last [setActive] (false); -1 for none. */
    var lastType: Int = -1
        private set

    /** The network name of the adapter, then "Init". */
    override val logTag: String
        get() = (mediationInfo?.source?.name ?: AdNetwork.getDisplayName(level)) + " > Init"

    val networkId: Int
        get() = level

    val adapterType: Int
        get() = level

    val sdkType: Int
        get() = level

    /** The options of the network from the configuration, keyed by name. */
    @Suppress("UNCHECKED_CAST")
    var options: MutableMap<String, Any>?
        get() = settingsMap as MutableMap<String, Any>?
        set(value) {
            settingsMap = value
        }

    val optionsLock: Any
        get() = lock

    fun setActive(active: Boolean) {
        enabled = active
        if (!active) {
            // Falls back to the adapter's level when no unit info is known yet.
            lastType = mediationInfo?.source?.id ?: level
        }
    }

    fun activate(active: Boolean) = setActive(active)

    abstract fun initialize()

    /**
     * The initialization to start for [casId], or null when none is needed now (already done,
     * running or failed); [listener] hears the result in every case.
     */
    fun prepareInit(casId: String, listener: MediationInitAdCallback?): AdapterConfig? {
        // Only an InitRequest can start an initialization; any other config gives null without
        // calling [listener].
        return (this as? InitRequest)?.requestInit(casId, listener)
    }

    fun getInitializer(casId: String, listener: MediationInitAdCallback?): AdapterConfig? =
        prepareInit(casId, listener)

    /**
     * Takes the network's first unit info and the app id from the configuration when they are not
     * set yet. [unit] is preferred over the units found in [config].
     */
    fun updateConfig(config: AdConfig?, unit: MediationInfoData?) {
        // Set once: a later configuration never replaces the first unit info.
        if (mediationInfo == null) {
            // Matched by level alone, so the first unit of any source with this level counts.
            mediationInfo = unit ?: config?.networks?.firstOrNull { it.source.level == level }
        }
        // Like the unit info, a found app ID is kept across configurations.
        if (appId.isEmpty()) {
            // Keys are tried in order and the first non-empty value wins, e.g. with "appId" empty
            // and "app_id" set, "app_id" is used.
            for (key in APP_ID_KEYS) {
                val value = getParameter(key)?.toString()
                if (!value.isNullOrEmpty()) {
                    appId = value
                    break
                }
            }
        }
    }

    fun applyRemoteData(remoteData: AdConfig, data: MediationInfoData) = updateConfig(remoteData, data)

    private companion object {
        val APP_ID_KEYS = arrayOf("appId", "appid", "AppID", "app_id")
    }
}
