/*
 * Keeps a banner request's size, numeric size id and ad format consistent with each other. Setting
 * adSize snaps the value to the closest standard size, stores an id from 0 to 3 and, unless the
 * request is native, derives the format from the size. bindRequest copies the size and id from
 * another banner request without running that setter. allowsRequest accepts only banner requests
 * whose size is equal to this one. The init block picks the starting id and size from the format.
 */
package com.velvovik.internal.content.banner

import android.view.ViewGroup
import com.velvovik.internal.InternalLog
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize

internal open class BannerRequest(
    format: AdFormat, casId: String
) : NativeAdRequest(format, casId), MediationBannerAdRequest {

    /**
     * Id values are 0 for BANNER, 1 for LEADERBOARD, 2 for MEDIUM_RECTANGLE and 3 for any other
     * closest size.
     */
    final override var adSizeId: Int = 0
        private set

    // Backing value, assigned directly where the setter side effects must be skipped
    private var currentSize: AdSize

    final override var adSize: AdSize
        get() = currentSize
        set(value) {
            // Assigning an equal size returns early, so the id and format keep their current
            // values.
            if (currentSize == value) return
            currentSize = value
            // Example: if findClosestSize() returns LEADERBOARD, the id becomes 1 and the format
            // becomes BANNER unless the size is inline.
            value.findClosestSize().let {
                adSizeId = when (it) {
                    AdSize.BANNER -> 0
                    AdSize.LEADERBOARD -> 1
                    AdSize.MEDIUM_RECTANGLE -> 2
                    else -> 3
                }
            }
            // Native keeps its format whatever the size. isInline is checked before the id, so an
            // inline size closest to MEDIUM_RECTANGLE still gets INLINE_BANNER.
            if (format != AdFormat.NATIVE) {
                format = when {
                    value.isInline -> AdFormat.INLINE_BANNER
                    adSizeId == 2 -> AdFormat.MEDIUM_RECTANGLE
                    else -> AdFormat.BANNER
                }
            }
        }

    final override fun createAdLayout(): ViewGroup.LayoutParams {
        return InternalLog.createLayout(adSize, context, adSizeId)
    }

    final override fun createAdaptiveAdLayout(): ViewGroup.LayoutParams {
        return InternalLog.createAdaptiveLayout(adSize, context)
    }

    final override fun onSuccess(ad: MediationBannerAd) {
        onAdLoaded(null, ad)
    }

    final override fun bindRequest(request: MediationAdUnitRequest) {
        super.bindRequest(request)
        if (request is MediationBannerAdRequest) {
            // Writes the backing field directly, so the bound size does not recompute the format.
            currentSize = request.adSize
            adSizeId = request.adSizeId
        }
    }

    final override fun allowsRequest(request: AdContentRequest): Boolean {
        return request is MediationBannerAdRequest && request.adSize == adSize
    }

    init {
        adSizeId = when (format) {
            AdFormat.MEDIUM_RECTANGLE, AdFormat.NATIVE -> 2
            else -> 0
        }
        // The size is derived from the id set just above, so these two assignments must stay in
        // this order.
        currentSize = if (adSizeId == 2) AdSize.MEDIUM_RECTANGLE else AdSize.BANNER
    }
}
