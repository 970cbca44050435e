/*
 * Adapts a Unity Ads banner to the mediation banner agent. A request moves to the main thread,
 * builds a BannerView sized from the size id, tags the load with a fresh random identifier and
 * starts loading. The banner's listener callbacks become the base class's loaded, clicked, failed
 * and revenue events. The view field is the only shared state, and both failure and disposal
 * destroy it on the main thread and then clear it.
 */
package com.velvovik.adapters.unity

import com.velvovik.mediation.MediationBannerAgent
import com.cleversolutions.ads.AdError
import com.unity3d.ads.UnityAdsLoadOptions
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import java.util.UUID

class UBannerAgent(placement: String) : MediationBannerAgent(placement),
    BannerView.IListener {

    private var view: BannerView? = null

    init {
        setWaitForPayments(true)
    }

    override fun requestAd() = requestMainThread()

    override fun onRequestMainThread() {
        // Size id 2 is the medium rectangle, 1 the leaderboard, anything else the standard banner
        val bannerSize = when (getSizeId()) {
            2 -> UnityBannerSize(300, 250)
            1 -> UnityBannerSize.leaderboard
            else -> UnityBannerSize.standard
        }
        val bannerView = BannerView(findActivity(), getPlacementId(), bannerSize)
        view = bannerView
        bannerView.listener = this
        // The identifier is stored as the creative identifier first and then read back into the
        // load options, so the load and the agent carry the same value.
        val creativeId = UUID.randomUUID().toString()
        setCreativeIdentifier(creativeId)
        val options = UnityAdsLoadOptions()
        options.objectId = getCreativeIdentifier()
        bannerView.load(options)
    }

    override fun onDestroyMainThread(view: Any) {
        super.onDestroyMainThread(view)
        // Only a BannerView gets destroyed here; any other view gets just the base handling.
        if (view is BannerView) view.destroy()
    }

    override fun disposeAd() {
        super.disposeAd()
        // The view is read before it is cleared, because clearing it first would leave the banner
        // alive.
        destroyMainThread(getView())
        setView(null)
    }

    override fun getView(): BannerView? {
        return view
    }

    fun setView(view: BannerView?) {
        this.view = view
    }

    override fun onBannerLoaded(bannerView: BannerView?) {
        onAdLoaded()
    }

    override fun onBannerClick(bannerView: BannerView?) {
        onAdClicked()
    }

    override fun onBannerFailedToLoad(bannerView: BannerView?, errorInfo: BannerErrorInfo?) {
        // The failed view is dropped, so the next request builds a new one.
        destroyMainThread(getView())
        setView(null)
        // A missing error info is reported as an internal error with a generic message, while
        // NO_FILL is reported by its code with no message.
        if (errorInfo == null) {
            onAdFailedToLoad("Unknown error", AdError.CODE_INTERNAL_ERROR)
        } else if (errorInfo.errorCode == BannerErrorCode.NO_FILL) {
            onAdFailedToLoad(AdError.CODE_NO_FILL)
        } else {
            onAdFailedToLoad(errorInfo.errorMessage, AdError.CODE_INTERNAL_ERROR)
        }
    }

    override fun onBannerShown(bannerAdView: BannerView?) {
        // Revenue is reported when the banner is shown, not when it loads.
        onAdRevenuePaid()
    }

    override fun onBannerLeftApplication(bannerView: BannerView?) {
    }

}
