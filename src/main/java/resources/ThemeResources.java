/*
 * Static helpers that look up a color state list through ContextCompat and a drawable through
 * AppCompat's resource manager, using the given context.
 */
package resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

/**
 * Needed because ResourceManagerInternal is restricted to AndroidX's own library group.
 */
@SuppressLint("RestrictedApi")
public final class ThemeResources {
    public static ColorStateList getColorStateList(Context context, int id) {
        return ContextCompat.getColorStateList(context, id);
    }

    /**
     * Goes through AppCompat's shared manager instance.
     */
    public static Drawable getDrawable(Context context, int id) {
        return ResourceManagerInternal.get().getDrawable(context, id);
    }
}
