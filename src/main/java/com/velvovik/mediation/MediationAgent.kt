package com.velvovik.mediation

import android.app.Activity
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationParameters
import com.velvovik.mediation.core.MediationScreenAd

/**
 * Plain base of one ad object of an adapter. A subclass loads in requestAd() and shows in
 * showAd(activity), and reports with the onAd... methods; the base keeps the ad's fields and
 * passes each event to the request or to the listener.
 */
abstract class MediationAgent : MediationScreenAd, MediationAdLoaderWork {

    override var sourceId: Int = 33
    override var sourceName: String? = null
    override var unitId: String = ""
    override var creativeId: String? = null
    override var costPerMille: Double = 0.0
    override var revenuePrecision: Int = 0
    override var extras: MediationParameters? = null
    override var listener: MediationAdListener? = null

    /**
     * Set when the network reports the ad expired; cleared when a new load begins.
     */
    @JvmField
    var fieldExpired = false

    /**
     * Epoch milliseconds after which the ad counts as expired; 0 for never.
     */
    var expiresAt = 0L

    /**
     * The request being loaded, null once the load has been answered.
     */
    var request: MediationAdUnitRequest? = null
        private set

    /**
     * Expired when the network flagged it or expiresAt is past. With expiresAt 0, only the flag
     * counts.
     */
    override val isExpired: Boolean
        get() = fieldExpired || (expiresAt > 0L && expiresAt < System.currentTimeMillis())

    final override fun loadAd(request: MediationAdUnitRequest) {
        // The request is stored before requestAd() so that an answer given synchronously inside
        // requestAd() still finds it. The expired flag resets for the new ad.
        this.request = request
        fieldExpired = false
        // A unitId set by the subclass is kept. Only an empty one takes the request's unitId.
        if (unitId.isEmpty()) unitId = request.unitId
        requestAd()
    }

    /**
     * Starts loading the ad of [request]; answer with onAdLoaded() or onAdFailedToLoad(error).
     */
    protected abstract fun requestAd()

    /**
     * Shows the ad over activity; report with onAdShown(), onAdClicked(), onAdCompleted(),
     * onAdClosed() or onAdFailedToShow(error).
     */
    protected abstract fun showAd(activity: Activity)

    override fun showScreen(listener: MediationAdListener) {
        this.listener = listener
        // With no activity, requireUIContext has already reported the failed show, so nothing more
        // is done here.
        val activity = listener.requireUIContext(this) ?: return
        showAd(activity)
    }

    fun onAdLoaded() {
        // The request is cleared before it is answered, so it gets one answer only. A later
        // onAdLoaded or onAdFailedToLoad, or one after destroy(), is ignored.
        val current = request ?: return
        request = null
        current.onSuccess(this)
    }

    fun onAdFailedToLoad(error: AdError) {
        // Same one-answer rule as onAdLoaded.
        val current = request ?: return
        request = null
        current.onFailure(error)
    }

    /**
     * The ad is on screen; this also counts the impression.
     */
    fun onAdShown() {
        // Events before showScreen has set a listener, or after destroy(), are dropped. Shown and
        // impression are sent in that order.
        listener?.let {
            it.onAdShowed(this)
            it.onAdImpression(this)
        }
    }

    fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    /**
     * The user earned the reward of a rewarded ad.
     */
    fun onAdCompleted() {
        listener?.onUserEarnedReward(this)
    }

    fun onAdClosed() {
        listener?.onAdDismissed(this)
    }

    fun onAdFailedToShow(error: AdError) {
        listener?.onAdFailedToShow(this, error)
    }

    fun onAdExpired() {
        // The flag is set even with no listener, so isExpired turns true either way.
        fieldExpired = true
        listener?.onAdExpired(this)
    }

    override fun destroy() {
        // After this, load answers and show events are ignored.
        request = null
        listener = null
    }
}
