package com.velvovik.internal.consent

import android.app.Activity
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow

internal abstract class ConsentPlatform : Runnable {

    var activity: Activity? = null
    open var formAllowed = false
    var tag: String? = null
    var forceTesting: Boolean = false
    var dismissListener: ConsentFlow.OnDismissListener? = null
    var debugGeography: Int = ConsentFlow.GEOGRAPHY_DISABLED
    var showing = false
    var reopenable = false
    open var retryCount: Int = 0

    open fun prepare() = Unit
    open fun show() = Unit

    override fun run() {
        if (Services.isPaused) {
            if (showing) {
                showing = false
                Services.waitForActivity(activity)
                retryCount = retryCount - 1
                if (retryCount < 0) {
                    DialogHolder.get()?.dismiss()
                    complete(13)
                } else {
                    CASHandler.post(this)
                }
            }
            return
        }

        val holder = DialogHolder.get()
        if (holder != null) {
            if (showing) return
            showAsPending()
            return
        } else if (showing) {
            showing = false

            showAsPending()
            return
        }
        prepare()
    }

    open fun complete(status: Int) {
        DialogHolder.swap(reopenable)
        Services.consentFlowManager.scheduleFlow(status, dismissListener)
        reopenable = false
    }

    protected fun findActivity(): Activity? {
        // Find the current Activity
        activity?.let {
            return it
        }
        val holder = Services.activityHolder
        var act = holder.currentActivity
        if (act == null) {
            Services.waitForActivity(null)
            complete(12)
            return null
        }
        val time = System.currentTimeMillis()
        do {
            if (!act.isFinishing) {
                activity = act
                return act
            }
            act = holder.findAttachedActivity()
        } while (act != null && System.currentTimeMillis() - time < 10_000L)

        Services.waitForActivity(null)
        complete(12)
        return null
    }

    private fun showAsPending() {
        retryCount--
        if (retryCount < 0) {
            complete(13)
        } else {
            reportError("Consent Flow is pending ", null)
            CASHandler.post(10000, this)
        }
    }
}
