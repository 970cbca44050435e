/*
 * Wraps one Mintegral campaign as native ad content for the mediation layer: the init block copies
 * text, rating, image and video hints into the content fields, and image-load callbacks decide
 * when the load request is reported successful. Rendering registers the clickable views with the
 * bid handler when one is present, otherwise with the plain handler, and may schedule a job that
 * re-adds the media view on top of its parent if video playback has not started by then. Detaching
 * cancels that job and unregisters the views; destroy releases the media view and both handlers
 * and drops the campaign, which also marks the ad expired.
 */
package com.velvovik.adapters.mintegral

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup

import com.velvovik.internal.CASUtils
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.mbridge.msdk.foundation.entity.CampaignEx
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.OnImageLoadListener
import com.mbridge.msdk.out.OnMBMediaViewListener
import com.mbridge.msdk.widget.MBAdChoice

class MintegralNativeAd(
    ad: Campaign,
    request: MediationNativeAdRequest,
    private var nativeHandler: MBNativeHandler?,
    private var bidNativeHandler: MBBidNativeHandler?
) : MediationNativeAdContent(), OnImageLoadListener,
    OnMBMediaViewListener {

    /**
     * Nulled once success is reported, so later image callbacks do nothing.
     */
    private var request: MediationNativeAdRequest? = request
    private var campaign: Campaign? = ad
    private var mediaView: MBMediaView? = null
    /**
     * Delay in milliseconds before the media view is moved to the front; taken from the request
     * parameter, 500 by default.
     */
    private var restoreMs = request.getIntParameter(
        "native_restore_ms", 500
    )
    private var pendingJob: CASJob? = null
    private val startMuted = request.isStartVideoMuted

    init {
        setHeadline(ad.appName)
        setBody(ad.appDesc)
        setCallToAction(ad.adCall)
        setStarRating(ad.getRating())
        setReviewCount(ad.getNumberRating().toLong())
        setAdLabel(null)

        if (isValidUrl(ad.iconUrl)) setIconUri(Uri.parse(ad.iconUrl))
        if (isValidUrl(ad.imageUrl)) setMediaImageUri(Uri.parse(ad.imageUrl))

        setIcon(ad.getIconDrawable())
        setMediaImage(ad.getBigDrawable())
        // The video flag starts from whether an encoded video URL is present and may be overridden
        // below.
        setHasVideoContent(if (ad is CampaignEx)
            isValidUrl(ad.getVideoUrlEncode()) else false)

        // Default ratio, replaced when a resolution or image size parses; a parsed video
        // resolution forces the video flag on, and a parsed image size, checked only when the
        // resolution fails, forces it off.
        setMediaContentAspectRatio(1.7777778f)
        setMediaContentHeightRequired(0)
        if (ad is CampaignEx) {
            if (parseAspectRatio(ad.getVideoResolution())) {
                setHasVideoContent(true)
            } else {
                if (parseAspectRatio(ad.getImageSize())) setHasVideoContent(false)
            }
        }
    }

    /**
     * Example: "1280x720" sets 1280/720, about 1.778, and returns true; "1280" or "axb" leaves the
     * ratio unchanged and returns false, the latter through the caught NumberFormatException.
     */
    private fun parseAspectRatio(ratio: String?): Boolean {
        try {
            if (!ratio.isNullOrEmpty()) {
                val split = ratio.split('x')
                if (split.size == 2) {
                    setMediaContentAspectRatio(split[0].toFloat() / split[1].toFloat())
                    return true
                }
            }
        } catch (ignored: Throwable) {
        }
        return false
    }

    private fun isValidUrl(url: String?): Boolean {
        return !url.isNullOrBlank() && url != "null"
    }

    override fun createAdChoicesContentView(context: Context): View? {
        val ad = campaign
        return if (ad == null) null
        else MBAdChoice(context).apply {
            setCampaign(ad)
        }
    }

    /**
     * Creates the media view once and reuses it; sound is on unless the request starts video
     * muted, and this object receives its redirection, fullscreen and video callbacks.
     */
    override fun createMediaContentView(context: Context): View? {
        val ad = campaign
        if (mediaView == null && ad != null) {
            mediaView = MBMediaView(context).apply {
                setVideoSoundOnOff(!startMuted)
                setOnMediaViewListener(this@MintegralNativeAd)
                setAllowVideoRefresh(false)
                setNativeAd(ad)
            }
        }
        return mediaView
    }

    /**
     * Listeners are cleared before each handler is released; nulling campaign makes isExpired true
     * and sends later image callbacks down the lost-ad path.
     */
    override fun destroy() {
        super.destroy()
        mediaView?.destory()
        mediaView = null
        bidNativeHandler?.let {
            it.setAdListener(null)
            it.bidRelease()
            bidNativeHandler = null
        }
        nativeHandler?.let {
            it.setAdListener(null)
            it.release()
            nativeHandler = null
        }
        campaign = null
    }

    override fun isExpired(): Boolean {
        return super.isExpired() || campaign == null
    }

    /**
     * A failed image load goes through loadSuccess with a format that matches no branch, so the
     * request still succeeds with whatever assets are already set.
     */
    override fun loadError(msg: String?) {
        loadSuccess(null, 100)
    }

    override fun loadSuccess(drawable: Drawable?, format: Int) {
        val request = request ?: return
        val ad = campaign
        if (ad == null) {
            request.onFailure(AdError(AdError.CODE_INTERNAL_ERROR, "Loaded ad is lost"))
        } else {
            // Format 2 sets the icon and, when a media image URI exists without a drawable, starts
            // the big image load with this listener and waits for that callback before reporting;
            // format 3 sets the media image.
            when (format) {
                2 -> {
                    setIcon(ad.iconDrawable)
                    if (mediaImageUri != null && mediaImage == null) {
                        ad.loadImageUrlAsyncWithBlock(this)
                        return
                    }
                }
                3 -> setMediaImage(ad.bigDrawable)
            }
            request.onSuccess(this)
            this.request = null
        }
    }

    /**
     * Unregisters from both handlers since either may hold the views; skipped after destroy.
     */
    override fun onDetachFromView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews
    ) {
        pendingJob?.cancelJob()
        pendingJob = null
        val ad = campaign ?: return
        bidNativeHandler?.unregisterView(null, assets.clickableViews, ad)
        nativeHandler?.unregisterView(null, assets.clickableViews, ad)
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        // Rendering after destroy throws, since there is no campaign to register.
        val ad = campaign ?: throw UnsupportedOperationException()
        // If video has not started within restoreMs, the media view is re-added on top;
        // onVideoStart and onDetachFromView cancel this job.
        if (mediaView != null && hasVideoContent) {
            pendingJob = CASHandler.main(restoreMs) {
                bringMediaViewToFront()
            }
        }
        val registerViews = assets.clickableViews
        val bidHandler = bidNativeHandler
        // The bid handler takes precedence; the plain handler is used only when no bid handler is
        // present.
        if (bidHandler != null) {
            bidHandler.registerView(
                view, registerViews, ad
            )
        } else {
            nativeHandler?.registerView(
                view, registerViews, ad
            )
        }
    }

    override fun onExitFullscreen() {}

    override fun onEnterFullscreen() {}

    override fun onFinishRedirection(campaign: Campaign?, url: String?) {}

    override fun onStartRedirection(campaign: Campaign?, url: String?) {}

    override fun onRedirectionFailed(campaign: Campaign?, url: String?) {}

    override fun onVideoAdClicked(campaign: Campaign?) {
        listener?.onAdClicked(this)
    }

    override fun onVideoStart() {
        val listener = listener
        if (listener != null && CAS.settings.debugMode) {
            CASUtils.print(listener, Log.DEBUG, ": On Video Start ${Log.getStackTraceString(null)}")
        }
        pendingJob?.cancelJob()
        pendingJob = null
    }

    companion object {
        /**
         * Removing and re-adding the view makes it the parent's last child, which is drawn above
         * its siblings.
         */
        private fun MintegralNativeAd.bringMediaViewToFront() {
            pendingJob = null
            val view = mediaView
            if (view != null) {
                (view.parent as? ViewGroup)?.let {
                    it.removeView(view)
                    it.addView(view)
                }
            }
        }
    }
}
