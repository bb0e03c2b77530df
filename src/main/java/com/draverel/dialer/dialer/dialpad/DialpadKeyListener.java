/*
 * Restricts typed input to the twelve dialpad keys through NumberKeyListener, which drops any
 * other character.
 */
package com.draverel.dialer.dialer.dialpad;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Lets the digits field take only the dialpad's characters.
 */
public class DialpadKeyListener extends NumberKeyListener {
    public static final DialpadKeyListener INSTANCE = new DialpadKeyListener();

    private static final char[] CHARACTERS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#'};

    @Override
    protected char[] getAcceptedChars() {
        return CHARACTERS;
    }

    @Override
    public int getInputType() {
        // The phone class tells the soft keyboard to offer a phone-number pad.
        return InputType.TYPE_CLASS_PHONE;
    }
}
