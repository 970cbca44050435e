package com.velvovik.mediation.core

/**
 * Ad unit request whose unit id, floor, bid and network may be changed, as by a bid source.
 */
interface MediationMutableAdUnitRequest : MediationAdUnitRequest {
    override var unitId: String

    override var floor: Double

    /**
     * Setting null turns the request back into a waterfall load.
     */
    override var bidResponse: String?

    /**
     * Points the request at the network with this id.
     */
    fun setSourceId(sourceId: Int)
}
