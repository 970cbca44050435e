package com.velvovik.sdk.base

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * The library's threads: [main] runs work on the main looper, [post] on one background thread,
 * [postIO] (and [work]) on a pool for blocking IO. Posted work is a [CASJob]; a cancelled job
 * never runs.
 */
object CASHandler {

    /** The handler of the main looper. */
    @JvmStatic
    val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    private val lock = Any()
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null

    /**
     * Threads grow with demand and are daemons, so they never keep the process alive. They are
     * named CAS.IO-1, CAS.IO-2 and so on.
     */
    private val ioPool: ExecutorService = Executors.newCachedThreadPool(object : ThreadFactory {
        private val count = AtomicInteger()
        override fun newThread(task: Runnable): Thread {
            return Thread(task, "CAS.IO-" + count.incrementAndGet()).apply { isDaemon = true }
        }
    })

    /**
     * The handler of the background thread, started on first use and again if it has ended.
     */
    @JvmStatic
    val handler: Handler
        get() = synchronized(lock) {
            val thread = backgroundThread
            val current = backgroundHandler
            // A background thread that has quit is replaced, and its old handler is dropped.
            if (thread != null && current != null && thread.isAlive) {
                current
            } else {
                // Started before its looper is read, since a HandlerThread has no looper until it
                // runs.
                val started = HandlerThread("CAS.AI").apply { start() }
                backgroundThread = started
                Handler(started.looper).also { backgroundHandler = it }
            }
        }

    @JvmStatic
    fun isMainThread(): Boolean = Looper.getMainLooper().thread === Thread.currentThread()

    /** Runs [task] on the main looper. */
    @JvmStatic
    fun main(task: Runnable): CASJob = schedule(mainHandler, 0, task)

    /** Runs [task] on the main looper after [delayMillis]. */
    @JvmStatic
    fun main(delayMillis: Int, task: Runnable): CASJob = schedule(mainHandler, delayMillis, task)

    /** Runs [task] on the background thread. */
    @JvmStatic
    fun post(task: Runnable): CASJob = schedule(handler, 0, task)

    /** Runs [task] on the background thread after [delayMillis]. */
    @JvmStatic
    fun post(delayMillis: Int, task: Runnable): CASJob = schedule(handler, delayMillis, task)

    /** Runs [task] on the IO pool. */
    @JvmStatic
    fun postIO(task: Runnable) {
        ioPool.execute(task)
    }

    /** Runs [task] on the IO pool; the same as [postIO]. */
    @JvmStatic
    fun work(task: Runnable) = postIO(task)

    /**
     * Runs [block] on the background thread and waits for its result at most [timeoutMillis];
     * returns null on timeout. On the background thread itself it runs at once. An exception of
     * the block is thrown here, wrapped in an ExecutionException.
     */
    @JvmStatic
    fun <T> await(timeoutMillis: Int, block: () -> T): T? {
        val target = handler
        // Posting to its own thread and then blocking would wait out the whole timeout, because
        // the thread cannot run the task while it waits.
        if (target.looper === Looper.myLooper()) {
            return block()
        }
        val future = FutureTask(Callable(block))
        target.post(future)
        return try {
            // An interrupt of the waiting thread is thrown as InterruptedException, not turned
            // into null.
            future.get(timeoutMillis.toLong(), TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // false leaves a block that has already started running. Its result is dropped. A
            // block not yet started never runs.
            future.cancel(false)
            null
        }
    }

    private fun schedule(target: Handler, delayMillis: Int, task: Runnable): CASJob {
        // A CASJob is posted as it is, so its own cancel works. A plain Runnable is wrapped.
        val job = task as? CASJob ?: TaskJob(task)
        // Set before posting, so a cancel that comes before the run finds the handler.
        job.setJobHandler(target)
        // A zero or negative delay posts at once.
        if (delayMillis > 0) target.postDelayed(job, delayMillis.toLong())
        else target.post(job)
        return job
    }

    /**
     * Wraps a plain Runnable: it runs once, and never after [cancelJob].
     */
    private class TaskJob(private val task: Runnable) : CASJob {
        private val target = AtomicReference<Handler?>()

        override fun getJobHandler(): Handler? = target.get()

        override fun setJobHandler(handler: Handler?) {
            target.set(handler)
        }

        override fun isJobActive(): Boolean = target.get() != null

        override fun cancelJob() {
            // getAndSet makes cancel and run exclusive: whichever clears the handler first wins.
            target.getAndSet(null)?.removeCallbacks(this)
        }

        override fun run() {
            // Cleared first: a cancel that came before this point stops the task.
            if (target.getAndSet(null) == null) return
            task.run()
        }
    }
}
