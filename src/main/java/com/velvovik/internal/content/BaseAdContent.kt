/*
 * Keeps the single mediation ad bound to an ad slot and routes that ad's callbacks back into the
 * loader. A loaded ad is bound through bindAd, which makes this object its listener and builds its
 * AdContentRecord before publishing it in currentAd. clearAd unbinds the ad at once and destroys
 * it on the main thread. Show, impression, click, failure and expiry callbacks update the record
 * when one exists, then move to the main thread through the companion helpers, which call the
 * hooks subclasses implement. Auto reload state and load starts come from AbstractAdLoader.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.content.Context
import android.util.Log

import com.velvovik.internal.InternalLog
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.content.screen.RewardedScreenAd
import com.velvovik.internal.services.ErrorReportTask
import com.velvovik.internal.services.Services
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS

internal abstract class BaseAdContent(context: Context?, request: NativeAdRequest) :
    AbstractAdLoader(context, request), MediationAdListener {

    /**
     * Read from callback threads as well as the loading thread, so it is volatile; null means no
     * ad is bound.
     */
    @Volatile
    @JvmField
    var currentAd: MediationAd? = null

    /**
     * Replaced by each bindAd and not reset by clearAd, so it can outlive the ad in currentAd.
     */
    @JvmField
    var impression: AdContentRecord? = null

    @JvmField
    var impressionListener: OnAdImpressionListener? = null

    final override val contextService: ContextService
        get() = Services.contextService

    /**
     * Returns the activity only while it is neither finishing nor destroyed. Otherwise it reports
     * a not-foreground show failure for the ad and returns null, so callers just stop on null.
     */
    final override fun requireUIContext(ad: MediationAd): Activity? {
        val activity = Services.contextService.activityOrNull
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            return activity
        }
        onAdFailedToShow(ad, AdError(AdError.CODE_NOT_FOREGROUND))
        return null
    }

    fun bindAd(ad: MediationAd) {
        ad.listener = this
        // Rewarded content forces the request format before the record copies it, so the record
        // carries REWARDED.
        if (this is RewardedScreenAd) adRequest.format = AdFormat.REWARDED
        impression = AdContentRecord(ad, adRequest.format, adRequest.casId,
            adRequest.elapsedMillis(), impressionExtras)
        // Bound last, so an ad seen as available always has its record.
        currentAd = ad
    }

    /**
     * Binds an ad taken from the mediation's cache; the same as [bindAd].
     */
    fun applyAd(ad: MediationAd) = bindAd(ad)

    /**
     * Does nothing when the state is unchanged. Turning it off cancels any pending reload job;
     * turning it on with no ad bound starts a mode 1 load right away.
     */
    fun changeAutoReload(enabled: Boolean) {
        if (autoReload == enabled) return
        autoReload = enabled
        if (!enabled) {
            reloadJob?.cancelJob()
            reloadJob = null
        }
        if (enabled && currentAd == null) startLoad(null, 1)
    }

    /**
     * Errors thrown by the ad's own destroy are logged and kept from reaching the caller.
     */
    open fun destroyAd(ad: MediationAd) {
        try {
            ad.destroy()
        } catch (e: Throwable) {
            InternalLog.log(this, Log.ERROR,
                ": On Destroy ad ${Log.getStackTraceString(e)}")
        }
    }

    abstract fun onImpressionRecorded(impression: AdContentRecord)

    override fun onAdShowed(ad: MediationAd) {
        impression?.onShown(ad, this)
    }

    /**
     * Acts only when the record accepts the revenue update. If bit 1 of the event flags is still
     * unset, the show is reported first through onAdShowed, and then the impression hook runs on
     * the main thread. For example, flags 0 give onShown and then the notification, while flags 1
     * go straight to the notification.
     */
    final override fun onAdImpression(ad: MediationAd) {
        val impression = impression ?: return
        if (impression.onRevenueUpdate(ad, this)) {
            if (impression.eventFlags and 1 != 1) {
                onAdShowed(ad)
            }
            CASHandler.main {
                notifyImpression(this@BaseAdContent, impression)
            }
        }
    }

    /**
     * The click is recorded on the calling thread, while the subclass hook runs later on the main
     * thread.
     */
    final override fun onAdClicked(ad: MediationAd) {
        impression?.onClick(ad, this)
        CASHandler.main {
            notifyAdClicked(this@BaseAdContent, ad)
        }
    }

    abstract fun onClicked(ad: MediationAd)

    /**
     * Default unused callback.
     */
    override fun onUserEarnedReward(ad: MediationAd) {}

    /**
     * Default unused callback.
     */
    override fun onAdDismissed(ad: MediationAd) {}

    /**
     * Updates the record's event flags and queues an error report on a worker only for internal
     * errors. The subclass error handling then runs on the main thread even when no record exists.
     */
    final override fun onAdFailedToShow(ad: MediationAd, error: AdError) {
        impression?.let {
            it.eventFlags = 19
            if (error.code == AdError.CODE_INTERNAL_ERROR) {
                CASHandler.work(ErrorReportTask(128,
                    it.casId, error, it.getSourceId(), it.getFormat(), null))
            }
        }
        CASHandler.main {
            reportAdError(this@BaseAdContent, ad, error)
        }
    }

    final override fun onAdExpired(ad: MediationAd) {
        CASHandler.main {
            notifyAdExpired(this@BaseAdContent, ad)
        }
    }

    /**
     * Runs on the main thread. An expiry for an ad that is no longer bound is ignored, and while a
     * load is running the ad is left in place. Otherwise clearAd(true) is called (the banner
     * override keeps the ad bound on true), and then either a mode 1 load starts or an EXPIRED
     * failure is posted.
     */
    fun handleAdExpired(ad: MediationAd) {
        if (currentAd != ad) return
        InternalLog.log(this, Log.WARN,
            "> ${AdNetwork.getDisplayName(ad.sourceId)}: Ad Expired")
        if (loading) return
        clearAd(true)
        if (autoReload) startLoad(null, 1)
        else postFailure(AdError.EXPIRED)
    }

    /**
     * By default this defers to handleShowFailed; BannerContent overrides it to clear the ad and
     * retry instead.
     */
    open fun onAdError(ad: MediationAd, error: AdError) = handleShowFailed(ad, error)

    /**
     * Handles a failed show of [ad]; the same as [onAdError].
     */
    abstract fun handleShowFailed(ad: MediationAd, error: AdError)

    /**
     * The same as [changeAutoReload].
     */
    fun setAutoLoad(enabled: Boolean) = changeAutoReload(enabled)

    /**
     * Turns auto reload on or off and, when on with no ad bound, starts a load; called when the
     * format is enabled.
     */
    fun activate(autoLoad: Boolean) = changeAutoReload(autoLoad)

    /**
     * The report flags of the load event: the load mode of the load that got the ad.
     */
    open val impressionExtras: Int
        get() = loadMode

    /**
     * Bids go straight to the base without being bound. A backfill ad with negative CPM never
     * replaces a bound ad with positive CPM, and the base is told the bound ad succeeded instead.
     * For example, with a bound ad at 1.5, a new ad at -1 is skipped while one at 0.8 replaces it.
     * A repeated success for the same ad does not rebind it.
     */
    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        if (ad is MediationAdBid) return super.onAdLoadSuccess(request, ad)
        val activeAd = currentAd
        if (activeAd != null && ad.costPerMille < 0 && activeAd.costPerMille > 0) {
            if (CAS.settings.debugMode) InternalLog.log(this, Log.DEBUG,
                "> ${AdNetwork.getDisplayName(ad.sourceId)}: Skip back fill ad as live ad is applied")
            return super.onAdLoadSuccess(request, activeAd)
        }
        if (currentAd != ad) {
            clearAd(false)
            bindAd(ad)
        }
        super.onAdLoadSuccess(request, ad)
    }

    /**
     * Forgets the loader even when nothing is bound. The ad is unbound immediately so readers see
     * it gone, while its destroy waits for the main thread. Subclasses decide what keepRequest
     * means.
     */
    open fun clearAd(keepRequest: Boolean) {
        loader = null
        val ad = currentAd ?: return
        currentAd = null
        CASHandler.main {
            destroyAdOnMain(this@BaseAdContent, ad)
        }
    }

    companion object {
        fun destroyAdOnMain(content: BaseAdContent, ad: MediationAd) {
            content.destroyAd(ad)
        }

        fun notifyAdClicked(content: BaseAdContent, ad: MediationAd) {
            try {
                content.onClicked(ad)
            } catch (e: Throwable) {
                InternalLog.log(content, Log.ERROR,
                    ": On Ad Clicked ${Log.getStackTraceString(e)}")
            }
        }

        fun notifyAdExpired(content: BaseAdContent, ad: MediationAd) {
            try {
                content.handleAdExpired(ad)
            } catch (e: Throwable) {
                InternalLog.log(content, Log.ERROR,
                    ": On Ad Expired ${Log.getStackTraceString(e)}")
            }
        }

        fun reportAdError(content: BaseAdContent, ad: MediationAd, error: AdError) {
            content.onAdError(ad, error)
        }

        fun notifyImpression(content: BaseAdContent, impression: AdContentRecord) {
            try {
                content.onImpressionRecorded(impression)
            } catch (e: Throwable) {
                InternalLog.log(content, Log.ERROR,
                    ": On Ad Impression ${Log.getStackTraceString(e)}")
            }
        }
    }
}
