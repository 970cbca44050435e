package com.velvovik.internal.content.nativead;

/**
 * Holds the countdown of a native ad's content; the timer clears it when it finishes.
 */
public final class NativeAdContentHolder {
    /**
     * Null while no countdown is running.
     */
    public NativeAdCountdownTimer timer;
}
