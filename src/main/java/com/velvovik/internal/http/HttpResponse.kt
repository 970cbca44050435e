package com.velvovik.internal.http

import org.json.JSONObject
import org.json.JSONTokener

/**
 * The outcome of one HTTP request: the status [code] (0 when none arrived), the body bytes, and
 * the error that ended the request, if any.
 */
class HttpResponse(
    @JvmField val code: Int,
    @JvmField val data: ByteArray? = null,
    @JvmField val error: Throwable? = null
) {

    /** Same as [code]. */
    val responseCode: Int
        get() = code

    /** The body as UTF-8 text, or null when there is no body. */
    val body: String?
        get() = data?.toString(Charsets.UTF_8)

    /**
     * Parses the body as a JSON object. Returns null when there is no body or it is not an object.
     */
    fun readJson(): JSONObject? {
        val text = body
        // Blank text returns null without parsing.
        if (text.isNullOrBlank()) return null
        return try {
            // nextValue accepts any JSON value. A top-level array, string or number yields null,
            // and malformed text yields null through the catch.
            JSONTokener(text).nextValue() as? JSONObject
        } catch (e: Exception) {
            null
        }
    }

    /** Same as [readJson]. */
    fun jsonBody(): JSONObject? = readJson()

    /**
     * Only the body size is printed, never its bytes.
     */
    override fun toString(): String = "HttpResponse(code=$code, bytes=${data?.size}, error=$error)"
}
