/*
 * Counts the seconds a banner is mostly on screen and starts a new load once the refresh interval
 * is reached. resume schedules this job on CASHandler.main with a one-second delay, but only for a
 * renderer that has an ad and is neither hidden nor destroyed. Each run adds a second while over
 * half of the banner is visible. When the rate is reached, run deactivates the job, resets the
 * count and calls startLoad. cancelJob pauses without clearing elapsedSeconds, so a later resume
 * continues the count. The renderer is held weakly, and run stops once it is gone.
 */
package com.velvovik.internal.content.banner

import android.graphics.Rect
import android.os.Handler
import android.util.Log
import android.view.View
import com.velvovik.internal.CallbackRef
import com.velvovik.internal.InternalLog
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

internal class RefreshJob(renderer: BannerContent) : CASJob {

    override var jobHandler: Handler? = null
    val callbackRef = CallbackRef(WeakReference(renderer))

    /**
     * getAndSet on this flag means only the first resume schedules the job and only the first
     * cancelJob logs and removes the callback.
     */
    private val active = AtomicBoolean(false)

    @Volatile
    var elapsedSeconds = 0

    override fun cancelJob() {
        if (active.getAndSet(false)) {
            callbackRef.get<BannerContent>()?.let {
                if (CAS.settings.debugMode) {
                    val msg = "Refresh ad paused after $elapsedSeconds sec"
                    InternalLog.log(it, Log.VERBOSE, ": $msg ${Log.getStackTraceString(null)}")
                }
            }
            // Removes this job from its handler so no pending tick runs after the pause.
            jobHandler?.removeCallbacks(this)
            jobHandler = null
        }
    }

    override fun isJobActive() = active.get()

    override fun run() {
        if (!active.get()) return

        val ref = callbackRef
        val renderer = ref.get<BannerContent>()
        val banner = renderer?.bannerView
        // If the renderer was collected, has no view or is destroyed, the job turns itself off and
        // is not rescheduled here.
        if (renderer == null || banner == null || renderer.isDestroyed) {
            active.set(false)
            return
        }

        // A second is counted only while more than half of the banner is on screen
        if (banner.visibility == View.VISIBLE) {
            val visibleRect = Rect()
            if (banner.getLocalVisibleRect(visibleRect)) {
                // Integer halves: a 320x50 banner needs a visible rect wider than 160 and taller
                // than 25 px.
                if (visibleRect.width() > banner.width / 2
                    && visibleRect.height() > banner.height / 2
                ) {
                    elapsedSeconds++
                    val refreshRate = renderer.lastValidIndex
                        .let { if (it < 0) CAS.settings.bannerRefreshInterval else it }
                    // A rate of 0 or below never fires; with a rate of 30, the 30th counted second
                    // triggers the load.
                    if (refreshRate in 1..elapsedSeconds) {
                        active.set(false)
                        if (CAS.settings.debugMode) {
                            val msg = "Refresh ad after $elapsedSeconds sec"
                            InternalLog.log(renderer, Log.VERBOSE, ": $msg ${Log.getStackTraceString(null)}")
                        }
                        // The count is reset before startLoad, so the next ad is timed from zero.
                        elapsedSeconds = 0
                        renderer.startLoad(null, 2)
                    }
                }
            }
        }
    }

    fun resume(renderer: BannerContent) {
        if (renderer.currentAd == null
            || renderer.isHidden
            || renderer.isDestroyed
        ) return

        val refreshRate = renderer.lastValidIndex
            .let { if (it < 0) CAS.settings.bannerRefreshInterval else it }
        // With a rate of 30 and 31 seconds already counted, the job stays idle.
        if (refreshRate >= 1 && refreshRate >= elapsedSeconds) {
            if (!active.getAndSet(true)) {
                if (CAS.settings.debugMode) {
                    val msg = "Refresh ad resumed from $elapsedSeconds sec"
                    InternalLog.log(renderer, Log.VERBOSE, ": $msg ${Log.getStackTraceString(null)}")
                }
                CASHandler.main(1000, this)
            }
        }
    }
}
