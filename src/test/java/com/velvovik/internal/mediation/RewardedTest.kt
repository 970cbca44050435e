/*
 * Robolectric tests of rewarded ads: an ad watched to its end gives one complete callback, and a
 * skipped ad gives none. When the rewarded unit has no fill and the setting allows it, an
 * interstitial takes its place and still rewards. The cases reuse startManager, Heard and
 * clickAndClose from InterstitialTest.kt.
 */
package com.velvovik.internal.mediation

import android.app.Activity
import com.cleversolutions.ads.android.CAS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.Host

@RunWith(RobolectricTestRunner::class)
class RewardedTest {

    @Test
    fun rewardedAdShowsAndRewardsOnce() {
        val manager = startManager("screen.reward")
        val heard = Heard()
        manager.getOnAdLoadEvent().add(heard)
        manager.loadRewardedAd()
        assertTrue("not loaded: ${heard.events}", Host.awaitTicking { "loaded:Rewarded" in heard.events })
        assertTrue(manager.isRewardedAdReady())

        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        manager.showRewardedAd(screen.get(), heard)
        screen.get().clickAndClose(heard, click = false)
        // This is the full list, load event included: complete comes between shown and closed when
        // the ad is closed without a skip.
        assertEquals(listOf("loaded:Rewarded", "shown", "complete", "closed"), heard.events)
        assertFalse(manager.isRewardedAdReady())

        // The next rewarded ad, skipped before its end, gives no reward.
        heard.events.clear()
        manager.loadRewardedAd()
        assertTrue(Host.awaitTicking { manager.isRewardedAdReady() })
        manager.showRewardedAd(screen.get(), heard)
        assertTrue(Host.awaitTicking { screen.get().adView("standin-skip") != null })
        // The skip view is looked up only after the wait above; clicking it closes the ad before
        // its end, so no complete is heard.
        screen.get().adView("standin-skip")!!.performClick()
        assertTrue(Host.awaitTicking { "closed" in heard.events })
        assertEquals(listOf("shown", "closed"), heard.events.filter { !it.startsWith("load") })
        screen.pause().stop().destroy()
    }

    @Test
    fun withoutRewardedFillAnAllowedInterstitialStandsInAndRewards() {
        // The Rewarded unit has no fill; the Interstitial unit of the same network has.
        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = true
        val manager = startManager("screen.fallback")
        val heard = Heard()
        manager.getOnAdLoadEvent().add(heard)
        manager.loadRewardedAd()
        assertTrue("not loaded: ${heard.events}", Host.awaitTicking { "loaded:Rewarded" in heard.events })
        // The Rewarded load counts as loaded although the rewarded unit itself had no fill.
        assertFalse("loadFailed:Rewarded" in heard.events)

        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        manager.showRewardedAd(screen.get(), heard)
        screen.get().clickAndClose(heard, click = false)
        // The interstitial that took the rewarded ad's place still gives exactly one complete.
        assertEquals(1, heard.events.count { it == "complete" })
        screen.pause().stop().destroy()
        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = false
    }
}
