// Stand-in for the user messaging platform's ConsentForm (com.google.android.ump, not served):
// only the members UmpConsentPlatform calls. A plain dialog asking for consent.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;

/** A consent form, shown once: a plain dialog with a consent and a do-not-consent answer. */
public final class ConsentForm {

    /** Hears the form close, with an error when it failed. */
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private final ConsentInformation info;
    private boolean used;

    ConsentForm(ConsentInformation info) {
        this.info = info;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            listener.onConsentFormDismissed(new FormError(3, "Activity is destroyed."));
            return;
        }
        if (used) {
            listener.onConsentFormDismissed(new FormError(3, "Consent form has already been shown."));
            return;
        }
        used = true;
        // A plain two-button dialog, not UMP's web form; either button saves an answer and
        // dismisses.
        new AlertDialog.Builder(activity)
                .setTitle("Consent")
                .setMessage("This app asks for your consent to use your data to personalise ads.")
                .setCancelable(false)
                .setPositiveButton("Consent", (dialog, which) -> {
                    info.setAnswer(true);
                    listener.onConsentFormDismissed(null);
                })
                .setNegativeButton("Do not consent", (dialog, which) -> {
                    info.setAnswer(false);
                    listener.onConsentFormDismissed(null);
                })
                .show();
    }
}
