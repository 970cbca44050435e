package com.cleversolutions.ads

/**
 * Callbacks of one fullscreen ad show. Every method has an empty default.
 */
interface AdCallback {
    /** The ad is shown; [ad] describes the impression. */
    fun onShown(ad: AdStatusHandler) {}

    /** The show failed with the error [message]. */
    fun onShowFailed(message: String) {}

    /**
     * The user clicked the ad.
     */
    fun onClicked() {}

    /** The user watched the rewarded ad to the end and earned the reward. */
    fun onComplete() {}

    /**
     * The ad was closed and left the screen.
     */
    fun onClosed() {}
}
