package standin

import android.os.Looper
import com.velvovik.internal.services.Services
import org.robolectric.Shadows.shadowOf

/** The tests' host: one stand-in backend for the run, and a wait that keeps the main looper going. */
object Host {
    val backend: StandInBackend by lazy { StandInBackend().start() }

    fun connect(): StandInBackend {
        Services.backendUrl = backend.url
        return backend
    }

    /** Runs the main looper until [done] holds, for at most ten seconds. */
    fun await(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }
}
