/*
 * Shared helpers for the Yango adapters. They guard orientation, convert banner sizes, build an
 * AdRequestConfiguration and read creative ids. They also parse impression revenue and map Yandex
 * request errors to AdError. The request configuration combines the unit id, a mediation parameter
 * map, any bid response and the global CAS targeting options. Guards and error mappers call
 * onFailure on the request themselves, so callers only need to stop.
 */
package com.velvovik.adapters.yango

import android.content.res.Configuration
import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.TargetingOptions
import com.cleversolutions.ads.android.CAS
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.common.AdInfo
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import org.json.JSONObject

object YangoUtils {
    fun MediationAdRequest.requirePortrait(): Boolean {
        // Only landscape is rejected, so an undefined orientation still passes. The failure is
        // reported here, and false tells the caller to abort.
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            onFailure(AdError(AdError.CODE_NETWORK_REJECTED, "Yandex Ads support Portrait orientation only"))
            return false
        }
        return true
    }

    fun MediationBannerAdRequest.toBannerAdSize(): BannerAdSize {
        return if (adSize.isAdaptive || adSize.isInline) {
            BannerAdSize.inlineSize(context, adSize.width, adSize.height)
        } else {
            BannerAdSize.fixedSize(context, adSize.width, adSize.height)
        }
    }

    fun MediationAdUnitRequest.buildAdRequestConfiguration(): AdRequestConfiguration {
        val builder = AdRequestConfiguration.Builder(unitId)
        // The map comes from the request parameter when it is present, otherwise from the defaults
        // below.
        builder.setParameters(getMediationObject())
        // Bidding data is set only when the request carries a bid response.
        bidResponse?.let(builder::setBiddingData)

        val targeting: TargetingOptions = CAS.targetingOptions
        // An age of zero or less counts as unset. For example, age 25 is sent as the text "25".
        if (targeting.age > 0) builder.setAge(targeting.age.toString())
        // Any other gender value leaves the gender unset.
        when (targeting.gender) {
            TargetingOptions.GENDER_MALE -> builder.setGender("male")
            TargetingOptions.GENDER_FEMALE -> builder.setGender("female")
        }
        targeting.location?.let(builder::setLocation)
        // Null or empty keyword sets are skipped, and the rest are sent as context tags.
        if (!targeting.keywords.isNullOrEmpty()) {
            builder.setContextTags(targeting.keywords.toList())
        }
        return builder.build()
    }


    fun AdInfo.getFirstCreativeId(): String? {
        for (creative in creatives) {
            // Returns the first non-null creativeId. Null entries are skipped, and the result is
            // null when no creative has an id.
            return creative.creativeId ?: continue
        }
        return null
    }

    fun MediationAdRequest.getMediationObject(): Map<String, String> {
        val parameter = getParameter(MEDIATION_OBJECT_KEY)
        // Any Map parameter is returned as it is. Anything else falls back to the defaults.
        return if (parameter is Map<*, *>) {
            @Suppress("UNCHECKED_CAST")
            parameter as Map<String, String>
        } else {
            defaultParameters
        }
    }

    fun MediationAd.reportImpressionData(data: ImpressionData?) {
        // Without a listener, nothing is parsed or reported.
        val listener = listener ?: return
        try {
            if (data != null && data.rawData.isNotEmpty()) {
                val json = JSONObject(data.rawData)
                // optDouble gives NaN when the key is missing or not numeric, and then the revenue
                // stays unchanged. For example, a revenueUSD of 0.0025 sets a CPM of 2.5.
                // Precision is 3 for "estimated" and 2 otherwise.
                val value = json.optDouble("revenueUSD")

                if (!value.isNaN()) {
                    setCostPerMille(value * 1000.0)

                    setRevenuePrecision(
                        if (json.optString("precision") == "estimated")
                            3
                        else 2
                    )
                }
            }
        } catch (t: Throwable) {
            // A parse failure is only logged, so the impression below is still reported.
            CASUtils.print(
                listener,
                Log.ERROR,
                "> ${AdNetwork.getDisplayName(sourceId)}: Impression data error: ${Log.getStackTraceString(t)}"
            )
        }

        listener.onAdImpression(this)
    }

    fun MediationAdRequest.reportRequestError(error: AdRequestError) {
        // Error codes: 2 invalid request, 3 network error, 4 no fill
        onFailure(
            when (error.code) {
                // The description is kept for configuration and internal errors. Network and
                // no-fill errors map to shared constants.
                2 -> AdError(AdError.CODE_CONFIGURATION_ERROR, error.description)
                3 -> AdError.NO_CONNECTION
                4 -> AdError.NO_FILL
                else -> AdError(AdError.CODE_INTERNAL_ERROR, error.description)
            }
        )
    }

    private const val MEDIATION_OBJECT_KEY = "cas_mediation_obj"

    /**
     * The SDK version is read once, when the object initializes.
     */
    private val defaultParameters = hashMapOf(
        "adapter_network_name" to "cas",
        "adapter_version" to "7.18.1.0",
        "adapter_network_sdk_version" to CAS.getSDKVersion()
    )
}
