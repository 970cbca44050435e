/*
 * Runs ad content loads one at a time. loadAd either makes a request current and starts it, or
 * parks it in requestQueue while another load is active. onRequestCompleted then skips requests
 * whose loadCallback was cleared and posts the next one back into loadAd through CASHandler. Any
 * error instead drains the whole queue through failAllRequests. The deque, the native loader list
 * and currentRequest are read and replaced only under lock.
 */
package com.velvovik.internal.content

import android.util.Log
import com.velvovik.internal.main.CasManager
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.AdEvent
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.content.screen.RewardedScreenAd
import com.velvovik.internal.InternalLog
import kotlin.collections.ArrayDeque

internal class AdLoadQueue {

    /**
     * Guards requestQueue, loadCallbacks and currentRequest across loadAd, onRequestCompleted and
     * failAllRequests.
     */
    private val lock = Object()

    var requestQueue = ArrayDeque<AdContentRequest>()
    /**
     * Holds loaders only for native requests. It is cleared when the queue finishes empty and
     * replaced by failAllRequests.
     */
    var loadCallbacks = ArrayList<MediationAdLoadCallback>()

    var currentRequest: AdContentRequest? = null

    fun loadAd(loader: AbstractAdLoader, mainAdapter: MainAdAdapter) {
        val request = loader.adRequest
        val isNative = request.format == AdFormat.NATIVE

        // Set before queuing so that a parked request still carries its loader. onRequestCompleted
        // later restarts it through this callback and skips requests where it is null.
        request.loadCallback = loader

        var queued = false
        synchronized(lock) {
            val current = currentRequest
            when {
                current == null -> {
                    currentRequest = request
                    if (isNative) {
                        loadCallbacks.add(loader)
                    }
                }
                // When the request is already current, neither branch matches and queued stays
                // false, so the load below runs again for the same request.
                current !== request -> {
                    if (!requestQueue.contains(request)) {
                        requestQueue.add(request)
                        if (isNative) {
                            loadCallbacks.add(loader)
                        }
                    }
                    queued = true
                }
            }
        }
        // A queued request returns here and starts later, when onRequestCompleted posts it back
        // into loadAd.
        if (queued) {
            if (CAS.settings.debugMode) {
                InternalLog.log(
                    request, Log.DEBUG,
                    ": Another ad is already in the process of loading. The next loading will continue after the current one is completed. " +
                            Log.getStackTraceString(null)
                )
            }
            return
        }

        try {
            request.loadCallback = loader
            // If preparing the adapter throws, the failure goes to the loader and no load event
            // runs.
            request.initAdapter()
        } catch (e: Throwable) {
            loader.onAdLoadFailure(
                request,
                ContentException("Load ad content", e)
            )
            return
        }

        // A rewarded screen ad reports REWARDED to the event, whatever format its request carries.
        val format = if (loader is RewardedScreenAd) {
            AdFormat.REWARDED
        } else {
            request.format
        }

        // The event at index 0 of the host's events gets the format and load mode and is run; if
        // it is null, nothing is dispatched.
        val event: AdEvent? = mainAdapter.host.events.get(0)
        if (event != null) {
            event.format = format
            event.mode = loader.loadMode
            event.run()
        }
    }

    /**
     * Any error fails every waiting request, not only this one.
     */
    fun onRequestCompleted(request: AdContentRequest, error: AdError?) {
        if (error != null) {
            failAllRequests(error)
            return
        }

        synchronized(lock) {
            // A completion from a request other than the active one is ignored while the active
            // one still has a loader. Only that request's loader leaves loadCallbacks, and the
            // queue does not advance.
            if (currentRequest != null
                && request !== currentRequest
                && currentRequest?.loadCallback != null
            ) {
                // Unexpected callback not from current loader.
                if (CAS.settings.debugMode) {
                    InternalLog.log(
                        request, Log.VERBOSE,
                        ": Load queue completed not active request " +
                                Log.getStackTraceString(null)
                    )
                }

                request.loadCallback?.also {
                    loadCallbacks.remove(it)
                }
                return
            }

            if (requestQueue.isEmpty()) {
                if (CAS.settings.debugMode) {
                    InternalLog.log(
                        request, Log.VERBOSE, ": Load queue done with empty " +
                                Log.getStackTraceString(null)
                    )
                }
                currentRequest = null
                loadCallbacks.clear()
                return
            }

            currentRequest = null

            // Skip withdrawn loading
            while (requestQueue.isNotEmpty()
                && currentRequest?.loadCallback == null) {
                currentRequest = requestQueue.removeFirst()
            }

            // Start next in queue
            val next: AdContentRequest? = currentRequest
            if (next != null) {
                val nextCallback = next.loadCallback
                if (nextCallback is AbstractAdLoader) {
                    if (CAS.settings.debugMode) {
                        InternalLog.log(
                            nextCallback,
                            Log.VERBOSE,
                            ": Load queue continue, left " +
                                    requestQueue.size.toString() +
                                    " " +
                                    Log.getStackTraceString(null)
                        )
                    }
                    // Posting lets the lock be released first. loadAd then finds the request
                    // already current, matches neither branch and starts the load.
                    CASHandler.post {
                        loadNext(next, this, nextCallback)
                    }
                    return
                }
            }

            if (CAS.settings.debugMode) {
                InternalLog.log(request, Log.VERBOSE,
                    ": Load queue done " + Log.getStackTraceString(null))
            }
            // Reached when the queue ran out on requests without a usable loader, so no load stays
            // active.
            currentRequest = null
        }
    }

    fun failAllRequests(error: AdError) {
        // The deque and list are swapped for new ones under lock, and onFailure runs outside the
        // lock on the old deque. The current request is not in that deque, so it is not notified
        // here.
        val all = synchronized(lock) {
            val queue = requestQueue
            requestQueue = ArrayDeque()
            loadCallbacks = ArrayList()
            currentRequest = null
            queue
        }
        all.forEach {
            it.onFailure(error)
        }
    }

    companion object {
        private fun loadNext(
            request: AdContentRequest,
            queue: AdLoadQueue,
            nextCallback: AbstractAdLoader
        ) {
            // The main adapter is looked up from the request's casId when the posted load runs.
            queue.loadAd(nextCallback,
                CasManager.requireAdapter(request.casId))
        }
    }
}
