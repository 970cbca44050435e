package com.velvovik.internal.main

import org.json.JSONObject

/** Settings of the ads that the configuration gives, e.g. the interstitial interval. */
internal class AdsSettings {

    /** Limits of the shows. */
    class Limits {
        /** Seconds between two interstitials; -1 when the configuration sets none. */
        @Volatile
        var minInterval: Int = -1
    }

    val limits = Limits()

    /** Applies the "limits" object of the configuration. */
    fun configure(json: JSONObject?) {
        // A missing "limits" object and a missing key both give -1, so a later configuration
        // without limits clears an earlier interval.
        limits.minInterval = json?.optInt("minInterval", -1) ?: -1
    }
}
