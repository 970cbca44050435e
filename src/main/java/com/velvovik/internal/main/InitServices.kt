package com.velvovik.internal.main

import android.content.Context

/** What the configuration listeners get at initialization: the configuration, its manager ID and the context. */
internal class InitServices(
    val config: AdConfig,
    val casId: String,
    val context: Context?
)
