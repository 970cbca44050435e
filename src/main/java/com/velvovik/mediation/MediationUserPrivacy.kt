package com.velvovik.mediation

/**
 * The user's consent and privacy state, as adapters pass it on to their networks.
 */
interface MediationUserPrivacy {
    /**
     * Non-null, unlike isAppliesCOPPA, so unknown cannot be told apart from false here.
     */
    val isAppliesGDPR: Boolean

    val isAppliesCCPA: Boolean

    /**
     * Null when COPPA applicability is unknown.
     */
    val isAppliesCOPPA: Boolean?

    /**
     * IAB TCF consent string, when stored.
     */
    val consentString: String?

    /**
     * IAB US privacy string, when stored.
     */
    val usPrivacyString: String?

    /**
     * 0 unknown, 1 under age, 2 not under age.
     */
    val underAgeStatus: Int

    /**
     * Consent for the network with the given id: true or false, or null when unknown.
     */
    fun hasConsent(networkId: Int): Boolean?
}
