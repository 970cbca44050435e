/*
 * Builds a bottom-sheet consent dialog from Material's BottomSheetDialog through reflection, then
 * configures its behavior, and supplies the UMP-backed consent platform. The sheet is made
 * non-cancelable, non-draggable and expanded, with the consent layout as its content.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.content.Context
import com.velvovik.sdk.android.R

object ConsentDialogFactory {

    @JvmStatic
    fun createDialog(activity: Activity): Dialog {
        // The class is resolved by name at runtime, so a missing Material library surfaces here as
        // ClassNotFoundException, and each later lookup can throw NoSuchMethodException.
        val bottomSheet = Class.forName("com.google.android.material.bottomsheet.BottomSheetDialog")
        val dialog = bottomSheet.getConstructor(Context::class.java).newInstance(activity) as Dialog

        bottomSheet.getMethod("setCancelable", Boolean::class.java).invoke(dialog, false)
        bottomSheet.getMethod("setDismissWithAnimation", Boolean::class.java)
            .invoke(dialog, true)
        bottomSheet.getMethod("setContentView", Int::class.java)
            .invoke(dialog, R.layout.cas_consent_layout)

        // The behavior's setters are looked up on its runtime class, so no BottomSheetBehavior
        // type is named in this code.
        val behavior = bottomSheet.getMethod("getBehavior").invoke(dialog)

        val bottomSheetBehaviorClass = behavior.javaClass

        bottomSheetBehaviorClass.getMethod("setDraggable", Boolean::class.java)
            .invoke(behavior, false)

        // The expanded state of the bottom sheet behavior
        bottomSheetBehaviorClass.getMethod("setState", Int::class.java)
            .invoke(behavior, GdprDialog.STATE_EXPANDED)

        return dialog
    }

    /**
     * Each call creates a new UmpConsentPlatform bound to the given context.
     */
    @JvmStatic
    fun createPlatform(context: Context): ConsentPlatform {
        return UmpConsentPlatform(context)
    }
}
