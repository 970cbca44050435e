/*
 * Builds the bid request for one ad network's bidding endpoint and turns its reply into a loaded
 * ad or a failure on the shared AdContentRequest. When a signal succeeds, onSignalAdSuccess keeps
 * the request start time, which createBidBody later writes as the timestamp next to the signal
 * token and the device, app, location and consent data. handleResponse reads the JSON reply. A
 * code of 1 carries a bid_result that becomes the bid, and other codes map to configuration,
 * no-fill or internal errors. The endpoint comes from the init config's "endpoint" parameter, with
 * a built-in default when that is absent.
 */
package com.velvovik.internal.bidding.source

import android.os.Build
import android.util.Log

import com.velvovik.internal.InternalLog
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.BidRequest
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.ContentException
import com.velvovik.internal.content.InitRequest
import com.velvovik.internal.http.HttpUtils
import com.velvovik.internal.mediation.NetworkMediationInfo
import com.velvovik.internal.services.Services
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.bidding.BidResponse
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

import java.util.Locale
import java.util.TimeZone

import okhttp3.Response

import org.json.JSONObject
import org.json.JSONTokener

internal class MaticooBidSource(
    data: NetworkMediationInfo,
    request: AdContentRequest,
    config: InitRequest
) : BidRequest(
    data,
    request,
    config.getStrParameter("endpoint") ?: "https://sdk-api.maticooads.com/bidding"
) {

    /**
     * Request start time captured in onSignalAdSuccess; it stays 0 until a signal succeeds, and
     * createBidBody writes it as it is.
     */
    var timestamp = 0L

    override fun onSignalAdSuccess(signalData: String) {
        // Stored before delegating to the base handler, so the value is already set by the time
        // the base code runs.
        timestamp = request.startTime
        super.onSignalAdSuccess(signalData)
    }

    override fun createBidBody(): String {
        val writer = JsonWriter()
        writer.beginBlock(3, "{")
        val context = Services.contextService.application.applicationContext
        val metrics = context.resources.displayMetrics
        val appInfo = Services.appInfo
        val did = appInfo.deviceId ?: ""
        writer.key("adx_id").value("cas.ai")
        // placement_id is sent as a number, so a unit id that is not an integer string throws
        // NumberFormatException here.
        writer.key("placement_id").value(request.unitId.toInt())
        writer.key("bid_floor").value(getBidFloor())
        signalData?.let { writer.key("sdk_token").value(it) }
        writer.key("timestamp").value(timestamp)
        // device_id and the later did key carry the same value, which is an empty string when no
        // device id is known.
        writer.key("device_id").value(did)
        (appInfo.appId ?: appInfo.userId ?: Services.fallbackUid)?.let {
            // uid is the first non-null of app id, user id and fallback uid; the key is left out
            // when all three are null.
            writer.key("uid").value(it)
        }
        writer.key("device_type").value(appInfo.deviceType)
        Locale.getDefault().language?.let { writer.key("language").value(it) }
        context.packageName?.let { writer.key("bundle").value(it) }
        Build.MANUFACTURER?.let { writer.key("make").value(it) }
        Build.MODEL?.let { writer.key("model").value(it) }
        Build.VERSION.RELEASE?.let { writer.key("osv").value(it) }
        writer.key("width").value(metrics.widthPixels)
        writer.key("height").value(metrics.heightPixels)
        writer.key("contype").value(Services.networkInfo.connectionType())
        (if (appInfo.carrier == "--") "" else appInfo.carrier)?.let {
            // A carrier of "--" is sent as an empty string, while a null carrier drops the key
            // entirely.
            writer.key("carrier").value(it)
        }
        (appInfo.ip ?: appInfo.ipFallback)?.let { writer.key("ip").value(it) }
        Services.geoInfo.run {
            country?.let { writer.key("country").value(it) }
            city?.let { writer.key("city").value(it) }
        }
        appInfo.userAgent?.let { writer.key("ua").value(it) }
        writer.key("os").value("android")
        CAS.targetingOptions.location?.let { location ->
            writer.key("lat").value(location.latitude)
            writer.key("lon").value(location.longitude)
        }
        // In the consent block, gdprApplies appears only as 1 and is omitted rather than sent as
        // 0. The CMP id, CMP version and policy version are sent only when non-zero, so an empty
        // tcf object is written when nothing applies.
        writer.key("tcf").beginBlock(3, "{")
        if (Services.consentInfo.isAppliesGDPR) {
            writer.key("gdprApplies").value(1)
        }
        Services.consentPreferences.run {
            cmpSdkId.takeIf { it != 0 }?.let {
                writer.key("cmpSdkID").value(it)
            }
            cmpSdkVersion.takeIf { it != 0 }?.let {
                writer.key("cmpSdkVersion").value(it)
            }
            policyVersion.takeIf { it != 0 }?.let {
                writer.key("policyVersion").value(it)
            }
            tcString?.let { writer.key("tcString").value(it) }
        }
        writer.endBlock("}", 3, 5)
        writer.key("did").value(did)
        Build.BRAND?.let { writer.key("brand").value(it) }
        Build.DISPLAY?.let { writer.key("build").value(it) }
        appInfo.appVersion?.let { writer.key("appv").value(it) }
        writer.key("fit").value(Services.firstInstallTime)
        TimeZone.getDefault().id?.let { writer.key("tz").value(it) }
        // Hardware version: manufacturer with its first letter in title case, then the model
        val hwv = StringBuilder()
        // Example: MANUFACTURER "samsung" and MODEL "X1" give "Samsung X1"; an empty manufacturer
        // gives " X1" with a leading space.
        if (Build.MANUFACTURER.isNotEmpty()) {
            hwv.append(Build.MANUFACTURER[0].let { if (it.isLowerCase()) it.titlecase() else it.toString() })
                .append(Build.MANUFACTURER.substring(1))
        } else {
            hwv.append(Build.MANUFACTURER)
        }
        hwv.append(' ').append(Build.MODEL)
        hwv.toString().let { writer.key("hwv").value(it) }
        // sdkv is written only when the request has an adapter and that adapter reports a version.
        request.adapter?.getSDKVersion()?.let { writer.key("sdkv").value(it) }
        appInfo.appId?.let { writer.key("appsid").value(it) }
        // Closes the root object opened at the start, so the buffer holds one complete JSON
        // object.
        writer.endBlock("}", 3, 5)

        return writer.buffer.toString()
    }

    override fun handleResponse(response: Response) {
        // Only status 200 is parsed here; every other status goes to the base handler.
        if (response.code == 200) {
            try {
                val body = HttpUtils.readBody(response)

                // A missing or empty body is reported as no fill.
                if (body.isNullOrEmpty()) {
                    if (CAS.settings.debugMode) {
                        InternalLog.log(this, Log.VERBOSE, ": Bid Response with empty json body " + Log.getStackTraceString(null))
                    }
                    request.onFailure(AdError.NO_FILL)
                    return
                }

                if (MediationAdFactory.isDevLogsEnabled() && CAS.settings.debugMode) {
                    InternalLog.log(this, Log.VERBOSE, ": (D) Response: $body " + Log.getStackTraceString(null))
                }

                // The cast throws if the body is not a JSON object, and getJSONObject throws if
                // bid_result is missing; the catch below reports either one as a ContentException.
                val json = JSONTokener(body).nextValue() as JSONObject
                // A missing code reads as 0 and falls to the internal-error branch.
                when (json.optInt("code", 0)) {
                    1 -> {
                        val data = json.getJSONObject("bid_result")
                        val ecpm = data.optDouble("ecpm", 0.0)
                        val reqId = data.optString("request_id")
                        val bid = BidResponse(data, ecpm = ecpm, requestId = reqId)
                        // The bid is stored on this source before it is validated, so it stays set
                        // even when failBid rejects it.
                        this.bid = bid

                        // Bids priced under 0.001 and bids with empty markup are rejected through
                        // failBid before the request is told of a load.
                        if (bid.price < 0.001) {
                            failBid(9)
                            return
                        }
                        if (bid.adm.isEmpty()) {
                            failBid(7)
                            return
                        }
                        // An accepted bid's price becomes the request floor, and its markup
                        // becomes the bid response.
                        request.floor = bid.price
                        request.bidResponse = bid.adm
                        // The bid expires 5 minutes (300000 ms) after it is accepted.
                        expireTime = System.currentTimeMillis() + 5 * 60 * 1000
                        request.onAdLoaded(null, this)
                    }
                    // Codes 1001 to 1005 are configuration errors that carry the server's msg
                    // text; 1006 is no fill.
                    1002, 1003, 1005, 1001, 1004 -> request.onFailure(AdError(AdError.CODE_CONFIGURATION_ERROR, json.opt("msg")?.toString()))
                    1006 -> request.onFailure(AdError.NO_FILL)
                    else -> request.onFailure(AdError(AdError.CODE_INTERNAL_ERROR, json.opt("msg")?.toString()))
                }
            } catch (t: Throwable) {
                // Any error thrown while reading or parsing ends the request with a
                // ContentException that wraps it.
                request.onFailure(ContentException("Parse bid response failed", t))
            }
        } else {
            super.handleResponse(response)
        }
    }
}
