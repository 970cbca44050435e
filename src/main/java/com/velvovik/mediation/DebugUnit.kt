package com.velvovik.mediation

/**
 * Anything that writes to the library log under its own tag.
 */
interface DebugUnit {
    /**
     * Tag printed before each log message of this unit.
     */
    val logTag: String
}
