package com.velvovik.internal

import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns configuration JSON into plain maps and lists.
 */
object ConfigParser {

    /**
     * Copies the members of [json] into a new map with lower-case keys; the values stay as read.
     */
    @JvmStatic
    fun toMap(json: JSONObject): MutableMap<String, Any> {
        // Sized to the member count, which saves a rehash while filling.
        val map = HashMap<String, Any>(json.length())
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Keys that differ only by case collide, and whichever is read last wins.
            map[key.lowercase()] = json.get(key)
        }
        return map
    }

    /**
     * Converts [json] into a map with the keys as written. Nested objects become maps, arrays
     * become lists, and JSON null members are left out.
     */
    @JvmStatic
    fun toValueMap(json: JSONObject): Map<String, Any> {
        val map = HashMap<String, Any>(json.length())
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // JSON null members are dropped here, so the map holds no null values.
            unwrap(json.opt(key))?.let { map[key] = it }
        }
        return map
    }

    /**
     * Nested objects and arrays are converted recursively.
     */
    private fun unwrap(value: Any?): Any? {
        return when (value) {
            // Inside an array a JSON null stays as a null element, keeping indices; only object
            // members are dropped.
            null, JSONObject.NULL -> null
            is JSONObject -> toValueMap(value)
            is JSONArray -> List(value.length()) { unwrap(value.opt(it)) }
            else -> value
        }
    }
}

/**
 * Same as [ConfigParser.toValueMap]: the object's members with nested objects as maps and arrays
 * as lists.
 */
fun JSONObject.parseMap(): Map<String, Any> = ConfigParser.toValueMap(this)
