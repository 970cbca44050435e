/*
 * Watches activity changes while a screen ad is shown and, when another activity comes up,
 * schedules a delayed forced show failure on the active ad. onActivityChanged cancels any pending
 * job, learns the ad's own activity on first sight, classifies the change as a launcher
 * single-task restart (code 1) or other (code 2), and passes a remotely configured delay to
 * scheduleImpressionTimeout. ScreenAd.activeJob holds at most one job, which acts only if the same
 * ad is still active.
 */
package com.velvovik.internal.content.screen

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.util.Log
import com.velvovik.internal.ImageLoader
import com.velvovik.internal.InternalLog
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference

internal object ScreenAdUtils {

    /**
     * Codes 1 to 3 pick the reported error and any other code makes the job do nothing; a delay of
     * 0 or less only logs.
     */
    fun scheduleImpressionTimeout(delay: Int, code: Int, adContent: ScreenAd) {
        if (Services.isDebugLogEnabled() && CAS.settings.debugMode)
            InternalLog.log(
                adContent,
                Log.VERBOSE,
                ": Impression ad timeout #$code " +
                        (if (delay > 0) "began $delay ms" else "disabled by remote config") +
                        " " + Log.getStackTraceString(null)
            )
        if (delay <= 0) return

        // Weak reference so the pending job doesn't keep the ad alive; at fire time it must still
        // be ScreenAd.activeAd and still hold a currentAd.
        val weakRef = WeakReference(adContent)
        ScreenAd.activeJob?.cancelJob()
        ScreenAd.activeJob = CASHandler.post(delay) {
            val ad = weakRef.get()
            if (ad == null || ad !== ScreenAd.activeAd) return@post
            val currentAd = ad.currentAd ?: return@post
            ad.onAdFailedToShow(
                currentAd, when (code) {
                    1 -> AdError(
                        AdError.CODE_NOT_FOREGROUND,
                        "Ad Activity destroyed due to launcher activity restart"
                    )
                    2 -> AdError(
                        AdError.CODE_INTERNAL_ERROR,
                        "Ad Activity was destroyed, but the dismiss callback was not triggered"
                    )
                    3 -> AdError(
                        AdError.CODE_INTERNAL_ERROR,
                        "An unhandled error occurred, please check the logs for details"
                    )
                    else -> return@post
                }
            )
        }
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun onActivityChanged(activity: Activity) {
        // Every activity change drops the pending timeout first, even when no ad is active.
        ScreenAd.activeJob?.cancelJob()
        ScreenAd.activeJob = null

        val ad = ScreenAd.activeAd ?: return
        val impression = ad.impression ?: return
        val newActivityClass = activity.javaClass
        val restartSameActivity = newActivityClass == ad.lastActivityClass
        val screenActivityClass = ad.screenActivityClass

        // The first new activity is taken as the ad's own screen, unless it has the same class as
        // lastActivityClass.
        if (screenActivityClass == null) {
            if (!restartSameActivity) ad.screenActivityClass = newActivityClass
            return
        }

        // Returning to the ad's own screen schedules nothing.
        if (newActivityClass == screenActivityClass) return

        if ((ad.adRequest as ScreenState).mediationInfo?.label?.startsWith("Core") == true) {
            return
        }

        // Code 1 needs the restart check enabled, a launcher-category intent and singleTask launch
        // mode; getActivityInfo can throw NameNotFoundException, which the signature passes on.
        val abuseError = if (Services.isRestartCheckEnabled()) {
            val intent = activity.intent
            if (intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && ImageLoader.getActivityInfo(activity, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
            ) 1 else 2
        } else {
            2
        }

        // Filter blocked duplicate process by ad
        if (abuseError == 1) {
            InternalLog.log(
                ad,
                Log.WARN,
                ": Launch single task ${newActivityClass.name} " + Log.getStackTraceString(null)
            )
            if (impression.manager.settings.isEnabled("no_reward_abuse_restart")) {
                val message =
                    "Block user reward for Restart Single task activity abuse"
                InternalLog.log(ad, Log.WARN, ": $message " + Log.getStackTraceString(null))
                // Once flag 4 is set, rewardUser in RewardedScreenAd returns without rewarding.
                impression.checkAndSetFlag(4)
            }
        } else if (!restartSameActivity ||
            !impression.manager.settings.isEnabled("screenad_break_osaa")
        ) {
            return
        }

        // An impression with event flag 16 set gets no timeout.
        if ((impression.eventFlags and 16) == 16) {
            return
        }

        // Default 1500 ms: with code 2 the ad fails to show after 1.5 s with the internal "dismiss
        // callback was not triggered" error.
        scheduleImpressionTimeout(
            impression.manager.settings.getIntParameter("screenad_break_dfc", 1500),
            abuseError, ad
        )
    }
}
