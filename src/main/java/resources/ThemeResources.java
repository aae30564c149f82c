package resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

@SuppressLint("RestrictedAPI")
public final class ThemeResources {
    public static ColorStateList getColorStateList(Context from_context, int id) {
        return ContextCompat.getColorStateList(from_context, id);
    }

    public static Drawable getDrawable(Context from_context, int id) {
        final ResourceManagerInternal avd = ResourceManagerInternal.get();

        return avd.getDrawable(from_context, id);
    }
}
