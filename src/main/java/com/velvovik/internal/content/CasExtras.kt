package com.velvovik.internal.content

import com.velvovik.internal.mediation.MediationConstants

/**
 * The extras the library puts on a loaded ad: the request's custom values, the unit label, the
 * ad system ("cas") and the network the ad came from.
 */
internal class CasExtras(
    params: HashMap<String, Any?>?,
    @JvmField val label: String,
    @JvmField val adSystem: String,
    @JvmField val source: MediationConstants
) : AdRequestBaseParent(null) {

    init {
        // The given map is assigned as is, so later changes to it show through getParameter. A
        // null map leaves customParams null until setParameter makes one.
        if (params != null) customParams = params
    }

    /**
     * The network of the ad, whose configuration holds its remote settings.
     */
    val mediation: MediationConstants
        get() = source
}
