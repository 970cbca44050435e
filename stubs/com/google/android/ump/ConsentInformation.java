// Stand-in for the user messaging platform's ConsentInformation (com.google.android.ump, not
// served): only the members UmpConsentPlatform calls. It decides from the debug geography, or
// else from the IABTCF_gdprApplies preference, whether consent is required, and keeps the answer
// given in the consent form.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/** The consent state of the app: whether consent is required, obtained, and a form available. */
public final class ConsentInformation {

    /** The consent states. */
    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {
        }
    }

    /** Hears a finished consent information update. */
    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    /** Hears a failed consent information update. */
    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    static final String STORE = "ump_stand_in";
    static final String KEY_STATUS = "consent_status";

    final Context context;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int consentStatus;
    private volatile boolean formAvailable;

    ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
        consentStatus = store().getInt(KEY_STATUS, ConsentStatus.UNKNOWN);
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public boolean isConsentFormAvailable() {
        return formAvailable;
    }

    /** Decides the consent state for the parameters and answers on the main thread. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener success,
                                         OnConsentInfoUpdateFailureListener failure) {
        if (activity == null || activity.isDestroyed()) {
            final FormError error = new FormError(3, "Activity is destroyed.");
            mainHandler.post(() -> failure.onConsentInfoUpdateFailure(error));
            return;
        }
        ConsentDebugSettings debug = params.debugSettings;
        boolean required;
        if (debug != null && debug.debugGeography == 1) {
            required = true;
        } else if (debug != null && debug.debugGeography == 2) {
            required = false;
        } else {
            // Unlike UMP, which asks its server, this stub decides locally, here from a stored
            // IABTCF_gdprApplies of 1.
            required = iabPreferences().getInt("IABTCF_gdprApplies", 0) == 1;
        }
        if (params.tagForUnderAgeOfConsent) required = false;

        if (!required) {
            consentStatus = ConsentStatus.NOT_REQUIRED;
            formAvailable = false;
        } else {
            int stored = store().getInt(KEY_STATUS, ConsentStatus.UNKNOWN);
            // Forced testing forgets the answer, so the form is asked again
            consentStatus = stored == ConsentStatus.OBTAINED && (debug == null || !debug.forceTesting)
                    ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
            formAvailable = true;
        }
        mainHandler.post(success::onConsentInfoUpdateSuccess);
    }

    /** Keeps the answer of the consent form and writes it to the IAB preferences. */
    void setAnswer(boolean consent) {
        consentStatus = ConsentStatus.OBTAINED;
        store().edit().putInt(KEY_STATUS, ConsentStatus.OBTAINED).apply();
        // Writes only these three IAB keys, and no IABTCF_TCString, which UMP also stores.
        iabPreferences().edit()
                .putInt("IABTCF_CmpSdkID", 300)
                .putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_PurposeConsents", consent ? "11111111111" : "00000000000")
                .apply();
    }

    private SharedPreferences store() {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /** The app's default preferences, where the IAB keys live. */
    private SharedPreferences iabPreferences() {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
