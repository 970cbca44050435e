package com.velvovik.internal.consent

import android.app.Dialog

/** Holds the consent dialog that is on screen, so that only one is shown at a time. */
class DialogHolder {

    /** The consent dialog on screen, or null; a dialog no longer showing is dropped. */
    @Volatile
    var currentDialog: Dialog? = null
        get() {
            val dialog = field ?: return null
            // A null ownerActivity counts as alive. A dialog that stopped showing, or whose
            // activity was destroyed, is cleared on read, so callers never get it back.
            if (dialog.isShowing && dialog.ownerActivity?.isDestroyed != true) return dialog
            field = null
            return null
        }

    /** Dismisses the dialog on screen and forgets it. */
    fun dismiss() {
        val dialog = currentDialog ?: return
        // This is cleared before dismiss(), so a dismiss override that checks the holder finds
        // nothing to clear.
        currentDialog = null
        try {
            dialog.dismiss()
        } catch (e: IllegalArgumentException) {
            // The window is already gone
        }
    }

    companion object {
        /** The one holder of the process, reached as Services.dialogHolder too. */
        @JvmStatic
        val shared = DialogHolder()

        /** Returns the holder while a consent dialog is on screen, otherwise null. */
        @JvmStatic
        fun get(): DialogHolder? = shared.takeIf { it.currentDialog != null }

        /**
         * Takes the dialog out of the holder when a flow ends and returns it. Unless [keep] is set,
         * the dialog is dismissed too.
         */
        @JvmStatic
        fun swap(keep: Boolean): Dialog? {
            val dialog = shared.currentDialog ?: return null
            // With keep set, the dialog stays on screen and only the reference is dropped, so the
            // caller must dismiss it.
            if (keep) shared.currentDialog = null
            else shared.dismiss()
            return dialog
        }
    }
}
