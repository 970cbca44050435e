/*
 * Adapts a mediation native ad to the public NativeAdContent type. Asset getters forward to the
 * wrapped content, and the init block makes this wrapper the content's listener, so mediation
 * events arrive here. Click, impression and show-failure events update the shared AdContentRecord
 * first. The public callbacks are then posted to the main thread via CASHandler.main, which
 * catches and logs any exception they throw. destroy() and onAdFailedToShow share the
 * checkAndSetFlag(2) gate before calling releaseAd. destroy() also unbinds the view held in
 * viewHolder, and finalize() logs an error if the listener was never cleared.
 */
package com.velvovik.internal.content.nativead

import android.app.Activity
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import com.velvovik.internal.CallbackRef
import com.velvovik.internal.InternalLog
import com.velvovik.internal.content.AdContentRecord
import com.velvovik.internal.services.Services
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS

internal class NativeAdContentWrapper(
    ad: MediationNativeAdContent,
    val callback: NativeAdContentCallback,
    val impression: AdContentRecord,
    val loadIndex: Int
) : NativeAdContent(), MediationAdListener {

    private val content = ad

    /**
     * Holds a reference to the CASNativeView this content was bound to; destroy() reads it back to
     * unbind the renderer.
     */
    val viewHolder = CallbackRef(null)

    init {
        // Because registration happens in init, events can arrive as soon as the wrapper exists;
        // finalize() compares the listener against this to detect a missing destroy().
        ad.setListener(this)
    }

    private var impressionListener: OnAdImpressionListener? = null

    override val logTag: String
        get() = AdFormat.NATIVE.label

    override val contentInfo: AdContentInfo
        get() = impression

    override val contextService: ContextService
        get() = Services.contextService

    override var onImpressionListener: OnAdImpressionListener?
        get() = impressionListener
        set(value) {
            this.impressionListener = value
        }

    override val price: String?
        get() = content.price

    override val reviewCount: String?
        get() = content.reviewCount

    override val starRating: Double?
        get() = content.starRating

    override val store: String?
        get() = content.store

    override val headline: String?
        get() = content.headline

    override val advertiser: String?
        get() = content.advertiser

    override val body: String?
        get() = content.body

    override val callToAction: String?
        get() = content.callToAction

    override val adLabel: String
        get() = content.adLabel

    override val icon: Drawable?
        get() = content.icon

    override val iconUri: Uri?
        get() = content.iconUri

    override val mediaImage: Drawable?
        get() = content.mediaImage

    override val mediaImageUri: Uri?
        get() = content.mediaImageUri

    override val mediaContentAspectRatio: Float
        get() = content.mediaContentAspectRatio

    override val hasVideoContent: Boolean
        get() = content.hasVideoContent

    override val hasImageContent: Boolean
        get() = content.hasImageContent

    override fun isExpired(): Boolean {
        return content.isExpired()
    }

    override fun destroy() {
        // Release goes through the same checkAndSetFlag(2) gate as onAdFailedToShow, so both paths
        // share one release decision for this record.
        if (!impression.checkAndSetFlag(2)) {
            Services.adService.releaseAd(content)
        }
        val cacheView = viewHolder.ref?.get() as CASNativeView?
        if (cacheView != null) {
            // The reference is cleared before unbinding, so a repeated destroy() finds null and
            // skips the unbind.
            viewHolder.ref = null
            cacheView.renderer.unbind(cacheView, content)
        }
        content.destroy()
        // Clearing the listener last stops further events reaching this wrapper and makes the
        // identity check in finalize() false.
        content.setListener(null)
    }

    // Warns when the ad is collected while this wrapper is still its listener, i.e. destroy() was never called.
    fun finalize() {
        if (content.getListener() === this) {
            InternalLog.log(
                Services,
                Log.ERROR,
                "> ${if (content == null) "x" else AdNetwork.getDisplayName(content.sourceId)}: Native ad was released from memory without being destroyed. Please call destroy() for each loaded ad."
            )
        }
    }

    override fun onAdClicked(ad: MediationAd) {
        // The record is updated synchronously on the calling thread; only the public callback is
        // deferred to the main thread.
        impression.onClick(ad, this)
        CASHandler.main {
            try {
                callback.onNativeAdClicked(this, impression)
            } catch (e: Throwable) {
                InternalLog.log(this, Log.ERROR, ": On Ad Clicked " + Log.getStackTraceString(e))
            }
        }
    }

    override fun onAdImpression(ad: MediationAd) {
        // When the record's onRevenueUpdate returns false, no impression listener call is posted.
        if (!impression.onRevenueUpdate(ad, this)) return
        // Skips posting when nobody listens, but the posted block still re-reads the field because
        // it may be cleared before the block runs.
        if (impressionListener == null) return
        CASHandler.main {
            try {
                impressionListener?.onAdImpression(impression)
            } catch (e: Throwable) {
                InternalLog.log(this, Log.ERROR, ": On Ad Impression " + Log.getStackTraceString(e))
            }
        }
    }

    override fun onAdShowed(ad: MediationAd) {
        impression.onShown(ad, this)
    }

    override fun onAdDismissed(ad: MediationAd) = Unit

    override fun onUserEarnedReward(ad: MediationAd) = Unit

    /**
     * Expiry is reported as a show failure with AdError.EXPIRED, so it also reaches the public
     * failure callback and the release gate.
     */
    override fun onAdExpired(ad: MediationAd) = onAdFailedToShow(ad, AdError.EXPIRED)

    override fun onAdFailedToShow(ad: MediationAd, error: AdError) {
        if (CAS.settings.debugMode) {
            InternalLog.log(this, Log.DEBUG, "> ${AdNetwork.getDisplayName(ad.sourceId)}: Show Failed: $error")
        }
        CASHandler.main {
            try {
                callback.onNativeAdFailedToShow(this, error)
            } catch (e: Throwable) {
                InternalLog.log(this, Log.ERROR, ": On Ad Failed To Show " + Log.getStackTraceString(e))
            }
        }
        // This runs right after posting, so the ad may be released before the posted callback
        // executes on the main thread.
        if (!impression.checkAndSetFlag(2)) {
            Services.adService.releaseAd(ad)
        }
    }

    override fun requireUIContext(ad: MediationAd): Activity? {
        // Without a foreground activity, the failure is reported with CODE_NOT_FOREGROUND, which
        // posts the failure callback and may release the ad, and null is returned.
        return Services.contextService.activityOrNull ?: run {
            onAdFailedToShow(ad, AdError(AdError.CODE_NOT_FOREGROUND))
            null
        }
    }
}
