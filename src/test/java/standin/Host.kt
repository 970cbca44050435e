package standin

import android.os.Looper
import com.velvovik.internal.services.Services
import org.robolectric.Shadows.shadowOf

/** The tests' host: one stand-in backend for the run, and a wait that keeps the main looper going. */
object Host {
    /**
     * Started on first use and shared by every test in the run; never stopped here.
     */
    val backend: StandInBackend by lazy { StandInBackend().start() }

    fun connect(): StandInBackend {
        Services.backendUrl = backend.url
        return backend
    }

    /** Runs the main looper until [done] holds, for at most ten seconds. */
    fun await(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            // idle runs only tasks already due; delayed posts wait until awaitTicking moves the
            // clock.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
        }
        // A timeout gives false rather than failing, so callers must assert the result.
        return false
    }

    /**
     * Like [await], but moves the looper clock on as real time passes, so delayed posts
     * (Handler.postDelayed on the main or the library's background looper) run too.
     */
    fun awaitTicking(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }
}
