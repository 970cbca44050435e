package com.velvovik.sdk.base

import android.os.Handler

/**
 * A task posted to a [Handler] that can be cancelled before it runs. [CASHandler] sets the
 * handler when it posts the job; a cancelled job never runs.
 */
interface CASJob : Runnable {
    /** The handler the job waits on, or null when it is not pending. */
    fun getJobHandler(): Handler?

    fun setJobHandler(handler: Handler?)

    /** True while the job is posted and has neither run nor been cancelled. */
    fun isJobActive(): Boolean

    /** Removes the job from its handler, so it never runs. */
    fun cancelJob()
}
