package com.velvovik.internal.services

import android.util.Log
import com.velvovik.internal.InternalLog
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.http.HttpUtils
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.android.CAS
import org.json.JSONObject

/**
 * One event of the library (load, show, click, reward, bid...) for the backend. The caller
 * fills [params] and the known fields, then runs it (on CASHandler.work) to post it to
 * "<backend>/event". Nothing is sent when no backend address is set.
 *
 * Event ids: 0 load request, 1 load failed, 2 loaded, 4 click, 5 reward, 7 show request,
 * 8 show failed, 9 shown, 17..20 bid request, loaded, won, lost.
 */
internal class AdEvent(val id: Int, var casId: String?) : Runnable {

    /** Free parameters of the event, written as the "params" object. */
    val params = JsonWriter().open(3, "{")

    val jsonWriter: JsonWriter get() = params

    @set:JvmName("assignFormat")
    var format: AdFormat? = null

    /** Load mode of the loader: 0 manual, 3 reload after a failed unit... */
    @set:JvmName("assignMode")
    var mode: Int = -1

    private var network: String? = null
    private var unitId: String? = null
    private var cpm: Double? = null
    private var revenuePrecision: Int? = null
    private var loadTime: Long = -1L
    private var flags: Int = 0

    fun setFormat(value: AdFormat?) {
        format = value
    }

    fun setMode(value: Int) {
        mode = value
    }

    fun setLoadTime(value: Long) {
        loadTime = value
    }

    fun setFlags(value: Int) {
        flags = value
    }

    /** Takes format, network, unit and price of a shown or loaded ad. */
    fun setContent(content: AdContentInfo?, extra: Any?) {
        content ?: return
        format = content.format
        network = content.sourceName
        unitId = content.sourceUnitId
        // Revenue per impression to CPM: 0.0015 gives 1.5.
        cpm = content.revenue * 1000.0
        revenuePrecision = content.revenuePrecision
    }

    fun setImpression(impression: AdContentInfo?, extra: Any?) = setContent(impression, extra)

    fun attach(impression: AdContentInfo?, extra: Any?) = setContent(impression, extra)

    /** Takes manager, format, unit and floor of a load request. */
    fun bindRequest(request: Any?) {
        if (request !is AdContentRequest) return
        casId = request.casId
        format = request.format
        // An empty unit ID keeps the earlier value.
        if (request.unitId.isNotEmpty()) unitId = request.unitId
        request.adUnit?.let { network = it.identifier }
        // The floor is taken only when positive. A later setContent replaces it with the ad's own
        // price.
        if (request.floor > 0.0) cpm = request.floor
    }

    /** Names the network of the event, e.g. a bid source. */
    fun setNetwork(value: Any?) {
        network = value?.toString()
    }

    /** Runs the event on CASHandler's work queue. */
    fun post() {
        CASHandler.work(this)
    }

    /** The JSON body posted to the backend. */
    fun toJson(): String {
        val body = JSONObject()
        body.put("event", id)
        casId?.let { body.put("casId", it) }
        format?.let { body.put("format", it.label) }
        // -1 marks mode and loadTime as unset, and unset fields are left out of the body.
        if (mode >= 0) body.put("mode", mode)
        network?.let { body.put("network", it) }
        unitId?.let { body.put("unitId", it) }
        cpm?.let { body.put("cpm", it) }
        revenuePrecision?.let { body.put("precision", it) }
        if (loadTime >= 0L) body.put("loadTime", loadTime)
        if (flags != 0) body.put("flags", flags)
        // Stamped when the body is built, not when the event was created.
        body.put("time", System.currentTimeMillis())
        // The params writer is still open: its text plus the closing brace is the object.
        val paramsText = params.builder.toString() + "}"
        // Malformed params text becomes an empty object, so the event is still sent.
        body.put("params", try {
            JSONObject(paramsText)
        } catch (e: Throwable) {
            JSONObject()
        })
        return body.toString()
    }

    override fun run() {
        // The body is built only inside the post call. The log is written only when the post
        // reports success and debug mode is on.
        if (HttpUtils.postToBackend("/event", Services) { toJson() } && CAS.settings.debugMode) {
            InternalLog.log(Services, Log.VERBOSE, ": Event $id posted " + Log.getStackTraceString(null))
        }
    }
}
