package com.velvovik.internal.bidding

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.main.CasManager
import com.velvovik.sdk.AdFormat
import org.json.JSONObject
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

/** Bidding inside a load (job 5): the OpenRTB request, the auction against the waterfall, the notices. */
@RunWith(RobolectricTestRunner::class)
class BiddingTest {
    private val backend = Host.connect()

    @org.junit.Before fun dbgOn() { CAS.settings.debugMode = true; org.robolectric.shadows.ShadowLog.stream = System.out }
    @org.junit.After fun dbg() { synchronized(backend.received) { backend.received.forEach { println("DBG " + it.method + " " + it.path + "?" + it.query + " " + it.body.take(300)) } } }

    private fun start(id: String): MediationManager {
        var ready = false
        val manager = CAS.buildManager().withCasId(id)
            .withCompletionListener(InitializationListener { ready = it.error == null })
            .build(RuntimeEnvironment.getApplication())
        assertTrue("no init for $id", Host.await { ready })
        return manager
    }

    /** Loads an interstitial; returns null when loaded, else the error. */
    private fun load(manager: MediationManager): String? {
        var result: String? = null
        var done = false
        manager.getOnAdLoadEvent().add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { done = true }
            override fun onAdFailedToLoad(type: AdType, error: String?) { result = error; done = true }
        })
        manager.loadInterstitial()
        assertTrue("no load answer", Host.await { done })
        return result
    }

    private fun notices(kind: String) = backend.requests("/notice/$kind")

    @Test
    fun bidAboveWaterfallWinsAndSendsItsWinAndBillingNotices() {
        val wins = notices("win").size
        val bills = notices("billing").size
        val bids = backend.requests("/bid").size
        val manager = start("bid.win")
        assertNull(load(manager))

        // The OpenRTB body: the impression with its floor, and the app's fields.
        val body = JSONObject(backend.requests("/bid").drop(bids).single().body)
        val imp = body.getJSONArray("imp").getJSONObject(0)
        assertEquals(body.getString("id"), imp.getString("id"))
        assertEquals("rtb-1", imp.getString("tagid"))
        assertTrue(imp.getDouble("bidfloor") >= 0.01)
        assertEquals(1, imp.getInt("instl"))
        val app = body.getJSONObject("app")
        assertEquals(RuntimeEnvironment.getApplication().packageName, app.getString("bundle"))
        assertEquals("https://store.example/app", app.getString("storeurl"))
        assertEquals("IAB9", app.getJSONArray("cat").getString(0))
        assertEquals("interstitial", body.getJSONObject("ext").getString("placementType"))

        // The bid (floor + 2) beats the waterfall's 1.5: its win notice goes out with the load,
        // the billing notice only with the impression.
        assertTrue(Host.await { notices("win").size == wins + 1 })
        assertEquals(bills, notices("billing").size)
        assertTrue(manager.isInterstitialReady())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var shown: AdStatusHandler? = null
        manager.showInterstitial(activity, object : AdCallback {
            override fun onShown(ad: AdStatusHandler) { shown = ad }
        })
        assertTrue(Host.await { shown != null })
        assertEquals("Prado", shown!!.getNetwork())
        assertTrue(Host.await { notices("billing").size == bills + 1 })
        activity.window.decorView.findViewWithTag<android.view.View>("standin-close").performClick()
    }

    @Test
    fun bidBelowWaterfallLosesWithItsLossNotice() {
        val wins = notices("win").size
        val losses = notices("loss").size
        assertNull(load(start("bid.loss")))
        assertTrue(Host.await { notices("loss").size == losses + 1 })
        assertEquals("reason=103", notices("loss").last().query.substringBefore('&'))
        assertEquals(wins, notices("win").size)
    }

    @Test
    fun noBidIsNoFill() {
        val notices = backend.requests("/notice").size
        assertEquals("No Fill", load(start("bid.nofill")))
        assertEquals(notices, backend.requests("/notice").size)
    }

    @Test
    fun expiredBidIsNotOfferedAndSendsItsLossNotice() {
        start("bid.expire")
        val auction = CasManager.getAdapter("bid.expire")!!.controllers[AdFormat.INTERSTITIAL.value]!!.bidding
        val bid = auction.units.single()
        val losses = notices("loss").size
        bid.loadBid(CasManager.createNativeRequest(AdFormat.INTERSTITIAL, "bid.expire"), "auction-1", 1.0)
        assertTrue(Host.await { bid.status != 10 })
        assertTrue(bid.isAdCached)
        assertEquals(bid, auction.findCachedWinner())

        bid.expireTime = System.currentTimeMillis() - 1
        assertNull(auction.findCachedWinner())
        assertNull(bid.takeAdToPresent())
        assertFalse(bid.isAdCached)
        assertTrue(Host.await { notices("loss").size == losses + 1 })
        assertEquals("reason=2", notices("loss").last().query.substringBefore('&'))
    }
}
