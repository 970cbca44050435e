/*
 * Builds an OpenRTB bid request for the Yandex exchange by overriding OpenRtbRequest's section
 * writers, and reads ad markup from each bid's ext.signaldata. The bid signal is nested inside
 * user.data, and consent data goes into the regs extension. Banner sizes are written directly from
 * the requested ad size without calling the base writer.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.OpenRtbRequest
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.InitRequest
import com.velvovik.internal.mediation.NetworkMediationInfo
import com.velvovik.internal.services.Services
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat

internal class YandexBidSource(
    data: NetworkMediationInfo,
    request: AdContentRequest,
    config: InitRequest
) : OpenRtbRequest(
    data, request,
    config.getStrParameter("endpoint")
            ?: "https://mobile.yandexadexchange.net/openbidding?ssp-id=306536165",
    5
) {

    override fun writeImpression(imp: JsonWriter) {
        super.writeImpression(imp)
        imp.name("ext").open(3, "{")
        // Ad-view formats map to banner before format.value is consulted; an unmatched value
        // writes an empty ad_type.
        val adType = if (request.format.isAdView) "banner" else when (request.format.value) {
            1 -> "interstitial"
            2 -> "rewarded"
            3 -> "appopenad"
            4 -> "native"
            else -> ""
        }
        imp.name("ad_type").value(adType)
        imp.close("}", 3, 5)
    }

    override fun writeVideoImpression(imp: JsonWriter) {
        // Only interstitial gets instl 1, so rewarded and app open get 0. No banner or video
        // object is added here.
        val interstitial = request.format == AdFormat.INTERSTITIAL
        imp.name("instl").value(if (interstitial) 1 else 0)
    }

    override fun writeRegsExtension(regsExt: JsonWriter) {
        with(Services.consentInfo) {
            if (appliesGDPR) {
                // The numeric consent flag needs both GDPR and a non-null answer, while
                // tcf_consent_string is written whenever a consent string exists, whether or not
                // GDPR applies.
                hasConsent(33)?.let { regsExt.name("consent").value(if (it) 1 else 0) }
            }
            consentString?.let {
                regsExt.name("tcf_consent_string").value(it)
            }
        }
    }

    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)
        // The nesting is data, an object, segment, then an object holding signal, and the closes
        // unwind it in reverse.
        user.name("data").open(1, "[")
        user.open(3, "{")
        user.name("segment").open(1, "[")
        user.open(3, "{")
        user.name("signal").value(signalData)
        user.close("}", 3, 5)
        user.close("]", 1, 2)
        user.close("}", 3, 5)
        user.close("]", 1, 2)
    }

    override fun getMarkup(bid: BidResponse): String? {
        // Returns null when the bid has no JSON object, no ext or no signaldata; a non-string
        // signaldata is converted with toString.
        return bid.obj?.optJSONObject("ext")?.opt("signaldata")?.toString()
    }

    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)
        // publisher is always emitted, and it stays empty when neither a publisher id nor a name
        // is known.
        app.name("publisher").open(3, "{")
        with(Services.appInfo) {
            publisherId?.let { app.name("id").value(it) }
            publisherName?.let { app.name("name").value(it) }
        }
        app.close("}", 3, 5)
    }

    override fun writeBannerSize(request: MediationBannerAdRequest, banner: JsonWriter) {
        // Writes only the requested width and height; the base size writer is not called.
        banner.name("w").value(request.adSize.width)
        banner.name("h").value(request.adSize.height)
    }

    override fun writeNativeImpression(request: MediationNativeAdRequest, imp: JsonWriter) {

    }
}
