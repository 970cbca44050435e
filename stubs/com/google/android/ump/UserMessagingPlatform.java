// Stand-in for the user messaging platform's entry point UserMessagingPlatform
// (com.google.android.ump, not served): only the members UmpConsentPlatform calls.
package com.google.android.ump;

import android.content.Context;

/** Gives the app's consent information and loads its consent form. */
public final class UserMessagingPlatform {

    /** Hears a loaded consent form. */
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    /** Hears a failed consent form load. */
    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private static ConsentInformation information;

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        // A new application (a new test, a new process) gets its own information
        if (information == null || information.context != context.getApplicationContext())
            information = new ConsentInformation(context);
        return information;
    }

    /** Answers on the main thread with a form, or an error when no form is available. */
    public static void loadConsentForm(Context context,
                                       OnConsentFormLoadSuccessListener success,
                                       OnConsentFormLoadFailureListener failure) {
        ConsentInformation info = getConsentInformation(context);
        // Builds the form at once from the stored flag, where UMP loads it over the network.
        if (info.isConsentFormAvailable()) {
            ConsentForm form = new ConsentForm(info);
            info.mainHandler.post(() -> success.onConsentFormLoadSuccess(form));
        } else {
            FormError error = new FormError(3, "No available form can be built.");
            info.mainHandler.post(() -> failure.onConsentFormLoadFailure(error));
        }
    }
}
