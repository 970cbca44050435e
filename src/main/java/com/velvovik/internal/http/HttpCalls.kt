package com.velvovik.internal.http

import com.velvovik.mediation.DebugUnit
import java.io.IOException
import okhttp3.Request
import okhttp3.Response

/** Same as [HttpUtils.execute]: sends the request on the calling thread. */
@Throws(IOException::class)
internal fun execute(requestBuilder: Request.Builder, logger: DebugUnit): Response =
    HttpUtils.execute(requestBuilder, logger)

/** Same as [HttpUtils.readBody]. */
@Throws(IOException::class)
internal fun readBody(response: Response): String? = HttpUtils.readBody(response)

/** Same as [HttpUtils.postJsonBody]: makes the request a POST of [body], gzipped when [gzip]. */
internal fun setBody(builder: Request.Builder, body: String, gzip: Boolean) =
    HttpUtils.postJsonBody(builder, body, gzip)
