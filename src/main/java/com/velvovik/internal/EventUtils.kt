package com.velvovik.internal

import com.velvovik.sdk.base.CASEvent

/**
 * Drops every listener of the event at once.
 */
fun CASEvent<*>.removeAllListeners() {
    root = null
}
