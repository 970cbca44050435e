package com.velvovik.internal.http

import com.velvovik.mediation.DebugUnit
import okhttp3.Request

/**
 * Sends one notice request (a GET of a win, loss or billing URL) without reading its answer.
 * A [retryDelayMs] in 1..150000 retries a failed send, waiting 4x longer each time; 0 sends once.
 */
internal class NoticeTask(
    requestBuilder: Request.Builder,
    logger: DebugUnit,
    retryDelayMs: Int
) : Runnable {

    /**
     * Built once, so every run of this task reuses the same builder and retry delay.
     */
    private val task = HttpRequestTask(requestBuilder, logger, retryDelayMs)

    override fun run() {
        task.run()
    }
}
