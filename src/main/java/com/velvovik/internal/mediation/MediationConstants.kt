package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.InternalLog
import com.velvovik.internal.content.InitRequest
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationAdapterBase
import com.cleversolutions.ads.android.CAS

/**
 * One ad network: its id in the network table, its kind, its name and its adapter, which is found
 * by class name ([NoAdapter] when the class is absent).
 */
internal class MediationConstants(
    /** The kind of the network: the id for known networks, 30 for DSP and 32 for custom ones. */
    val type: Int,
    /** The index of the network in [adapters]. */
    val id: Int,
    /** The network name, as the configuration's "net" field writes it. */
    val name: String
) {

    /** The adapter once resolved; [NoAdapter] when its class is absent or disabled. */
    @Volatile
    var adapter: MediationAdapterBase? = null

    /** Simple name of the adapter class. */
    val adapterName: String
        get() = name + "Adapter"

    /** Full name of the adapter class that an app hands in for this network. */
    val adapterClassName: String
        get() = "com.velvovik.adapters." + name.lowercase() + "." + adapterName

    /** The adapter version the library expects, which is its own version. */
    val adapterVersion: String
        get() = CAS.getSDKVersion()

    /** The network kind, as the adapter configuration's networkId reads it. */
    val networkId: Int
        get() = type

    val code: Int
        get() = type

    val level: Int
        get() = type

    /** The network's settings: the configuration of its adapter. */
    @get:JvmName("settingsConfig")
    val settings: AdapterConfig
        get() = parameters()

    /**
     * The adapter of the network, looked up by [adapterClassName] on first use and kept. An absent
     * class gives [NoAdapter], logged when [logMissing] is set.
     */
    fun resolveAdapter(logMissing: Boolean): MediationAdapterBase {
        // Lock-free path once the adapter is resolved.
        adapter?.let { return it }
        // One lock for all networks; the check is repeated inside so an adapter class is
        // instantiated at most once.
        synchronized(lock) {
            adapter?.let { return it }
            val created = newAdapter(logMissing)
            adapter = created
            return created
        }
    }

    /**
     * These aliases only resolve, so the first call's logMissing decides whether an absent class
     * is ever logged.
     */
    fun getAdapter(logMissing: Boolean): MediationAdapterBase = resolveAdapter(logMissing)

    fun adapter(logMissing: Boolean): MediationAdapterBase = resolveAdapter(logMissing)

    fun createAdapter(logMissing: Boolean): MediationAdapterBase = resolveAdapter(logMissing)

    private fun newAdapter(logMissing: Boolean): MediationAdapterBase {
        val instance = try {
            // Needs a no-argument constructor; a missing class, a failing constructor or a class
            // that isn't a MediationAdapterBase all give NoAdapter.
            Class.forName(adapterClassName).getDeclaredConstructor().newInstance() as MediationAdapterBase
        } catch (e: Throwable) {
            if (logMissing && CAS.settings.debugMode) {
                InternalLog.log(
                    Services, Log.DEBUG,
                    ": $adapterClassName not found for $name ${Log.getStackTraceString(null)}"
                )
            }
            // NoAdapter is stored like any adapter, so an absent class is looked up only once and
            // never retried.
            return NoAdapter
        }
        (instance.config as? InitRequest)?.setAdapter(type, instance)
        return instance
    }

    /** The configuration of the network's adapter (of [NoAdapter] when it has none). */
    fun parameters(): AdapterConfig = resolveAdapter(false).config

    /**
     * Resolves the adapter first, without logging an absent class.
     */
    fun getSettings(): AdapterConfig = parameters()

    fun networkName(): String = name

    fun network(): String = networkName()

    fun getNetworkName(): String = networkName()

    fun getNetName(): String = networkName()

    override fun toString(): String = name

    companion object {
        @JvmField
        val lock = Any()

        /** Kinds of the networks the library knows by id; the others are named Network<id>. */
        private val knownNames = mapOf(
            0 to "AdMob", 1 to "Vungle", 2 to "Kidoz", 3 to "Chartboost", 4 to "Unity",
            5 to "Max", 6 to "IronSource", 8 to "Adm", 9 to "Mintegral", 10 to "InMobi",
            13 to "Endless", 15 to "Yandex", 16 to "Yango", 24 to "Pangle", 25 to "Yso",
            26 to "Prado", 27 to "Maticoo", 30 to "DSPExchange", 31 to "LastPage",
            32 to "Custom", 33 to "Default"
        )

        /** Every network by id: the known ones first, custom ones are added by the configuration. */
        @JvmField
        val adapters: MutableList<MediationConstants?> = MutableList(34) {
            // Ids 0 to 33 with type equal to id; an id without a known name is named after itself,
            // e.g. 7 becomes Network7.
            MediationConstants(it, it, knownNames[it] ?: "Network$it")
        }

        val networks: MutableList<MediationConstants?>
            get() = adapters

        /**
         * Throws when the entry at [id] is null or [id] is beyond the list.
         */
        private fun known(id: Int): MediationConstants = adapters[id]!!

        val admob: MediationConstants get() = known(0)
        val max: MediationConstants get() = known(5)
        val ironSource: MediationConstants get() = known(6)
        val endless: MediationConstants get() = known(13)
        /**
         * Id 29 has no known name, so this entry is named Network29.
         */
        val network29: MediationConstants get() = known(29)
        val pages: MediationConstants get() = known(31)
        val defaultNetwork: MediationConstants get() = known(33)

        /** The registry that looks networks up. */
        val defaults: AdapterRegistry
            get() = AdapterRegistry
    }
}
