/*
 * Builds an OpenRTB bid request for a configurable endpoint by extending several sections written
 * by the base request. onSignalAdSuccess records when the signal arrived, and writeUser later
 * writes that time into a user segment together with the signal. The impression and app sections
 * add display manager fields, publisher fields and version details read from the adapter at index
 * 25.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.OpenRtbRequest
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.InitRequest
import com.velvovik.internal.mediation.MediationConstants
import com.velvovik.internal.mediation.MediationInfoData
import com.velvovik.internal.services.Services
import com.cleversolutions.ads.android.CAS

internal class YsoBidSource(
    data: MediationInfoData,
    request: AdContentRequest,
    config: InitRequest
) : OpenRtbRequest(
    data, request, config.getStrParameter("endpoint")
        ?: "https://dsp.ysonetwork.com/rtb/v2.5.0/bid/bid-request",
    5
) {
    override fun onSignalAdSuccess(signalData: String) {
        // The elapsed time is read before super is called so that it marks when the signal
        // arrived.
        signalTime = bidContext.elapsedMillis().toInt()
        super.onSignalAdSuccess(signalData)
    }

    override val isSourceAllowed: Boolean
        get() = false

    override fun writeImpression(imp: JsonWriter) {
        super.writeImpression(imp)
        imp.name("displaymanager").value("cas_ai_mediation")
        CAS.getSDKVersion()?.let {
            imp.name("displaymanagerver").value(it)
        }
    }

    override fun writeRegsExtension(regsExt: JsonWriter) {
        val consent = Services.consentInfo
        if (consent.isAppliesGDPR) {
            // The consent flag is written only when GDPR applies and the vendor check returns a
            // value. The TCF string is written whenever it is present, whether or not GDPR
            // applies.
            consent.hasConsent(33)?.let {
                regsExt.name("consent").value(if (it) 1 else 0)
            }
        }
        consent.consentString?.let {
            regsExt.name("tcf_consent_string").value(it)
        }
    }

    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)
        // Writes user.data as a one-element array whose object holds a one-element segment array
        // with the signal and its collection time. Each block that is opened is closed in reverse
        // order.
        user.name("data").openBlock(1, "[")
        user.openBlock(3, "{")
        user.name("id").value("1")
        user.name("name").value("Publisher Passed")

        user.name("segment").openBlock(1, "[")
        user.openBlock(3, "{")
        user.name("is_cached").value("false")
        user.name("signal").value(signalData)

        user.name("signal_collection_time_ms").value(signalTime.toString())
        user.closeBlock("}", 3, 5)
        user.closeBlock("]", 1, 2)

        user.closeBlock("}", 3, 5)
        user.closeBlock("]", 1, 2)
    }

    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)
        val appInfo = Services.appInfo
        app.name("publisher").openBlock(3, "{")
        appInfo.id?.let {
            app.name("id").value(it)
        }
        appInfo.name?.let {
            app.name("name").value(it)
        }

        app.name("ext").openBlock(3, "{")
        app.name("installed_sdk").openBlock(3, "{")
        app.name("id").value("YSO_BIDDING")
        // Creates an adapter instance only to read its SDK and adapter versions; a null SDK
        // version goes through orEmpty before it is split.
        val adapterBase = MediationConstants.defaults
            .getAdapterByIndex(25)
            .createAdapter(logMissing = true)
        writeSdkVersion(app.name("sdk_version"), adapterBase.getSDKVersion().orEmpty())
        writeSdkVersion(app.name("adapter_version"), adapterBase.adapterVersion)
        app.closeBlock("}", 3, 5)

        app.closeBlock("}", 3, 5)
        app.closeBlock("}", 3, 5)
    }

    /**
     * Keeps its initial value until onSignalAdSuccess replaces it with the measured time.
     */
    private var signalTime = 42

    private companion object {
        fun writeSdkVersion(writer: JsonWriter, version: String) {
            writer.openBlock(3, "{")
            // Missing or non-numeric parts become 0. For example, "1.2" gives major 1, minor 2 and
            // micro 0, and "3.1.0-beta" gives micro 0 because "0-beta" is not an integer.
            val parts = version.split('.')
            for ((index, key) in arrayOf("major", "minor", "micro").withIndex()) {
                val part = parts.getOrNull(index)?.toIntOrNull() ?: 0
                writer.name(key).value(part)
            }
            writer.closeBlock("}", 3, 5)
        }
    }
}
