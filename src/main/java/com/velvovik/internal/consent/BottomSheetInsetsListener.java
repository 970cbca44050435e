/*
 * Reacts to window insets for the sheet view. It stores the system bar top inset on the sheet
 * behavior. For a sheet that extends to the screen bottom, it also stores the mandatory gesture
 * bottom inset and recomputes the collapsed offset from the parent height and the sheet inset. If
 * the sheet is collapsed at that moment, it requests a new layout so the new offset takes effect.
 * The insets are returned unchanged.
 */
package com.velvovik.internal.consent;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public final class BottomSheetInsetsListener implements OnApplyWindowInsetsListener {

    public final boolean extendsToBottom;
    public final ConsentSheetBehavior sheet;

    public BottomSheetInsetsListener(
            ConsentSheetBehavior _sheet,
            InitialPadding baseState,
            boolean _extendsToBottom) {
        sheet = _sheet;
        extendsToBottom = _extendsToBottom;
    }

    @NonNull
    @Override
    public WindowInsetsCompat onApplyWindowInsets(
            @NonNull View view,
            @NonNull WindowInsetsCompat insets) {
        Insets systemPadding = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets mandatoryGestureInsets = insets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures());

        // The top inset is stored whatever the value of extendsToBottom.
        sheet.statusBarInset = systemPadding.top;

        ViewCompat.getLayoutDirection(view);
        int bottomPadding = view.getPaddingBottom();
        int leftPadding = view.getPaddingLeft();
        int rightPadding = view.getPaddingRight();

        // The sheet view is expected to use margin layout params
        ViewGroup.MarginLayoutParams marginLayoutParams =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        int topPadding = view.getPaddingTop();
        // Padding is reapplied with the values just read, so the view's padding stays as it was.
        view.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

        if (extendsToBottom) {
            sheet.gestureInsetBottom = mandatoryGestureInsets.bottom;
        }

        // If the bottom sheet extends to the bottom of the screen, then set collapsed
        // offset to its current value. Since the gesture insets may have changed,
        // recalculate the collapsed offset.
        if (extendsToBottom && sheet.viewRef != null) {
            int insetOffset = sheet.getSheetInset();

            if (sheet.fitToContents) {
                // With fit-to-contents, the collapsed offset never goes above minOffset:
                // parentHeight 1000, inset 900 and minOffset 200 give 200, not 100.
                sheet.collapsedOffset = Math.max(
                        sheet.parentHeight - insetOffset,
                        sheet.minOffset);
            } else {
                sheet.collapsedOffset = sheet.parentHeight - insetOffset;
            }

            // 4 is the collapsed state
            if (sheet.state == 4) {
                View viewRef = (View) sheet.viewRef.get();
                if (viewRef != null) {
                    viewRef.requestLayout();
                }
            }
        }

        return insets;
    }
}
