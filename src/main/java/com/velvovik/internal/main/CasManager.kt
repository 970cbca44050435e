package com.velvovik.internal.main

import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.mediation.MediationConstants
import com.velvovik.internal.mediation.NetworkMediationInfo
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.LastPageAdContent
import java.util.concurrent.ConcurrentHashMap

/**
 * The main adapters of the managers by their ID, and the state the managers share.
 */
internal object CasManager {

    /**
     * Keyed by manager ID; entries are only added, by getOrCreateAdapter, and never removed here.
     */
    private val adapters = ConcurrentHashMap<String, MainAdAdapter>()

    /** Content of the last page ad, shared by every manager. */
    @Volatile
    var lastPageAdContent: LastPageAdContent? = null

    /** The ID of the manager that loads now. */
    @Volatile
    var currentCasId: String? = null

    /** True when medium rectangles use their own "mrec_" unit keys. */
    @Volatile
    var mrecMode = false

    /** True when medium rectangles share the banner unit keys (no "mrec" suffix). */
    @Volatile
    var mrecShared = false

    /** The unit info of the main adapter itself. */
    val defaultInfo: NetworkMediationInfo by lazy { NetworkMediationInfo(MediationConstants.defaultNetwork) }

    /** The unit of a load that waits for the main adapter. */
    val pendingUnit: NetworkMediationInfo by lazy { NetworkMediationInfo(MediationConstants.defaultNetwork, "Pending") }

    /** The main adapter of [casId], null when no manager has that ID. */
    @JvmStatic
    fun getAdapter(casId: String): MainAdAdapter? = adapters[casId]

    /**
     * These aliases only look up; unlike the create aliases below, they never make an adapter.
     */
    @JvmStatic
    fun findAdapter(casId: String): MainAdAdapter? = getAdapter(casId)

    @JvmStatic
    fun findBaseAdapter(casId: String): MainAdAdapter? = getAdapter(casId)

    @JvmStatic
    fun getMainAdapter(casId: String): MainAdAdapter? = getAdapter(casId)

    /** The main adapter of [casId], created on first use. */
    @JvmStatic
    fun getOrCreateAdapter(casId: String): MainAdAdapter {
        // Lock-free path for an ID whose adapter already exists.
        adapters[casId]?.let { return it }
        // Kotlin's getOrPut on a concurrent map may run its lambda twice under a race, and the
        // constructor registers the adapter, so the lock makes it run once per ID.
        synchronized(adapters) {
            return adapters.getOrPut(casId) { MainAdAdapter(casId) }
        }
    }

    /**
     * These aliases create the adapter when the ID has none, like getOrCreateAdapter.
     */
    @JvmStatic
    fun requireAdapter(casId: String): MainAdAdapter = getOrCreateAdapter(casId)

    @JvmStatic
    fun adapterForCas(casId: String): MainAdAdapter = getOrCreateAdapter(casId)

    @JvmStatic
    fun getMainAdapterAt(casId: String): MainAdAdapter = getOrCreateAdapter(casId)

    @JvmStatic
    fun getManager(casId: String): MainAdAdapter = getOrCreateAdapter(casId)

    /** Any main adapter, e.g. for events outside a load. */
    @JvmStatic
    fun anyAdapter(): MainAdAdapter? = adapters.values.firstOrNull()

    /** A new request of [format] for the manager [casId]. */
    @JvmStatic
    fun createRequest(format: AdFormat, casId: String): NativeAdRequest = NativeAdRequest(format, casId)

    /**
     * Same as createRequest.
     */
    @JvmStatic
    fun createNativeRequest(format: AdFormat, casId: String): NativeAdRequest = createRequest(format, casId)
}
