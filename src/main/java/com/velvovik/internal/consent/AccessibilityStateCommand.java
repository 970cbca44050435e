/*
 * Wraps one sheet state as an accessibility action that, when performed, asks the sheet behavior
 * to move to that state.
 */
package com.velvovik.internal.consent;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.accessibility.AccessibilityViewCommand;

public final class AccessibilityStateCommand implements AccessibilityViewCommand {

    public final ConsentSheetBehavior sheet;
    public final int state;

    public AccessibilityStateCommand(ConsentSheetBehavior _sheet, int _state) {
        sheet = _sheet;
        state = _state;
    }

    @Override
    public boolean perform(@NonNull View view,
                           @Nullable CommandArguments arguments) {
        sheet.performAction(state);
        // Reports the action as handled every time, whatever the view or arguments.
        return true;
    }
}
