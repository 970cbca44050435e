package com.velvovik.internal.content

import com.velvovik.mediation.api.MediationAdLoadCallback

/**
 * The weakly held load callback; the same thing as [AdContentRequest.getLoadCallback] and
 * [AdContentRequest.setLoadCallback].
 */
internal var AdContentRequest.loadCallback: MediationAdLoadCallback?
    get() = getLoadCallback()
    set(value) {
        // This writes through setLoadCallback, so reading the property can give null once the
        // callback is no longer held.
        setLoadCallback(value)
    }

/**
 * The bid markup the request loads; the same thing as [AdContentRequest.bidResponse].
 */
internal var AdContentRequest.bid: String?
    get() = bidResponse
    set(value) {
        // This writes the same bidResponse, so both names always agree.
        bidResponse = value
    }
