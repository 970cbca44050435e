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
internal fun startManager(id: String): MediationManager {
    Host.connect()
    var result: InitialConfiguration? = null
    val manager = CAS.buildManager().withCasId(id)
        .withCompletionListener(InitializationListener { result = it })
        .build(RuntimeEnvironment.getApplication())
    assertTrue("no completion for $id", Host.await { result != null })
    assertNull(result!!.error)
    return manager
}

/** Records every callback of a show and of the manager's load event, in order. */
internal class Heard : AdCallback, AdLoadCallback {
    val events = ArrayList<String>()
    override fun onShown(ad: AdStatusHandler) { events += "shown" }
    override fun onShowFailed(message: String) { events += "failed:$message" }
    override fun onClicked() { events += "clicked" }
    override fun onComplete() { events += "complete" }
    override fun onClosed() { events += "closed" }
    override fun onAdLoaded(type: AdType) { events += "loaded:$type" }
    override fun onAdFailedToLoad(type: AdType, error: String?) { events += "loadFailed:$type" }
}

internal fun Activity.adView(tag: String): View? = window.decorView.findViewWithTag(tag)

/** Shows the ad on screen, clicks it if asked and closes it, waiting for each step. */
internal fun Activity.clickAndClose(heard: Heard, click: Boolean) {
    assertTrue("ad not shown: ${heard.events}", Host.await { adView("standin-ad") != null && "shown" in heard.events })
    if (click) adView("standin-ad")!!.performClick()
    adView("standin-close")!!.performClick()
    assertTrue("not closed: ${heard.events}", Host.await { "closed" in heard.events })
}

@RunWith(RobolectricTestRunner::class)
class InterstitialTest {

    @Test
    fun interstitialLoadsShowsAndReportsClickAndClose() {
        org.robolectric.shadows.ShadowLog.stream = System.out; CAS.settings.debugMode = true
        val manager = startManager("screen.inter")
        val heard = Heard()
        manager.getOnAdLoadEvent().add(heard)
        manager.loadInterstitial()
        assertTrue("not ready: ${heard.events}", Host.await { manager.isInterstitialReady() })
        assertTrue(heard.events.contains("loaded:Interstitial"))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        manager.showInterstitial(activity, heard)
        Host.await { manager.isFullscreenAdVisible() }
        assertTrue(manager.isFullscreenAdVisible())
        assertFalse(manager.isInterstitialReady())
        activity.clickAndClose(heard, click = true)
        assertEquals(listOf("shown", "clicked", "closed"), heard.events.filter { !it.startsWith("load") })
        assertFalse(manager.isFullscreenAdVisible())
    }

    @Test
    fun withNoFillTheLoadEventHearsTheFailureAndNothingIsReady() {
        org.robolectric.shadows.ShadowLog.stream = System.out; CAS.settings.debugMode = true
        val manager = startManager("screen.nofill")
        val heard = Heard()
        manager.getOnAdLoadEvent().add(heard)
        manager.loadInterstitial()
        manager.loadRewardedAd()
        assertTrue("no failure: ${heard.events}", Host.await {
            "loadFailed:Interstitial" in heard.events && "loadFailed:Rewarded" in heard.events
        })
        assertFalse(manager.isInterstitialReady())
        assertFalse(manager.isRewardedAdReady())
    }
}
