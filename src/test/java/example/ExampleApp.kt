/*
 * One test runs the steps in order, sharing one done flag between the initialization listener and
 * the callback's onClosed; the flag is reset before each show so each wait ends on that ad's
 * close. wait pumps the main looper so posted callbacks run, and tapAd finds the shown ad's views
 * by tag. A wait that times out just returns, so the run goes on to the next step.
 */
package example

import android.app.Activity
import android.os.Looper
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.android.CAS
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInBackend
import java.time.Duration

/**
 * The example app, run by Robolectric as its host: it starts the stand-in backend, builds a
 * manager with a completion listener and the consent flow, loads and shows an interstitial and a
 * rewarded ad of the stand-in network, and prints each callback it hears.
 * Run: mvn -B -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    @Test
    fun run() {
        val backend = StandInBackend().start()
        // Set before the manager is built; backend.url carries the port picked when the server
        // started, so it is only known after start().
        System.setProperty("cas.backend.url", backend.url)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var done = false

        val consent = ConsentFlow(true)
        consent.debugGeography = ConsentFlow.GEOGRAPHY_NOT_EEA
        consent.setDismissListener { status -> println("Consent flow dismissed with status $status") }

        val manager = CAS.buildManager()
            .withCasId("example.app")
            .withAdTypes(AdType.Interstitial, AdType.Rewarded)
            .withConsentFlow(consent)
            .withCompletionListener(InitializationListener { config ->
                println("Initialized: error=${config.error}, country=${config.countryCode}, " +
                        "consent required=${config.isConsentRequired}")
                done = true
            })
            .build(activity)
        // Ads are loaded only after the completion listener has set done.
        wait { done }

        manager.getOnAdLoadEvent().add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) = println("$type loaded")
            override fun onAdFailedToLoad(type: AdType, error: String?) = println("$type failed to load: $error")
        })
        val callback = object : AdCallback {
            override fun onShown(ad: AdStatusHandler) = println("Shown")
            override fun onShowFailed(message: String) = println("Show failed: $message")
            override fun onClicked() = println("Clicked")
            override fun onComplete() = println("Reward earned")
            override fun onClosed() {
                println("Closed")
                // Ending on onClosed lets one callback serve both ads, each wait below returning
                // once its ad is closed.
                done = true
            }
        }

        manager.loadInterstitial()
        wait { manager.isInterstitialReady() }
        // Initialization left done true; without this reset the wait after the show would return
        // at once.
        done = false
        manager.showInterstitial(activity, callback)
        tapAd(activity, click = true)
        wait { done }

        manager.loadRewardedAd()
        wait { manager.isRewardedAdReady() }
        done = false
        manager.showRewardedAd(activity, callback)
        tapAd(activity, click = false)
        wait { done }
        backend.stop()
    }

    /** Plays the user: taps the shown ad when [click], then its close button. */
    private fun tapAd(activity: Activity, click: Boolean) {
        // Waiting for the close button covers the ad view being added on the UI thread after the
        // show call returns.
        wait { activity.window.decorView.findViewWithTag<android.view.View>("standin-close") != null }
        if (click) activity.window.decorView.findViewWithTag<android.view.View>("standin-ad").performClick()
        activity.window.decorView.findViewWithTag<android.view.View>("standin-close").performClick()
    }

    private fun wait(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            // idleFor moves the looper clock 10 ms and runs what becomes due, so delayed posts
            // advance too; the sleep gives real time to other threads such as the HTTP server's.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }
}
