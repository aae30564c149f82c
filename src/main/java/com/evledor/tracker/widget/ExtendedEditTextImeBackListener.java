/*
 * Callback interface for keyboard back presses.
 */
package com.evledor.tracker.widget;

public interface ExtendedEditTextImeBackListener {
    void onImeBack(ExtendedEditText ctrl, String text);
}
