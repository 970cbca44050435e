package com.velvovik.internal.content

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.core.MediationParameters

/**
 * Parameters of a request or a network: its own values first, then its parsed settings, then
 * those of the parent it was bound to.
 */
internal abstract class AdRequestBaseParent(parent: AdRequestBaseParent?) : MediationParameters {

    /**
     * Guards [customParams] and [settingsMap].
     */
    @JvmField
    val lock = Any()

    /**
     * Values looked up when this one has none for a key.
     */
    @JvmField
    var requestParent: AdRequestBaseParent? = parent

    /**
     * Values set on this one at run time, e.g. the bid notices.
     */
    @JvmField
    var customParams: HashMap<String, Any?>? = null

    /**
     * Values parsed from the settings by [parseSettings]; null until parsed or when there are none.
     */
    @JvmField
    var settingsMap: Map<String, Any?>? = null

    /**
     * This is set before parseSettings runs, so a parse that throws is not retried. A parse that
     * reads parameters gets the current settingsMap instead of re-entering.
     */
    private var settingsParsed = false

    /**
     * Fills [settingsMap]; subclasses with settings parse them here.
     */
    open fun parseSettings() {}

    private fun settings(): Map<String, Any?>? {
        synchronized(lock) {
            if (!settingsParsed) {
                settingsParsed = true
                parseSettings()
            }
            return settingsMap
        }
    }

    override fun getParameter(key: String): Any? {
        synchronized(lock) {
            val params = customParams
            // containsKey is used rather than a null check, so a key stored with a null value
            // still hides the settings and parent.
            if (params != null && params.containsKey(key)) return params[key]
        }
        // The parent is queried outside this object's lock, so the lock is never held across the
        // parent chain.
        val settings = settings()
        if (settings != null && settings.containsKey(key)) return settings[key]
        // Lookup order is custom values, then settings, then the parent chain. requestParent must
        // not lead back to this object, or the lookup never ends.
        return requestParent?.getParameter(key)
    }

    /**
     * A null value removes the key.
     */
    override fun setParameter(key: String, value: Any?) {
        synchronized(lock) {
            if (value == null) {
                // Removing an absent key, or removing from a null map, does nothing.
                customParams?.remove(key)
            } else {
                // The map is created only on the first non-null value.
                val params = customParams ?: HashMap<String, Any?>().also { customParams = it }
                params[key] = value
            }
        }
    }

    /**
     * The same as [getParameter].
     */
    fun findParameter(key: String): Any? = getParameter(key)

    override fun getParameterKeys(): Set<Any> {
        val keys = HashSet<Any>()
        // Keys come from the parent first and this object last. Because they go into a set, a key
        // found at several levels appears once.
        requestParent?.let { keys.addAll(it.getParameterKeys()) }
        settings()?.let { keys.addAll(it.keys) }
        synchronized(lock) {
            customParams?.let { keys.addAll(it.keys) }
        }
        return keys
    }

    /**
     * Called when the request fails; subclasses log and stop their timers.
     */
    open fun onFailure(error: AdError) {}
}
