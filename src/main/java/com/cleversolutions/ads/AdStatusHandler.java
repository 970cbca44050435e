package com.cleversolutions.ads;

import androidx.annotation.Nullable;

/**
 * What an app learns of one shown ad: its network, price and identifiers.
 */
public interface AdStatusHandler {
    /** The name of the network that served the ad. */
    String getNetwork();

    /** The price per thousand impressions in USD. */
    double getCpm();

    /** How exact {@link #getCpm()} is: 0 floor, 1 bid, 2 undisclosed. */
    int getPriceAccuracy();

    /** The version of the network's SDK, or an empty string. */
    String getVersionInfo();

    /** The network's unit identifier. */
    String getIdentifier();

    /**
     * The network's identifier of the creative; may be null.
     */
    @Nullable
    String getCreativeIdentifier();

    /**
     * The kind of the shown ad, as in AdType.
     */
    AdType getAdType();

    /** The number of impressions shown to this user so far. */
    int getImpressionDepth();

    /** The revenue of all impressions shown to this user so far, in USD. */
    double getLifetimeRevenue();
}
