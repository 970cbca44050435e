/*
 * Loads an ordered set of mediation ad units one at a time on the CASHandler thread until one
 * holds a cached ad that the controller's request accepts. start() links a
 * MediationRequestController and posts this Runnable, and run() walks the units from index. It
 * returns while a unit is loading (status 10) and waits for that unit to answer through
 * onAdResponse. onAdResponse moves past a failed unit or applies a loaded unit's floor, then posts
 * run() again. finish() ends the pass by setting index to units.size and calls
 * controller.completeRequest().
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.InternalLog
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS

internal class WaterfallRequest(
    @JvmField val units: Array<MediationAdUnit>,
    startFromFirst: Boolean
) : Runnable, AdResponseHandler {

    /**
     * index holds the position being tried. When it equals units.size, no pass is running, so the
     * next start() picks a new starting place.
     */
    @JvmField
    var index = units.size

    /**
     * At -1, every pass begins at 0. Otherwise it remembers where the last accepted cached unit
     * stood, and the next pass starts there.
     */
    @JvmField
    var startIndex = if (startFromFirst) 0 else -1

    @JvmField
    var controller: MediationRequestController? = null

    init {
        // Every unit reports its load result back to this request through onAdResponse.
        for (unit in units) unit.setResponseHandler(this)
    }

    override fun size(): Int {
        return units.size
    }

    override fun getUnit(position: Int): MediationAdUnit {
        return units[position]
    }

    fun findCachedUnit(): MediationAdUnit? {
        for (unit in units) {
            if (unit.isAdCached) return unit
        }
        return null
    }

    fun start(controller: MediationRequestController) {
        this.controller = controller
        // index is only reset when no pass is running. A start() during a pass keeps the current
        // position and just posts run() again.
        if (index >= units.size) {
            index = startIndex.coerceAtLeast(0)
            if (CAS.settings.debugMode) {
                InternalLog.log(this, Log.VERBOSE, ": Begin request from place $index "
                        + Log.getStackTraceString(null))
            }
        }
        CASHandler.post(this)
    }

    override val logTag: String
        get() = (controller?.logTag ?: "Unlinked") + " > Waterfall"

    override fun run() {
        val controller = controller ?: return
        // A postponed run returns without finishing and keeps index, so a later post resumes from
        // the same unit.
        if (Services.shouldPostpone(this)) {
            if (CAS.settings.debugMode) {
                InternalLog.log(this, Log.VERBOSE,
                    ": Request was postponed " + Log.getStackTraceString(null))
            }
            return
        }
        val request = controller.request ?: run {
            if (CAS.settings.debugMode) InternalLog.log(
                this, Log.DEBUG, ": Skipped with no load params "
                        + Log.getStackTraceString(null)
            )
            finish(controller)
            return
        }

        while (index < units.size) {
            val unit = units[index]
            if (unit.data.lvl < controller.priority) {
                // Skip units below the requested priority
                index++
                continue
            }
            val floor = controller.requestFloor
            // A positive floor stops the pass at the first unit whose floor is lower, and later
            // units are not tried. For example, with a floor of 2.0, a unit floored at 1.5 breaks
            // the loop and goes to finish().
            if (floor > 0.0 && unit.request.floor < floor) {
                if (CAS.settings.debugMode) InternalLog.log(
                    this, Log.DEBUG, ": Skipped with floor $floor "
                            + Log.getStackTraceString(null)
                )
                break
            }

            // Status 10: the unit is already loading
            if (unit.status == 10) return
            if (unit.shouldSkipLoad()) {
                index++
                continue
            }
            // A cached ad that the request allows is reported and its floor applied. The loop then
            // breaks, so the pass finishes with that unit as the result.
            if (unit.isAdCached) {
                if (request.allowsRequest(unit.request)) {
                    controller.notifyEvent(unit, this)
                    controller.applyFloor(unit.request.floor)
                    if (startIndex >= 0) startIndex = index
                    break
                }
                if (CAS.settings.debugMode) InternalLog.log(
                    unit, Log.DEBUG,
                    ": The ad will be destroyed due to a change in the requested ad size. "
                            + Log.getStackTraceString(null)
                )
                // A cached ad that the request no longer allows is released, and the same unit is
                // loaded again below.
                unit.releaseAd()
            }
            if (unit.status != 10) {
                unit.error = null
                unit.ad = null
                unit.status = 10
                // The current load params are bound before the callback and adapter init, so the
                // load starts with them.
                unit.request.bindRequest(request)
                unit.request.apply {
                    setLoadCallback(unit)
                    initAdapter()
                }
            }
            // Waiting for response
            controller.notifyEvent(unit, this)
            return
        }
        // After running past the last unit, a remembering request starts its next pass from the
        // first unit again.
        if (startIndex >= 0 && index >= units.size) startIndex = 0
        finish(controller)
    }

    fun finish(controller: MediationRequestController) {
        index = units.size
        if (CAS.settings.debugMode) {
            val info = StringBuilder(": ")
            if (units.isNotEmpty()) {
                // Writes one character per unit: "~" loading, ">" status 16, "+" cached, "*" no
                // error, "-" failed, and "_" for status 1 or 15. For example, "-+~".
                info.append(units.joinToString(separator = "") {
                    when {
                        it.status == 1 -> "_"
                        it.status == 10 -> "~"
                        it.status == 15 -> "_"
                        it.status == 16 -> ">"
                        it.isAdCached -> "+"
                        it.error == null -> "*"
                        else -> "-"
                    }
                })
                InternalLog.log(this, Log.VERBOSE, info.append(' ')
                    .append(Log.getStackTraceString(null)).toString())
            }
        }
        controller.completeRequest()
    }

    override fun onUnitWon(winner: MediationAdUnit) {
    }

    fun onUnitReplaced(winner: MediationAdUnit, replaced: MediationAdUnit) {
    }

    override fun onAdResponse(unit: MediationAdUnit, loaded: Boolean) {
        val controller = controller ?: return
        // position is read first, so a response from a unit other than units[index] never advances
        // the waterfall.
        val position = index
        if (loaded) {
            // A bid ad is not accepted here. It is released, marked with a configuration error and
            // reported, while index stays where it is.
            if (unit.ad is MediationAdBid) {
                val error = AdError(AdError.CODE_CONFIGURATION_ERROR, "Bid Ad not supported in the processing")
                val ad = unit.ad
                val network = if (ad == null) "x" else AdNetwork.getDisplayName(ad.sourceId)
                InternalLog.log(unit, Log.ERROR, "> $network: $error")
                unit.releaseAd()
                unit.applyError(error, true)
                controller.notifyEvent(unit, this)
            } else controller.applyFloor(unit.request.floor)
        } else {
            if (position < units.size && units[position] == unit) {
                index = position + 1
                controller.notifyEvent(unit, this)
            }
        }
        // run() is posted again only while a pass is active. After finish(), index equals
        // units.size, so late responses do not restart the pass.
        if (position < units.size) CASHandler.post(this)
    }
}
