package com.velvovik.internal.content

import com.cleversolutions.ads.AdError

/**
 * An internal error (code 0) raised by an exception in the library or an adapter; keeps the cause.
 */
internal class ContentException(message: String, @JvmField val error: Throwable) :
    AdError(AdError.CODE_INTERNAL_ERROR, "$message: $error")
