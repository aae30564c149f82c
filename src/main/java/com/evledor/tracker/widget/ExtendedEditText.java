/*
 * Edit text that watches back-key events before the input method sees them. On key release it
 * passes itself and its current text to the single registered listener, then hands the event on to
 * normal pre-IME handling.
 */
package com.evledor.tracker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.evledor.mobile.android.util.CLogger;

public class ExtendedEditText extends AppCompatEditText {
    private static final String TAG = ExtendedEditText.class.getSimpleName();
    /**
     * The one callback target. It stays null until the setter is called, and while it is null back
     * presses do nothing extra.
     */
    private ExtendedEditTextImeBackListener imeBackListener;

    public ExtendedEditText(Context context) {
        super(context);
    }

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { // check for back button on keyboard
            // Firing only on ACTION_UP gives one callback per press instead of one each for down
            // and up.
            if (event.getAction() == KeyEvent.ACTION_UP && imeBackListener != null) {
                try {
                    final String text = getText().toString();
                    imeBackListener.onImeBack(this, text);
                } catch (Exception e) {
                    CLogger.logErrorWithThrowable(TAG, "problem getting text or executing callback", e);
                }
            }
        }
        // The parent's result is returned whatever the listener did, so the callback never
        // consumes the back key.
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Replaces any earlier listener. Passing null turns the callback off.
     */
    public void setOnEditTextImeBackListener(final ExtendedEditTextImeBackListener listener ) {
        imeBackListener = listener;
    }
}
