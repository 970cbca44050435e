package com.velvovik.internal

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager

/**
 * Reads what the package manager knows about the app's activities.
 */
object ImageLoader {

    /**
     * Returns the manifest entry of [activity], read with the PackageManager [flags].
     */
    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class)
    fun getActivityInfo(activity: Activity, flags: Int): ActivityInfo {
        // The package manager throws NameNotFoundException when it has no entry for the component.
        return activity.packageManager.getActivityInfo(activity.componentName, flags)
    }
}
