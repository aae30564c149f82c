/*
 * Reads the app-store name from a string resource through the application Context and caches it in
 * a static constant when the class loads. The store check compares a fresh read of that resource
 * with the cached value and logs the outcome. The other constants are fixed flags and names.
 */
package app.helpers;

import android.content.Context;

import androidx.annotation.NonNull;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.tracker.R;
import com.evledor.tracker.TrackerApp;

public class AppStoreHelper
{
  private static final String TAG = "AppStoreHlpr";

  public static final boolean BILLING_ENABLED = true;
  public static final String UNKNOWN_ACTIVITY = "-Unknown-";
  public static final String GOOGLE_BILLING_ACTIVITY = "com.evledor.tracker.bill.FOO";

  /**
   * Set during class initialization, so TrackerApp must already supply a Context the first time
   * this class is touched.
   */
  public static final String APP_STORE_NAME = loadAppStoreName();

  public static boolean isGoogleAppStore(  )
  {
    String appStore = getAppStoreName();

    boolean appStoreIsGoogle = loadAppStoreName().equals( appStore );
    CLogger.logInfo( TAG, "appStoreIsGoogle? " + appStoreIsGoogle );

    return appStoreIsGoogle;
  }

  public static String getAppStoreName(  )
  {
    return APP_STORE_NAME;
  }

  @NonNull
  private static Context getAppContext(  )
  {
    return TrackerApp.getContext(  );
  }

  /**
   * read in the appstore indicator from the associated String resource.
   * @return the app store name
   */
  @NonNull
  public static String loadAppStoreName(  )
  {
    Context context = getAppContext(  );

    return context.getString( R.string.dev_appstore_google__value );
  }
}
