package com.velvovik.internal.main

import com.velvovik.internal.services.AdEvent

/** Finds the main adapter and the events of a manager by its ID. */
internal object SdkRegistry {

    /** The listeners that apply each configuration; the consent flow is one. */
    val configListeners = java.util.concurrent.CopyOnWriteArrayList<ConfigListener>()

    /** The main adapter of [casId], null while no manager has that ID. */
    @JvmStatic
    fun getAdapter(casId: String?): MainAdAdapter? = casId?.let { CasManager.getAdapter(it) }

    /** A new event of type [id] for [casId], null when events are off. */
    @JvmStatic
    fun createUnitEvent(id: Int, casId: String?): AdEvent? = getAdapter(casId)?.bidSet?.createEvent(id)
}
