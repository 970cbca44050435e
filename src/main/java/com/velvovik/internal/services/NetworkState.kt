package com.velvovik.internal.services

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.velvovik.sdk.base.CASHandler

/**
 * Network state of the device from the ConnectivityManager, with tasks that wait for the
 * network to come back.
 */
internal class NetworkState {

    private var manager: ConnectivityManager? = null
    private val waitingTasks = ArrayList<Runnable>()
    private var callbackRegistered = false

    /** Starts listening for network changes. */
    fun register(context: Context) {
        // The manager is refreshed on each call, but the callback is registered once.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        manager = cm
        if (callbackRegistered) return
        try {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                // Only regaining a network is handled. Loss needs no callback because isAvailable
                // reads the live state.
                override fun onAvailable(network: Network) {
                    runWaitingTasks()
                }
            })
            // Set only after success, so a failed registration is tried again on the next
            // register.
            callbackRegistered = true
        } catch (e: Throwable) {
            // Without the permission or the service the state stays unknown, read as available.
        }
    }

    private fun capabilities(): NetworkCapabilities? {
        val cm = manager ?: return null
        return try {
            cm.getNetworkCapabilities(cm.activeNetwork)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * True when a network is connected, or when the state cannot be read (no context, no
     * permission), so requests are tried.
     */
    fun isAvailable(): Boolean {
        val cm = manager ?: return true
        return try {
            @Suppress("DEPRECATION")
            val info = cm.activeNetworkInfo
            // The deprecated NetworkInfo is read first. When it is null, any capabilities of the
            // active network count as connected.
            info?.isConnected ?: (capabilities() != null)
        } catch (e: Throwable) {
            true
        }
    }

    fun isConnected(): Boolean = isAvailable()

    fun isOnline(): Boolean = isAvailable()

    /**
     * Connection type of OpenRTB: 0 unknown, 1 ethernet, 2 wifi, 3 cellular of unknown
     * generation.
     */
    fun connectionType(): Int {
        val caps = capabilities()
        if (caps != null) {
            // Order sets the priority when several transports are present: ethernet, then wifi,
            // then cellular.
            return when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 3
                else -> 0
            }
        }
        val cm = manager ?: return 0
        return try {
            @Suppress("DEPRECATION")
            when (cm.activeNetworkInfo?.type) {
                ConnectivityManager.TYPE_ETHERNET -> 1
                ConnectivityManager.TYPE_WIFI -> 2
                ConnectivityManager.TYPE_MOBILE -> 3
                else -> 0
            }
        } catch (e: Throwable) {
            0
        }
    }

    /**
     * Runs [task] on CASHandler as soon as the network is available, at once when it already is.
     */
    fun postWhenAvailable(task: Runnable) {
        if (isAvailable()) {
            // Posted even when available, so the task never runs inside the caller.
            CASHandler.post(task)
            return
        }
        synchronized(waitingTasks) {
            waitingTasks.add(task)
        }
        // A change may be missed without the callback, so the state is checked again later.
        CASHandler.post(10_000) { runWaitingTasks() }
    }

    private fun runWaitingTasks() {
        if (!isAvailable()) {
            synchronized(waitingTasks) {
                // Rechecks every 10 s while tasks wait offline, and stops once the list is empty.
                if (waitingTasks.isNotEmpty()) CASHandler.post(10_000) { runWaitingTasks() }
            }
            return
        }
        // Clearing under the lock means a task is posted once, even when the callback and the
        // timer both fire.
        val tasks = synchronized(waitingTasks) {
            val copy = ArrayList(waitingTasks)
            waitingTasks.clear()
            copy
        }
        for (task in tasks) {
            CASHandler.post(task)
        }
    }
}
