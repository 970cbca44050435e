package com.velvovik.mediation.core

/**
 * Adapter that can bid on the client side. Once a server-side bid source is built for it, client
 * bidding is disabled.
 */
interface MediationRtbAdapter {
    /**
     * Once true, this adapter no longer bids on the client side.
     */
    var isClientRtbDisabled: Boolean
}
