package com.cleversolutions.ads.android

import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.velvovik.internal.main.CasManager
import com.velvovik.internal.services.Services
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.Host

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val context get() = RuntimeEnvironment.getApplication()

    private fun start(id: String): InitialConfiguration {
        var result: InitialConfiguration? = null
        CAS.buildManager().withCasId(id)
            .withCompletionListener(InitializationListener { result = it })
            .build(context)
        assertTrue("no completion for $id", Host.await { result != null })
        return result!!
    }

    @Test
    fun managerForAKnownIdInitializesWithItsControllers() {
        Host.connect()
        val config = start("test.app")
        assertNull(config.error)
        assertEquals("test.app", config.manager.getManagerID())
        val adapter = CasManager.getAdapter("test.app")!!
        assertNotNull(adapter.controllers[com.velvovik.sdk.AdFormat.INTERSTITIAL.value])
        assertNotNull(adapter.controllers[com.velvovik.sdk.AdFormat.REWARDED.value])
        assertTrue(Host.backend.requests("/config").any { it.query.contains("id=test.app") })
    }
}
