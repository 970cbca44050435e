package com.velvovik.internal.mediation

import com.velvovik.mediation.core.MediationAdapterBase

/**
 * The adapter of a network whose adapter class is absent or disabled: it is never initialized
 * and loads nothing.
 */
internal object NoAdapter : MediationAdapterBase() {

    /** The same object, for callers that write `NoAdapter.instance`. */
    @JvmStatic
    val instance: NoAdapter
        get() = this

    /**
     * Every network without an adapter shares this one object, so its name names no network.
     */
    override fun toString(): String = "NoAdapter"
}
