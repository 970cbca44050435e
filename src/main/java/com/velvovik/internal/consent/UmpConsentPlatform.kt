/*
 * Runs Google's User Messaging Platform consent flow and reports each outcome through complete
 * with a status code. prepare requests a consent info update, and its success callback sets
 * showing and calls show. show then either completes early from the consent status or form
 * availability, shows a form that was already loaded, or loads one that the load callback shows.
 * Dismissal and all UMP errors lead back to complete, handleFormError or fallbackToSimple.
 * requestingUpdate blocks a second update request while one is pending, and consentForm keeps a
 * loaded form until an activity is available.
 */
package com.velvovik.internal.consent

import android.content.Context
import android.util.Log
import com.velvovik.internal.InternalLog
import com.velvovik.internal.services.Services
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.android.CAS
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

class UmpConsentPlatform(context: Context) : ConsentPlatform(),
    UserMessagingPlatform.OnConsentFormLoadSuccessListener,
    UserMessagingPlatform.OnConsentFormLoadFailureListener,
    ConsentInformation.OnConsentInfoUpdateFailureListener,
    ConsentInformation.OnConsentInfoUpdateSuccessListener,
    ConsentForm.OnConsentFormDismissedListener {

    val consentInfo = UserMessagingPlatform.getConsentInformation(context)

    /**
     * This is set just before requestConsentInfoUpdate and cleared in both of its callbacks, so
     * prepare ignores calls while a request is outstanding.
     */
    var requestingUpdate = false

    /**
     * This is non-null only when a loaded form found no activity to show on; it is cleared before
     * each show so a form is shown at most once.
     */
    var consentForm: ConsentForm? = null

    override fun onConsentInfoUpdateFailure(error: FormError) {
        requestingUpdate = false
        handleFormError(error)
    }

    override fun onConsentInfoUpdateSuccess() {
        if (CAS.settings.debugMode) {
            ConsentLogger.log(
                null,
                StringBuilder(": Update Consent info success "),
                Services.consentFlowManager,
                Log.VERBOSE
            )
        }
        requestingUpdate = false
        showing = true
        // Any exception from show is logged and turned into status 10, so the flow still
        // completes.
        try {
            show()
        } catch (t: Throwable) {
            ConsentLogger.log(t, StringBuilder(": Show failed "), Services.consentFlowManager, Log.ERROR)
            complete(10)
        }
    }

    override fun prepare() {
        if (requestingUpdate) return

        val activity = findActivity() ?: return

        val settings = CAS.settings
        if (settings.debugMode) {
            ConsentLogger.log(
                null,
                StringBuilder(": Request Consent info update "),
                Services.consentFlowManager,
                Log.VERBOSE
            )
        }

        // The under-age tag is true only when the privacy under-age status equals 1; any other
        // value sends false.
        val builder = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(
                Services.privacy.underAgeStatus == 1
            )
        val testDeviceIDs = settings.testDeviceIDs
        // Debug settings are attached only when testing is forced or at least one test device ID
        // is configured.
        if (forceTesting || testDeviceIDs.isNotEmpty()) {
            val debugSettings = ConsentDebugSettings.Builder(activity)
                .setDebugGeography(debugGeography)
                .setForceTesting(forceTesting)
            for (id in testDeviceIDs) {
                debugSettings.addTestDeviceHashedId(id)
            }
            builder.setConsentDebugSettings(debugSettings.build())
        }
        requestingUpdate = true
        // This object acts as both the success and the failure listener.
        consentInfo.requestConsentInfoUpdate(
            activity, builder.build(), this, this
        )
    }

    override fun show() {
        val status = consentInfo.consentStatus
        // The checks run in order: NOT_REQUIRED ends with 4, an unavailable form ends with 5, and
        // an OBTAINED status ends as obtained unless formAllowed is set.
        if (status == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            complete(4)
            return
        }
        if (!consentInfo.isConsentFormAvailable) {
            complete(5)
            return
        }
        if (!formAllowed && status == ConsentInformation.ConsentStatus.OBTAINED) {
            complete(ConsentFlow.STATUS_OBTAINED)
            return
        }
        val form = consentForm
        if (form != null) {
            // With no activity the method returns and keeps the form, so a later show call can
            // still use it.
            val activity = findActivity() ?: return
            consentForm = null
            if (CAS.settings.debugMode) {
                ConsentLogger.log(null, StringBuilder(": Show Google UMP form "), Services.consentFlowManager, Log.DEBUG)
            }
            form.show(activity, this)
            return
        }

        if (CAS.settings.debugMode) {
            ConsentLogger.log(null, StringBuilder(": Load Consent form "), Services.consentFlowManager, Log.VERBOSE)
        }

        // The form is loaded with the application context, and the result arrives in
        // onConsentFormLoadSuccess or onConsentFormLoadFailure.
        UserMessagingPlatform.loadConsentForm(
            Services.activityTracker.application, this, this
        )
    }

    override fun onConsentFormLoadSuccess(form: ConsentForm) {
        consentForm = form
        // The form is stored first, so if no activity is found it stays available for show.
        val activity = findActivity() ?: return
        consentForm = null
        if (CAS.settings.debugMode) {
            ConsentLogger.log(null, StringBuilder(": Show Google UMP form "), Services.consentFlowManager, Log.DEBUG)
        }
        form.show(activity, this)
    }

    override fun onConsentFormLoadFailure(error: FormError) = handleFormError(error)

    override fun onConsentFormDismissed(error: FormError?) {
        // An OBTAINED status completes as obtained even when UMP reports an error, which is only
        // logged. Clearing formAllowed makes later show calls complete without a form.
        if (consentInfo.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
            if (error != null) {
                ConsentLogger.log(
                    null,
                    StringBuilder(": ").append("Dismissed with error: ${error.message}").append(' '),
                    Services.consentFlowManager,
                    Log.ERROR
                )
            }
            formAllowed = false
            complete(ConsentFlow.STATUS_OBTAINED)
        } else if (error == null) {
            // A dismissal without an error that leaves consent not obtained ends with 4; an error
            // goes through handleFormError.
            complete(4)
        } else handleFormError(error)
    }

    fun handleFormError(error: FormError) {
        InternalLog.log(
            Services.consentFlowManager,
            Log.ERROR,
            ": ${error.message} | Code ${error.errorCode} ${Log.getStackTraceString(null)}"
        )
        // UMP error codes: 1 internal, 2 internet, 3 invalid operation, 4 time out
        val code = when (error.errorCode) {
            1 -> {
                // This case and the publisher misconfiguration case below return after
                // fallbackToSimple without calling complete.
                if (error.message.startsWith("Invalid response from server")) {
                    fallbackToSimple()
                    return
                }
                10
            }
            // Internet and time-out errors share 11, and any unmatched code or message maps to 10.
            2, 4 -> 11
            3 -> {
                // A destroyed activity maps to the context-invalid status and does not fall back.
                if (error.message == "Activity is destroyed.")
                    ConsentFlow.STATUS_CONTEXT_INVALID
                else {
                    if (error.message.startsWith("Publisher misconfiguration: ")) {
                        fallbackToSimple()
                        return
                    }
                    10
                }
            }
            else -> 10
        }
        complete(code)
    }
}
