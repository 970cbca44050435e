/*
 * Builds and sends OkHttp requests for the library. It adds the stored user agent and sets fixed
 * language, charset and network-only cache settings before each call. It also decodes response
 * bodies, including gzip, and writes JSON post bodies. execute and enqueueRequest share the same
 * preparation and differ only in blocking versus callback delivery through Services.httpClient.
 * postToBackend chains addUserAgent, postJsonBody and a one-shot HttpRequestTask.
 */
package com.velvovik.internal.http

import android.util.Log

import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.InternalLog
import com.velvovik.internal.services.Services
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.api.MediationAdFactory
import com.cleversolutions.ads.android.CAS

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream

import okhttp3.CacheControl
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import kotlin.text.Charsets

internal object HttpUtils {


    /**
     * Leaves the builder unchanged when Services.device.userAgent is null; header replaces any
     * earlier User-Agent value.
     */
    @JvmStatic
    fun addUserAgent(builder: Request.Builder): Request.Builder {
        // Apply the stored user agent, if any
        Services.device.userAgent?.let {
            builder.header("User-Agent", it)
        }
        return builder
    }

    /** Same as [addUserAgent]. */
    @JvmStatic
    fun configure(builder: Request.Builder): Request.Builder = addUserAgent(builder)

    @JvmStatic
    fun prepareRequest(builder: Request.Builder) {

    }

    /**
     * Blocks the calling thread until the response arrives, and the caller must close the returned
     * Response. Network failures surface as IOException.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun execute(requestBuilder: Request.Builder, logger: DebugUnit): Response {
        prepareRequest(requestBuilder)

        // header replaces existing values, so these override any the caller set. FORCE_NETWORK
        // bypasses the HTTP cache.
        requestBuilder.header("Accept-Language", "en-US")
        requestBuilder.header("Accept-Charset", "UTF-8")
        requestBuilder.cacheControl(CacheControl.FORCE_NETWORK)

        val request = requestBuilder.build()
        if (MediationAdFactory.isDevLogsEnabled() && CAS.settings.debugMode) {
            InternalLog.log(
                logger,
                Log.VERBOSE,
                ": (D) Request: ${request.url} ${Log.getStackTraceString(null)}"
            )
        }

        return Services.httpClient.newCall(request).execute()
    }

    /**
     * Returns at once; OkHttp later calls callback.onResponse or onFailure on its own thread.
     */
    @JvmStatic
    fun enqueueRequest(requestBuilder: Request.Builder, callback: Callback, logger: DebugUnit) {
        prepareRequest(requestBuilder)

        requestBuilder.header("Accept-Language", "en-US")
        requestBuilder.header("Accept-Charset", "UTF-8")
        requestBuilder.cacheControl(CacheControl.FORCE_NETWORK)

        val request = requestBuilder.build()
        if (MediationAdFactory.isDevLogsEnabled() && CAS.settings.debugMode) {
            InternalLog.log(
                logger,
                Log.VERBOSE,
                ": (D) Request: ${request.url} ${Log.getStackTraceString(null)}"
            )
        }

        Services.httpClient.newCall(request).enqueue(callback)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readBody(response: Response): String? {
        if (CAS.settings.debugMode) {
            ErrorLogger.log(
                null,
                StringBuilder(": ").append(
                    "Http response ${response.code} from ${response.request.url.host} " +
                            "[${System.currentTimeMillis() - response.sentRequestAtMillis} ms]"
                ).append(' '),
                Services,
                Log.VERBOSE
            )
        }
        val body = response.body ?: return null
        return if (response.header("content-encoding") == "gzip") {
            var bytes = body.bytes()
            if (bytes.size >= 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()) {
                // Unzip
                bytes = ByteArrayOutputStream().use { output ->
                    GZIPInputStream(ByteArrayInputStream(bytes)).use { zip ->
                        val buffer = ByteArray(1024)
                        var len = 0
                        // read returns -1 at end of stream, which ends the loop.
                        while (zip.read(buffer).also { len = it } > 0) {
                            output.write(buffer, 0, len)
                        }
                    }
                    output.toByteArray()
                }
            }
            // Uses the Content-Type charset, falling back to UTF-8 when none is declared.
            String(bytes, body.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8)
        } else {
            // string() reads and closes the body and chooses the charset itself.
            body.string()
        }
    }

    /**
     * Posts the JSON [body] to [path] of the library's backend (Services.backendUrl) and waits for
     * the answer. Returns false when no address is set or the post could not be made.
     */
    @JvmStatic
    fun postToBackend(path: String, logger: DebugUnit, body: () -> String): Boolean {
        // Returns false without trying when no backend address is configured.
        val base = Services.backendUrl ?: return false
        return try {
            val builder = addUserAgent(Request.Builder().url(base + path))
            postJsonBody(builder, body(), false)
            // A retryDelayMs of 0 is outside the 1..150000 retry range, so a failed post is not
            // retried. true is returned once run has enqueued the request.
            HttpRequestTask(builder, logger, 0).run()
            true
        } catch (e: Throwable) {
            InternalLog.log(logger, Log.WARN, ": Not posted to $path " + Log.getStackTraceString(e))
            false
        }
    }

    @JvmStatic
    fun postJsonBody(builder: Request.Builder, body: String, gzip: Boolean) {
        // toByteArray encodes as UTF-8, matching the charset declared below.
        var bytes = body.toByteArray()
        if (gzip) {
            try {
                // If compression throws, the uncompressed bytes are sent without a
                // Content-Encoding header, so body and headers stay consistent.
                bytes = GzipUtils.compress(bytes)
                builder.header("Content-Encoding", "gzip")
            } catch (e: Throwable) {
                ErrorLogger.log(e, StringBuilder(": GZip body "), Services, Log.ERROR)
            }
        }
        builder.header("Content-Type", "application/json; charset=utf-8")
        builder.header("Accept", "application/json")
        // The body carries no media type of its own; the Content-Type header above describes it.
        builder.post(bytes.toRequestBody())
    }
}
