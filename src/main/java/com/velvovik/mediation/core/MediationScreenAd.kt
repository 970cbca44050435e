package com.velvovik.mediation.core

import com.velvovik.mediation.api.MediationAdListener

/**
 * A fullscreen ad (interstitial, rewarded, app open). showScreen presents it and reports shown,
 * impression, click, reward, dismiss or show failure to listener.
 */
interface MediationScreenAd : MediationAd {
    /**
     * listener.requireUIContext(this) gives the activity to show over.
     */
    fun showScreen(listener: MediationAdListener)
}
