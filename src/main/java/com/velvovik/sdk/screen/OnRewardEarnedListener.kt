package com.velvovik.sdk.screen

import com.velvovik.sdk.AdContentInfo

/**
 * Hears the reward of a rewarded ad.
 */
fun interface OnRewardEarnedListener {
    /**
     * A fun interface, so Kotlin callers can pass a lambda.
     */
    fun onUserEarnedReward(ad: AdContentInfo)
}
