package com.velvovik.mediation.core

/**
 * The initialization request an adapter gets in initAds. It answers onSuccess() or
 * onFailure(error).
 */
interface MediationMutableInitAdRequest : MediationAdRequest {
    /**
     * Read it through requireAppID to fail the init with code 10 when it is unset.
     */
    var appID: String

    /**
     * Every configuration entry of the adapter's network.
     */
    val configurations: Iterable<MediationParameters>

    val isDebugLogsEnabled: Boolean

    /**
     * The app id, or null after failing the request with code 10 when it is not set.
     */
    fun requireAppID(): String?

    /**
     * Moves the adapter to another mediation network id.
     */
    fun migrate(target: Int)

    /**
     * The default initAds calls this at once.
     */
    fun onSuccess()
}
