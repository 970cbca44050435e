package com.cleversolutions.ads

/**
 * The kinds of ads a manager serves; [toFlag] gives the bit of each kind in an enabled-types mask.
 */
enum class AdType {
    /**
     * Order counts as ordinal, and flag bits come from toFlag, not from the order.
     */
    Banner,
    Interstitial,
    Rewarded,
    Native,
    AppOpen,
    None;

    /**
     * Banner 1, Interstitial 2, Rewarded 4, Native 8, AppOpen 64, None 0.
     */
    fun toFlag(): Int = when (this) {
        Banner -> 1
        Interstitial -> 2
        Rewarded -> 4
        Native -> 8
        // Bits 16 and 32 are skipped, so AppOpen is 64; None adds no bit.
        AppOpen -> 64
        None -> 0
    }
}
