package com.velvovik.internal.services

import com.velvovik.internal.JsonWriter
import com.cleversolutions.ads.android.CAS
import org.json.JSONObject
import java.util.Locale

/**
 * Country and city of the device: from the configuration when the backend tells them,
 * otherwise the country of the device locale.
 */
internal class GeoInfo {

    /** ISO-3166 alpha-2 country code, e.g. "DE". */
    var countryCode: String? = null
        get() = field ?: Locale.getDefault().country.takeIf { it.isNotEmpty() }

    /**
     * Backend value first, otherwise the locale country, which is read on every access. Null only
     * when both are missing.
     */
    val country: String? get() = countryCode

    var city: String? = null

    /** Applies the "geo" object of the configuration. */
    fun configure(geo: JSONObject?) {
        geo ?: return
        // Empty values keep the earlier ones.
        geo.optString("country").takeIf { it.isNotEmpty() }?.let { countryCode = it }
        geo.optString("city").takeIf { it.isNotEmpty() }?.let { city = it }
    }

    /** Writes the OpenRTB geo fields into the open geo object of [writer]. */
    fun writeGeo(writer: JsonWriter) {
        CAS.targetingOptions.location?.let {
            writer.name("lat").value(it.latitude)
            writer.name("lon").value(it.longitude)
            // OpenRTB location type 1: from location services.
            writer.name("type").value(1)
        }
        countryCode?.let { writer.name("country").value(it) }
        city?.let { writer.name("city").value(it) }
    }
}
