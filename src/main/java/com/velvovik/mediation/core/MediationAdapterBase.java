package com.velvovik.mediation.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cleversolutions.ads.AdError;
import com.velvovik.internal.content.InitRequest;
import com.velvovik.mediation.DebugUnit;
import com.velvovik.mediation.MediationInfo;

/**
 * Base of every network adapter. An app's adapter module subclasses it (with a public no-argument
 * constructor, as the library creates adapters by class name), answers initAds, and returns a
 * loader from the loadAd overload of each format it supports.
 */
public abstract class MediationAdapterBase implements DebugUnit {

    /**
     * Each adapter instance owns one InitRequest, created with it and never replaced.
     */
    private final InitRequest config = new InitRequest();

    public MediationAdapterBase() {
        // Binds the config to this adapter in the base constructor, before any subclass
        // constructor runs.
        config.setAdapter(0, this);
    }

    /**
     * The adapter's configuration and initialization state.
     */
    @NonNull
    public final InitRequest getConfig() {
        return config;
    }

    /**
     * True once initialization has succeeded.
     */
    public boolean isInitialized() {
        // Only state 2 counts, so an initialization still running reads as false.
        return config.getInitState() == 2;
    }

    @NonNull
    public String getAdapterVersion() {
        // Empty by default and never null.
        return "";
    }

    /**
     * Version of the network's SDK, null when unknown (left unannotated, so callers may read it
     * as either String or String?).
     */
    public String getSDKVersion() {
        return null;
    }

    @NonNull
    @Override
    public String getLogTag() {
        String name = getClass().getSimpleName();
        // Drops a trailing "Adapter": "ExampleAdapter" gives "Example". The length check keeps a
        // class named just "Adapter" as it is.
        return name.endsWith("Adapter") && name.length() > 7
                ? name.substring(0, name.length() - 7) : name;
    }

    /**
     * Starts the network SDK and answers request.onSuccess() or request.onFailure(error).
     * The default needs no SDK and succeeds at once.
     */
    public void initAds(@NonNull MediationMutableInitAdRequest request) {
        // Without an override, the adapter counts as initialized as soon as it is asked.
        request.onSuccess();
    }

    /**
     * Bit set of the formats (AdFormat.bit) the adapter can bid for, with 512 for native bids and
     * 1024 for client-side bidding units. 0 means no bidding.
     */
    public int supportBidding() {
        // For example, banner and interstitial bids give 1 | 2 = 3, and adding client-side units
        // gives 3 | 1024 = 1027.
        return 0;
    }

    /**
     * Collects bidding signals and answers request.onSuccess(signals) or request.onFailure(error).
     * The default has no SDK signals and answers an empty string, so a plain OpenRTB bid request
     * is sent.
     */
    public void collectSignals(@NonNull MediationAdSignalRequest request) {
        request.onSuccess("");
    }

    @Nullable
    public MediationAdLoader loadAd(@NonNull MediationBannerAdRequest request) {
        return notImplemented(request);
    }

    @Nullable
    public MediationAdLoader loadAd(@NonNull MediationInterstitialAdRequest request) {
        return notImplemented(request);
    }

    @Nullable
    public MediationAdLoader loadAd(@NonNull MediationRewardedAdRequest request) {
        return notImplemented(request);
    }

    @Nullable
    public MediationAdLoader loadAd(@NonNull MediationAppOpenAdRequest request) {
        return notImplemented(request);
    }

    @Nullable
    public MediationAdLoader loadAd(@NonNull MediationNativeAdRequest request) {
        return notImplemented(request);
    }

    /**
     * Called on an initialized adapter when the app mutes or unmutes ad sounds.
     */
    public void onMuteAdSoundsChanged(boolean muted) {
    }

    /**
     * Called when the network is moved into another mediation with the given network id.
     */
    public void migrateToMediation(int target) {
    }

    /**
     * Called on the adapter of a mediation network that takes over the entry info.
     */
    public void connectToOwnMediation(@NonNull MediationInfo info) {
    }

    @Override
    public String toString() {
        // Logs and string concatenation show the short network name.
        return getLogTag();
    }

    private static MediationAdLoader notImplemented(MediationAdUnitRequest request) {
        // The request is failed before null is returned, so the caller must not also wait for a
        // loader.
        request.onFailure(new AdError(AdError.CODE_CONFIGURATION_ERROR, "Format not implemented"));
        return null;
    }
}
