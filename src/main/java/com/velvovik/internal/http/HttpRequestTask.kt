/*
 * Sends one HTTP request through HttpUtils.enqueueRequest and acts as its own OkHttp callback,
 * retrying failures with growing delays. run consumes requestBuilder, so a second run does nothing
 * until onFailure rebuilds the builder from the failed call. The tracking constructor builds a GET
 * with the user agent and reports success once any response arrives, whatever its status code.
 */
package com.velvovik.internal.http

import android.util.Log

import com.velvovik.internal.InternalLog
import com.velvovik.internal.services.Services
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.api.MediationTrackingURLCallback
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.android.CAS

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

internal class HttpRequestTask : Runnable, Callback {
    /**
     * Null once the request is handed to OkHttp; only onFailure sets it again, when a retry is
     * due.
     */
    var requestBuilder: Request.Builder?
    val logger: DebugUnit
    val callback: MediationTrackingURLCallback?
    var retryDelayMs = 2000

    constructor(requestBuilder: Request.Builder?, logger: DebugUnit, retryDelayMs: Int) {
        this.requestBuilder = requestBuilder
        this.logger = logger
        this.retryDelayMs = retryDelayMs
        this.callback = null
    }

    /**
     * Keeps the default retryDelayMs of 2000, so failures retry after 2, 8, 32 and 128 s. The next
     * value, 512000, leaves the retry range.
     */
    constructor(url: String, callback: MediationTrackingURLCallback?) {
        this.requestBuilder = HttpUtils.addUserAgent(Request.Builder().url(url))
        this.logger = Services
        this.callback = callback
    }

    override fun run() {
        val builder = requestBuilder ?: return
        requestBuilder = null
        HttpUtils.enqueueRequest(builder, this, logger)
    }

    override fun onFailure(call: Call, e: IOException) {
        val url = call.request().url
        if (CAS.settings.debugMode) {
            InternalLog.log(
                logger,
                Log.VERBOSE,
                ": Http response error from ${url.host} ${Log.getStackTraceString(e)}"
            )
        }
        // A delay of 0 or below disables retries. While the network is down, the task waits for it
        // instead, and the delay is not multiplied.
        if (retryDelayMs in 1..150000) {
            // Retry with a delay growing 4x per attempt while it stays within 150 sec.
            requestBuilder = call.request().newBuilder()
            if (Services.network.isAvailable()) {
                CASHandler.post(retryDelayMs, this)
                retryDelayMs *= 4
            } else {
                Services.network.postWhenAvailable(this)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val url = call.request().url
        if (CAS.settings.debugMode) {
            InternalLog.log(
                logger,
                Log.VERBOSE,
                ": Http response ${response.code} from ${url.host} ${Log.getStackTraceString(null)}"
            )
        }
        // Closes the body unread to release the connection; the callback fires for any status
        // code.
        response.body?.close()
        callback?.onTrackingURLSuccess(url.toString())
    }
}
