/*
 * Stand-in for the phone-common library's DialpadView, which no registry serves: a vertical layout
 * whose EditText child is the digits field.
 */
package com.android.phone.common.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

public class DialpadView extends LinearLayout {
    public DialpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditText getDigits() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof EditText) {
                return (EditText) getChildAt(i);
            }
        }
        return null;
    }

    public void setCanDigitsBeEdited(boolean canBeEdited) {
        EditText digits = getDigits();
        digits.setFocusable(canBeEdited);
        digits.setFocusableInTouchMode(canBeEdited);
        digits.setLongClickable(canBeEdited);
        digits.setCursorVisible(canBeEdited);
    }
}
