package com.cleversolutions.ads

/**
 * Hears the end of a manager's initialization.
 */
fun interface InitializationListener {
    /**
     * Called when initialization ends, on success or failure; config.error is null on success.
     */
    fun onCASInitialized(config: InitialConfiguration)
}
