/*
 * Performs one HTTP call in two passes. The runnable built with a request builder executes the
 * request synchronously and posts a new runnable that carries the result to the handler. That
 * second runnable, built with a finished response, only passes the response to the listener. A
 * failure becomes a response holding the status code and the throwable, or is logged in debug mode
 * when there is no listener.
 */
package com.velvovik.internal.http;

import android.util.Log;

import com.velvovik.internal.ErrorLogger;
import com.velvovik.internal.InternalLog;
import com.velvovik.internal.services.Services;
import com.velvovik.mediation.api.MediationAdFactory;
import com.velvovik.sdk.base.CASHandler;
import com.cleversolutions.ads.android.CAS;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class HttpRequestRunnable implements Runnable {

    public final HttpResponse response;
    public Request.Builder requestBuilder;
    public final HttpResponseListener listener;

    public HttpRequestRunnable(Request.Builder request,
                               HttpResponseListener listener,
                               HttpResponse response) {
        this.requestBuilder = request;
        this.listener = listener;
        this.response = response;
    }

    @Override
    public void run() {
        // A prepared response means this is the delivery pass, so no request is sent.
        HttpResponse complete = response;
        if (complete != null) {
            HttpResponseListener listener = this.listener;
            if (listener != null) {
                listener.onReceiveHttpResponse(complete);
            }
            return;
        }
        Request.Builder builder = requestBuilder;
        if (builder == null) return;
        // Clearing the builder makes a second run of the same instance do nothing.
        requestBuilder = null;
        builder.header("Accept-Language", "en-US");
        builder.cacheControl(CacheControl.FORCE_NETWORK);
        Request request = builder.build();
        // Only requests with a body get the JSON content type and accept headers.
        if (request.body() != null) {
            Request.Builder jsonBuilder = request.newBuilder();
            jsonBuilder.header("Content-Type", "application/json; charset=utf-8");
            jsonBuilder.header("Accept", "application/json");
            request = jsonBuilder.build();
        }
        if (MediationAdFactory.INSTANCE.isDevLogsEnabled() && CAS.settings.getDebugMode()) {
            StringBuilder logBuilder = new StringBuilder(": ");
            String message = "(D) Request: " + request.url();
            ErrorLogger.logWithStackTrace(null, logBuilder.append(message).append(' '), Services.INSTANCE, Log.VERBOSE);
        }
        // The status stays 0 if the call throws before a response arrives, and that 0 is then
        // reported in the failure.
        int statusCode = 0;
        Throwable occurredError;
        String errorOrigin = "Http response error from " + request.url().host();

        try (Response okResponse = Services.httpClient.newCall(request).execute()) {
            statusCode = okResponse.code();

            if (CAS.settings.getDebugMode()) {
                String message = "Http response " + statusCode + " from " + request.url().host();
                InternalLog.log(Services.INSTANCE, Log.VERBOSE, ": " + message + " " + Log.getStackTraceString(null));
            }
            if (listener != null) {
                byte[] data;
                // 204 and 304 are reported with an empty array without reading the body; other
                // codes give the body bytes, or null when there is no body.
                if (statusCode != 204 && statusCode != 304) {
                    ResponseBody body = okResponse.body();
                    data = body != null ? body.bytes() : null;
                } else {
                    data = new byte[0];
                }
                HttpResponse response = new HttpResponse(statusCode, data, null);
                CASHandler.INSTANCE.post(new HttpRequestRunnable(null, listener, response));
            }
            return;
        } catch (Throwable e) {
            // Errors from executing the call and from reading the body both end up here.
            occurredError = e;
        }
        if (listener != null) {
            HttpResponse failure = new HttpResponse(statusCode, null, occurredError);
            CASHandler.INSTANCE.post(new HttpRequestRunnable(null, listener, failure));
        } else if (CAS.settings.getDebugMode()) {
            ErrorLogger.logWithStackTrace(occurredError,
                    new StringBuilder(": ").append(errorOrigin).append(' '), Services.INSTANCE, Log.VERBOSE);
        }
    }
}
