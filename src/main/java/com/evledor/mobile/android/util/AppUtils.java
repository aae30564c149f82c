package com.evledor.mobile.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.helpers.AppStoreHelper;
import app.helpers.ColorHelper;

import com.google.android.material.snackbar.Snackbar;
import com.evledor.tracker.R;
import com.evledor.tracker.TrackerApp;
import com.evledor.tracker.TrackerConstants;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Random;

public final class AppUtils
{
  private static final String TAG = "Utils";

  public static final int INVALID_ID = 0x80000000;

  private static final String ARC = "org.chromium.arc.device_management";

  public enum VmType { DALVIK, ART }

  public enum ToastType { TOAST_UNKNOWN, TOAST_DEBUG, TOAST_ERROR, TOAST_MESSAGE, TOAST_LONGMESSAGE, BETTERTOAST_MESSAGE }
  private static final String TOAST_TITLE_SEPARATOR = ":- ";

  private static final Random random  = new Random();


  /**
   * Accessor to obtain the application's global Context.
   *
   * @return Context - the application Context.
   */
  private static Context getAppContext(  )
  {
    Context context = TrackerApp.getContext();
    if (context == null)
    {
      String text = "getContext() -- returning null!";
      CLogger.logUnconditional(TAG, Log.VERBOSE, text);
    }
    return context;
  }



  /**
   * Accessor to obtain the latest Activity context.
   *
   * @return Context - the latest Activity context, can be <em>null</em>.
   */
  private static Context getVisualContext(  )
  {
    Activity activity = TrackerApp.getFrontmostActivity();
    if (activity == null)
    {
      String text = "getVisualContext() -- returning null!";
      CLogger.logUnconditional(TAG, Log.VERBOSE, text);
    }
    return activity;
  }



  private static void showLongToast(String msg)
  {
    try
    {
      // Toast.makeText and CountDownTimer both need a Looper on the calling thread. When reached
      // through showToast, this already runs on the main thread, which has one.
      if (Looper.myLooper() == null)
        Looper.prepare();
      Context context = getAppContext();
      int duration = Toast.LENGTH_LONG;
      Toast toast = Toast.makeText(context, msg, duration);
      // Re-show the toast every second for 9 seconds, then cancel it
      CountDownTimer timer = new CountDownTimer(9000, 1000L)
      {
        @Override
        public void onFinish()
        {
          toast.cancel();
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
          toast.show();
        }
      };
      // Each show() on the same Toast keeps it on screen. With ticks every 1000 ms over 9000 ms,
      // the LENGTH_LONG toast stays up for about nine seconds until onFinish cancels it.
      toast.show();
      timer.start();

    }
    catch (Exception ex)
    {
      String text = "problem in showLongerToast";
      // Failures are logged and not rethrown.
      CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, text, ex);
    }
  }



  public static void showDebugToast(String msg)
  {
    if (TrackerConstants.debugToastsEnabled)
      showToast(getVisualContext(), msg, ToastType.TOAST_DEBUG);
  }


  /**
   * Detects and returns the Java Virtual Machine (Dalvik or ART) being used.
   *
   * @return VmType - the resolved VM type (Dalvik or ART)
   *
   * @see AppUtils.VmType
   */
  public static VmType detectVmType(  )
  {
    VmType vmType = VmType.DALVIK;
    String vmVersion = System.getProperty("java.vm.version");  // NOTES: can be null

    vmVersion = StringUtils.keepFirstDecimalPoint((vmVersion == null) ? "0" : vmVersion);
    // A null property is replaced by "0", which compares below 2.0 and reports DALVIK. If the
    // shortened string is not numeric, the BigDecimal constructor throws NumberFormatException,
    // and nothing here catches it.
    if (new BigDecimal(vmVersion).compareTo(new BigDecimal("2.0")) < 0)  // NOTES: Dalvik is below v2.0
    {
      vmType = VmType.DALVIK;
      CLogger.logInfo(TAG, "Using DALVIK; vmVersion: " + vmVersion);
    }
    else  // ART is v2.0 or above ...
    {
      vmType = VmType.ART;
      CLogger.logInfo(TAG, "Using ART; vmVersion: " + vmVersion);
    }
    return vmType;
  }



  public static String getDeviceManufacturer(  )
  {
    return Build.MANUFACTURER;
  }


  public static String getDeviceModel(  )
  {
    String result = Build.MODEL;

    if (result == null)
      result = "unknown-model";
    // Each run of whitespace becomes one hyphen, so "Model X  2" becomes "Model-X-2".
    result = result.replaceAll("\\s+", "-");
    return result;
  }



  public static String getDeviceProduct(  )
  {
    return Build.PRODUCT;
  }


  private static Display getDefaultDisplay(final Context context)  // Context.getDisplay() available on Android 11 onwards
  {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
    {
      return context.getDisplay();
    }
    else
    {
      WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
      return wm.getDefaultDisplay();
    }
  }


  public static String getOsVersion(  )
  {
    return Build.VERSION.RELEASE;
  }


  /**
   * Returns the version-code for this app.
   *
   * <p>This value can be found in the "versionCode" tag of the Manifest.xml file
   * (in the android section of the build.gradle file).</p>
   *
   * <p>NOTES: versionCode is intended as an internal application identifier, not presented to users.</p>
   *
   * @return String - the version-code of this app
   */
  public static String getVersionCode(  )
  {
    int versionCodeDefault = 3;
    // If the package lookup fails, the default is returned as "3".
    long versionCode = versionCodeDefault;
    try
    {
      Context context = getAppContext();
      String pckgName = context.getPackageName();
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pckgName, 0);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      {
        versionCode = packageInfo.getLongVersionCode();
      }
      else
      {
        versionCode = packageInfo.versionCode;
      }
    }
    catch (Exception ex)
    {
      String text = "Problem getting version-code";
      CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, text, ex);
    }
    finally
    {
      // message is built but not logged
      String text = "getVersionCodeFromManifest -- versionCode = " + versionCode;
    }
    return String.valueOf(versionCode);
  }


  /**
   * Get the version name from the 'display version' attribute in the app Manifest.xml file.
   *
   * @return String - the display-version of the app.
   */
  public static String getVersionName(  )
  {
    String versionNameDefault = "3";
    String versionName = versionNameDefault;
    try
    {
      Context context = getAppContext();
      String pckgName = context.getPackageName();
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pckgName, 0);
      // This replaces the default "3" even when versionName is null.
      versionName = packageInfo.versionName;
    }
    catch (Exception ex)
    {
      String text = "Problem getting version-name: ";
      CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, text, ex);
    }
    finally
    {
      // message is built but not logged
      String text = "getVersionNameFromManifest -- versionName = " + versionName;
    }
    return versionName;
  }


  public static boolean isSupported(  ) {
    return true;
  }


  @SuppressLint("ObsoleteSdkInt")
  public static boolean isOnMainThread(  )
  {
    boolean result;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      result = Looper.getMainLooper().isCurrentThread();
    else
      result = (Thread.currentThread() == Looper.getMainLooper().getThread());
    return result;
  }


  public static boolean isUnsupported(  ) {
    return (!isSupported());
  }


  public static String formatTag(String tag, String msg)
  {
    String prefix = "";
    if (tag != null)
      prefix = tag.toUpperCase(Locale.US) + TOAST_TITLE_SEPARATOR;
    return prefix + msg;
  }


  /**
   * Lock the device orientation to the current window rotation.
   *
   * @param activity - the current activity to lock.
   */
  public static void lockOrientation(final Activity activity)
  {
    Display display = getDefaultDisplay(activity);
    Configuration config = activity.getResources().getConfiguration();
    int rotation = display.getRotation();

    // True when the device's natural orientation is landscape: it reports landscape at rotation 0
    // or 180, or portrait at 90 or 270. Its mapping from rotation to orientation is then a quarter
    // turn off from a natural-portrait device.
    if (((config.orientation == Configuration.ORIENTATION_LANDSCAPE) &&
          ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180))) ||
        ((config.orientation == Configuration.ORIENTATION_PORTRAIT) &&
          ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270))))
    {
      switch(rotation)
      {
        case Surface.ROTATION_0 :
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          break;
        case Surface.ROTATION_90 :
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
          break;
        case Surface.ROTATION_180 :
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
          break;
        case Surface.ROTATION_270 :
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          break;
        default :
          break;
      }
    }
    else
    {
      // On a natural-portrait device, rotation 0 is portrait, 90 landscape, 180 reverse portrait
      // and 270 reverse landscape.
      switch(rotation)
      {
        case Surface.ROTATION_0 :
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          break;
        case Surface.ROTATION_90 :
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          break;
        case Surface.ROTATION_180 :
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
          break;
        case Surface.ROTATION_270 :
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
          break;
        default :
          break;
      }
    }
  }


  private static void styleSnackbarText(AppCompatActivity apActivity, Snackbar sb)
  {
    TextView t = sb.getView().findViewById(R.id.snackbar_text);

    // Lets long messages wrap to up to ten lines.
    t.setMaxLines(10);
    t.setTextColor(ColorHelper.resolveColor(apActivity, R.color.white));
  }



  private static int getContentViewId(  )
  {
    return android.R.id.content;
  }



  /**
   * Generate a fully-formed URL using a given 'relative' URL.
   *
   * <p>This method is just to reduce duplicate string concatenation.</p>
   *
   * @param url - the full or 'relative' URL.
   * @param validateUrl - currently ignored.
   *
   * @return String - the fully-formed URL for this app.
   */
  public static String buildUrl(String url, boolean validateUrl)
  {
    String urlBaseProduction = "https://iphone.forecast.example";
    // A "server_base" value in the "TrackerPrefsFile" preferences overrides the production base.
    // url is appended as is, with no separator added, so it needs its own leading slash when the
    // base has no trailing one.
    String urlBase = getAppContext().getSharedPreferences("TrackerPrefsFile", Context.MODE_PRIVATE).getString("server_base", urlBaseProduction);
    return urlBase + url;
  }

  
  public static Snackbar makeSnackbar(
          AppCompatActivity apActivity, String message, int duration, boolean doShow)
  {
    Snackbar result = null;
    String text = "makeSnackbar#1 -- ";

    // Returns null, after logging, for a null activity, a null message, a call off the main
    // thread, or a missing content view.
    if (apActivity != null)
    {
      if (message != null)
      {
        if (isOnMainThread())
        {
          // NOTES: Using R.id.content, the content view of any Activity
          int contentId = getContentViewId();
          View view = apActivity.findViewById(contentId);
          if (view != null)
          {
            result = Snackbar.make(view, message, duration);
            styleSnackbarText(apActivity, result);
            // With doShow false, the caller gets the styled Snackbar and can show it later.
            if (doShow)
              result.show();
          }
          else
            CLogger.logUnconditional(TAG, Log.ERROR, text + "failed to find view with 'id': " + contentId);
        }
        else
          CLogger.logUnconditional(TAG, Log.ERROR, text + "not on GUI thread; Message was: " + message);
      }
      else
        CLogger.logUnconditional(TAG, Log.ERROR, text + "called with 'null' message!");
    }
    else
      CLogger.logUnconditional(TAG, Log.ERROR, text + "called with 'null' context!");
    return result;
  }


  private static void showToast(final Context context, final String message, final ToastType toastType)
  {
    // A null context, or a null or empty message, only logs a warning and posts nothing.
    if (context == null)
      CLogger.logWarning(TAG, "makeToast -- context was null! Unable to display toast message: " + message);
    else if ((message == null)||(message.length() == 0))
      CLogger.logWarning(TAG, "makeToast -- message was null or empty");
    else
    {
      final String text = message + "\u00a0\u00a0\u00a0";
      Runnable displayToast = new Runnable()
      {
        private static final String TAG = "R-showToast";

        @Override
        public void run()
        {
          CLogger.logUnconditional(TAG, Log.VERBOSE, "run() -- Toast message: " + text);
          switch(toastType)
          {
            case TOAST_MESSAGE       :  Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                                        break;
            case TOAST_LONGMESSAGE   :  showLongToast(text);
                                        break;
            case TOAST_DEBUG         :  String msg = "DBG: " + text;
                                        // Debug toasts check this flag here as well as in
                                        // showDebugToast.
                                        if (TrackerConstants.debugToastsEnabled)
                                          Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                                        break;
            case TOAST_ERROR         :  if (TrackerConstants.errorToastsEnabled)
                                          Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                                        break;
            case BETTERTOAST_MESSAGE :  BetterToast.makeBetterText(context, text, Toast.LENGTH_LONG).show();
                                        break;
            default                  :  CLogger.logUnconditional(TAG, Log.ERROR, "makeToast -- unknown ToastType(" + toastType + ")! "
                                                + "Message was: " + text);
                                        break;
          }
        }
      };
      // Posting to the main Looper lets callers on any thread use this. The context and message
      // are checked on the calling thread, before posting.
      new Handler(Looper.getMainLooper()).post(displayToast);
    }
  }


  public static void showBetterToast(String message)
  {
    BetterToast.makeBetterText(getVisualContext(), message, Toast.LENGTH_LONG).show();
  }


  public static void showToastMessage(String message)
  {
    showToast(getVisualContext(), message, ToastType.TOAST_MESSAGE);
  }


  /**
   * Method to return a random int between min and max inclusive.
   *
   * @param min - the minimum value, inclusive.
   * @param max - the maximum value, inclusive.
   *
   * @return int - a random value between min and max, inclusive.
   */
  public static int randomInt(int min, int max)
  {
    // max must not be below min, and max - min + 1 must fit in an int. Otherwise the bound is zero
    // or negative and nextInt throws IllegalArgumentException. Example: randomInt(1, 6) calls
    // nextInt(6) and adds 1, giving 1 to 6.
    return random.nextInt((max - min) + 1) + min;
  }


  /**
   * Return the 'display' version (aka versionName) of the app.
   *
   * <p>The versionName is validated against the pattern V.X.Y.Z (the number of allowed parts
   * depends on the app store of the build); trailing ".0" parts are removed.</p>
   *
   * @return String - the formatted display version.
   * @throws AppRuntimeException if the versionName in the Manifest is invalid.
   */
  public static String getSanitizedVersionName()
  {
    String versionName = "3.0";
    try
    {
      getVersionCode();
      int numDots = 3;
      String manifestVersionName = getVersionName();  // Retrieves the app 'display' version from the build.gradle file.
      // Google builds accept 2 to 4 parts and other builds 2 to 5. The first part has no leading
      // zero and every later part is one digit, so "3.10" and "03.1" both fail.
      String regexVersionNameGoogle = "^[1-9]([0-9])*(\\.[0-9]{1}){1," + numDots + "}$";
      String regexVersionNameAmazon = "^[1-9]([0-9])*(\\.[0-9]{1}){1," + (numDots+1) + "}$";
      boolean isValidVersionName = AppStoreHelper.isGoogleAppStore() ? manifestVersionName.matches(regexVersionNameGoogle) : manifestVersionName.matches(regexVersionNameAmazon);
      if (isValidVersionName)  // Must pass validation...
      {
          // First, we choke off the build ID (if present)
          String[] verName = manifestVersionName.split("[+]");
          // Protect against excessively long strings
          String ver = verName[0].substring(0, Math.min(verName[0].indexOf('.') + 6, verName[0].length()));  // NOTES: at most four parts (eg "3.0.0.1")
          // Now we remove trailing ".0" components while more than one dot remains.
          String incomingCodePart0 = String.valueOf(0);
          boolean keepTrimming = true;
          String part1;
          int lenString = ver.length();
          while (keepTrimming)  // while there is excess zeros at the end of version string
          {
            // Get last 1 char in the string
            part1 = ver.substring(lenString-1, lenString);
            // See if the string holds more than one dot
            boolean firstDotBeforeLastDot = ver.indexOf(".") != ver.lastIndexOf(".");
            if (firstDotBeforeLastDot && incomingCodePart0.equals(part1))  // is Z in vW.X.Y.Z and == 0 ...
            {
              ver = ver.substring(0, lenString-2);  // ... drop the '.0' [just the last two chars]
              lenString -= 2;
            }
            else  // only one dot left or last char is not zero
              keepTrimming = false;
          }
          // Third, make sure Y is present...
          if (ver.length() < numDots)
            ver += ".0";
          versionName = ver;
      }
      else
      {
        String logMsg = "sanitizeVersionName -- versionName (in Manifest) is invalid. Only digits and periods allowed; in pattern V.X.Y.Z";
        CLogger.logUnconditional(TAG, Log.ERROR, logMsg);
        throw new AppRuntimeException(logMsg);
      }
    }
    catch (AppRuntimeException ex)
    {
      // A validation failure is logged again here and rethrown to the caller.
      String errText = "problem in sanitizeVersionName()";  // Going to throw AppRuntimeException...
      CLogger.logErrorWithThrowable(TAG, errText, ex);
      throw ex;
    }
    catch (Exception ex)
    {
      // Any other failure, such as a null versionName reaching matches(), is logged and the
      // default "3.0" is returned.
      String errText = "problem in sanitizeVersionName()";  // NOT going to throw EXCEPTION...
      CLogger.logErrorWithThrowable(TAG, errText, ex);
    }
    CLogger.logUnconditional(TAG, Log.DEBUG, "versionName: " + versionName);
    return versionName;
  }

} // END of class AppUtils
