/*
 * Builds a read-only ad record from a JSON string. All fields are parsed once in init, and missing
 * keys fall back to defaults. The source type is always "custom", and there is no unit label.
 */
package com.velvovik.internal.content

import com.velvovik.sdk.AdFormat
import org.json.JSONObject

internal class SourceAdInfo(json: String) : AdRecord {
    private val source: String

    private val sourceCode: Int
    private val creativeId: String?
    private val format: AdFormat
    private val sourceUnitId: String
    private val cpm: Double
    private val precision: Int

    override fun getSourceType(): String = "custom"

    override fun getUnitLabel(): String? = null

    init {
        // JSONObject throws JSONException for malformed text, so the constructor fails on it.
        val jsonObject = JSONObject(json)
        source = jsonObject.optString("source")
        sourceCode = jsonObject.optInt("sourceCode")
        // A missing or unknown formatCode yields BANNER, since optInt returns 0 for an absent key.
        format = when (jsonObject.optInt("formatCode")) {
            0 -> AdFormat.BANNER
            1 -> AdFormat.INTERSTITIAL
            2 -> AdFormat.REWARDED
            3 -> AdFormat.APP_OPEN
            4 -> AdFormat.NATIVE
            5 -> AdFormat.MEDIUM_RECTANGLE
            6 -> AdFormat.INLINE_BANNER
            else -> AdFormat.BANNER
        }
        sourceUnitId = jsonObject.optString("unit")
        // An absent key gives null; any other value is kept as its string form.
        creativeId = jsonObject.opt("creative")?.toString()
        // cpm and precision default to 0 when absent.
        cpm = jsonObject.optDouble("cpm", 0.0)
        precision = jsonObject.optInt("precision", 0)
    }

    override fun getSource(): String = source

    override fun getSourceCode(): Int = sourceCode

    override fun getFormat(): AdFormat {
        return format
    }

    override fun getSourceUnitId(): String {
        return sourceUnitId
    }

    override fun getCpm(): Double {
        return cpm
    }

    override fun getCreativeId(): String? {
        return creativeId
    }

    override fun getRevenuePrecision(): Int {
        return precision
    }
}
