// Stand-in for the user messaging platform's ConsentDebugSettings (com.google.android.ump, not
// served): only the members UmpConsentPlatform calls.
package com.google.android.ump;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Debug settings of a consent info update: the geography to act as, and forced testing. */
public final class ConsentDebugSettings {

    final int debugGeography;
    final boolean forceTesting;
    final List<String> testDeviceHashedIds;

    ConsentDebugSettings(Builder builder) {
        debugGeography = builder.debugGeography;
        forceTesting = builder.forceTesting;
        testDeviceHashedIds = new ArrayList<>(builder.testDeviceHashedIds);
    }

    /** Builds the debug settings. */
    public static final class Builder {
        private int debugGeography;
        private boolean forceTesting;
        private final List<String> testDeviceHashedIds = new ArrayList<>();

        /**
         * Context unused; this stub applies debug settings on any device, UMP only on test
         * devices.
         */
        public Builder(Context context) {
        }

        /** 0 disabled, 1 in the EEA (consent required), 2 outside it (not required). */
        public Builder setDebugGeography(int debugGeography) {
            this.debugGeography = debugGeography;
            return this;
        }

        public Builder setForceTesting(boolean forceTesting) {
            this.forceTesting = forceTesting;
            return this;
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            testDeviceHashedIds.add(hashedId);
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(this);
        }
    }
}
