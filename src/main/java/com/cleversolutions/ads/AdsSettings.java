package com.cleversolutions.ads;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's global ad settings, read through {@code CAS.settings}.
 */
public final class AdsSettings {
    /** The default loading mode: ads load again on their own after a show or failure. */
    public static final int LOADING_MODE_OPTIMAL = 2;

    /**
     * Every field is volatile, so a value set on one thread is seen by readers on any other.
     */
    private volatile boolean debugMode = false;
    private volatile int loadingMode = LOADING_MODE_OPTIMAL;
    private volatile int interstitialInterval = 0;
    private volatile boolean allowInterstitialAdsWhenVideoCostAreLower = true;
    /**
     * Starts empty, never null; the setter keeps that rule.
     */
    private volatile Set<String> testDeviceIDs = Collections.emptySet();

    /** True to write the library's debug logs. */
    public boolean getDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /** How ads load; mode 5 turns automatic loading off. */
    public int getLoadingMode() {
        // Read as stored: the setter does no range check.
        return loadingMode;
    }

    public void setLoadingMode(int loadingMode) {
        this.loadingMode = loadingMode;
    }

    /** The minimum time in seconds between the close of one interstitial and the next show. */
    public int getInterstitialInterval() {
        return interstitialInterval;
    }

    public void setInterstitialInterval(int seconds) {
        // Negative seconds clamp to 0, so -5 means no interval at all.
        this.interstitialInterval = Math.max(0, seconds);
    }

    /** True to load an interstitial when no rewarded ad fills. */
    public boolean getAllowInterstitialAdsWhenVideoCostAreLower() {
        return allowInterstitialAdsWhenVideoCostAreLower;
    }

    public void setAllowInterstitialAdsWhenVideoCostAreLower(boolean allow) {
        this.allowInterstitialAdsWhenVideoCostAreLower = allow;
    }

    /** Hashed IDs of the devices that get test consent forms. */
    public Set<String> getTestDeviceIDs() {
        return testDeviceIDs;
    }

    public void setTestDeviceIDs(Set<String> ids) {
        // Keeps an unmodifiable copy, so later changes to the caller's set do not reach it; null
        // stores an empty set.
        this.testDeviceIDs = ids == null
                ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new HashSet<>(ids));
    }
}
