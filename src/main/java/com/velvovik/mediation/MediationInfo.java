package com.velvovik.mediation;


import com.cleversolutions.ads.AdSize;
import com.velvovik.mediation.core.MediationParameters;

/**
 * One network entry of the mediation configuration: its network, label and settings.
 */
public interface MediationInfo extends MediationParameters {

    /**
     * The network name, followed by "_label" when a label is set.
     */
    String getIdentifier();

    int getSourceId();

    /**
     * Network name.
     */
    String getNet();

    /**
     * When set, getIdentifier puts it after the network name and an underscore.
     */
    String getLabel();

    String getUnitLabel();

    /**
     * Settings of the entry as raw JSON text.
     */
    String getSettings();

    /**
     * Settings of the entry parsed into parameters.
     */
    MediationSettings readSettings();

    int getLvl();

    /**
     * Settings key of the value named {@code name} for a format bit, or null when the format
     * has no key.
     */

    String key(String name, int format, AdSize size, boolean hasRewardedTag, boolean hasLeaderboardTag);
}
