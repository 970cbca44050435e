/*
 * Turns Mintegral failure messages into CAS AdError values and gives unit requests two helpers:
 * one reads the Mintegral placement id, the other passes a watermark to a Mintegral handler.
 * mapErrorToAdError checks for exact message matches first. If none matches, it tests substrings,
 * and anything still unmatched becomes an internal error that carries the raw message. Both
 * helpers only read request parameters and keep no state.
 */
package com.velvovik.adapters.mintegral

import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.mbridge.msdk.out.BaseExtraInterfaceForHandler
import org.json.JSONException
import org.json.JSONObject

object MintegralUtils {

    fun mapErrorToAdError(message: String?): AdError {
        // A missing message counts as no fill, not as an internal error.
        if (message == null) return AdError.NO_FILL
        return when (message) {
            "EXCEPTION_SIGN_ERROR" -> {
                AdError(AdError.CODE_CONFIGURATION_ERROR, "AppID and appKey do not match correctly")
            }
            "EXCEPTION_APP_NOT_FOUND" -> {
                AdError(AdError.CODE_CONFIGURATION_ERROR, "The appId not registered")
            }
            "EXCEPTION_UNIT_ADTYPE_ERROR" -> {
                AdError(AdError.CODE_CONFIGURATION_ERROR, "The ad type of the unitID is invalid")
            }
            "EXCEPTION_UNIT_NOT_FOUND_IN_APP" -> {
                AdError(AdError.CODE_CONFIGURATION_ERROR, "The unitID not found for the App")
            }
            "EXCEPTION_UNIT_NOT_FOUND", "unit not found app" -> {
                AdError(AdError.CODE_CONFIGURATION_ERROR, "The unitID not found for the App")
            }
            "EXCEPTION_UNIT_BIDDING_TYPE_ERROR" -> {
                AdError(AdError.CODE_CONFIGURATION_ERROR, "AdUnit created with wrong Bidding type")
            }
            "EXCEPTION_FILTER_BY_PLACEMENTID_INCONSISTENT" -> {
                AdError(AdError.CODE_CONFIGURATION_ERROR, "PlacementId is invalid")
            }
            "init error", "EXCEPTION_IV_RECALLNET_INVALIDATE" -> {
                AdError.NOT_INITIALIZED
            }
            "EXCEPTION_RETURN_EMPTY" -> AdError.NO_FILL
            "APP ALREADY INSTALLED" -> {
                AdError(AdError.CODE_NETWORK_REJECTED, "App already installed")
            }
            "has no bid" -> AdError.NO_FILL
            else -> when {
                message.contains("no ads available can show") ||
                        message.contains("no ads available") ||
                        message.contains("no ads source") ||
                        message.contains("load no ad") ||
                        message.contains("no server ads available") -> {
                    AdError.NO_FILL
                }
                "network exception".equals(message, ignoreCase = true) ||
                        message.contains("Network error") -> {
                    AdError.NO_CONNECTION
                }
                else -> AdError(AdError.CODE_INTERNAL_ERROR, message)
            }
        }
    }

    fun MediationAdUnitRequest.getPlacementId(): String? {
        // The key is the format's field name plus "_placement", so each ad format has its own
        // placement parameter.
        return getStrParameter(format.field + "_placement")
    }

    fun MediationAdUnitRequest.applyWatermark(handler: BaseExtraInterfaceForHandler) {
        try {
            // Any non-null value is stored as its toString text. A JSONException is caught and
            // logged only in debug mode, so the load goes on without a watermark.
            val watermark = getParameter("google_watermark")
            if (watermark != null) {
                handler.setExtraInfo(JSONObject().put("watermark", watermark.toString()))
            }
        } catch (e: JSONException) {
            if (CAS.settings.debugMode) {
                CASUtils.print(this, Log.DEBUG, ": Failed to apply watermark ${Log.getStackTraceString(e)}")
            }
        }
    }

}
