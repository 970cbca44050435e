package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * The consent dialog built when the Material bottom sheet is not available: a plain dialog whose
 * content sits at the bottom of the screen, as the sheet would.
 */
internal class GdprDialog(activity: Activity) : Dialog(activity) {

    init {
        // DialogHolder drops the dialog once this activity is destroyed.
        setOwnerActivity(activity)
    }

    /** When set, the window takes the whole screen and the content sits at its bottom. */
    var fullscreen = false

    /** Places the content and closes the dialog as the sheet behaviour would; null until [initPresenter]. */
    var presenter: Presenter? = null

    /**
     * Until this is called, onStart does not place the content, and autoClose and setMode are
     * unavailable.
     */
    fun initPresenter() {
        presenter = Presenter()
    }

    override fun onStart() {
        super.onStart()
        // The layout is set on every start, so a change to fullscreen takes effect the next time
        // the dialog is shown.
        window?.let {
            it.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                if (fullscreen) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            )
            it.setGravity(Gravity.BOTTOM)
        }
        // This runs after the window is sized, so the content's bottom gravity applies inside the
        // resized window.
        presenter?.apply()
    }

    override fun show() {
        super.show()
        // The dialog is recorded only after super.show(). The holder's getter drops it again once
        // it stops showing.
        DialogHolder.shared.currentDialog = this
    }

    override fun dismiss() {
        // The holder is cleared only while it still points at this dialog, so a newer dialog
        // recorded meanwhile is not forgotten.
        if (DialogHolder.shared.currentDialog === this)
            DialogHolder.shared.currentDialog = null
        super.dismiss()
    }

    /** The content view set with setContentView, or null before it. */
    fun contentView(): View? =
        findViewById<ViewGroup>(android.R.id.content)?.takeIf { it.childCount > 0 }?.getChildAt(0)

    /** Shows the content in one of the sheet states: 3 expanded, 5 hidden. */
    inner class Presenter {

        /** When set, a touch outside the content closes the dialog and hiding it dismisses it. */
        var autoClose = true
            set(value) {
                field = value
                // Kept in step with the dialog's cancel-on-outside-touch, so both follow the same
                // flag.
                setCanceledOnTouchOutside(value)
            }

        var state = STATE_EXPANDED
            private set

        // Any mode other than 5 shows the content expanded.
        fun setMode(mode: Int) {
            state = mode
            apply()
        }

        fun apply() {
            // Before setContentView this does nothing. The state is applied again on the next
            // onStart.
            val content = contentView() ?: return
            if (state == STATE_HIDDEN) {
                content.visibility = View.GONE
                // With autoClose off, the hidden content stays in an open dialog until the mode
                // changes or the dialog is dismissed.
                if (autoClose) dismiss()
                return
            }
            content.visibility = View.VISIBLE
            (content.layoutParams as? FrameLayout.LayoutParams)?.let {
                it.gravity = Gravity.BOTTOM
                it.width = ViewGroup.LayoutParams.MATCH_PARENT
                content.layoutParams = it
            }
        }
    }

    companion object {
        const val STATE_EXPANDED = 3
        const val STATE_HIDDEN = 5
    }
}
