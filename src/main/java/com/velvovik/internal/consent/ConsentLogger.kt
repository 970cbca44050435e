package com.velvovik.internal.consent

import android.util.Log
import com.velvovik.internal.InternalLog
import com.velvovik.mediation.DebugUnit

/** Writes the consent flow's log lines under the flow manager's tag. */
internal object ConsentLogger {

    /** The same as [ExceptionLogger.logError]: appends the stack trace of [e] and logs at [level]. */
    @JvmStatic
    fun log(e: Throwable?, builder: StringBuilder, manager: ConsentFlowManager, level: Int) =
        ExceptionLogger.logError(e, builder, manager, level)
}

/** Logs [message] at debug level under the tag of [unit]. */
internal fun debugOut(message: String, unit: DebugUnit) {
    InternalLog.log(unit, Log.DEBUG, message)
}

/** Logs [message] at debug level under this unit's tag. */
internal fun DebugUnit.debugOut(message: String) = debugOut(message, this)

/** Logs [message] at warning level under the tag of [unit]. */
internal fun warningOut(message: String, unit: DebugUnit) {
    InternalLog.log(unit, Log.WARN, message)
}

/** Logs [message] with the stack trace of [e] at error level under the tag of [unit]. */
internal fun errorOut(message: String, e: Throwable?, unit: DebugUnit) {
    // Log.getStackTraceString returns an empty string for a null throwable, so errorOut(message)
    // logs the message alone. The trace is appended with no separator.
    InternalLog.log(unit, Log.ERROR, message + Log.getStackTraceString(e))
}

/** Logs [message] at error level under this unit's tag. */
internal fun DebugUnit.errorOut(message: String) = errorOut(message, null, this)
