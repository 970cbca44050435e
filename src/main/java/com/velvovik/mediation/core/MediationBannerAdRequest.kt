package com.velvovik.mediation.core

import com.cleversolutions.ads.AdSize

/**
 * Request for a banner of a given size.
 */
interface MediationBannerAdRequest : MediationAdUnitRequest {
    /**
     * The size asked for. adSizeId tells whether it is adaptive, inline or thin.
     */
    val adSize: AdSize

    /**
     * 0 standard, 1 adaptive, 2 inline, 3 thin.
     */
    val adSizeId: Int
}
