package com.cleversolutions.ads

/**
 * An [AdCallback] that also hears the revenue of each recorded impression.
 */
interface AdPaidCallback : AdCallback {
    /**
     * Called for each recorded impression; [ad] carries its price and lifetime revenue.
     */
    fun onAdRevenuePaid(ad: AdStatusHandler)
}
