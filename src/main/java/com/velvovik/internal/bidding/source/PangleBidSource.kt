/*
 * Builds an OpenRTB bid request for Pangle by overriding the section writers of OpenRtbRequest,
 * each of which writes into the JsonWriter it is given. The app id, token and ADX id are read once
 * from InitRequest when the source is created, and the ADX id default is also pushed back into the
 * AdContentRequest. Every open on a writer is matched by a close before the method returns, so the
 * enclosing JSON stays balanced. The token and a region parsed from the bid signal go into HTTP
 * headers rather than the body.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.BiddingUtils
import com.velvovik.internal.bidding.OpenRtbRequest
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.InitRequest
import com.velvovik.internal.mediation.NetworkMediationInfo
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.android.CAS

import okhttp3.Request

/**
 * The endpoint comes from the endpoint config parameter when it is set, otherwise from the fixed
 * default passed here.
 */
internal class PangleBidSource(
    data: NetworkMediationInfo,
    request: AdContentRequest,
    config: InitRequest
) : OpenRtbRequest(
    data, request,
    config.getStrParameter("endpoint")
            ?: "https://api-access-lb-med-sg.pangle.io/api/ad/union/s2s_bidding/get_ads/",
    5
) {

    val appId = config.appId
    val token = config.getStrParameter("token")

    /**
     * A missing or zero pag_adx_id falls back to 296, and that fallback is also stored on the
     * request through setParameter. A non-zero configured value is used unchanged and is not
     * written back. Example: with the parameter absent, getIntParameter returns 0, so the request
     * gets 296 and adxId is 296.
     */
    val adxId = config.getIntParameter("pag_adx_id", 0).let {
        if (it == 0) {
            request.setParameter("pag_adx_id", 296)
            296
        } else it
    }

    override fun noticeLoss(reason: Int, price: Double, winnerId: Int) {
        // Loss reason 103 is reported to the base class as 102; every other reason, and the price
        // and winner id, pass through unchanged.
        super.noticeLoss(if (reason == 103) 102 else reason, price, winnerId)
    }

    override fun writeImpression(imp: JsonWriter) {
        super.writeImpression(imp)
        imp.name("ext").open(3, "{")
        // Ad-view formats are checked first, so they always map to 1 regardless of format.value.
        // Other formats map by value, so value 2 gives 7, and unmatched values give 0.
        val adtype = if (request.format.isAdView) {
            1 //Banner
        } else when (request.format.value) {
            3 -> 3 //App open
            2 -> 7 //Rewarded
            4 -> 5 //Native
            1 -> 8 //Interstitial
            else -> 0 //Unknown
        }
        imp.name("adtype").value(adtype)

        // networkids nests inside ext. The two closes below end networkids and then ext, so the
        // display manager fields land on the impression itself.
        imp.name("networkids").open(3, "{")
        if (appId != null)
            imp.name("appid").value(appId)
        request.unitId?.let { imp.name("placementid").value(it) }
        imp.close("}", 3, 5)
        imp.close("}", 3, 5)

        imp.name("displaymanager").value("casai_mediation")
        // displaymanagerver is omitted when CAS reports no SDK version.
        CAS.getSDKVersion()?.let { imp.name("displaymanagerver").value(it) }
    }

    /**
     * Every video-based impression is marked instl 1 and carries both a banner object and a video
     * object, each sized from the current screen orientation.
     */
    override fun writeVideoImpression(imp: JsonWriter) {
        imp.name("instl").value(1)
        val portrait = isScreenPortrait()

        imp.name("banner").open(3, "{")
        intArrayOf(1, 2, 5, 8, 9, 14, 17).let { list ->
            imp.name("battr").open(1, "[")
            list.forEach { imp.value(it) }
            imp.close("]", 1, 2)
        }
        imp.name("btype").open(1, "[")
        imp.close("]", 1, 2)
        imp.name("pos").value(7)
        putScreenSize(portrait, imp)
        // The format array holds a single entry with the same screen size as the banner itself.
        imp.name("format").open(1, "[")
        imp.open(3, "{")
        putScreenSize(portrait, imp)
        imp.close("}", 3, 5)
        imp.close("]", 1, 2)
        imp.close("}", 3, 5)

        imp.name("video").open(3, "{")
        arrayOf("video/mp4", "video/3gpp", "video/3gpp2", "video/x-m4v").let { list ->
            imp.name("mimes").open(1, "[")
            list.forEach { imp.value(it) }
            imp.close("]", 1, 2)
        }
        BiddingUtils.putIntPair(imp, "minduration", 5, "maxduration", 60)
        putScreenSize(portrait, imp)
        intArrayOf(1).let { list ->
            imp.name("companiontype").open(1, "[")
            list.forEach { imp.value(it) }
            imp.close("]", 1, 2)
        }
        intArrayOf(1, 2, 5, 8, 9, 14, 17).let { list ->
            imp.name("battr").open(1, "[")
            list.forEach { imp.value(it) }
            imp.close("]", 1, 2)
        }
        BiddingUtils.putIntPair(imp, "pos", 7, "placement", 5)
        BiddingUtils.putIntPair(imp, "linearity", 1, "startdelay", 0)
        intArrayOf(1).let { list ->
            imp.name("playbackmethod").open(1, "[")
            list.forEach { imp.value(it) }
            imp.close("]", 1, 2)
        }
        // Skip settings are omitted only for rewarded ads; all other video formats get skipmin 1
        // and skipafter 5.
        if (request.format != AdFormat.REWARDED) {
            BiddingUtils.putIntPair(imp, "skipmin", 1, "skipafter", 5)
        }
        imp.close("}", 3, 5)
    }

    override fun writeRegsExtension(regsExt: JsonWriter) {
        // ccpa is 1 only when the regulation string equals ccpa exactly; any other value writes 0.
        val ccpa = Services.consentInfo.regulation == "ccpa"
        regsExt.name("ccpa").value(if (ccpa) 1 else 0)
    }

    override fun writeBlockedLists(body: JsonWriter) {
        super.writeBlockedLists(body)
        body.name("adx").value("CLEARINVEST-SDK")
        body.name("adx_id").value(adxId)
    }

    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)
        // buyeruid is written only when signal data is present.
        signalData?.let { user.name("buyeruid").value(it) }
        // ext is always opened and closed, so it is emitted as an empty object when GDPR does not
        // apply.
        user.name("ext").open(3, "{")
        with(Services.consentInfo) {
            if (appliesGDPR) {
                // A null answer from hasConsent is treated like false and gives 0.
                user.name("consent").value(if (hasConsent(33) == true) "1" else "0")
            }
        }
        user.close("}", 3, 5)
    }

    override fun newRequestBuilder(url: String): Request.Builder {
        val builder = super.newRequestBuilder(url)
        // When no token parameter was configured, the header is still sent with a fixed default
        // value.
        builder.addHeader(
            "Token",
            token
                ?: "YOUR_PANGLE_TOKEN"
        )
        // Takes the first target_region string value out of the raw signal JSON with a non-greedy
        // match. For example, a signal containing "target_region": "ab" adds the header with value
        // ab, and no match adds no header.
        Regex("\"target_region\"\\s*:\\s*\"(.*?)\"").find(signalData)?.groupValues?.getOrNull(1)
            ?.let {
                builder.addHeader("x-pangle-target-idc", it)
            }
        return builder
    }

    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)
        appId?.let { app.name("id").value(it) }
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
        // The base size is written twice: once as the banner's own fields and once as the first
        // format entry, followed by a fixed 300x50 entry. Adaptive or inline sizes add a third
        // entry with the requested size, so an adaptive 360x60 request yields three format
        // entries.
        super.writeBannerSize(request, banner)
        banner.name("format").open(1, "[")
        banner.open(3, "{")
        super.writeBannerSize(request, banner)
        banner.close("}", 3, 5)
        banner.open(3, "{")
        banner.name("w").value(300)
        banner.name("h").value(50)
        banner.close("}", 3, 5)
        if (request.adSize.isAdaptive || request.adSize.isInline) {
            banner.open(3, "{")
            banner.name("w").value(request.adSize.width)
            banner.name("h").value(request.adSize.height)
            banner.close("}", 3, 5)
        }
        banner.close("]", 1, 2)
        banner.name("pos").value(1)
        intArrayOf(1, 2, 5, 8, 9, 14, 17).let { list ->
            banner.name("battr").open(1, "[")
            list.forEach { banner.value(it) }
            banner.close("]", 1, 2)
        }
        banner.name("btype").open(1, "[")
        banner.close("]", 1, 2)
    }

    override fun writeNativeImpression(request: MediationNativeAdRequest, imp: JsonWriter) {
        imp.name("native").open(3, "{")

        // request is written as a JSON string value, not as a nested object, so its quotes are
        // escaped in the final body.
        imp.name("ver").value("pangle")
        imp.name("request")
            .value("{\"assetType\":3,\"w\":320,\"h\":50}")
        imp.name("battr").open(1, "[")
        imp.close("]", 1, 2)

        imp.close("}", 3, 5)
    }
}
