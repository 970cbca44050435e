/*
 * Adapts the shared OpenRTB request for one bidding source by overriding the writer hooks that the
 * base request calls while it builds its JSON body. It adds display manager fields to impressions
 * and writes a full video impression with banner and companion parts. It also appends an ext
 * object that carries the placement type and the signal data, fills in user consent and a
 * publisher id, and adds api and battr lists to banner sizes. The endpoint comes from
 * SourceConfig.resolveEndpoint, and the winning markup is the response body itself.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.BiddingUtils
import com.velvovik.internal.bidding.OpenRtbRequest
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.InitRequest
import com.velvovik.internal.mediation.NetworkMediationInfo
import com.velvovik.internal.services.Services
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.core.MediationBannerAdRequest

internal class OpenRtbBidSource(
    data: NetworkMediationInfo,
    request: AdContentRequest,
    config: InitRequest
) : OpenRtbRequest(data, request, SourceConfig.resolveEndpoint(config), 5) {

    override fun writeImpression(imp: JsonWriter) {
        super.writeImpression(imp)
        // displaymanager and its version are written only when the request has an adapter; sdkType
        // 2 picks the first name, and any other value picks the second.
        request.adapter?.run {
            imp.key("displaymanager").value(
                if (config.sdkType == 2) "kidoz-sdk" else "prado-sdk"
            )
            getSDKVersion()?.let { imp.key("displaymanagerver").value(it) }
        }
    }

    /**
     * Replaces the base video impression without calling it. It writes both a banner object and a
     * video object, and every size, the companion's included, comes from putScreenSize using the
     * orientation read once here.
     */
    override fun writeVideoImpression(imp: JsonWriter) {
        imp.key("instl").value(1)
        val portrait = isScreenPortrait()
        imp.key("banner")
        imp.beginBlock(3, "{")
        imp.key("mimes")
        imp.beginBlock(1, "[")
        for (mime in arrayOf("image/jpg", "image/gif", "text/html")) {
            imp.value(mime)
        }
        imp.endBlock("]", 1, 2)
        putScreenSize(portrait, imp)

        // format holds one entry that repeats the banner's own size.
        imp.key("format")
        imp.beginBlock(1, "[")
        imp.beginBlock(3, "{")
        putScreenSize(portrait, imp)
        imp.endBlock("}", 3, 5)
        imp.endBlock("]", 1, 2)
        imp.key("pos").value(7)
        imp.key("api")
        imp.beginBlock(1, "[")
        for (api in intArrayOf(5, 6, 7)) {
            imp.value(api)
        }
        imp.endBlock("]", 1, 2)
        imp.key("vcm").value(1)
        imp.endBlock("}", 3, 5)

        imp.key("video")
        imp.beginBlock(3, "{")
        imp.key("mimes")
        imp.beginBlock(1, "[")
        imp.value("video/mp4")
        imp.endBlock("]", 1, 2)
        putScreenSize(portrait, imp)
        imp.key("minduration").value(5)
        imp.key("maxduration").value(120)
        imp.key("linearity").value(1)
        imp.key("boxingallowed").value(1)
        imp.key("sequence").value(1)
        imp.key("skip").value(1)
        imp.key("pos").value(7)
        imp.key("placement").value(5)
        imp.key("protocols")
        imp.beginBlock(1, "[")
        for (protocol in intArrayOf(2, 5, 3, 6, 7, 8)) {
            imp.value(protocol)
        }
        imp.endBlock("]", 1, 2)
        imp.key("delivery")
        imp.beginBlock(1, "[")
        imp.value(1)
        imp.endBlock("]", 1, 2)
        imp.key("playbackmethod")
        imp.beginBlock(1, "[")
        for (method in intArrayOf(1, 2)) {
            imp.value(method)
        }
        imp.endBlock("]", 1, 2)
        imp.key("api")
        imp.beginBlock(1, "[")
        imp.value(7)
        imp.endBlock("]", 1, 2)
        imp.key("companiontype")
        imp.beginBlock(1, "[")
        for (type in intArrayOf(1, 2)) {
            imp.value(type)
        }
        imp.endBlock("]", 1, 2)
        imp.key("battr")
        imp.beginBlock(1, "[")
        for (attr in intArrayOf(1, 3, 5, 8, 9, 13)) {
            imp.value(attr)
        }
        imp.endBlock("]", 1, 2)

        // companionad is a one-element array, and its single companion repeats the screen size
        // both at its top level and inside format.
        imp.key("companionad")
        imp.beginBlock(1, "[")
        imp.beginBlock(3, "{")
        imp.key("id").value("1")
        BiddingUtils.putFields(imp, "pos", 7, "vcm", 1)
        imp.key("api")
        imp.beginBlock(1, "[")
        for (api in intArrayOf(5, 6, 7)) {
            imp.value(api)
        }
        imp.endBlock("]", 1, 2)
        imp.key("battr")
        imp.beginBlock(1, "[")
        for (attr in intArrayOf(1, 3, 5, 6, 8, 9)) {
            imp.value(attr)
        }
        imp.endBlock("]", 1, 2)
        putScreenSize(portrait, imp)
        imp.key("format")
        imp.beginBlock(1, "[")
        imp.beginBlock(3, "{")
        putScreenSize(portrait, imp)
        imp.endBlock("}", 3, 5)
        imp.endBlock("]", 1, 2)
        imp.endBlock("}", 3, 5)
        imp.endBlock("]", 1, 2)
        // Closes the video object; each beginBlock above has a matching endBlock, so the writer
        // ends at the depth where it started.
        imp.endBlock("}", 3, 5)
    }

    override fun writeBlockedLists(body: JsonWriter) {
        super.writeBlockedLists(body)
        // ext always contains buyer_generated_request_data, which is an empty object when there is
        // no signal data; placementType is the lowercased format label.
        body.key("ext")
        body.beginBlock(3, "{")
            body.key("placementType").value(request.format.label.lowercase())
            body.key("buyer_generated_request_data")
            body.beginBlock(3, "{")
                signalData?.run { body.key("data").value(this) }
            body.endBlock("}", 3, 5)
        body.endBlock("}", 3, 5)
    }

    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)
        // A stored consent string wins. Otherwise the value is "1" only when hasConsent(33)
        // returns true, and "0" when it returns false or null.
        user.key("consent").value(Services.consentInfo.run {
            consentString ?: if (hasConsent(33) == true) "1" else "0"
        })
    }

    override fun resolveMarkup(bid: BidResponse, body: String): String {
        // The response body is passed through unchanged as the markup.
        return body
    }

    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)
        // publisher is always written, as an empty object when there is no publisher id.
        app.key("publisher").beginBlock(3, "{")
        SourceConfig.publisherId?.let { app.key("id").value(it) }
        app.endBlock("}", 3, 5)
    }

    override fun writeBannerSize(request: MediationBannerAdRequest, banner: JsonWriter) {
        super.writeBannerSize(request, banner)
        // The api and battr arrays are appended after whatever the base writes for the size.
        banner.key("api")
        banner.beginBlock(1, "[")
        for (api in intArrayOf(5, 6, 7)) {
            banner.value(api)
        }
        banner.endBlock("]", 1, 2)
        banner.key("battr")
        banner.beginBlock(1, "[")
        for (attr in intArrayOf(1, 2, 3, 5, 6, 8, 9, 13, 14, 17)) {
            banner.value(attr)
        }
        banner.endBlock("]", 1, 2)
    }
}
