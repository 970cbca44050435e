package com.velvovik.internal.main

import com.velvovik.internal.services.AdEvent

/**
 * A new bid event of type [type] (17 request, 18 loaded, 19 won, 20 lost) for the network
 * [unit], from the manager that loads now; null when events are off.
 */
internal fun trackBid(type: Int, unit: Any?): AdEvent? {
    // Falls back to any manager's adapter when no load is current or the current ID has no adapter
    // yet.
    val adapter = CasManager.currentCasId?.let { CasManager.getAdapter(it) } ?: CasManager.anyAdapter()
    return adapter?.bidSet?.createEvent(type)?.apply { setNetwork(unit) }
}
