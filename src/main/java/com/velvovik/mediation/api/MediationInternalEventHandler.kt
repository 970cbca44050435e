package com.velvovik.mediation.api

/**
 * Receives unit events of a mediation flow: 1 from bidding, 2 from the waterfall.
 */
fun interface MediationInternalEventHandler {
    /**
     * event tells which flow sent the unit: 1 for bidding, 2 for waterfall.
     */
    fun onEvent(unit: MediationInternalEventUnit, event: Int)
}
