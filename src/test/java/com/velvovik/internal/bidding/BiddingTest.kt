package com.velvovik.internal.bidding

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.velvovik.adapters.prado.PradoAdapter
import com.velvovik.internal.content.screen.ScreenAd
import com.velvovik.internal.http.HttpRequestTask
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
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import standin.Host

/** Bidding inside a load (job 5): the OpenRTB request, the auction against the waterfall, the notices. */
@RunWith(RobolectricTestRunner::class)
class BiddingTest {
    /**
     * The backend records every test's requests, so each test counts them before acting and
     * compares after.
     */
    private val backend = Host.connect()

    /**
     * Waits only for a successful init: an error leaves ready false and the wait fails.
     */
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
        // Stays null on a successful load, which is how callers read success.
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
        // The impression reuses the request ID.
        assertEquals(body.getString("id"), imp.getString("id"))
        assertEquals("rtb-1", imp.getString("tagid"))
        assertEquals(0.01, imp.getDouble("bidfloor"), 0.0) // no floor known yet: the minimum
        // instl 1 marks the impression as interstitial, matching loadInterstitial.
        assertEquals(1, imp.getInt("instl"))
        val app = body.getJSONObject("app")
        assertEquals(RuntimeEnvironment.getApplication().packageName, app.getString("bundle"))
        assertEquals("https://store.example/app", app.getString("storeurl"))
        assertEquals("IAB9", app.getJSONArray("cat").getString(0))
        assertEquals("interstitial", body.getJSONObject("ext").getString("placementType"))

        // The bid (floor + 2) beats the waterfall's 1.5: its win notice goes out with the load, the
        // billing notice only with the impression. The waterfall is skipped below the bid, so with
        // no second price 80% of the bid clears.
        assertTrue(Host.await { notices("win").size == wins + 1 })
        // Floor 0.01 + 2 gives a bid of 2.01; 2.01 × 0.8 = 1.608.
        assertEquals("price=1.608", notices("win").last().query)
        assertEquals(bills, notices("billing").size)
        assertTrue(manager.isInterstitialReady())
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = screen.get()
        var shown: AdStatusHandler? = null
        var closed = false
        manager.showInterstitial(activity, object : AdCallback {
            override fun onShown(ad: AdStatusHandler) { shown = ad }
            override fun onClosed() { closed = true }
        })
        assertTrue(Host.await { shown != null })
        assertEquals("Prado", shown!!.getNetwork())
        // The markup's price macro gets the same clearing price as the notices.
        val ad = ScreenAd.activeAd!!.currentAd as PradoAdapter.PradoAd
        assertEquals("<html><body>Stand-in ad at 1.608</body></html>", ad.markup)
        assertTrue(Host.await { notices("billing").size == bills + 1 })
        assertEquals("price=1.608", notices("billing").last().query)
        activity.window.decorView.findViewWithTag<android.view.View>("standin-close").performClick()
        assertTrue(Host.awaitTicking { closed })
        screen.pause().stop().destroy()
    }

    @Test
    fun bidBelowWaterfallLosesWithItsLossNotice() {
        val wins = notices("win").size
        val losses = notices("loss").size
        assertNull(load(start("bid.loss")))
        assertTrue(Host.await { notices("loss").size == losses + 1 })
        // The losing bid gets reason 103, and no win notice goes out.
        assertEquals("reason=103", notices("loss").last().query)
        assertEquals(wins, notices("win").size)
    }

    @Test
    fun noBidIsNoFillAndAnInvalidBidLosesWithItsReason() {
        val notices = backend.requests("/notice").size
        assertEquals("No Fill", load(start("bid.nofill")))
        // With no bid, no notice of any kind is sent.
        assertEquals(notices, backend.requests("/notice").size)

        // A bid priced under the minimum (floor - 1) fails the load and gets loss reason 9.
        assertTrue(load(start("bid.invalid")) != null)
        // any, not last: other loss notices may be recorded around this one.
        assertTrue(Host.await { notices("loss").any { it.query == "reason=9" } })
    }

    /** A cached bid past its five minutes is no longer a winner and gets loss reason 2. */
    @Test
    fun expiredBidIsNotOfferedAndSendsItsLossNotice() {
        start("bid.expire")
        // The interstitial controller's auction holds exactly one bidding unit here.
        val auction = CasManager.getAdapter("bid.expire")!!.controllers[AdFormat.INTERSTITIAL.value]!!.bidding
        val bid = auction.units.single()
        val losses = notices("loss").size
        // 1.25 is the floor handed to loadBid; the request must carry it as bidfloor.
        bid.loadBid(CasManager.createNativeRequest(AdFormat.INTERSTITIAL, "bid.expire"), "auction-1", 1.25)
        assertTrue(Host.await { bid.status != 10 })
        val imp = JSONObject(backend.requests("/bid").last().body).getJSONArray("imp").getJSONObject(0)
        assertEquals(1.25, imp.getDouble("bidfloor"), 0.0)
        assertTrue(bid.isAdCached)
        assertEquals(bid, auction.findCachedWinner())

        // One millisecond in the past expires the bid now, without waiting five minutes.
        bid.expireTime = System.currentTimeMillis() - 1
        assertNull(auction.findCachedWinner())
        // Taking an expired bid gives nothing and also drops its cached ad.
        assertNull(bid.takeAdToPresent())
        assertFalse(bid.isAdCached)
        assertTrue(Host.await { notices("loss").size == losses + 1 })
        assertEquals("reason=2", notices("loss").last().query)
    }

    /** A tracking URL whose every attempt failed is not reported to its callback as sent. */
    @Test
    fun failedTrackingUrlIsNotReportedAsSent() {
        // Port 0 binds a free port; once the socket closes nothing listens there.
        val port = ServerSocket(0).use { it.localPort } // nothing listens there any more
        val reported = CountDownLatch(1)
        val task = HttpRequestTask("http://127.0.0.1:$port/track") { reported.countDown() }
        task.retryDelayMs = 0 // no retry after the first failure
        task.run()
        // No callback within three seconds counts as not reported.
        assertFalse(reported.await(3, TimeUnit.SECONDS))
    }
}
