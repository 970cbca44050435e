package com.velvovik.internal.services

import com.velvovik.internal.http.HttpUtils
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import org.json.JSONObject

/**
 * Reports a failure of a network unit to the backend ("<backend>/error"). The type tells the
 * kind: 4 configuration error of a unit, 8 bid content failed, 16 content exception, 32 revenue
 * fell, 64 revenue undisclosed, 128 show failed. Nothing is sent without a backend address.
 */
internal class ErrorReportTask(
    val type: Int,
    val casId: String,
    val error: AdError?,
    val networkId: Int,
    val format: AdFormat,
    val unit: Any?
) : Runnable {

    /** The JSON body posted to the backend. */
    fun toJson(): String {
        val body = JSONObject()
        body.put("type", type)
        body.put("casId", casId)
        body.put("network", networkId)
        body.put("format", format.label)
        // Code and message are written only when an error is given.
        unit?.let { body.put("unit", it.toString()) }
        error?.let {
            body.put("code", it.code)
            body.put("message", it.message)
        }
        body.put("time", System.currentTimeMillis())
        return body.toString()
    }

    override fun run() {
        // The body is built only when posting. The result is not checked, so a failed report is
        // not retried.
        HttpUtils.postToBackend("/error", Services) { toJson() }
    }
}
