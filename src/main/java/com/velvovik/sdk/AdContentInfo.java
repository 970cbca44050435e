package com.velvovik.sdk;

import androidx.annotation.Nullable;

/**
 * What an app learns of one loaded or shown ad: its format, source and revenue.
 */
public interface AdContentInfo {
    /**
     * The ad's format. Its toString gives the display label.
     */
    AdFormat getFormat();

    /** The display name of the network that served the ad. */
    String getSourceName();

    /** The id of the network that served the ad. */
    int getSourceId();

    /** The network's unit identifier. */
    String getSourceUnitId();

    /**
     * Null when the network gives no creative id.
     */
    @Nullable
    String getCreativeId();

    /** The revenue of this impression in USD. */
    double getRevenue();

    /** How exact {@link #getRevenue()} is, as the network reports it (0 undisclosed). */
    int getRevenuePrecision();

    /** The number of impressions shown to this user so far. */
    int getImpressionDepth();

    /** The revenue of all impressions shown to this user so far, in USD. */
    double getRevenueTotal();
}
