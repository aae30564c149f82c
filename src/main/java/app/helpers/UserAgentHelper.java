package app.helpers;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;

public class UserAgentHelper
{
  private static final String TAG = "UAHlpr";

  public static final String UITYPE_TABLET = "pad";
  public static final String UITYPE_PHONE = "phone";
  /**
   * Any failure to read the configuration reports the device as a phone.
   */
  public static final String UITYPE_UNKNOWN = UITYPE_PHONE;

  /**
   * generate a String value that identifies the screen/device &ldquo;class&rdquo; as a &ldquo;tablet&rdquo;
   * or as a &ldquo;phone&rdquo;.
   * @param context the Context to read the screen configuration from
   * @return UITYPE_TABLET or UITYPE_PHONE
   */
  @NonNull
  public static String getUiType(Context context)
  {
    Configuration config = null;
    String result = UITYPE_UNKNOWN;

    try {
      config = context.getResources().getConfiguration();

      // large and extra-large screens count as tablets
      if ( ( config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK )
           >= Configuration.SCREENLAYOUT_SIZE_LARGE ) {
        result = UITYPE_TABLET;
      } else {
        result = UITYPE_PHONE;
      }
    } catch ( Exception ex ) {
      CLogger.logErrorWithThrowable( TAG, "Problem in getUiType", ex );
    }

    return result;
  }

  /*
        The user agent is comprised of the app name and version number separated by
        an underscore followed by the system, ui type and language, each separated by
        a semicolon. If a device id is given, it and the device model are appended.

            app=<name>_<version>; sys=ANDR_<os>; ui=phone; lang=en; deviceuid=<id>; deviceModel=<model>
         */
  public static String buildUserAgent( Context context, String appIdentifier, String uniqueDeviceId )
  {
    // These fallbacks are kept when the lookups below throw. getUiType catches its own errors, so
    // only the version can fall back here.
    String uiType = UserAgentHelper.UITYPE_UNKNOWN;
    String version = "0.0";

    try {
      uiType = UserAgentHelper.getUiType( context );
      version = AppUtils.getSanitizedVersionName(  );
    } catch ( Exception ex ) {
      CLogger.logErrorWithThrowable( TAG, "Problem in getUserAgent", ex );
    }

    // lang is always en. For example, identifier X, version 2.1 and OS 14 give "app=X_2.1;
    // sys=ANDR_14; ui=phone; lang=en". getOsVersion is outside the try, so its exceptions
    // propagate.
    String result = String.format( "app=%s_%s; sys=ANDR_%s; ui=%s; lang=en",
                                   appIdentifier, version, AppUtils.getOsVersion(  ), uiType );

    // Any non-null id is appended, including an empty one.
    if ( null != uniqueDeviceId ) {
      // we have a device ID to add
      result = String.format( "%s; deviceuid=%s; deviceModel=%s",
                              result, uniqueDeviceId, AppUtils.getDeviceModel() );
    }
    return result;
  }
}
