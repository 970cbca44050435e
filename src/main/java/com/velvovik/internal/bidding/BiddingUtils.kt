package com.velvovik.internal.bidding

import com.velvovik.internal.JsonWriter

/**
 * Small helpers that write pairs of fields into a bid request body.
 */
internal object BiddingUtils {

    /**
     * Writes two fields into the current object of [writer]: [key1] with [value1], then [key2]
     * with [value2]. A Boolean is written as 1 or 0, as OpenRTB flags are; a null value is skipped.
     */
    @JvmStatic
    fun putPairs(writer: JsonWriter, key1: String, value1: Any?, key2: String, value2: Any?) {
        // The fields are written in argument order, so key1 always comes before key2 in the body.
        putField(writer, key1, value1)
        putField(writer, key2, value2)
    }

    /** Same as [putPairs]. */
    @JvmStatic
    fun putFields(writer: JsonWriter, key1: String, value1: Any?, key2: String, value2: Any?) =
        putPairs(writer, key1, value1, key2, value2)

    /** Same as [putPairs], for two whole numbers. */
    @JvmStatic
    fun putIntPair(writer: JsonWriter, key1: String, value1: Int, key2: String, value2: Int) =
        putPairs(writer, key1, value1, key2, value2)

    private fun putField(writer: JsonWriter, key: String, value: Any?) {
        // This check comes before name(), so a skipped value never leaves a key without a value.
        if (value == null) return
        writer.name(key)
        // Float and any other Number type, such as Short or BigDecimal, go out as a Double.
        // Anything that is neither a number nor a Boolean is written as its toString() text.
        when (value) {
            is Int -> writer.value(value)
            is Long -> writer.value(value)
            is Double -> writer.value(value)
            is Float -> writer.value(value.toDouble())
            is Boolean -> writer.value(if (value) 1 else 0)
            is Number -> writer.value(value.toDouble())
            else -> writer.value(value.toString())
        }
    }
}
