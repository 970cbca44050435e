/*
 * Builds an OpenRTB bid request for Vungle by overriding OpenRtbRequest's section writers, placing
 * the bid signal in the impression ext as a bid token. The endpoint is either the configured
 * endpoint or a fixed base joined with the EndPointID parameter, with a default id when that
 * parameter is absent. App and account ids are read from InitRequest once, and construction also
 * sets a mediation version parameter on the request.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.OpenRtbRequest
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.InitRequest
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.NetworkMediationInfo
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationNativeAdRequest

internal class VungleBidSource(
    data: NetworkMediationInfo,
    request: AdContentRequest,
    config: InitRequest
) : OpenRtbRequest(
    data, request,
    config.getStrParameter("endpoint")
            ?: "https://rtb.ads.vungle.com/bid/t/" + (config.getStrParameter("EndPointID")
        ?: "e4ac799"),
    5
) {

    val appId = config.appId
    /**
     * A missing AccountID becomes an empty string, which makes writeApp omit the publisher object.
     */
    val accountId = config.getStrParameter("AccountID") ?: ""

    init {
        // Sets the parameter on the AdContentRequest as soon as the source is constructed.
        request.setParameter("cas_mediation_ver", "16.0.0")
    }

    override fun writeImpression(imp: JsonWriter) {
        super.writeImpression(imp)
        imp.name("displaymanager").value("Vungle")
        imp.name("displaymanagerver")
            .value(AdapterRegistry.getAdapterByIndex(1).getAdapter(true).getSDKVersion())
        imp.name("ext").open(3, "{")
        imp.name("vungle").open(3, "{")
        imp.name("bid_token").value(signalData)
        imp.close("}", 3, 5)
        imp.close("}", 3, 5)
        // Ad-view formats also get an empty video object.
        if (request.format.isAdView) {
            imp.name("video").open(3, "{").close("}", 3, 5)
        }
    }

    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)
        // Under GDPR the raw consent string goes on user.consent. ext.consent holds 1 or 0 only
        // when hasConsent gives a non-null answer, and outside GDPR ext is written empty.
        with(Services.consentInfo) {
            if (appliesGDPR) {
                consentString?.let { user.name("consent").value(it) }
            }
            user.name("ext").open(3, "{")
            if (appliesGDPR) {
                hasConsent(33)?.let { user.name("consent").value(if (it) "1" else "0") }
            }
        }
        user.close("}", 3, 5)
    }

    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)
        if (appId != null) {
            app.name("id").value(appId)
        }

        if (accountId.isNotEmpty()) {
            app.name("publisher").open(3, "{")
            accountId.let { app.name("id").value(it) }
            Services.appInfo.publisherName?.let { app.name("name").value(it) }
            app.close("}", 3, 5)
        }
    }

    override fun writeNativeImpression(request: MediationNativeAdRequest, imp: JsonWriter) {
        imp.name("native").open(3, "{")

        // The native request is embedded as an escaped JSON string, and the outer ver repeats the
        // 1.2 given inside it.
        imp.name("request")
            .value("{\"native\":{\"ver\":\"1.2\",\"context\":1,\"privacy\":1,\"eventtrackers\":[{\"event\":1,\"methods\":[1,2]}],\"assets\":[{\"id\":1,\"title\":{\"len\":140}},{\"id\":2,\"img\":{\"type\":1,\"hmin\":50,\"wmin\":50}},{\"id\":3,\"img\":{\"type\":3,\"hmin\":200,\"wmin\":200}},{\"id\":4,\"data\":{\"type\":1,\"len\":25}},{\"id\":5,\"data\":{\"type\":2,\"len\":140}},{\"id\":6,\"data\":{\"type\":3}},{\"id\":7,\"data\":{\"type\":4}},{\"id\":8,\"data\":{\"type\":6}},{\"id\":9,\"data\":{\"type\":11,\"len\":25}},{\"id\":10,\"data\":{\"type\":12,\"len\":25}},{\"id\":11,\"video\":{\"mimes\":[\"video\\/mp4\"],\"minduration\":0,\"maxduration\":60,\"protocols\":[2,3]}}]}}")
        imp.name("ver").value("1.2")
        imp.name("api").open(1, "[")
        // api and battr are each written as single-element arrays holding 5.
        for (api in intArrayOf(5)) {
            imp.value(api)
        }
        imp.close("]", 1, 2)
        imp.name("battr").open(1, "[")
        for (attr in intArrayOf(5)) {
            imp.value(attr)
        }
        imp.close("]", 1, 2)
        imp.close("}", 3, 5)
    }
}
