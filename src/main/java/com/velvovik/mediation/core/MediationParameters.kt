package com.velvovik.mediation.core

/**
 * Key-value parameters of a request, a network entry or an ad. Only getParameter, setParameter
 * and getParameterKeys hold data; the typed readers convert its values.
 */
interface MediationParameters {

    fun getParameter(key: String): Any?

    /**
     * A null value removes the key.
     */
    fun setParameter(key: String, value: Any?)

    fun getParameterKeys(): Set<Any>

    /**
     * The value as text, or null when absent.
     */
    fun getStrParameter(key: String): String? = getParameter(key)?.toString()

    /**
     * Numbers are truncated, text is parsed and booleans give 1 or 0. Anything else, or a missing
     * key, gives defaultValue.
     */
    fun getIntParameter(key: String, defaultValue: Int): Int {
        // 3.9 gives 3, " 7 " gives 7, "2.5" gives 2 through the double parse, true gives 1, and
        // "abc" gives defaultValue.
        return when (val value = getParameter(key)) {
            is Number -> value.toInt()
            is Boolean -> if (value) 1 else 0
            is String -> value.trim().toIntOrNull()
                ?: value.trim().toDoubleOrNull()?.toInt()
                ?: defaultValue
            else -> defaultValue
        }
    }

    /**
     * Booleans as they are, numbers as non-zero, and the texts "true"/"false"/"1"/"0". Null when
     * absent or not readable as a boolean.
     */
    fun getBooleanOrNull(key: String): Boolean? {
        // Numbers are truncated first, so 0.5 reads as false. Text is trimmed and
        // case-insensitive: " TRUE " is true, "yes" is null.
        return when (val value = getParameter(key)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when (value.trim().lowercase()) {
                "true", "1" -> true
                "false", "0" -> false
                else -> null
            }
            else -> null
        }
    }
}
