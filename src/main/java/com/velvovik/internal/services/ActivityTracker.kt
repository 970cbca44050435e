package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.velvovik.internal.CallbackRef
import com.velvovik.internal.InternalLog
import com.velvovik.internal.content.screen.ScreenAdUtils
import com.velvovik.mediation.ContextService
import java.lang.ref.WeakReference

/**
 * Holds the application and follows its activities through the lifecycle callbacks: the
 * current activity, the paused state, app returns and tasks waiting for an activity.
 */
internal class ActivityTracker : ContextService, Application.ActivityLifecycleCallbacks {

    /**
     * Volatile because applicationOrNull reads it from any thread without a lock.
     */
    @Volatile
    private var app: Application? = null
    /**
     * Guarded by synchronized(this) in register. It can differ from app, because app keeps the
     * first application seen.
     */
    private var registeredApp: Application? = null

    /** The last activity the app resumed or the caller handed in. */
    val lastActivity = CallbackRef<Activity>(null)

    /**
     * Changed only by the lifecycle callbacks. Pause and stop never take a count below zero, so
     * callbacks that began mid-lifecycle cannot drive it negative.
     */
    private var resumedCount = 0
    private var startedCount = 0
    private var leftApp = false
    private val waitingTasks = ArrayList<Runnable>()

    val hasApplication: Boolean
        get() = applicationOrNull != null

    override val application: Application
        get() = applicationOrNull ?: throw IllegalStateException("Services are not initialized with a context")

    /**
     * The application while known, otherwise null. Before a context is handed in, the
     * application of the process is looked up once through ActivityThread.currentApplication.
     */
    val applicationOrNull: Application?
        get() = app ?: findProcessApplication()?.also { attach(it) }

    /**
     * Reflection lookup. Any failure, such as a missing class or a blocked method, gives null
     * instead of an exception.
     */
    private fun findProcessApplication(): Application? {
        return try {
            Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication")
                .invoke(null) as? Application
        } catch (e: Throwable) {
            null
        }
    }

    override val activityOrNull: Activity?
        get() {
            val activity = lastActivity.reference?.get() ?: return null
            // Finishing and destroyed activities are not offered. findAttachedActivity still
            // returns a finishing one.
            if (activity.isFinishing || activity.isDestroyed) return null
            return activity
        }

    val currentActivity: Activity?
        get() = activityOrNull

    /** True while no activity of the app is resumed. */
    val isPaused: Boolean
        get() = resumedCount <= 0

    /** The last known activity even when it is finishing, so a caller can wait for another one. */
    fun findAttachedActivity(): Activity? {
        val activity = lastActivity.reference?.get() ?: return null
        return if (activity.isDestroyed) null else activity
    }

    /** Keeps the application of [context], and the activity when it is one. */
    fun attach(context: Context) {
        if (context is Activity) {
            lastActivity.reference = WeakReference(context)
            // Bit 0 tells the consent flow that an activity is known.
            Services.flags = Services.flags or 1
        }
        // Tried in order: the application context, the activity's application, then the context
        // itself. A context with none of these is ignored.
        val application = context.applicationContext as? Application
            ?: (context as? Activity)?.application
            ?: context as? Application
            ?: return
        // The first application known wins. Later contexts do not replace it, but register still
        // moves the callbacks to them.
        if (app == null) app = application
        register(application)
    }

    /** Registers the lifecycle callbacks once on [application]. */
    fun register(application: Application) {
        synchronized(this) {
            // Registering the same application again is a no-op, so attach can run for every
            // activity.
            if (registeredApp === application) return
            registeredApp?.unregisterActivityLifecycleCallbacks(this)
            registeredApp = application
        }
        application.registerActivityLifecycleCallbacks(this)
    }

    /**
     * Runs [task] when the next activity resumes. Returns false when no application is known.
     */
    fun runOnNextActivity(task: Runnable): Boolean {
        // Reads app directly rather than applicationOrNull, so this returns false until an
        // application was attached.
        val application = app ?: return false
        register(application)
        // Each task runs once, on the next resume, in the order added.
        synchronized(waitingTasks) {
            waitingTasks.add(task)
        }
        return true
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) {
        startedCount++
    }

    override fun onActivityResumed(activity: Activity) {
        resumedCount++
        lastActivity.reference = WeakReference(activity)
        Services.flags = Services.flags or 1
        onActivityChanged(activity)
        Services.consentFlowManager.platform?.onActivityResumed(activity)
        // Copying and clearing under the lock lets the tasks run outside it. A task that queues
        // another one waits for the following resume.
        val tasks = synchronized(waitingTasks) {
            val copy = ArrayList(waitingTasks)
            waitingTasks.clear()
            copy
        }
        for (task in tasks) {
            // A failing task is logged and does not stop the rest.
            try {
                task.run()
            } catch (e: Throwable) {
                InternalLog.log(Services, Log.ERROR, ": Activity task " + Log.getStackTraceString(e))
            }
        }
        // The app-return handling runs after the waiting tasks of this resume.
        if (leftApp) {
            leftApp = false
            Services.autoShowQueue.onAppReturn(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (resumedCount > 0) resumedCount--
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedCount > 0) startedCount--
        // The app went to background unless another activity of it is on screen.
        if (startedCount == 0 && !activity.isChangingConfigurations) {
            // Cleared by the next resume, which then counts as a return to the app.
            leftApp = true
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) {
        // Only the remembered activity is forgotten. A destroyed older one leaves a newer
        // reference in place.
        if (lastActivity.reference?.get() === activity) {
            lastActivity.reference = null
        }
    }

    private fun onActivityChanged(activity: Activity) {
        try {
            ScreenAdUtils.onActivityChanged(activity)
        } catch (e: Throwable) {
            InternalLog.log(Services, Log.WARN, ": Activity changed " + Log.getStackTraceString(e))
        }
    }
}

/** Whether the app has a context and is in the foreground, as the loads check it. */
internal class AppState(private val tracker: ActivityTracker) {

    /** The application context, null before the services got one. */
    val context: Context?
        get() = tracker.applicationOrNull

    /** True while no activity of the app is resumed. */
    val isPaused: Boolean
        get() = tracker.isPaused
}
