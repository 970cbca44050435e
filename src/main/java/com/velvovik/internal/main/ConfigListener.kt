package com.velvovik.internal.main

/** Anything that applies the configuration when a main adapter receives it. */
internal interface ConfigListener {
    /**
     * Called for each applied configuration; a throw is logged and the remaining listeners still
     * run.
     */
    fun configure(services: InitServices)
}
