package com.velvovik.sdk

import android.app.ActivityManager
import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.Process

/**
 * Checks of the app's process.
 */
object CASUtilities {

    /**
     * True in the app's main process (named as the package), false in a second process of the
     * app. When the name cannot be found the process counts as the main one.
     */
    @JvmStatic
    fun isMainProcess(context: Context): Boolean {
        // With no process name found, the process counts as the main one rather than silently
        // skipping startup work.
        val name = currentProcessName(context) ?: return true
        return name == context.packageName
    }

    /**
     * True while the app's process is in the foreground and the screen is not locked.
     */
    @JvmStatic
    fun isForegroundProcess(context: Context): Boolean {
        val state = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(state)
        // Higher importance values mean less important. Anything past IMPORTANCE_FOREGROUND, such
        // as visible or service, counts as background.
        if (state.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            return false
        }
        val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        // A missing KeyguardManager counts as unlocked.
        return keyguard == null || !keyguard.isKeyguardLocked
    }

    private fun currentProcessName(context: Context): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the name comes without listing processes. A null result falls back to
            // the list.
            Application.getProcessName()?.let { return it }
        }
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val pid = Process.myPid()
        // A null process list, or no entry for this pid, gives null.
        return manager?.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
    }
}
