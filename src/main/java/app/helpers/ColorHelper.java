/*
 * Resolves a color resource id to its int value via Context.getColor.
 */
package app.helpers;

import android.content.Context;

public class ColorHelper
{
  private static final String TAG = "ColorHlpr";

  public static int resolveColor( Context context, int resId )
  {
    return context.getColor( resId );
  }
}
