package com.cleversolutions.ads

/**
 * The result of a manager's initialization: [error] is null on success.
 */
class InitialConfiguration(
    val error: String?,
    val manager: MediationManager,
    val countryCode: String?,
    val isConsentRequired: Boolean,
    val consentFlowStatus: Int
) {
    /**
     * Shows the manager by its ID only, which keeps the text to one line.
     */
    override fun toString(): String =
        "InitialConfiguration(error=$error, manager=${manager.getManagerID()}, " +
                "countryCode=$countryCode, consentRequired=$isConsentRequired, " +
                "consentFlowStatus=$consentFlowStatus)"
}
