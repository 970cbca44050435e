package com.velvovik.internal.main

import com.velvovik.internal.mediation.NetworkMediationInfo
import com.velvovik.sdk.AdFormat
import org.json.JSONArray
import org.json.JSONObject

/**
 * The configuration of one manager ID as the backend answers it: the networks of the
 * mediation, the floor of each network per format, the flags of each format and free settings.
 * See [parse] for the JSON.
 */
internal class AdConfig(
    /** The manager ID the configuration belongs to. */
    val casId: String,
    /** Every network unit of the mediation, in the order of the configuration. */
    val networks: List<NetworkMediationInfo>,
    /** Per format value: the floor of each network, index in step with [networks]; null for none. */
    val prices: Array<FloatArray?>,
    /** Per format value: bit 0x1 no priority, 0x2 sequential waterfall... 0x8 sequential request. */
    val formatFlags: IntArray,
    /** Free settings of the configuration ("consentPlatform", "load_delay_ms"...). */
    val settings: JSONObject?,
    /** Flags of the configuration; bit 0x200 applies [revenueFactor]. */
    val flags: Int,
    /** Share of the revenue kept when a price falls. */
    val revenueFactor: Float,
    /** Non-zero adds the backup units (Endless) to each waterfall. */
    val backupMode: Int,
    /** Options of the adapters, one object per network id (AdapterRegistry.configureAdapters). */
    val adapters: JSONArray?,
    /** The whole JSON the configuration was parsed from. */
    val json: JSONObject
) {

    /** The same networks under the names some callers use. */
    val units: List<NetworkMediationInfo> get() = networks

    /** The same floors under the names some callers use. */
    val unitRates: Array<FloatArray?> get() = prices
    val cpmByFormat: Array<FloatArray?> get() = prices

    /** Event ids the backend wants, as bits (bit n for event n); -1 for all. */
    val eventMask: Long
        get() = json.optLong("events", -1L)

    /** A value of the settings, null when absent. */
    fun getParameter(key: String): Any? = settings?.opt(key)

    fun getIntParameter(key: String, defaultValue: Int): Int {
        // A missing key gives the default. A number is truncated toward zero, so 2.9 gives 2. Text
        // that is not a whole number, such as "2.5", gives the default.
        val value = getParameter(key) ?: return defaultValue
        return when (value) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: defaultValue
            is Boolean -> if (value) 1 else 0
            else -> defaultValue
        }
    }

    /** True when the setting is true or a non-zero number. */
    fun isEnabled(key: String): Boolean {
        // Only "true" and "1" enable a string, so "TRUE" or "yes" read as off. A number below 1,
        // such as 0.5, truncates to 0 and reads as off.
        return when (val value = getParameter(key)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value == "true" || value == "1"
            else -> false
        }
    }

    companion object {
        /**
         * Slots are indexed by AdFormat.value. Every format's value must be below 7, or parse
         * throws an index error.
         */
        private const val FORMAT_COUNT = 7

        /**
         * Parses the configuration JSON:
         * ```
         * { "id": "demo",
         *   "networks": [ {"id": 40, "net": "Stub", "label": "", "settings": {...}, "lvl": 0} ],
         *   "prices": { "Interstitial": [1.5], "Rewarded": [2.0] },   // by AdFormat label or value
         *   "formatFlags": { "Interstitial": 0 },                     // the same keys
         *   "settings": {...}, "flags": 0, "revenueFactor": 1.0, "backupMode": 0,
         *   "adapters": [ {"id": 40, ...options} ],
         *   "app": {...}, "geo": {...}, "privacy": {...}, "limits": {"minInterval": -1} }
         * ```
         */
        @JvmStatic
        fun parse(json: JSONObject, casId: String): AdConfig {
            val networks = ArrayList<NetworkMediationInfo>()
            json.optJSONArray("networks")?.let { array ->
                for (i in 0 until array.length()) {
                    // A non-object entry is skipped, which shifts every later network's index
                    // against the JSON array, and so against the floors in "prices".
                    val unit = array.optJSONObject(i) ?: continue
                    networks.add(NetworkMediationInfo(unit))
                }
            }
            // Both arrays are sized for every format even when the JSON names none. Formats
            // without an entry keep null floors and flag 0.
            val prices = arrayOfNulls<FloatArray>(FORMAT_COUNT)
            val formatFlags = IntArray(FORMAT_COUNT)
            for (format in AdFormat.values()) {
                // A prices entry that is not an array leaves the floors null. An element that
                // cannot be read as a number becomes 0.
                readFormat(json.opt("prices"), format)?.let { value ->
                    (value as? JSONArray)?.let { array ->
                        prices[format.value] = FloatArray(array.length()) { array.optDouble(it, 0.0).toFloat() }
                    }
                }
                // A flag that is not a JSON number, such as "8" as text, is ignored and stays 0.
                readFormat(json.opt("formatFlags"), format)?.let { value ->
                    (value as? Number)?.let { formatFlags[format.value] = it.toInt() }
                }
            }
            // An empty or absent "id" falls back to casId. An empty object, as empty() passes,
            // yields no networks, null floors, zero flags, revenueFactor 1 and backupMode 0.
            return AdConfig(
                json.optString("id", casId).ifEmpty { casId },
                networks,
                prices,
                formatFlags,
                json.optJSONObject("settings"),
                json.optInt("flags", 0),
                json.optDouble("revenueFactor", 1.0).toFloat(),
                json.optInt("backupMode", 0),
                json.optJSONArray("adapters"),
                json
            )
        }

        /** The value for [format] in an object keyed by label or value, or an array by value. */
        private fun readFormat(source: Any?, format: AdFormat): Any? {
            // The label is tried first. A JSON null under the label is non-null in Kotlin, so it
            // blocks the numeric key and then fails the type checks in parse. In an array, JSON
            // null entries count as absent.
            return when (source) {
                is JSONObject -> source.opt(format.label) ?: source.opt(format.value.toString())
                is JSONArray -> source.opt(format.value)?.takeIf { it != JSONObject.NULL }
                else -> null
            }
        }

        /** An empty configuration, used before the backend answered. */
        @JvmStatic
        fun empty(casId: String): AdConfig = parse(JSONObject(), casId)
    }
}
