package com.velvovik.internal.services

import android.content.Context
import com.velvovik.internal.consent.ConsentState
import com.cleversolutions.ads.ConsentFlow
import org.json.JSONObject

/**
 * Privacy regulation of the user's region and the user's consent, from the configuration, the
 * consent flow and the IAB values of the shared preferences.
 */
internal class ConsentInfo : ConsentState {

    /**
     * Regulation of the user's region: "gdpr", "ccpa" or "none"; null while the backend has not
     * told it.
     */
    @Volatile
    var regionCode: String? = null

    val regulation: String? get() = regionCode

    /** Consent of the user: 0 unknown, 1 denied, 2 accepted. */
    @Volatile
    var consentStatus: Int = 0

    val appliesGDPR: Boolean
        get() = regionCode == "gdpr" || (regionCode == null && Services.consentPreferences.gdprApplies == true)

    /**
     * Renamed getters avoid a JVM signature clash with the isAppliesGDPR() and isAppliesCCPA()
     * functions.
     */
    @get:JvmName("appliesGdprValue")
    val isAppliesGDPR: Boolean
        get() = appliesGDPR

    fun isAppliesGDPR(): Boolean = appliesGDPR

    @get:JvmName("appliesCcpaValue")
    val isAppliesCCPA: Boolean
        get() = regionCode == "ccpa"

    fun isAppliesCCPA(): Boolean = isAppliesCCPA

    /** COPPA applies for a user under age; null while unknown. */
    val isAppliesCOPPA: Boolean?
        get() = when (Services.userPrivacy.underAgeStatus) {
            1 -> true
            2 -> false
            else -> null
        }

    /** The TCF string of the consent platform, if any. */
    val consentString: String?
        get() = Services.consentPreferences.tcString

    /** The US privacy string: the stored one, otherwise one built from the user's answer. */
    val usPrivacyString: String?
        get() = Services.consentPreferences.usPrivacyString ?: when (consentStatus) {
            // US privacy string fields: version 1, notice given, opt-out of sale (Y when denied, N
            // when accepted), LSPA not covered.
            1 -> "1YYN"
            2 -> "1YNN"
            else -> null
        }

    /**
     * The status a flow ends with when no form is needed: 3 (obtained) when the user already
     * answered, 0 when the form should be shown.
     */
    val flowStatus: Int
        get() = if (consentStatus != 0) ConsentFlow.STATUS_OBTAINED else 0

    /**
     * Whether the user consents for the network [sourceId]: the answer of the flow first, then
     * the first purpose of the IAB consents; null while unknown.
     */
    fun hasConsent(sourceId: Int): Boolean? {
        // The flow's answer overrides the IAB values.
        when (consentStatus) {
            1 -> return false
            2 -> return true
        }
        val purposes = Services.consentPreferences.purposeConsents
        // The first character is purpose 1 of the IAB purpose consents.
        if (!purposes.isNullOrEmpty()) return purposes[0] == '1'
        return null
    }

    /**
     * Turns the result of a consent platform into the status of the flow and keeps the user's
     * answer: 1 accepted and 2 declined end as 3 (obtained); other results are statuses.
     */
    fun resolvePlatform(requestResult: Int): Int {
        return when (requestResult) {
            // Platform results map crosswise: 1 (accepted) is kept as status 2, and 2 (declined)
            // as status 1.
            1 -> {
                saveStatus(2)
                ConsentFlow.STATUS_OBTAINED
            }
            2 -> {
                saveStatus(1)
                ConsentFlow.STATUS_OBTAINED
            }
            ConsentFlow.STATUS_OBTAINED -> {
                // A platform that wrote IAB values tells the answer there.
                if (consentStatus == 0) {
                    val purposes = Services.consentPreferences.purposeConsents
                    if (!purposes.isNullOrEmpty()) saveStatus(if (purposes[0] == '1') 2 else 1)
                }
                ConsentFlow.STATUS_OBTAINED
            }
            0 -> 10
            else -> requestResult
        }
    }

    /** Applies the "privacy" object of the configuration. */
    fun configure(privacy: JSONObject?) {
        privacy ?: return
        privacy.optString("regulation").takeIf { it.isNotEmpty() }?.let { regionCode = it }
    }

    /** Reads the answer kept from an earlier session. */
    fun load(context: Context) {
        // A missing key keeps the current status.
        consentStatus = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_STATUS, consentStatus)
    }

    private fun saveStatus(status: Int) {
        consentStatus = status
        // Without an application the answer lives only in memory for this process.
        val app = Services.applicationOrNull ?: return
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_STATUS, status).apply()
    }

    private companion object {
        const val PREFS = "com.velvovik.services"
        const val KEY_STATUS = "consent_status"
    }
}
