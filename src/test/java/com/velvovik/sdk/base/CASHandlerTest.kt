/*
 * Checks CASHandler scheduling under Robolectric: a cancelled delayed main-thread job must stay
 * silent while its twin runs, and posted work must run off the main thread.
 */
package com.velvovik.sdk.base

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CASHandlerTest {
    @Test
    fun cancelledDelayedJobNeverRunsAndTheOtherDoes() {
        val ran = mutableListOf<String>()
        val cancelled = CASHandler.main(100) { ran.add("cancelled") }
        CASHandler.main(100) { ran.add("kept") }
        cancelled.cancelJob()
        assertFalse(cancelled.isJobActive())
        // Advancing the main looper's clock by 200 ms passes both 100 ms delays; without it
        // neither job would run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf("kept"), ran)
    }

    @Test
    fun backgroundWorkRunsOffTheMainThreadAndAwaitReturnsItsValue() {
        val done = CountDownLatch(1)
        // Starts true, so the assertion also fails if the posted block never runs within the
        // latch's five seconds.
        var onMain = true
        CASHandler.post { onMain = CASHandler.isMainThread(); done.countDown() }
        done.await(5, TimeUnit.SECONDS)
        assertFalse(onMain)
        assertEquals(42, CASHandler.await(1000) { 42 })
    }
}
