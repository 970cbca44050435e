package com.velvovik.internal.services

import android.content.SharedPreferences

/**
 * Remembers per manager which formats the app loads, so the next configuration request can
 * name them, and the size flags of its last banner.
 */
internal object AdLoadPrefs {

    private fun formatsKey(casId: String) = "cas_formats_$casId"
    private fun bannerKey(casId: String) = "cas_banner_size_$casId"

    /** Adds the format [bit] to the formats loaded by [casId]. */
    @JvmStatic
    fun saveFormat(prefs: SharedPreferences, bit: Int, casId: String) {
        val old = prefs.getInt(formatsKey(casId), 0)
        // Skips the write when every bit is already stored. With old 0b101, bit 0b100 returns here
        // and bit 0b010 stores 0b111.
        if (old and bit == bit) return
        prefs.edit().putInt(formatsKey(casId), old or bit).apply()
    }

    /** Keeps the size flags of the last banner loaded by [casId]. */
    @JvmStatic
    fun saveBannerSize(prefs: SharedPreferences, sizeFlags: Int, casId: String) {
        // A first save always writes, unless the flags equal the -1 default.
        if (prefs.getInt(bannerKey(casId), -1) == sizeFlags) return
        prefs.edit().putInt(bannerKey(casId), sizeFlags).apply()
    }

    /** The format bits loaded by [casId] before, 0 when none. */
    @JvmStatic
    fun loadedFormats(prefs: SharedPreferences, casId: String): Int = prefs.getInt(formatsKey(casId), 0)
}
