/*
 * Copies the consent values a CMP writes to SharedPreferences under the IAB TCF, US privacy and
 * GPP keys into fields. Each change callback updates one field and logs it in debug mode. A null
 * key, which Android sends when the preferences are cleared, resets every field, and keys not
 * listed are ignored. getCmpName turns a CMP SDK id into a name for logs.
 */
package com.velvovik.internal.consent

import android.content.SharedPreferences
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.services.Services

internal class ConsentPreferencesListener : SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Each field holds the last value read for its key, and stays null or 0 while the key is
     * unset.
     */
    var tcString: String? = null
    var usPrivacyString: String? = null
    var policyVersion: Int = 0
    var cmpSdkVersion: Int = 0
    var cmpSdkId: Int = 0
    var gdprApplies: Boolean? = null
    var gppString: String? = null
    var gppSectionIds: IntArray? = null
    var purposeConsents: String? = null

    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
        when (key) {
            // A null key carries no single value, so all fields go back to their unset defaults.
            null -> {
                purposeConsents = null
                tcString = null
                usPrivacyString = null
                policyVersion = 0
                cmpSdkVersion = 0
                cmpSdkId = 0
                gdprApplies = null
                gppString = null
                gppSectionIds = null
                return
            }

            "IABTCF_TCString" -> {
                tcString = prefs.getString(key, null)
                logDebug(key, tcString)
            }

            "IABUSPrivacy_String" -> {
                usPrivacyString = prefs.getString(key, null)
                logDebug(key, usPrivacyString)
            }

            "IABTCF_PolicyVersion" -> {
                policyVersion = prefs.getInt(key, 0)
                logDebug(key, policyVersion)
            }

            "IABTCF_CmpSdkVersion" -> {
                cmpSdkVersion = prefs.getInt(key, 0)
                logDebug(key, cmpSdkVersion)
            }

            "IABTCF_CmpSdkID" -> {
                cmpSdkId = prefs.getInt(key, 0)
                logDebug(key, cmpSdkId)
            }

            "IABTCF_gdprApplies" -> {
                // Example: a stored 1 gives true and 0 gives false; a missing key reads -1 and
                // gives null.
                gdprApplies = prefs.getInt(key, -1)
                    .takeIf { it >= 0 }
                    ?.let { it == 1 }
                logDebug(key, gdprApplies)
            }

            "IABGPP_HDR_GppString" -> {
                gppString = prefs.getString(key, null)
                logDebug(key, gppString)
            }

            "IABGPP_GppSID" -> parseGppSectionIds(prefs)

            "IABTCF_PurposeConsents" -> {
                purposeConsents = prefs.getString(key, null)
                logDebug(key, purposeConsents)
            }
        }
    }

    fun parseGppSectionIds(prefs: SharedPreferences) {
        // A missing key sets the array to null.
        gppSectionIds = prefs.getString("IABGPP_GppSID", null)
            ?.let { sectionIds ->
                logDebug("IABGPP_GppSID", sectionIds)
                // Example: "2_7" gives [2, 7]. Parts that are not integers are dropped, so "2_x"
                // gives [2].
                sectionIds.split('_').mapNotNull(String::toIntOrNull).toIntArray()
            }
    }

    companion object {
        @JvmStatic
        fun logDebug(key: String, value: Any?) {
            // Logging needs both the service debug flag and CAS debug mode.
            if (Services.isDebugEnabled() && CAS.settings.debugMode)
                debugOut(": $key: $value ", Services.consentFlowManager)
        }

        @JvmStatic
        fun getCmpName(id: Int): String {
            // Ids not in the table give "Unknown Id: " followed by the id, for example "Unknown
            // Id: 42".
            return when (id) {
                2 -> "SFBX"
                31 -> "Consentmanager"
                10 -> "Quantcast Choices"
                76 -> "Sibbo"
                28 -> "Onetrust / Cookiepro"
                21 -> "Traffective"
                3 -> "Liveramp"
                123 -> "Iubenda"
                300 -> "Google UMP"
                397 -> "Autoscout24"
                306 -> "mobile.de"
                35 -> "BurdaForward GmbH"
                318 -> "Seven.One Entertainment"
                7 -> "Didomi"
                309 -> "Kleinanzeigen"
                6 -> "Sourcepoint Dialogue"
                171 -> "Viber Media"
                90 -> "Commanders Act"
                5 -> "Usercentrics"
                303 -> "Impala"
                348 -> "Outfit7"
                else -> "Unknown Id: $id"
            }
        }
    }
}
