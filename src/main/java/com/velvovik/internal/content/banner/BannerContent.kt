/*
 * Drives a banner view. It loads mediation banner ads through the BaseAdContent flow, places the
 * rendered ad view inside the CASBannerView, and reports load, failure, click and impression
 * events to the view's AdViewListener. The ad size lives in the BannerRequest and can be set from
 * XML attributes. In the layout editor a colored placeholder is shown, and loads only resize it.
 * After a render succeeds, onAdLoaded marks the record as attached, delivers any impression that
 * arrived earlier, and starts the RefreshJob only when the view is actually on screen. Render
 * failures clear the ad and start a new load, while the error paths notify the listener and retry
 * when auto reload allows it.
 */
package com.velvovik.internal.content.banner

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velvovik.internal.InternalLog
import com.velvovik.internal.content.AdContentRecord
import com.velvovik.internal.content.BaseAdContent
import com.velvovik.internal.content.ContentException
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.ErrorReportTask
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationSingleAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView

internal class BannerContent(
    context: Context, val bannerView: CASBannerView, casID: String,
    attrs: AttributeSet?, defStyleAttr: Int
) : BaseAdContent(context, BannerRequest(AdFormat.BANNER, casID)) {

    /**
     * Exceptions from its callbacks are caught and logged at each call site.
     */
    var listener: AdViewListener? = null
    val refresher = RefreshJob(this)

    /**
     * Index of the unit chosen by the last initialized adapter, negative values included.
     * lastValidIndex keeps only the last index of 0 or more, so it survives a fallback to -1.
     */
    var lastAdapterIndex = -1

    @Volatile
    var lastValidIndex = -1

    /**
     * Backed by the BannerRequest, so setting it changes the request object that loads use.
     */
    var adSize: AdSize
        get() = (adRequest as BannerRequest).adSize
        set(value) {
            (adRequest as BannerRequest).adSize = value
        }

    /**
     * Adds the size to the base tag so log lines can tell banners of different sizes apart.
     */
    override val logTag: String
        get() = super.logTag + adSize

    init {
        // Maps the bannerSize attribute. 0 keeps the request's default size, 1 gives smart, 3
        // adaptive in screen, 4 leaderboard and 5 medium rectangle, and any other value gives the
        // standard banner; for example, 2 gives AdSize.BANNER.
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs,
                R.styleable.CASBannerView, defStyleAttr, 0)
            val size = a.getInt(R.styleable.CASBannerView_bannerSize, 0)
            a.recycle()
            if (size != 0) {
                adSize =  when (size) {
                    1 -> AdSize.getSmartBanner(context)
                    4 -> AdSize.LEADERBOARD
                    5 -> AdSize.MEDIUM_RECTANGLE
                    3 -> AdSize.getAdaptiveBannerInScreen(context)
                    else -> AdSize.BANNER
                }
            }
        }
        // In the layout editor no ad is loaded; a placeholder sized to the banner is added
        // instead. An adaptive size is first replaced by BANNER, and that replacement stays in the
        // request.
        if (bannerView.isInEditMode) {
            val textView = TextView(context)
            textView.setBackgroundColor(Color.rgb(0, 196, 147))
            textView.setTextColor(Color.BLACK)
            textView.text = "CAS Banner View"
            textView.gravity = Gravity.CENTER
            if (adSize.isAdaptive) adSize = AdSize.BANNER
            val adSize = adSize.toPixels(context)
            bannerView.addView(textView, adSize.x, adSize.y)
        }
    }

    /**
     * Cancels the refresh job and removes the rendered view before the base destroys the ad. A
     * failure while removing views does not stop the destroy.
     */
    override fun destroyAd(ad: MediationAd) {
        refresher.cancelJob()
        try {
            bannerView.removeAllViews()
        } catch (e: Throwable) {
            InternalLog.log(this, Log.ERROR,
                ": Remove all child views ${Log.getStackTraceString(e)}")
        }
        super.destroyAd(ad)
    }

    override fun onClicked(ad: MediationAd) {
        listener?.onAdViewClicked(bannerView)
    }

    /**
     * A not-ready error drops the bound ad first. If an ad is still bound after that, the load
     * counts as served by it: the retry counter resets and loaded is reported rather than failed.
     */
    override fun onLoadError(error: AdError) {
        if (error.code == AdError.CODE_NOT_READY) clearAd(false)
        if (currentAd == null) notifyViewFailed(error)
        else {
            refresher.retryCount = 0
            notifyViewLoaded()
        }
    }

    fun notifyViewFailed(error: AdError) {
        try {
            listener?.onAdViewFailed(bannerView, error)
        } catch (e: Throwable) {
            InternalLog.log(this, Log.ERROR,
                ": Ad View Failed ${Log.getStackTraceString(e)}")
        }
    }

    fun notifyViewLoaded() {
        try {
            listener?.onAdViewLoaded(bannerView)
        } catch (e: Throwable) {
            InternalLog.log(this, Log.ERROR,
                ": On Ad View Loaded ${Log.getStackTraceString(e)}")
        }
    }

    /**
     * Starts a mode 1 load only when auto reload is on, nothing is loading or loaded, no ad is
     * bound, and there is either a casId or a global manager to take one from. loadAd fills an
     * empty casId from that manager.
     */
    fun retryLoadIfNeeded() {
        if (autoReload && !loading && !loaded && currentAd == null
            && (adRequest.casId.isNotEmpty() || CAS.manager != null)) {
            startLoad(null, 1)
        }
    }

    /**
     * In the editor this resizes the placeholder to the current size and reports loaded without
     * any network load. Outside the editor the base receives null rather than the context
     * argument.
     */
    override fun startLoad(context: Context?, loadMode: Int) {
        if (bannerView.isInEditMode) {
            val childView = bannerView.getChildAt(0)
            if (childView != null) {
                val context = bannerView.context
                childView.layoutParams.width = adSize.widthPixels(context)
                childView.layoutParams.height = adSize.heightPixels(context)
            }
            notifyViewLoaded()
            return
        }
        super.startLoad(null, loadMode)
    }

    override fun onImpressionRecorded(impression: AdContentRecord) {
        // Bit 32 is set only once the ad view is attached. Impressions before that are delivered
        // from onAdLoaded.
        if (impression.eventFlags and 32 == 32) try {
            impressionListener?.onAdImpression(impression)
            listener?.onAdViewPresented(bannerView, impression)
        } catch (e: Throwable) {
            InternalLog.log(this, Log.ERROR,
                ": On Ad View impression ${Log.getStackTraceString(e)}")
        }
    }

    /**
     * Indices are recorded only for initialized adapters; uninitialized ones leave both fields as
     * they were.
     */
    override fun selectLoader(mainAdapter: MainAdAdapter) {
        super.selectLoader(mainAdapter)
        if (!mainAdapter.isInitialized) return
        val index = mainAdapter.unitRequest.unit.index
        lastAdapterIndex = index
        if (index > -1) lastValidIndex = index
    }

    override fun onAdLoaded(ad: MediationAd) {
        if (bannerView == null) {
            try {
                ad.destroy()
            } catch (e: Throwable) {
                InternalLog.log(this, Log.ERROR,
                    ": On Destroy ${Log.getStackTraceString(e)}")
            }
            return clearAd(false)
        }
        refresher.retryCount = 0 // Reset Retry counter to 0 after load success ad
        try {
            // A non-banner ad makes this cast throw, which leads to the render-failure path below.
            ad as MediationBannerAd
            ad.listener = this
            val view = ad.createView(adRequest as BannerRequest, this)
            InternalLog.logView(view)
            try {
                bannerView.removeAllViews()
            } catch (e: Throwable) {
                InternalLog.log(this, Log.ERROR, ": Remove all child ${Log.getStackTraceString(e)}")
            }
            bannerView.addView(view)
            if (view.visibility != View.VISIBLE) view.visibility = View.VISIBLE

            notifyViewLoaded()

            // Setting bit 32 marks the view as attached. If bit 2 is already set, the impression
            // that onImpressionRecorded held back is delivered now.
            impression?.let {
                it.checkAndSetFlag(32)
                if (it.eventFlags and 2 == 2)
                    onImpressionRecorded(it)
            }

            impression?.onShown(ad, this)

            // Refresh and reload start only when the banner is attached and visible in a visible
            // window, and its parent is either shown or not a ViewGroup.
            if (bannerView.parent != null && bannerView.visibility == View.VISIBLE
                && bannerView.windowVisibility == View.VISIBLE
                && (bannerView.parent as? ViewGroup)?.isShown != false) {
                refresher.start(this)
                retryLoadIfNeeded()
            }

            // Dumps the banner's view tree, up to four levels deep, only when logging and debug
            // mode are both on.
            if (Services.isLogEnabled() && CAS.settings.debugMode) {
                val hierarchyBuilder = StringBuilder().append('\n')
                appendViewTree(hierarchyBuilder, bannerView, "", true, 1)
                val hierarchy = hierarchyBuilder.toString()
                InternalLog.log(this, Log.VERBOSE,
                    ": $hierarchy ${Log.getStackTraceString(null)}")
            }
        } catch (e: Throwable) {
            InternalLog.log(this, Log.ERROR,
                ": Render banner ad failed ${Log.getStackTraceString(e)}")

            // The failure is reported in the background with the ad's source and the request
            // format, and then the ad is dropped and a fresh load begins.
            CASHandler.work(ErrorReportTask(16,
                adRequest.casId, ContentException("Render banner ad failed", e),
                ad.sourceId, adRequest.format, 32))

            // Load mode 3 is passed here, while the other reload paths use 1.
            clearAd(false)
            startLoad(null, 3)
        }
    }

    /**
     * Replaces the base show-failure handling. The ad is unbound, the listener gets the error, and
     * a reload starts if the conditions in retryLoadIfNeeded hold.
     */
    override fun onAdError(ad: MediationAd, error: AdError) {
        if (CAS.settings.debugMode) {
            InternalLog.log(this, Log.DEBUG, "> ${AdNetwork.getDisplayName(ad.sourceId)}: Failed: $error")
        }
        clearAd(false)
        notifyViewFailed(error)
        retryLoadIfNeeded()
    }

    override fun loadAd(format: AdFormat) {
        // Calls made while loading or loaded is set are ignored, so one request is in flight at a
        // time.
        if (loading || loaded) {
            if (CAS.settings.debugMode) {
                InternalLog.log(this, Log.DEBUG, ": Loading Ad in progress, " +
                        "please wait for the load response ${Log.getStackTraceString(null)}")
            }
            return
        }
        val active = currentAd
        // An agent ad stays bound but is told its impression is complete before the next load. A
        // single-use ad is not reloaded in place: it is cleared on the main thread, a new load is
        // scheduled, and this call ends.
        if (active is MediationBannerAgent) {
            try {
                active.setActiveAd(false)
                active.impressionComplete()
            } catch (e: Throwable) {
                InternalLog.log(this, Log.WARN, "> " + AdNetwork.getDisplayName(active.sourceId) +
                        ": Impression complete" + ": " + Log.getStackTraceString(e))
            }
        } else if (active is MediationSingleAd) {
            if (CAS.settings.debugMode) {
                InternalLog.log(this, Log.DEBUG, "> " + AdNetwork.getDisplayName(active.sourceId) +
                        ": Single Ad destroy before load new ad")
            }
            CASHandler.main {
                resetBanner(this)
            }
            return
        }
        // An empty casId is filled from the global manager when one exists. The base load then
        // uses the request's own format, not the argument.
        if (adRequest.casId.isEmpty()) {
            val manager = CAS.manager
            if (manager != null) {
                adRequest.casId = manager.managerID
            }
        }
        super.loadAd(adRequest.format)
    }

    /**
     * With keepRequest true the ad stays bound and its view stays in place, so an expired banner
     * remains shown until a new ad replaces it. Only false runs the base clear.
     */
    override fun clearAd(keepRequest: Boolean) {
        if (keepRequest) return
        super.clearAd(false)
    }

    companion object {
        /**
         * Appends one line per view with its class, layout width and height, id name and tag,
         * drawn with tree connectors after the prefix. Width and height fall back to -1, the same
         * value as MATCH_PARENT, when layout params are missing. Depth starts at 1 and no level
         * beyond 4 is printed. Children extend the prefix with a bar, or with spaces when the
         * parent was the last sibling.
         */
        fun appendViewTree(
            builder: StringBuilder, view: View, prefix: String,
            isLast: Boolean, depth: Int
        ) {
            if (depth > 4) return
            val connector = if (isLast) "└── " else "├── "
            val width = view.layoutParams?.width ?: -1
            val height = view.layoutParams?.height ?: -1
            val tag = view.tag?.let { " tag=$it" } ?: ""
            // Ids with no resource entry fall back to the numeric id.
            val id = if (view.id != View.NO_ID) {
                try {
                    " id=" + view.resources.getResourceEntryName(view.id)
                } catch (e: Exception) {
                    " id=${view.id}"
                }
            } else ""
            builder.append(prefix).append(connector)
                .append(view.javaClass.simpleName).append(" (w=").append(width)
                .append(", h=").append(height).append(")")
                .append(id).append(tag).append("\n")
            if (view is ViewGroup && depth < 4) {
                val childPrefix = prefix + if (isLast) "    " else "│   "
                for (i in 0 until view.childCount) {
                    val child = view.getChildAt(i)
                    appendViewTree(builder, child, childPrefix, i == view.childCount - 1, depth + 1)
                }
            }
        }

        /**
         * Clears first, so currentAd no longer holds the single-use ad by the time the scheduled
         * load runs.
         */
        fun resetBanner(banner: BannerContent) {
            banner.clearAd(false)
            banner.scheduleLoadAd()
        }
    }
}
