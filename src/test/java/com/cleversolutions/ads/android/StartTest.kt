/*
 * Robolectric tests of how CAS.buildManager() starts a manager. The builder's ID, test mode,
 * framework, extras, user and ad types go into build, which reports through the completion
 * listener and sends a request to the /config path of Host's backend. The start helper blocks on
 * Host.await until the listener has fired, so each test reads a finished InitialConfiguration.
 * Every case except the empty-ID one calls Host.connect first.
 */
package com.cleversolutions.ads.android

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.velvovik.internal.main.CasManager
import com.velvovik.internal.services.Services
import com.velvovik.sdk.AdFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.Host

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Builds a manager for id and returns what the completion listener received; the listener may
     * fire after build returns, so result is captured and polled.
     */
    private fun start(id: String, test: Boolean = false): InitialConfiguration {
        var result: InitialConfiguration? = null
        CAS.buildManager().withCasId(id).withTestAdMode(test)
            .withCompletionListener(InitializationListener { result = it })
            .build(context)
        assertTrue("no completion for '$id'", Host.await { result != null })
        // The !! cannot throw: the assertion above fails the test unless result was set.
        return result!!
    }

    @Test
    fun managerForAKnownIdInitializesWithItsControllers() {
        Host.connect()
        val config = start("test.app")
        assertNull(config.error)
        assertEquals("test.app", config.manager.getManagerID())
        // The adapter is looked up by the same ID, and its controllers map is indexed by each
        // AdFormat's value.
        val adapter = CasManager.getAdapter("test.app")!!
        assertNotNull(adapter.controllers[AdFormat.INTERSTITIAL.value])
        assertNotNull(adapter.controllers[AdFormat.REWARDED.value])
        assertTrue(Host.backend.requests("/config").any { it.query.contains("id=test.app") })
        // Building again with the same ID and no listener hands back the very manager object the
        // first start made.
        assertSame(config.manager, CAS.buildManager().withCasId("test.app").build(context))
    }

    @Test
    fun unknownIdAndUnreachableBackendGiveTheListenerAnError() {
        Host.connect()
        assertNotNull(start("unknown.app").error)
        // With the backend pointed at port 1 on the loopback address, the /config request cannot
        // be answered; the start must still end, reporting an error.
        Services.backendUrl = "http://127.0.0.1:1"
        assertNotNull(start("offline.app").error)
    }

    @Test
    fun emptyIdThrowsWithoutListenerAndReportsWithOne() {
        try {
            // Without withCasId the ID is empty, and with no completion listener to report to,
            // build must throw a RuntimeException.
            CAS.buildManager().build(context)
            fail("an empty ID without a listener must throw")
        } catch (expected: RuntimeException) {
        }
        // With a listener, the same empty ID reaches the listener as the error text "Not
        // registered ID" instead of throwing.
        assertEquals("Not registered ID", start("").error)
    }

    @Test
    fun builderHandsFrameworkExtrasAndUserToTheStart() {
        Host.connect()
        var result: InitialConfiguration? = null
        CAS.buildManager().withCasId("extras.app")
            .withFramework("Flutter", "3.1").withMediationExtras("mode", "1").withUserID("user-7")
            .withCompletionListener(InitializationListener { result = it })
            .build(context)
        // The user ID is on CAS.targetingOptions right after build returns, before the test waits
        // for the listener.
        assertEquals("user-7", CAS.targetingOptions.userID)
        assertTrue(Host.await { result != null })
        // The last /config request for this ID is the one this start sent: "Flutter" and "3.1" are
        // joined with an underscore, and the extra "mode" goes in as extra_mode.
        val query = Host.backend.requests("/config").last { it.query.contains("id=extras.app") }.query
        assertTrue(query, query.contains("framework=Flutter_3.1"))
        assertTrue(query, query.contains("extra_mode=1"))
    }

    @Test
    fun adTypesGiveTheManagerTheirFlags() {
        Host.connect()
        val manager = CAS.buildManager().withCasId("flags.app")
            .withAdTypes(AdType.Interstitial, AdType.Native).build(context)
        assertTrue(manager.isEnabled(AdType.Interstitial))
        assertTrue(manager.isEnabled(AdType.Native))
        assertFalse(manager.isEnabled(AdType.Rewarded))
        assertFalse(manager.isEnabled(AdType.Banner))
    }

    @Test
    fun demoIdTurnsTestModeOn() {
        Host.connect()
        // The "demo" ID turns demo ad mode on even though withTestAdMode was left false.
        val config = start("demo")
        assertNull(config.error)
        assertTrue(config.manager.isDemoAdMode())
    }
}
