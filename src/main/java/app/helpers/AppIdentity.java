/*
 * Returns the app package as a fixed string and keeps a flavor field starting at UNKNOWN.
 */
package app.helpers;

import androidx.annotation.NonNull;

public class AppIdentity
{
  private static final String TAG = "AppHlpr";

  private static AppFlavor appFlavor = AppFlavor.UNKNOWN;

  @NonNull
  public static String getAppPackage(  )
  {
    return "com.evledor.tracker";
  }
}
