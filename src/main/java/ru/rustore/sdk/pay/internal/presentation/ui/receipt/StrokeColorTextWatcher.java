/*
 * On every text edit, clears the helper text of a TextInputLayout and sets its box stroke to the
 * configured color, so any message and highlight shown earlier go away as soon as the user types.
 * With a null layout every callback does nothing.
 */
package ru.rustore.sdk.pay.internal.presentation.ui.receipt;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputLayout;

public final class StrokeColorTextWatcher implements TextWatcher {
    public final TextInputLayout inputLayout;
    public final int strokeColor;

    public StrokeColorTextWatcher(TextInputLayout inputLayout, int strokeColor) {
        this.inputLayout = inputLayout;
        this.strokeColor = strokeColor;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (this.inputLayout != null) {
            this.inputLayout.setHelperText("");
        }
        if (this.inputLayout == null) {
            return;
        }
        // Applied on each change, not only the first one, so the color is set again after other
        // code changes it.
        this.inputLayout.setBoxStrokeColor(this.strokeColor);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
