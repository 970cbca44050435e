/*
 * Keeps one network entry's settings in a private copy of the given map, and locks on that map for
 * each read, write, key listing and print.
 */
package com.velvovik.mediation

import com.velvovik.mediation.core.MediationParameters

/**
 * Settings of one network entry, read from its parsed settings map.
 */
class MediationSettings(values: Map<String, Any?>) : MediationParameters {

    private val values = HashMap<String, Any?>(values)

    override fun getParameter(key: String): Any? = synchronized(values) { values[key] }

    override fun setParameter(key: String, value: Any?) {
        synchronized(values) {
            // A null value removes the key instead of storing null.
            if (value == null) values.remove(key) else values[key] = value
        }
    }

    /**
     * Returns a copy of the keys, so callers can iterate it without holding the lock.
     */
    override fun getParameterKeys(): Set<Any> = synchronized(values) { HashSet<Any>(values.keys) }

    override fun toString(): String = synchronized(values) { values.toString() }
}
