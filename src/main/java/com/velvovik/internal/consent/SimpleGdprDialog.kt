/*
 * A built-in consent platform that decides from the stored consent state whether a dialog is
 * needed, and if so shows an accept/decline dialog on a found Activity. prepare() marks the
 * platform as showing and calls show(). show() either completes at once with a computed status or
 * builds the dialog, fills it in setupDialogViews and keeps it in dialog. A button click completes
 * with status 1 for accept or 2 for decline. The completion paths in this class dismiss any open
 * dialog first.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.velvovik.internal.services.Services
import com.velvovik.internal.InternalLog
import com.velvovik.sdk.android.R
import com.cleversolutions.ads.ConsentFlow

internal class SimpleGdprDialog : ConsentPlatform(), View.OnClickListener {

    /**
     * Holds the dialog currently shown; dismissDialog clears it.
     */
    var dialog: Dialog? = null

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.cas_consent_accept -> {
                // Disabling the button stops a second tap from completing twice. super.complete is
                // used because the dialog has just been dismissed.
                v.isEnabled = false
                dismissDialog()
                super.complete(1)
            }
            R.id.cas_consent_decline -> {
                v.isEnabled = false
                dismissDialog()
                super.complete(2)
            }
        }
    }

    override fun prepare() {
        // Setting showing makes later run() passes call show() directly.
        showing = true
        try {
            show()
        } catch (e: Throwable) {
            errorOut(": Show failed ", e, Services.consentFlowManager)
            complete(10)
        }
    }

    override fun show() {
        dismissDialog()
        val consentInfo = Services.consentInfo
        val consentStatus = consentInfo.consentStatus
        // Order matters: a consentStatus of 1 wins over a manual request, and a manual request
        // shows the dialog even if another dialog is held or the region needs no consent. Example:
        // formAllowed false, no region code and a debug geography other than EEA give 4.
        val consentResult: Int = when {
            consentStatus == 1 -> 5
            formAllowed -> 0
            Services.dialogHolder.currentDialog != null -> 3
            forceTesting || consentInfo.regionCode == null -> {
                warningOut(": Debugging geography $debugGeography ", Services.consentFlowManager)
                if (debugGeography == ConsentFlow.GEOGRAPHY_EEA) {
                    consentInfo.flowStatus
                } else {
                    4
                }
            }
            consentInfo.isAppliesGDPR() || consentInfo.isAppliesCCPA()
                -> consentInfo.flowStatus
            else -> 4
        }

        // A nonzero result ends the flow without UI; only 0 goes on to show the dialog.
        if (consentResult != 0) {
            dismissDialog()
            super.complete(consentResult)
            return
        }

        try {
            // When findActivity returns null, it has already completed the flow.
            val act = findActivity() ?: return
            val gdprDialog = try {
                ConsentDialogFactory.createDialog(act)
            } catch (e: Throwable) {
                // If the factory throws, a non-cancelable fullscreen GdprDialog is built from the
                // bundled layout, with auto close off and the expanded state.
                GdprDialog(act).apply {
                    setCancelable(false)
                    fullscreen = true
                    setContentView(R.layout.cas_consent_layout)
                    if (presenter == null) initPresenter()
                    presenter?.autoClose = false
                    if (presenter == null) initPresenter()
                    presenter?.setMode(GdprDialog.STATE_EXPANDED)
                }
            }

            setupDialogViews(gdprDialog, act)

            gdprDialog.show()
            // The reference lets dismissDialog close the dialog on completion or on the next
            // show().
            dialog = gdprDialog
        } catch (e: Throwable) {
            InternalLog.println(
                Services.consentFlowManager,
                Log.ERROR,
                ": Create GDPR dialog failed " + Log.getStackTraceString(e)
            )
            dismissDialog()
            super.complete(10)
        }
    }

    fun dismissDialog() {
        // IllegalArgumentException, as thrown when the window is no longer attached, is ignored;
        // any other failure is logged as a warning.
        try {
            dialog?.dismiss()
        } catch (e: IllegalArgumentException) {
            // Ignored
        } catch (th: Throwable) {
            warningOut(": Dismiss dialog failed: $th ", Services.consentFlowManager)
        }

        // The reference is cleared even when dismissing failed.
        dialog = null
    }

    /**
     * Base-class paths such as findActivity and the paused wait also close the dialog through this
     * override.
     */
    override fun complete(status: Int) {
        dismissDialog()
        super.complete(status)
    }

    fun setupDialogViews(
        dialog: Dialog,
        act: Activity
    ) {
        dialog.findViewById<TextView>(R.id.cas_consent_body)?.let { body ->
            val appName = act.packageManager.getApplicationLabel(act.applicationInfo)
            // The link uses tag, which showFlow sets from the flow's privacy policy URL, and falls
            // back to the default address when tag is null or empty.
            body.text = Html.fromHtml(
                "$appName personalizes your advertising experience by showing" +
                        " you ads that our partners believe are more relevant and useful" +
                        " to you. Refer to our <a href=\"" +
                        (tag.takeIf { it?.isNotEmpty() == true }
                            ?: "https://policy.example/privacy/") +
                        "\">Privacy Policy</a> for details.",
                Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE
            )
            body.movementMethod = LinkMovementMethod.getInstance()
        }

        val accept = dialog.findViewById<Button>(R.id.cas_consent_accept)
        accept.setOnClickListener(this)
        // Clearing the tint keeps the theme from recoloring the custom background.
        accept.backgroundTintList = null
        accept.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.rgb(66, 133, 244))
            // The corner radius is 20dp rounded to whole pixels: density 2.75 gives 20*2.75+0.5 =
            // 55.5, which truncates to 55.
            cornerRadius = (20f * act.resources.displayMetrics.density + 0.5f).toInt().toFloat()
        }

        dialog.findViewById<TextView>(R.id.cas_consent_decline)?.let { decline ->
            decline.setOnClickListener(this)
            // In the "ccpa" region the decline button shows the do-not-sell string instead of the
            // layout text.
            if (Services.consentInfo.regionCode == "ccpa") {
                decline.text = decline.resources.getText(R.string.cas_consent_do_not_sell)
            }
        }

        // Adds three bullet rows. show() builds a new dialog each time, so rows are not repeated
        // across shows.
        dialog.findViewById<LinearLayout>(R.id.cas_consent_agrees)?.apply {
            addView(
                createBulletText(
                    act,
                    "You would like a personalized ad experience",
                    R.drawable.cas_megaphone
                )
            )
            addView(
                createBulletText(
                    act,
                    "You help to keep our content free for everyone",
                    R.drawable.cas_heart
                )
            )

            addView(
                createBulletText(
                    act,
                    if (Services.consentInfo.regionCode == "ccpa") {
                        "You authorize the sale or sharing of device information"
                    } else {
                        "You authorize the store or access to device information"
                    },
                    R.drawable.cas_file
                )
            )
        }
    }

    companion object {
        @JvmStatic
        fun createBulletText(act: Activity, text: String, res: Int): TextView {
            return TextView(act).apply {
                this.text = text
                setTextColor(Color.BLACK)
                val displayDensity = act.resources.displayMetrics.density
                compoundDrawablePadding = (5f * displayDensity + 0.5f).toInt()
                setCompoundDrawablesRelativeWithIntrinsicBounds(res, 0, 0, 0)
            }
        }
    }
}
