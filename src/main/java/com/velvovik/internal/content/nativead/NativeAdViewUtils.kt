/*
 * Extension helpers for native ad views hide empty text assets, read CASMediaView size limits from
 * XML and place a network's media view inside a CASMediaView. bindMediaContent sets the
 * container's visibility from the renderer's ad size and from whether the content yields a view.
 * When it does, it fills the container with that view.
 */
package com.velvovik.internal.content.nativead

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.velvovik.internal.InternalLog
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.android.R
import com.velvovik.sdk.nativead.CASMediaView
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdAssetViews

abstract class NativeAdViewUtils {
    companion object {

        @JvmStatic
        fun TextView.setTextOrHide(text: String?) {
            if (hasOnClickListeners()) setOnClickListener(null)
            setText(text)
            setVisibility(if (text.isNullOrEmpty()) View.GONE else View.VISIBLE)
        }

        @JvmStatic
        fun CASMediaView.initFromAttributes(context: Context, attrs: AttributeSet?) {
            val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.CASMediaView, 0, 0)
            try {
                maxWidth = typedArray.getDimensionPixelSize(R.styleable.CASMediaView_maxWidth, Int.MAX_VALUE)
                maxHeight = typedArray.getDimensionPixelSize(R.styleable.CASMediaView_maxHeight, Int.MAX_VALUE)
            } finally {
                // Recycling in finally returns the TypedArray even when reading a dimension
                // throws.
                typedArray.recycle()
            }

            // Only in the layout editor preview, a colored placeholder label fills the view, since
            // no ad content exists there.
            if (isInEditMode) {
                val placeholder = TextView(context)
                placeholder.setBackgroundColor(Color.rgb(0, 196, 147))
                placeholder.setTextColor(Color.BLACK)
                placeholder.setText("CAS Media View")
                placeholder.gravity = Gravity.CENTER
                addView(placeholder, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }

        @JvmStatic
        fun CASMediaView.bindMediaContent(content: MediationNativeAdContent, holder: NativeAdAssetViews) {
            // Old children are removed before any early return, so a hidden media view never keeps
            // a previous ad's content.
            removeAllViews()
            if (holder is CASNativeView) {
                val adSize = holder.renderer.adSize
                if (adSize != null) {
                    // For example, an ad size 100 high with a required media height of 120 hides
                    // the view and skips creating content.
                    if (adSize.height < content.mediaContentHeightRequired) {
                        visibility = View.GONE
                        return
                    }
                    // For ad sizes taller than 300, CENTER_CROP fills the width while other scale
                    // types wrap it; assigning layoutParams back applies the change.
                    if (adSize.height > 300) {
                        layoutParams?.apply {
                            width = if (imageScaleType == ImageView.ScaleType.CENTER_CROP) {
                                ViewGroup.LayoutParams.MATCH_PARENT
                            } else {
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            }
                            layoutParams = this
                        }
                    }
                }
            }

            val view = content.createMediaContentView(context)
            // If the network supplies no media view, the container stays GONE; in debug mode the
            // message is logged through the content's listener when one is set.
            if (view == null) {
                visibility = View.GONE
                if (Services.isDebugMode()) {
                    val adLog = content.getListener()
                    if (adLog != null) {
                        InternalLog.log(adLog, Log.INFO, ": MediaContentView is null " + Log.getStackTraceString(null))
                    }
                }
            } else {
                InternalLog.logView(view)
                // The container takes the content's aspect ratio, and an image view inherits the
                // container's scale type before being added at full size.
                aspectRatio = content.mediaContentAspectRatio
                if (view is ImageView) {
                    view.scaleType = imageScaleType
                }

                val layoutParam = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                addView(view, layoutParam)
                visibility = View.VISIBLE
            }
        }

    }
}
