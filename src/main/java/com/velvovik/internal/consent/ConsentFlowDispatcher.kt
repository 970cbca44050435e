/*
 * Runs a consent flow on the thread of the main handler. When run() is already on that looper it
 * calls showFlow directly; otherwise it waits for the activity and reposts itself there, so
 * showFlow only runs on that looper.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow

internal class ConsentFlowDispatcher(
    val activity: Activity,
    val flow: ConsentFlow,
    val manualRequest: Boolean,
    val replaceRequest: Boolean
) : Runnable {

    val callbackHandler: Handler = CASHandler.mainHandler

    override fun run() {
        if (callbackHandler.looper == Looper.myLooper()) {
            Services.consentFlowManager.showFlow(flow, manualRequest, replaceRequest)
        } else {
            Services.waitForActivity(activity)
            // Reposting the same instance means the next run() takes the first branch.
            callbackHandler.post(this)
        }
    }
}
