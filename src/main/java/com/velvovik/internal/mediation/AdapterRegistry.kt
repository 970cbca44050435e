package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.ConfigParser
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.InternalLog
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.android.CAS
import org.json.JSONArray
import org.json.JSONObject

internal object AdapterRegistry {

    /**
     * Update all initialized adapters by a new mute sounds value.
     */
    fun setMuteSounds(value: Boolean) {
        for (network in MediationConstants.networks) {
            network?.adapter?.let {
                // Failures are caught per adapter so one adapter can't block the update of the
                // others.
                try {
                    if (it.isInitialized) it.onMuteAdSoundsChanged(value)
                } catch (t: Throwable) {
                    InternalLog.log(it, Log.WARN, ": Update mute sounds " + Log.getStackTraceString(t))
                }
            }
        }
    }

    val defaultAdapter: MediationConstants
        get() = MediationConstants.defaultNetwork

    /**
     * Get instance of adapter by index in network Enum.
     * @return [defaultAdapter] if no network exists at the index.
     */
    fun getAdapterByIndex(networkIndex: Int): MediationConstants {
        return MediationConstants.networks.getOrNull(networkIndex) ?: defaultAdapter
    }

    fun getSource(networkIndex: Int): MediationConstants = getAdapterByIndex(networkIndex)

    /**
     * Get instance of adapter by network name.
     * @return null if no registered network has the name.
     */
    fun getAdapterByName(name: String): MediationConstants? {
        return MediationConstants.adapters.find { it?.networkName() == name }
    }

    /**
     * Get instance of adapter by the "id" of the unit config.
     *
     * An unknown id with network "AdMob" gets a new **DSPExchange** network.
     *
     * Any other unknown id gets the registered network of the same name,
     * otherwise a new **Custom** network that is cached by the id.
     */
    fun getAdapterFromJson(json: JSONObject): MediationConstants {
        when (val adapterId = json.optInt("id", -1)) {
            // These ids always resolve to fixed networks, before the lock is taken and without the
            // cache.
            14, 53 -> return defaultAdapter
            29 -> return MediationConstants.network29
            else -> synchronized(MediationConstants.lock) {
                // The lookup and the insert share the lock, so concurrent callers with the same
                // unknown id get one cached network.
                return MediationConstants.adapters.getOrNull(adapterId) ?: run {
                    val tag = json.opt("net")?.toString()
                    val adapter = if (tag == "AdMob") {
                        MediationConstants(
                            30, adapterId,
                            "DSPExchange"
                        )
                    } else {
                        // A registered network with the same name is returned from the method
                        // directly and is never cached under this id.
                        tag?.let(::getAdapterByName)
                            ?.let { return it }

                        MediationConstants(
                            32, adapterId,
                            tag ?: "Custom"
                        )
                    }
                    // An id below zero (a missing "id" gives -1) is not cached, so each such call
                    // builds a new network. The list is padded with nulls so the position equals
                    // the id: size 3 with id 5 adds slots 3, 4 and 5, then fills slot 5.
                    if (adapterId >= 0) {
                        while (MediationConstants.adapters.size <= adapterId) {
                            MediationConstants.adapters.add(null)
                        }
                        MediationConstants.adapters[adapterId] = adapter
                    }
                    return adapter
                }
            }
        }
    }

    /**
     * Disable adapters list if filtered dependency was not linked.
     * @param classNames adapters class names
     * @param disabledBy filter name which has disabled the adapters
     */
    @JvmStatic
    fun disableAdapters(classNames: List<String>, disabledBy: String) {
        synchronized(MediationConstants.lock) {
            for (className in classNames) {
                // Only the first matching network is disabled per class name; a name that matches
                // nothing changes nothing.
                val network = MediationConstants.adapters.find {
                    if (it == null) return@find false
                    if (it.adapterName == className
                        || it.adapterClassName == className
                    ) {
                        if (CAS.settings.debugMode) InternalLog.log(
                            Services, Log.DEBUG,
                            ": " + it.adapterName + " Adapter disabled by " + disabledBy + " "
                                    + Log.getStackTraceString(null)
                        )
                        return@find true
                    }
                    false
                }
                network?.adapter = NoAdapter
            }
        }
    }

    internal fun configureAdapters(array: JSONArray?) {
        // Options are cleared first so entries from an earlier config never survive; a null array
        // leaves every adapter with no options.
        synchronized(MediationConstants.lock) {
            for (network in MediationConstants.networks) {
                network?.adapter?.config?.options = null
            }
        }
        if (array == null) return
        val netCount = array.length()
        for (i in 0 until netCount) {
            // Each entry is guarded on its own, so one bad entry doesn't stop the rest.
            try {
                val configuration = array.optJSONObject(i) ?: continue
                val networkId = configuration.optInt("id", -1)
                // An id outside the network list falls back to the default adapter.
                val adapter = getAdapterByIndex(networkId).resolveAdapter(false)
                if (adapter == NoAdapter) continue
                synchronized(adapter.config.optionsLock) {
                    val optionsMap = adapter.config.options
                    // A map that already exists, such as one from an earlier entry with the same
                    // id, gets the new keys merged in lowercase.
                    if (optionsMap != null) {
                        val keys = configuration.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            optionsMap[key.lowercase()] = configuration[key]
                        }
                    } else {
                        adapter.config.options = ConfigParser.toMap(configuration)
                    }
                }
            } catch (t: Throwable) {
                ErrorLogger.log(t, StringBuilder(": Configure adapter "), Services, Log.ERROR)
            }
        }
    }

    internal fun postMuteSounds(value: Boolean) {
        // Runs the update on the CAS handler instead of the calling thread.
        CASHandler.post { setMuteSounds(value) }
    }

}
