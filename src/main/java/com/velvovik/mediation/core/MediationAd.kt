package com.velvovik.mediation.core

import com.velvovik.mediation.api.MediationAdListener

/**
 * A loaded ad of one network: its price, identity and the listener that hears its events.
 */
interface MediationAd {
    /**
     * Network id of the ad; 33 means "take it from the request".
     */
    var sourceId: Int

    /**
     * Network name when the ad knows it, else null.
     */
    val sourceName: String?

    var unitId: String

    /**
     * BiddingUnit copies it from the loaded agent only while it is still null.
     */
    var creativeId: String?

    /**
     * Price per thousand impressions in USD. Negative marks a back-fill ad.
     */
    var costPerMille: Double

    /**
     * 0 unknown, 1 precise (bid), 2 floor, 3 estimated.
     */
    var revenuePrecision: Int

    var extras: MediationParameters?

    var listener: MediationAdListener?

    val isExpired: Boolean

    /**
     * BiddingUnit calls this on its loaded ad after a lost bid or on its own destroy.
     */
    fun destroy()
}
