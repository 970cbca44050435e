// Stand-in for the user messaging platform's ConsentRequestParameters (com.google.android.ump,
// not served): only the members UmpConsentPlatform calls.
package com.google.android.ump;

/** The parameters of a consent info update. */
public final class ConsentRequestParameters {

    final boolean tagForUnderAgeOfConsent;
    final ConsentDebugSettings debugSettings;

    ConsentRequestParameters(Builder builder) {
        tagForUnderAgeOfConsent = builder.tagForUnderAgeOfConsent;
        debugSettings = builder.debugSettings;
    }

    /** Builds the request parameters. */
    public static final class Builder {
        private boolean tagForUnderAgeOfConsent;
        private ConsentDebugSettings debugSettings;

        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            tagForUnderAgeOfConsent = underAge;
            return this;
        }

        public Builder setConsentDebugSettings(ConsentDebugSettings settings) {
            debugSettings = settings;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(this);
        }
    }
}
