package com.velvovik.internal.services

import com.velvovik.mediation.MediationUserPrivacy

/**
 * The user's privacy as the adapters read it: the age status from the configuration and the
 * consent answers of [ConsentInfo].
 */
internal class UserPrivacy : MediationUserPrivacy {

    /** 0 unknown, 1 under age (children), 2 not under age. */
    @Volatile
    override var underAgeStatus: Int = 0

    /**
     * Each getter reads Services.consentInfo on every call, so adapters see consent changes at
     * once.
     */
    override val isAppliesGDPR: Boolean
        get() = Services.consentInfo.appliesGDPR

    override val isAppliesCCPA: Boolean
        get() = Services.consentInfo.isAppliesCCPA()

    override val isAppliesCOPPA: Boolean?
        get() = Services.consentInfo.isAppliesCOPPA

    override val consentString: String?
        get() = Services.consentInfo.consentString

    override val usPrivacyString: String?
        get() = Services.consentInfo.usPrivacyString

    /**
     * Null passes through unchanged when consent for the network is unknown.
     */
    override fun hasConsent(networkId: Int): Boolean? = Services.consentInfo.hasConsent(networkId)
}
