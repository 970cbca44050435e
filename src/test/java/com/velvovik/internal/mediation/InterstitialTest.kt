/*
 * Robolectric tests of loading and showing interstitial and rewarded ads through a
 * MediationManager, plus helpers that the other tests in this package reuse. startManager starts a
 * manager against Host's backend and fails unless initialization ends without an error. Heard
 * records show and load callbacks as strings, in order. clickAndClose waits for the ad view,
 * clicks it if asked and presses its close view. The views are found by tag in the activity's
 * window, so a case builds and resumes an activity before each show.
 */
package com.velvovik.internal.mediation

import android.app.Activity
import android.view.View
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.content.screen.ScreenAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.Host

/** Starts the manager of [id] against the stand-in backend and waits for its initialization. */
internal fun startManager(id: String, vararg types: AdType): MediationManager {
    Host.connect()
    var result: InitialConfiguration? = null
    val manager = CAS.buildManager().withCasId(id).withAdTypes(*types)
        .withCompletionListener(InitializationListener { result = it })
        .build(RuntimeEnvironment.getApplication())
    assertTrue("no completion for $id", Host.awaitTicking { result != null })
    // An initialization error fails the calling test here, so callers can assume a working
    // manager.
    assertNull(result!!.error)
    return manager
}

/** Records every callback of a show and of the manager's load event, in order. */
internal class Heard : AdCallback, AdLoadCallback {
    /**
     * Entries are "shown", "clicked", "complete", "closed", "failed:" plus the message, and
     * "loaded:" or "loadFailed:" plus the AdType; cases drop the "load" entries to look at show
     * callbacks alone.
     */
    val events = ArrayList<String>()
    override fun onShown(ad: AdStatusHandler) { events += "shown" }
    override fun onShowFailed(message: String) { events += "failed:$message" }
    override fun onClicked() { events += "clicked" }
    override fun onComplete() { events += "complete" }
    override fun onClosed() { events += "closed" }
    override fun onAdLoaded(type: AdType) { events += "loaded:$type" }
    override fun onAdFailedToLoad(type: AdType, error: String?) { events += "loadFailed:$type" }
}

/**
 * Searches under the window's decor view, so it finds views the ad added to the activity's window;
 * it returns null when no view carries the tag.
 */
internal fun Activity.adView(tag: String): View? = window.decorView.findViewWithTag(tag)

/** Shows the ad on screen, clicks it if asked and closes it, waiting for each step. */
internal fun Activity.clickAndClose(heard: Heard, click: Boolean) {
    // Waits until the ad view is in the window and onShown has fired.
    assertTrue("ad not shown: ${heard.events}", Host.awaitTicking { adView("standin-ad") != null && "shown" in heard.events })
    if (click) adView("standin-ad")!!.performClick()
    // The close view must exist once the ad shows, else the !! throws.
    adView("standin-close")!!.performClick()
    assertTrue("not closed: ${heard.events}", Host.awaitTicking { "closed" in heard.events })
}

@RunWith(RobolectricTestRunner::class)
class InterstitialTest {

    @Test
    fun interstitialLoadsShowsAndReportsClickAndClose() {
        val manager = startManager("screen.inter")
        val heard = Heard()
        manager.getOnAdLoadEvent().add(heard)
        manager.loadInterstitial()
        assertTrue("not loaded: ${heard.events}", Host.awaitTicking { "loaded:Interstitial" in heard.events })
        assertTrue(manager.isInterstitialReady())

        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = screen.get()
        manager.showInterstitial(activity, heard)
        Host.awaitTicking { manager.isFullscreenAdVisible() }
        assertTrue(manager.isFullscreenAdVisible())
        // The show used the cached ad, so nothing is ready while it is on screen.
        assertFalse(manager.isInterstitialReady())
        activity.clickAndClose(heard, click = true)
        // Load events went to the same Heard, so they are filtered out before the show sequence is
        // compared.
        assertEquals(listOf("shown", "clicked", "closed"), heard.events.filter { !it.startsWith("load") })
        assertFalse(manager.isFullscreenAdVisible())
        screen.pause().stop().destroy()
    }

    @Test
    fun secondInterstitialInsideTheMinimumIntervalIsNotShown() {
        val manager = startManager("screen.interval") // limits.minInterval 60 s
        // lastCloseMillis persists across the tests of a run, so it is reset here to keep an
        // earlier close from blocking the first show.
        ScreenAd.lastCloseMillis.set(0) // no interstitial closed before in this run
        val heard = Heard()
        manager.getOnAdLoadEvent().add(heard)
        manager.loadInterstitial()
        assertTrue(Host.awaitTicking { manager.isInterstitialReady() })
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        manager.showInterstitial(screen.get(), heard)
        screen.get().clickAndClose(heard, click = false)

        heard.events.clear()
        // The second load and show follow straight after the first close, inside the interval, so
        // the show ends in onShowFailed and nothing appears.
        manager.loadInterstitial()
        manager.showInterstitial(screen.get(), heard)
        assertTrue(Host.awaitTicking { heard.events.any { it.startsWith("failed:") } })
        assertFalse(manager.isInterstitialReady())
        assertFalse("shown" in heard.events)
        assertFalse(manager.isFullscreenAdVisible())
        screen.pause().stop().destroy()
    }

    @Test
    fun loadsCalledBeforeInitializationEndRunWhenItEnds() {
        Host.connect()
        // There is no completion listener and no wait: both loads are called while initialization
        // may still run, and each must still be answered.
        val manager = CAS.buildManager().withCasId("screen.early").build(RuntimeEnvironment.getApplication())
        val heard = Heard()
        manager.getOnAdLoadEvent().add(heard)
        manager.loadInterstitial()
        manager.loadRewardedAd()
        assertTrue("not loaded: ${heard.events}", Host.awaitTicking {
            "loaded:Interstitial" in heard.events && "loaded:Rewarded" in heard.events
        })
        assertTrue(manager.isInterstitialReady() && manager.isRewardedAdReady())
    }

    @Test
    fun withNoFillTheLoadEventHearsTheFailureAndNothingIsReady() {
        val manager = startManager("screen.nofill")
        val heard = Heard()
        manager.getOnAdLoadEvent().add(heard)
        // Both loads start together; each type's failure arrives on the one load event as its own
        // loadFailed entry.
        manager.loadInterstitial()
        manager.loadRewardedAd()
        assertTrue("no failure: ${heard.events}", Host.awaitTicking {
            "loadFailed:Interstitial" in heard.events && "loadFailed:Rewarded" in heard.events
        })
        assertFalse(manager.isInterstitialReady())
        assertFalse(manager.isRewardedAdReady())
    }
}
