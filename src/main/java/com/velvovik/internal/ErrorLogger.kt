package com.velvovik.internal

import android.util.Log

/**
 * Logs a message built by the caller, followed by the stack trace of the error when there is one.
 */
object ErrorLogger {

    /**
     * Appends the stack trace of [error] (nothing when null) to [message] and logs it for [unit]
     * with [priority].
     */
    @JvmStatic
    fun logWithStackTrace(error: Throwable?, message: StringBuilder, unit: Any?, priority: Int) {
        // Without an error, the message is logged as built.
        if (error != null) {
            // Appended with no separator, so the caller ends the message with its own.
            message.append(Log.getStackTraceString(error))
        }
        // The caller's builder keeps the appended stack trace after the call.
        InternalLog.log(unit, priority, message.toString())
    }

    /** Same as [logWithStackTrace]. */
    @JvmStatic
    fun log(error: Throwable?, message: StringBuilder, unit: Any?, priority: Int) =
        logWithStackTrace(error, message, unit, priority)

    /** Same as [logWithStackTrace]. */
    @JvmStatic
    fun processError(error: Throwable?, message: StringBuilder, unit: Any?, priority: Int) =
        logWithStackTrace(error, message, unit, priority)
}
