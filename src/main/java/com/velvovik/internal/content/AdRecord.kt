package com.velvovik.internal.content

import com.velvovik.sdk.AdFormat

/**
 * What is known of one ad: its source, unit, creative and price.
 */
internal interface AdRecord {
    fun getSource(): String

    fun getSourceCode(): Int

    fun getSourceType(): String

    /**
     * Only getUnitLabel and getCreativeId may return null. Every other member must return a value.
     */
    fun getUnitLabel(): String?

    fun getFormat(): AdFormat

    fun getSourceUnitId(): String

    fun getCpm(): Double

    fun getCreativeId(): String?

    fun getRevenuePrecision(): Int
}
