/*
 * Builds a Toast whose view is inflated from the custom_toast layout and whose message is drawn in
 * red. makeBetterText is the entry point: it creates the toast, colours the given text and then
 * sets the caller's duration.
 */
package com.evledor.mobile.android.util;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evledor.tracker.R;

public class BetterToast extends Toast {
    public static final String TAG = "BetterToast";
    private long durationMillis;
    private TextView messageView;

    public BetterToast(Context context) {
        super(context);

        // inflate view ...
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        int resId = R.layout.custom_toast;
        View custom = inflater.inflate(resId, null);
        View toastLayoutRoot = custom.findViewById(toastLayoutRootId());
        // The TextView is looked up inside the toast_layout_root view, so the layout must hold a
        // view with that id and, beneath it, a TextView with id text.
        messageView = toastLayoutRoot.findViewById(textViewId());
        setView(custom);

        // setup default
        durationMillis = 3500L;
        // LENGTH_LONG is only the default; makeBetterText replaces it with its duration argument.
        setDuration(Toast.LENGTH_LONG);
    }

    public static BetterToast makeBetterText(Context context, String text, int duration) {
        if (context == null) {
            throw new AppStateException(TAG + ".makeText() -- context is null");
        }

        // Create 'better' toast where message is always RED ...
        BetterToast toast = new BetterToast(context);
        SpannableString redText = new SpannableString(text);
        // The span runs from 0 to the full length, so every character of the message is red.
        redText.setSpan(new ForegroundColorSpan(Color.RED), 0, redText.length(), 0);
        toast.messageView.setText(redText);
        toast.setDuration(duration);

        return toast;
    }

    private int textViewId() {
        return R.id.text;
    }

    private int toastLayoutRootId() {
        return R.id.toast_layout_root;
    }


}
