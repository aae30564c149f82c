package app.helpers;

import android.content.Context;

public class ColorHelper
{
  private static final String TAG = "f";

  public static int resolveColor( Context p, int resId )
  {
    int result = p.getColor( resId );

    return result;
  }
}
