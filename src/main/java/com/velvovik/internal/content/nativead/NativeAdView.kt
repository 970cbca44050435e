/*
 * Hosts a mediated native ad inside a caller's CASNativeView. A FrameLayout container holds a
 * layout chosen by size, and the parent's slot views are filled from the ad's fields. updateAdSize
 * picks and inflates the layout and reassigns the parent's headline, body, icon, media and other
 * slots. setContent or bindAd then detaches any previous ad, fills those slots and places the
 * AdChoices view. Rendering and impression reporting happen in trackView, which runs at most once
 * per bind: the trackingSuppressed gate opens only at the end of bindAd and closes again on entry
 * to trackView, which runs from bindAd when the parent is already in a window and otherwise from
 * attachView.
 */
package com.velvovik.internal.content.nativead

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.ImageLoader
import com.velvovik.internal.InternalLog
import com.velvovik.internal.content.ContentException
import com.velvovik.internal.services.Services
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.CASChoicesView
import com.velvovik.sdk.nativead.CASMediaView
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdStarRating
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.squareup.picasso.Picasso
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

/**
 * Keeps per-view state across rebinds: the current ad, its wrapper, the last applied size and the
 * tracking gate; logTag names it in InternalLog output.
 */
internal class NativeAdView(context: Context) : DebugUnit {

    override val logTag: String
        get() = "Native Ad View"

    /**
     * Receives the inflated layout and any AdChoices view created here, and is handed to the ad's
     * onRenderedInView and onDetachFromView alongside the parent.
     */
    val container = FrameLayout(context)

    /**
     * Ad currently bound; set in bindAd, and cleared by setContent with a non-wrapper value or by
     * detachAd for the same instance.
     */
    var nativeAd: MediationNativeAdContent? = null
        private set

    var content: NativeAdContentWrapper? = null
        private set

    /**
     * Last size applied by updateAdSize; createLayoutParams reads it to turn WRAP_CONTENT into
     * pixels, and while it is null WRAP_CONTENT is kept as is.
     */
    var adSize: AdSize? = null

    /**
     * Gate for trackView: true until bindAd finishes, and set back to true as soon as trackView
     * passes it, so a bound ad is rendered and reported shown no more than once.
     */
    private var trackingSuppressed = true

    /**
     * Replaces the shown content; a null, or a content that is not a NativeAdContentWrapper,
     * clears both content and nativeAd without calling detachAd on the old ad.
     */
    fun setContent(parent: CASNativeView, adContent: NativeAdContent?) {
        // Blocks tracking while the swap is in progress; only bindAd reopens it.
        trackingSuppressed = true
        val lastAd = this.content
        if (lastAd != null) {
            val viewHolder = lastAd.viewHolder
            // The wrapper's view holder keeps a weak reference set by trackView, so this finds the
            // view the last content was rendered into, if it is still alive.
            val lastView = viewHolder.view?.get() as CASNativeView?
            if (lastView != null) {
                // Clearing the reference first means this stored view is handed to the renderer's
                // detachAd only once, even if setContent is called again.
                viewHolder.view = null
                lastView.renderer.detachAd(lastView, lastAd.content)
            }
        }

        val content = adContent as? NativeAdContentWrapper
        if (content == null) {
            this.content = null
            nativeAd = null
        } else {
            this.content = content
            bindAd(parent, content.content, content.loadIndex)
        }
    }

    /**
     * Binds one mediated ad to the parent: detaches the previous ad, clears click listeners, makes
     * the container the parent's child, fills the slot views, places AdChoices and media, then
     * tracks if the parent is attached.
     */
    fun bindAd(parent: CASNativeView, newAd: MediationNativeAdContent, loadLevel: Int) {
        // detachAd only acts when the given ad is the current one, so this ends the previous ad's
        // view binding before nativeAd is overwritten.
        nativeAd?.let { detachAd(parent, it) }
        nativeAd = newAd

        // Drops click listeners on the parent and on every clickable view so none set before this
        // bind remains.
        if (parent.hasOnClickListeners()) {
            parent.setOnClickListener(null)
        }
        for (clickable in parent.clickableViews) {
            if (clickable.hasOnClickListeners()) {
                clickable.setOnClickListener(null)
            }
        }

        // When the container is not already the parent's child, the parent is emptied and relaid
        // out, and the container is passed to InternalLog.detachFromParent before addView.
        if (container.parent != parent) {
            parent.removeAllViewsInLayout()
            parent.requestLayout()
            parent.addView(container.apply {
                InternalLog.detachFromParent(this)
            })
        }

        // Each present text slot gets the matching ad field through setTextOrHide; absent slots
        // are skipped.
        parent.headlineView?.let { NativeAdViewUtils.setTextOrHide(it, newAd.headline)}
        parent.bodyView?.let { NativeAdViewUtils.setTextOrHide(it, newAd.body)}
        parent.callToActionView?.let { NativeAdViewUtils.setTextOrHide(it, newAd.callToAction)}
        parent.advertiserView?.let { NativeAdViewUtils.setTextOrHide(it, newAd.advertiser)}
        parent.storeView?.let { NativeAdViewUtils.setTextOrHide(it, newAd.store)}
        parent.priceView?.let { NativeAdViewUtils.setTextOrHide(it, newAd.price)}
        parent.adLabelView?.let { NativeAdViewUtils.setTextOrHide(it, newAd.adLabel)}
        parent.reviewCountView?.let { NativeAdViewUtils.setTextOrHide(it, newAd.reviewCount)}

        parent.iconView?.let { icon ->
            if (icon.contentDescription == null) icon.contentDescription = "Ads icon"
            // Cancels any Picasso load still pending for this ImageView so an older request cannot
            // land on it; done only on the main thread, and a shared Picasso instance is built and
            // cached in Services on first use.
            try {
                if (CASHandler.isMainThread()) {
                    val picasso = Services.picasso
                        ?: Picasso.Builder(Services.contextService.application.applicationContext).build()
                            .also { Services.picasso = it }
                    picasso.cancelRequest(icon)
                }
            } catch (e: Throwable) {
                ErrorLogger.log(e, StringBuilder(": Failed to cancel load image "), Services, Log.ERROR)
            }
            // A ready drawable wins over a URI; with neither, or with Uri.EMPTY, the icon is
            // hidden. Setting the drawable first also clears the old image when it is null.
            val drawable = newAd.icon
            icon.setImageDrawable(drawable)
            if (drawable != null) {
                icon.visibility = View.VISIBLE
            } else {
                val uri = newAd.iconUri
                if (uri == null || uri == Uri.EMPTY) {
                    icon.visibility = View.GONE
                } else {
                    icon.visibility = View.VISIBLE
                    ImageLoader.load(uri, icon)
                }
            }
        }

        // If the parent has no AdChoices slot, a new CASChoicesView is created, stored on the
        // parent and added to the container.
        val choicesView = parent.adChoicesView ?: CASChoicesView(parent.context).also {
            parent.adChoicesView = it
            container.addView(it)
        }
        // Corner by loadLevel: 0 top-left, 2 bottom-right, 3 bottom-left, and 1 or any other value
        // top-right.
        choicesView.setGravity(
            when (loadLevel) {
                0 -> Gravity.TOP or Gravity.LEFT
                2 -> Gravity.BOTTOM or Gravity.RIGHT
                3 -> Gravity.BOTTOM or Gravity.LEFT
                else -> Gravity.TOP or Gravity.RIGHT
            }
        )
        // The view is emptied on every bind; it is made visible only when the ad returns content,
        // otherwise its visibility stays as it was. Failures are logged and binding continues.
        try {
            choicesView.removeAllViews()
            val content = newAd.createAdChoicesContentView(choicesView.context)
            if (content != null) {
                InternalLog.detachFromParent(content)
                choicesView.addView(content)
                choicesView.visibility = View.VISIBLE
            }
        } catch (e: Throwable) {
            ErrorLogger.log(e, StringBuilder(": Create Ad Choices Content View "), Services, Log.ERROR)
        }

        // Media binding errors are logged so the rest of the ad still binds.
        parent.mediaView?.let { mediaView ->
            try {
                NativeAdViewUtils.bindMediaContent(mediaView, newAd, parent)
            } catch (e: Throwable) {
                ErrorLogger.log(e, StringBuilder(": Create Ad Media View "), Services, Log.ERROR)
            }
        }

        val starRating = newAd.starRating
        val rendererSize = parent.renderer.adSize
        // Only for renderer sizes under 50 in height does the body divider follow the body: hidden
        // when the body is null or empty, shown otherwise.
        if (rendererSize != null && rendererSize.height < 50) {
            parent.findViewById<View>(R.id.cas_native_body_divider)?.visibility =
                if (newAd.body.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        parent.starRatingView?.let { rating ->
            if (starRating == null || starRating < 3.0) {
                rating.visibility = View.GONE
            } else {
                rating.visibility = View.VISIBLE
                if (rating is NativeAdStarRating) {
                    rating.setRating(starRating)
                } else if (rating is RatingBar) {
                    rating.rating = starRating.toFloat()
                } else if (rating is TextView) {
                    rating.text = String.format("%.1f", (starRating * 10).roundToInt() / 10.0)
                }
            }
        }

        // Reopens tracking only after all slots are filled; if the parent is not yet in a window,
        // attachView does the tracking later.
        trackingSuppressed = false
        if (parent.isAttachedToWindow) {
            trackView(parent)
        }
    }

    /**
     * Called with the native view; trackView returns at once unless a bind has finished and not
     * been tracked yet.
     */
    fun attachView(view: CASNativeView) {
        trackView(view)
        // Schedules markSelected through CASHandler.main with a 2000 argument; markSelected sets
        // the view's selected state.
        CASHandler.main(2000) { markSelected(view) }
        if (!view.isHardwareAccelerated) InternalLog.log(
            this,
            Log.WARN,
            ": Attached to non-hardware accelerated window: some native ad views require hardware accelerated Activities to render properly. " +
                Log.getStackTraceString(null)
        )
    }

    /**
     * Renders the current ad into the view and reports it shown. Each early return leaves the gate
     * closed, so an expired ad, a lost listener or a failed render is not retried until the next
     * bindAd.
     */
    fun trackView(view: CASNativeView) {
        if (trackingSuppressed) return
        trackingSuppressed = true

        val adObject = nativeAd ?: return
        val listener = adObject.listener ?: run {
            InternalLog.log(
                this,
                Log.WARN,
                "> " + AdNetwork.getDisplayName(adObject.sourceId) +
                    ": Track Native Ad View skipped with mediation ad listener lost"
            )
            return
        }
        // An expired ad is reported to its listener as expired and is not rendered.
        if (adObject.isExpired) {
            listener.onAdExpired(adObject)
            return
        }

        try {
            adObject.onRenderedInView(view, container, view, listener)
            // Stored so setContent can later find this view and detach the content from it.
            content?.viewHolder?.view = WeakReference(view)
        } catch (_: UnsupportedOperationException) {
            listener.onAdFailedToShow(adObject, AdError(AdError.CODE_INTERNAL_ERROR, "The ad may have already been destroyed"))
            return
        } catch (e: Throwable) {
            listener.onAdFailedToShow(adObject, ContentException(e.message
                ?: "The Native ad render failed", e))
            return
        }

        // After rendering, the container must hang under some view: with no parent it goes into
        // the view's first child if that is a ViewGroup, else into the view itself; when another
        // group holds it, that group's background is made transparent.
        val adParent = container.parent as? ViewGroup
        if (adParent == null) {
            (view.getChildAt(0) as? ViewGroup)?.addView(container)
                ?: view.addView(container)
        } else if (adParent !== view) {
            adParent.setBackgroundColor(Color.TRANSPARENT)
        }

        listener.onAdShowed(adObject)
    }

    /**
     * Detaches only when ad is the bound one; nativeAd is cleared before onDetachFromView, so it
     * stays cleared even if that call throws, and the error is only logged.
     */
    fun detachAd(parent: CASNativeView, ad: MediationNativeAdContent) {
        try {
            if (nativeAd === ad) {
                nativeAd = null
                ad.onDetachFromView(parent, container, parent)
            }
        } catch (e: Throwable) {
            InternalLog.log(this, Log.ERROR, ": Detach from view error " + Log.getStackTraceString(e))
        }
    }

    fun attachContainer(parent: CASNativeView) {
        parent.addView(container)
    }

    /**
     * Builds the container's params from the parent's: a WRAP_CONTENT side becomes the ad size in
     * pixels (or stays WRAP_CONTENT with no size), any other value becomes MATCH_PARENT, and null
     * params give MATCH_PARENT on both sides.
     */
    fun createLayoutParams(params: ViewGroup.LayoutParams?): FrameLayout.LayoutParams {
        return if (params != null) {
            val targetWidth = if (params.width == FrameLayout.LayoutParams.WRAP_CONTENT) {
                adSize?.widthPixels(container.context) ?: params.width
            } else FrameLayout.LayoutParams.MATCH_PARENT

            val targetHeight = if (params.height == FrameLayout.LayoutParams.WRAP_CONTENT) {
                adSize?.heightPixels(container.context) ?: params.height
            } else FrameLayout.LayoutParams.MATCH_PARENT

            FrameLayout.LayoutParams(targetWidth, targetHeight)
        } else FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
    }

    /**
     * Rebuilds the layout for a new size; an equal size returns at once, so the inflation and
     * restyling below run only on change.
     */
    fun updateAdSize(parent: CASNativeView, adSize: AdSize) {
        if (this.adSize == adSize) return
        this.adSize = adSize

        val parentParams = parent.layoutParams
        val oldAdView = parent.getChildAt(0)
        if (oldAdView !== container && oldAdView != null) {
            oldAdView.layoutParams = createLayoutParams(parentParams)
        }
        container.layoutParams = createLayoutParams(parentParams)

        // Height picks the level: under 50 is 3, 50 to 89 is 0, 90 to 199 is 1, 200 or more is 2.
        // For example 60 gives 0 and 250 gives 2.
        val layoutLevel = when {
            adSize.height < 50 -> 3
            adSize.height < 90 -> 0
            adSize.height < 200 -> 1
            else -> 2
        }

        // Levels 0 and 1 share the banner layout. Level 2 is fullscreen only when large enough for
        // its orientation: 360x640 gives portrait fullscreen and 640x360 landscape, while 300x250
        // is landscape but under 500 wide, so it gets the mrec layout.
        val layoutId = when (layoutLevel) {
            1 -> R.layout.cas_native_ad_banner_view
            2 -> {
                val isPortrait = adSize.height >= adSize.width
                if (isPortrait && adSize.width >= 350 && adSize.height >= 500)
                    R.layout.cas_native_ad_fullscreen_portrait
                else if (!isPortrait && adSize.width >= 500 && adSize.height >= 350)
                    R.layout.cas_native_ad_fullscreen_landscape
                else R.layout.cas_native_ad_mrec_view
            }
            3 -> R.layout.cas_native_ad_small_view
            else -> R.layout.cas_native_ad_banner_view
        }

        // Removes every child of the parent, the container included; inflate then attaches the
        // chosen layout into the container.
        parent.removeAllViews()
        LayoutInflater.from(parent.context).inflate(layoutId, container, true)

        // Each slot on the parent is reassigned by id lookup, so a slot whose id is not found
        // becomes null.
        parent.adChoicesView = parent.findViewById(R.id.cas_native_ad_choices)
        parent.headlineView = parent.findViewById(R.id.cas_native_headline)
        parent.bodyView = parent.findViewById(R.id.cas_native_body)
        parent.callToActionView = parent.findViewById(R.id.cas_native_cta)
        // Clears any tint so the blue rounded rectangle shows; the radius is 20 dp rounded to
        // whole pixels, e.g. density 2.75 gives 55.5, truncated to 55.
        parent.callToActionView?.backgroundTintList = null
        parent.callToActionView?.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.rgb(66, 133, 244))
            cornerRadius = (20 * parent.context.resources.displayMetrics.density + 0.5f).toInt().toFloat()
        }
        parent.priceView = parent.findViewById(R.id.cas_native_price)
        parent.adLabelView = parent.findViewById(R.id.cas_native_ad_badge)
        parent.advertiserView = parent.findViewById(R.id.cas_native_advertiser)
        parent.storeView = parent.findViewById(R.id.cas_native_store)
        parent.iconView = parent.findViewById(R.id.cas_native_icon)
        parent.mediaView = parent.findViewById(R.id.cas_native_media_content)
        parent.starRatingView = parent.findViewById(R.id.cas_native_rating)
        // A TextView rating gets a blue-tinted star as its left drawable; if the drawable is
        // missing, null is passed and the left drawable is cleared.
        if (parent.starRatingView is TextView) {
            ContextCompat.getDrawable(parent.context, R.drawable.cas_star)?.apply {
                setTint(Color.rgb(66, 133, 244))
            }.let {
                (parent.starRatingView as TextView).setCompoundDrawablesWithIntrinsicBounds(
                    it,
                    null,
                    null,
                    null
                )
            }
        }
        parent.reviewCountView = parent.findViewById(R.id.cas_native_reviews)

        val bgCardLayout = parent.findViewById<LinearLayout>(R.id.cas_bg_card_liner_layout)

        // Fullscreen layouts get a dark background, and the portrait one also a translucent
        // rounded card; all other layouts get white with a 1 dp blue outline around the ad label.
        when (layoutId) {
            R.layout.cas_native_ad_fullscreen_portrait, R.layout.cas_native_ad_fullscreen_landscape ->  {
                parent.setBackgroundColor(Color.rgb(50, 50, 50))

                if (layoutId == R.layout.cas_native_ad_fullscreen_portrait) {
                    bgCardLayout.background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        setColor(Color.argb(30, 131, 131, 131))
                        cornerRadius = (18 * parent.context.resources.displayMetrics.density + 0.5f).toInt().toFloat()
                        setStroke(
                            (1 * parent.context.resources.displayMetrics.density + 0.5f).toInt(),
                            Color.argb(120, 158, 158, 158)
                        )
                    }
                }
            }

            else -> {
                parent.setBackgroundColor(Color.WHITE)
                parent.adLabelView?.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(Color.TRANSPARENT)
                    cornerRadius = (2 * parent.context.resources.displayMetrics.density + 0.5f).toInt().toFloat()
                    setStroke(
                        (1 * parent.context.resources.displayMetrics.density + 0.5f).toInt(),
                        Color.rgb(66, 133, 244)
                    )
                }
            }
        }

        // For all non-fullscreen levels, media is center-cropped and the icon width is set to the
        // ad height in pixels.
        if (layoutLevel != 2) {
            parent.mediaView?.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
            parent.iconView?.apply {
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                val iconParams = layoutParams
                iconParams.width = adSize.heightPixels(parent.context)
                layoutParams = iconParams
            }
            // Levels 0 and 3 set 9 sp only on the label, advertiser, store and review count. Level
            // 1 uses 17 for those plus price, body and CTA, 20 for the headline, and caps the CTA
            // at 160 dp wide.
            var baseTextSize = 9f
            if (layoutLevel == 1) {
                baseTextSize = 17f
                parent.headlineView?.setTextSize(20f)
                parent.priceView?.setTextSize(baseTextSize)
                parent.bodyView?.setTextSize(baseTextSize)
                parent.callToActionView?.apply {
                    setTextSize(baseTextSize)
                    maxWidth = (parent.context.resources.displayMetrics.density * 160f + 0.5f).toInt()
                }
            }
            parent.adLabelView?.setTextSize(baseTextSize)
            parent.advertiserView?.setTextSize(baseTextSize)
            parent.storeView?.setTextSize(baseTextSize)
            parent.reviewCountView?.setTextSize(baseTextSize)
        }
    }

    private companion object {
        fun markSelected(view: CASNativeView) {
            view.isSelected = true
        }
    }
}
