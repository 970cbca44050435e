/*
 * Logs a throwable by appending its stack trace to the caller's builder and sending the text to
 * the internal log at the given priority; log delegates to logError.
 */
package com.velvovik.internal.consent;

import android.util.Log;

import com.velvovik.internal.InternalLog;

public abstract class ExceptionLogger {

    public static void logError(Throwable e, StringBuilder builder, ConsentFlowManager flowManager, int priority) {
        InternalLog.log(flowManager, priority, builder.append(Log.getStackTraceString(e)).toString());
    }

    /**
     * The same as logError.
     */
    public static void log(Throwable e, StringBuilder builder, ConsentFlowManager flowManager, int priority) {
        logError(e, builder, flowManager, priority);
    }
}
