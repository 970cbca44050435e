package com.velvovik.internal.bidding.source

import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.OpenRtbRequest
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.InitRequest
import com.velvovik.internal.mediation.NetworkMediationInfo
import com.velvovik.internal.services.Services

/**
 * OpenRTB 2.5 bid source for source type 10. Posts to the "endpoint" config parameter; the
 * adapter's token goes to "user.ext.token" and the account id ("AccountID") to "app.publisher.id".
 */
internal class InMobiBiddingSource(
    data: NetworkMediationInfo,
    request: AdContentRequest,
    config: InitRequest
) : OpenRtbRequest(data, request, SourceConfig.resolveEndpoint(config), 5) {

    /**
     * A missing AccountID becomes an empty string, which writeApp treats as none and skips the
     * publisher object.
     */
    val accountId: String = config.getStrParameter("AccountID") ?: ""

    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)
        // The ext object is opened before the token and consent and closed only after both, so
        // they stay inside user.ext.
        user.name("ext").open(3, "{")
        user.name("token").value(signalData)
        with(Services.consentInfo) {
            // The consent flag is written only when GDPR applies and the answer is known.
            if (isAppliesGDPR) {
                // This is the string "1" or "0", not the numeric 1 or 0 that BiddingUtils writes
                // for a Boolean. A null answer writes nothing.
                hasConsent(33)?.let { user.name("consent").value(if (it) "1" else "0") }
            }
        }
        user.close("}", 3, 5)
    }

    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)
        if (accountId.isNotEmpty()) {
            app.name("publisher").open(3, "{")
            app.name("id").value(accountId)
            app.close("}", 3, 5)
        }
    }
}
