package com.velvovik.internal.bidding.source

import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.OpenRtbRequest
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.InitRequest
import com.velvovik.internal.mediation.NetworkMediationInfo

/**
 * OpenRTB 2.5 bid source for source type 3. Posts to the "endpoint" config parameter; the adapter's
 * bidder token goes to "imp.ext.bidtoken" and the app id to "app.id".
 */
internal class ChartboostBiddingSource(
    data: NetworkMediationInfo,
    request: AdContentRequest,
    config: InitRequest
) : OpenRtbRequest(data, request, SourceConfig.resolveEndpoint(config), 5) {

    /**
     * Read once when the source is built, so a later change to the config does not reach this
     * request.
     */
    val appId: String? = config.appId

    override fun writeImpression(imp: JsonWriter) {
        super.writeImpression(imp)
        // The token is written even when it is empty, unlike app.id below. The open must stay
        // paired with the close so "ext" ends inside the impression.
        imp.name("ext").open(3, "{")
        imp.name("bidtoken").value(signalData)
        imp.close("}", 3, 5)
    }

    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)
        // A null or empty app id leaves "id" out.
        appId?.let { if (it.isNotEmpty()) app.name("id").value(it) }
    }
}
