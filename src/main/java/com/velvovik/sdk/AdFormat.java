package com.velvovik.sdk;

/**
 * The ad formats: {@code value} is the index used in per-format arrays, {@code bit} the format's
 * bit in format masks, {@code field} the prefix of its configuration keys and {@code label} its
 * display name.
 */
public enum AdFormat {
    /**
     * value follows declaration order 0 to 6, but bit does not: APP_OPEN is 64 and NATIVE is 8.
     */
    BANNER(0, 1, "banner", "Banner"),
    INTERSTITIAL(1, 2, "inter", "Interstitial"),
    REWARDED(2, 4, "reward", "Rewarded"),
    APP_OPEN(3, 64, "appopen", "AppOpen"),
    NATIVE(4, 8, "native", "Native"),
    /**
     * MREC and inline banners share the "banner" prefix, so they read banner configuration keys.
     */
    MEDIUM_RECTANGLE(5, 16, "banner", "MREC"),
    INLINE_BANNER(6, 32, "banner", "InlineBanner");

    private final int value;
    private final int bit;
    private final String field;
    private final String label;

    AdFormat(int value, int bit, String field, String label) {
        this.value = value;
        this.bit = bit;
        this.field = field;
        this.label = label;
    }

    public int getValue() {
        return value;
    }

    public int getBit() {
        return bit;
    }

    public String getField() {
        return field;
    }

    public String getLabel() {
        return label;
    }

    /** True for the formats shown inside a view of the app: banners of every size. */
    public boolean isAdView() {
        return this == BANNER || this == MEDIUM_RECTANGLE || this == INLINE_BANNER;
    }

    @Override
    public String toString() {
        // String concatenation shows "MREC" or "AppOpen", not the enum name.
        return label;
    }
}
