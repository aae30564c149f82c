package com.evledor.tracker.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SwitchCompatFix extends SwitchCompat {

    private static final String TAG = SwitchCompatFix.class.getSimpleName();

    private boolean touching;

    private Method cancelPositionAnimatorMethod;
    private Method setThumbPositionMethod;

    private CompoundButton.OnCheckedChangeListener userCheckedListener = null; // first listener set, kept so it can be restored after silent changes

    public SwitchCompatFix(Context context) {
        super(context);
        cancelPositionAnimatorMethod = null;
        setThumbPositionMethod = null;
        initReflection();
    }

    public SwitchCompatFix(Context context, AttributeSet attrs) {
        super(context, attrs);
        cancelPositionAnimatorMethod = null;
        setThumbPositionMethod = null;
        initReflection();
    }

    public SwitchCompatFix(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cancelPositionAnimatorMethod = null;
        setThumbPositionMethod = null;
        initReflection();
    }

    /**
     * Looks up private SwitchCompat members by name. If either is missing, the field stays null
     * and setCheckedAnimated skips the instant thumb jump.
     */
    private void initReflection() {
        try {
            cancelPositionAnimatorMethod = SwitchCompat.class.getDeclaredMethod("cancelPositionAnimator");
            setThumbPositionMethod = SwitchCompat.class.getDeclaredMethod("setThumbPosition", float.class);
            cancelPositionAnimatorMethod.setAccessible(true);
            setThumbPositionMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    private void setCheckedListenerEnabled(boolean enable) {
        if (enable) {
            setOnCheckedChangeListener(userCheckedListener);
        } else {
            setOnCheckedChangeListener(null);
        }
    }

    // Applies the appearance's textSize to the switch's text paint before delegating.
    @Override
    public void setSwitchTextAppearance(Context context, int resid) {
        // A missing textSize yields 0. The array is recycled before delegating, and the paint is
        // set directly in case super leaves it unchanged.
        TypedArray appearance = context.obtainStyledAttributes(resid, new int[] { android.R.attr.textSize } );

        int ts = appearance.getDimensionPixelSize(0, 0);
        try {
            // Private field accessed by name; if it is absent, only the super call applies the
            // appearance.
            Field field = SwitchCompat.class.getDeclaredField("mTextPaint");
            field.setAccessible(true);
            TextPaint paint = (TextPaint)field.get(this);
            paint.setTextSize(ts);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        appearance.recycle();

        super.setSwitchTextAppearance(context, resid);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The flag is true only during the synchronous super call, so a listener invoked from
        // within sees isUserInitiated() as true.
        touching = true;
        boolean returnValue = super.onTouchEvent(event);
        touching = false;
        return returnValue;
    }

    @Override
    public boolean performClick() {
        // Same window as onTouchEvent, covering clicks that come from accessibility or the
        // keyboard.
        touching = true;
        boolean returnValue = super.performClick();
        touching = false;
        return returnValue;
    }

    public boolean isTouching() {
        return touching;
    }

    /** true while the change comes from the user's own touch or click */
    public boolean isUserInitiated() {
        return touching;
    }

    /**
     Brief description: similar to setChecked(...) - method takes an additional animate argument.

     The supplied state is established and if *animate* is false, the thumb is moved straight to its final position without animation.
     */
    public void setCheckedAnimated(boolean checked, boolean animate) {
        // first set the desired checked state
        setChecked(checked);

        if (!animate) {
            // Reads the state back after setChecked and maps checked to thumb position 1 and
            // unchecked to 0.
            boolean nowChecked = isChecked(); // get our new checked state

            try {
                if (cancelPositionAnimatorMethod != null && setThumbPositionMethod != null) {
                    cancelPositionAnimatorMethod.invoke(this); // remove any animation that was in progress
                    setThumbPositionMethod.invoke(this, nowChecked ? 1f : 0f);
                }
            } catch (Exception e) {}
        }
    }

    @Override
    public void setChecked(boolean checked) {
        new StringBuilder().append("setChecked -- checked: ").append(checked);
        super.setChecked(checked);
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) { // override receives requests from calling apps to set their listener
        // Only the first non-null listener is remembered. A later one is installed now but
        // replaced by the first after any silent change.
        if (userCheckedListener == null) {
            userCheckedListener = listener;
        }
        super.setOnCheckedChangeListener(listener);
    }

    /**
     * Order matters: the listener is removed, the state changes, then the remembered listener is
     * restored, so no callback fires for this change.
     */
    public void setCheckedSilently(boolean checked) {
        new StringBuilder().append("silentlySetChecked -- not invoking listener for change. Checked = ").append(checked);
        setCheckedListenerEnabled(false);
        setCheckedAnimated(checked, false);
        setCheckedListenerEnabled(true);
    }

    public void setCheckedSilently(boolean checked, boolean animate) {
        setCheckedListenerEnabled(false);
        setCheckedAnimated(checked, animate);
        setCheckedListenerEnabled(true);
    }

    // sets the state without animation; listeners are told of the change
    public void setCheckedState(boolean checked) {
        setCheckedAnimated(checked, false);
    }
}
