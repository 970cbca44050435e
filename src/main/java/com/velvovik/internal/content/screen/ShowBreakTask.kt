package com.velvovik.internal.content.screen

/**
 * The timeout that fails a screen ad's show when the network never reports it shown; the same
 * thing as [ScreenAdUtils.scheduleImpressionTimeout].
 */
internal object ShowBreakTask {
    /**
     * Every argument is passed through unchanged.
     */
    fun schedule(delay: Int, code: Int, adContent: ScreenAd) =
        ScreenAdUtils.scheduleImpressionTimeout(delay, code, adContent)
}
