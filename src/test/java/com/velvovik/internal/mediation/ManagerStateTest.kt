/*
 * Robolectric tests of manager state that changes at run time: turning an ad type off and on
 * again, the last page ad content, and app return ads, which show an interstitial when the
 * activity comes back to the foreground. The cases reuse startManager, Heard and clickAndClose
 * from InterstitialTest.kt. They move the activity through its lifecycle with Robolectric's
 * controller and idle the main looper wherever a show needs time to start.
 */
package com.velvovik.internal.mediation

import android.app.Activity
import android.app.KeyguardManager
import android.os.Looper
import java.time.Duration
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.velvovik.internal.services.Services
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Host

@RunWith(RobolectricTestRunner::class)
class ManagerStateTest {

    @Test
    fun disablingATypeDropsItsAdAndStopsItsShows() {
        val manager = startManager("screen.state", AdType.Interstitial, AdType.Rewarded)
        assertTrue(manager.isEnabled(AdType.Interstitial))
        manager.loadInterstitial()
        assertTrue(Host.awaitTicking { manager.isInterstitialReady() })

        // Disabling drops the cached interstitial at once and leaves Rewarded enabled; a show then
        // fails instead of appearing.
        manager.setEnabled(AdType.Interstitial, false)
        assertFalse(manager.isEnabled(AdType.Interstitial))
        assertTrue(manager.isEnabled(AdType.Rewarded))
        assertFalse(manager.isInterstitialReady())
        val heard = Heard()
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        manager.showInterstitial(screen.get(), heard)
        assertTrue(Host.awaitTicking { heard.events.any { it.startsWith("failed:") } })
        assertFalse(manager.isFullscreenAdVisible())

        // Enabling again loads by itself.
        manager.setEnabled(AdType.Interstitial, true)
        assertTrue(manager.isEnabled(AdType.Interstitial))
        assertTrue(Host.awaitTicking { manager.isInterstitialReady() })
        screen.pause().stop().destroy()
    }

    @Test
    fun lastPageContentNeedsADestinationUrl() {
        val manager = startManager("screen.inter")
        val content = LastPageAdContent("Headline", "Text", "https://example.com/app")
        manager.setLastPageAdContent(content)
        // A content with a destination URL is kept and read back equal.
        assertEquals(content, manager.getLastPageAdContent())
        // An empty URL is refused and clears the content set before.
        manager.setLastPageAdContent(LastPageAdContent("Headline", "Text", ""))
        assertNull(manager.getLastPageAdContent())
    }

    @Test
    fun appReturnShowsAnInterstitialUnlessSkipped() {
        val manager = startManager("screen.return")
        manager.loadInterstitial()
        assertTrue(Host.awaitTicking { manager.isInterstitialReady() })
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        // Another test's close blocks app return ads for 10 s; this test does not wait it out.
        Services.autoShowQueue.blockedUntilMillis = 0
        val heard = Heard()
        // Heard receives the callbacks of every app return show from here until
        // disableAppReturnAds.
        manager.enableAppReturnAds(heard)

        // The skip covers one return only: this stop and restart shows nothing even after the
        // looper idles, and the next return shows the ad.
        manager.skipNextAppReturnAds()
        screen.pause().stop()
        screen.restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(heard.events.isEmpty())
        assertFalse(manager.isFullscreenAdVisible())

        screen.pause().stop()
        screen.restart().resume()
        // The ad loaded above is shown on this second return without a new load.
        screen.get().clickAndClose(heard, click = false)
        assertEquals(listOf("shown", "closed"), heard.events)

        // Left again at once behind a locked screen, the app return ad waits for the foreground.
        heard.events.clear()
        // The previous show used up the cached ad, so another load is needed before the next
        // return.
        manager.loadInterstitial()
        assertTrue(Host.awaitTicking { manager.isInterstitialReady() })
        Services.autoShowQueue.blockedUntilMillis = 0
        val keyguard = shadowOf(screen.get().getSystemService(KeyguardManager::class.java))
        // With the keyguard locked and the activity paused right after resuming, no ad shows while
        // the looper idles; unlocking and resuming lets the show go through.
        keyguard.setKeyguardLocked(true)
        screen.pause().stop()
        screen.restart().resume().pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200)) // two 500 ms retries
        keyguard.setKeyguardLocked(false)
        screen.resume()
        screen.get().clickAndClose(heard, click = false)
        assertEquals(listOf("shown", "closed"), heard.events)
        // Stops app return shows for this manager before the activity is torn down.
        manager.disableAppReturnAds()
        screen.pause().stop().destroy()
    }
}
