package com.velvovik.internal.http

/**
 * Receives the [HttpResponse] of a request run by [HttpRequestRunnable], on the CASHandler thread.
 */
fun interface HttpResponseListener {
    /**
     * Check both code and error, since code is 0 when no status arrived.
     */
    fun onReceiveHttpResponse(response: HttpResponse)
}
