package com.cleversolutions.ads

/**
 * An error of an ad load or show: a numeric [code] and a [message] that follows from the code
 * unless one is given.
 */
open class AdError @JvmOverloads constructor(
    val code: Int,
    message: String? = null
) {

    /**
     * An internal error (code 0) with the given description.
     */
    constructor(message: String) : this(CODE_INTERNAL_ERROR, message)

    /**
     * The given description, or the default one for [code] when none was given.
     */
    val message: String = message ?: messageOf(code)

    /**
     * Prints only the message, so a log line shows the text without the numeric code.
     */
    override fun toString(): String = message

    companion object {
        /**
         * Also the code of every error built from a message alone.
         */
        const val CODE_INTERNAL_ERROR = 0
        const val CODE_NOT_READY = 1
        const val CODE_NETWORK_REJECTED = 2
        const val CODE_NO_FILL = 3
        const val CODE_EXPIRED = 4
        /**
         * Code 5 has no constant, so messageOf(5) gives the generic "Error code 5".
         */
        const val CODE_REACHED_CAP = 6
        const val CODE_NOT_INITIALIZED = 7
        const val CODE_TIMEOUT = 8
        const val CODE_NO_CONNECTION = 9
        const val CODE_CONFIGURATION_ERROR = 10
        const val CODE_NOT_PASSED_INTERVAL = 11
        const val CODE_ALREADY_DISPLAYED = 12
        const val CODE_NOT_FOREGROUND = 13

        /**
         * Shared instances that carry the default message of their code.
         */
        @JvmField val NOT_READY = AdError(CODE_NOT_READY)
        @JvmField val NO_FILL = AdError(CODE_NO_FILL)
        @JvmField val EXPIRED = AdError(CODE_EXPIRED)
        @JvmField val NOT_INITIALIZED = AdError(CODE_NOT_INITIALIZED)
        @JvmField val TIMEOUT = AdError(CODE_TIMEOUT)
        @JvmField val NO_CONNECTION = AdError(CODE_NO_CONNECTION)

        /**
         * The default description of an error code.
         */
        @JvmStatic
        fun messageOf(code: Int): String = when (code) {
            CODE_INTERNAL_ERROR -> "Internal error"
            // Each code below returns its own text; a code not listed gets "Error code <code>".
            CODE_NOT_READY -> "Ad are not ready. You need to call Load ads or use one of the automatic cache mode."
            CODE_NETWORK_REJECTED -> "The ad network rejected the request"
            CODE_NO_FILL -> "No Fill"
            CODE_EXPIRED -> "Ad expired"
            CODE_REACHED_CAP -> "Reached cap for user"
            CODE_NOT_INITIALIZED -> "Ad network not initialized"
            CODE_TIMEOUT -> "Timeout"
            CODE_NO_CONNECTION -> "No internet connection detected"
            CODE_CONFIGURATION_ERROR -> "Invalid configuration"
            CODE_NOT_PASSED_INTERVAL -> "Interval between impressions has not yet passed"
            CODE_ALREADY_DISPLAYED -> "Another ad is already displayed on the screen"
            CODE_NOT_FOREGROUND -> "Application is not in the foreground"
            else -> "Error code $code"
        }
    }
}
