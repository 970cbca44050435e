package com.cleversolutions.ads;

import android.app.Activity;

import androidx.annotation.Nullable;

/**
 * The app's settings of the user consent flow, and the status codes its dismiss listener hears.
 */
public class ConsentFlow {
    /** User consent was obtained. */
    public static final int STATUS_OBTAINED = 3;
    /** The flow needs an activity and none was known. */
    public static final int STATUS_CONTEXT_INVALID = 12;
    /** Another consent dialog is already on screen. */
    public static final int STATUS_FLOW_STILL_SHOWING = 13;

    /** The user's real geography decides. */
    public static final int GEOGRAPHY_DISABLED = 0;
    /** Test as if the user were in the EEA. */
    public static final int GEOGRAPHY_EEA = 1;
    /** Test as if the user were outside the EEA. */
    public static final int GEOGRAPHY_NOT_EEA = 2;

    /**
     * Hears the end of the flow with its status code.
     */
    public interface OnDismissListener {
        /**
         * [status] is a status code such as STATUS_OBTAINED or STATUS_CONTEXT_INVALID.
         */
        void onConsentFlowDismissed(int status);
    }

    /**
     * Fixed at construction; every other setting can still change afterwards.
     */
    private final boolean isEnabled;
    @Nullable
    private OnDismissListener dismissListener;
    @Nullable
    private Activity uiContext;
    @Nullable
    private String privacyPolicyUrl;
    private int debugGeography = GEOGRAPHY_DISABLED;
    private boolean forceTesting = false;

    /** An enabled flow. */
    public ConsentFlow() {
        // The no-argument form gives an enabled flow.
        this(true);
    }

    /** A disabled flow is never presented automatically. */
    public ConsentFlow(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isEnabled() {
        // False means the flow is not presented automatically.
        return isEnabled;
    }

    @Nullable
    public OnDismissListener getDismissListener() {
        // Null when no listener is set.
        return dismissListener;
    }

    public void setDismissListener(@Nullable OnDismissListener listener) {
        // Null removes the listener.
        this.dismissListener = listener;
    }

    /** The activity to present the flow in; the current one when null. */
    @Nullable
    public Activity getUiContext() {
        return uiContext;
    }

    public void setUiContext(@Nullable Activity activity) {
        // Null leaves the choice to the current activity when the flow is presented.
        this.uiContext = activity;
    }

    @Nullable
    public String getPrivacyPolicyUrl() {
        // Null when the app set no privacy policy address.
        return privacyPolicyUrl;
    }

    public void setPrivacyPolicyUrl(@Nullable String url) {
        this.privacyPolicyUrl = url;
    }

    /** One of the GEOGRAPHY constants, for testing. */
    public int getDebugGeography() {
        return debugGeography;
    }

    public void setDebugGeography(int geography) {
        // Stored as given, with no check against the GEOGRAPHY constants.
        this.debugGeography = geography;
    }

    /** True to present the form as on a test device. */
    public boolean getForceTesting() {
        return forceTesting;
    }

    public void setForceTesting(boolean forceTesting) {
        // Applies only to how the form is presented; debugGeography is set on its own.
        this.forceTesting = forceTesting;
    }
}
