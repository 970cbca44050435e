package com.velvovik.internal

import android.util.Log
import com.velvovik.mediation.DebugUnit

/**
 * The library's log: every message goes to android.util.Log under [TAG], prefixed with the
 * log tag of the unit it concerns.
 */
object InternalLog {

    /** The tag of every line the library logs. */
    const val TAG = "CAS.AI"

    /**
     * Logs [message] with [priority] (a Log constant such as Log.DEBUG). The unit's log tag comes
     * first, so ": Skip" from a waterfall reads "Interstitial > Waterfall: Skip". A unit that is
     * not a [DebugUnit] is named by its class; a null unit adds no prefix.
     */
    @JvmStatic
    fun log(unit: Any?, priority: Int, message: String) {
        val prefix = when (unit) {
            null -> ""
            is DebugUnit -> try {
                // logTag may throw, and logging must not fail; the class name is used then.
                unit.logTag
            } catch (e: Throwable) {
                unit.javaClass.simpleName
            }
            else -> unit.javaClass.simpleName
        }
        // Messages usually end with Log.getStackTraceString(null), an empty string, after a space.
        val text = (prefix + message).trimEnd()
        // Clamped to 2..7, so a priority of 0 logs at VERBOSE and 99 at ASSERT.
        val level = priority.coerceIn(Log.VERBOSE, Log.ASSERT)
        // println takes a numeric level, unlike the per-level helpers.
        Log.println(level, TAG, text)
    }

    /**
     * Logs a plain message at info level; a null message logs nothing.
     */
    @JvmStatic
    fun log(message: Any?) {
        val text = message?.toString() ?: return
        // An empty text would only log a bare line.
        if (text.isEmpty()) return
        log(null, Log.INFO, text)
    }

    /** Same as [log]. */
    @JvmStatic
    fun println(unit: Any?, priority: Int, message: String) = log(unit, priority, message)

    /**
     * Returns the class of that name, or null when it is not in the app.
     */
    @JvmStatic
    fun findClass(className: String): Class<*>? {
        return try {
            Class.forName(className)
        } catch (e: ClassNotFoundException) {
            // LinkageError covers a class that exists but cannot be loaded or linked.
            null
        } catch (e: LinkageError) {
            null
        }
    }
}

/** Same as [InternalLog.log]. */
fun log(unit: Any?, priority: Int, message: String) = InternalLog.log(unit, priority, message)

/** Same as [InternalLog.log]. */
fun logMessage(unit: Any?, priority: Int, message: String) = InternalLog.log(unit, priority, message)
