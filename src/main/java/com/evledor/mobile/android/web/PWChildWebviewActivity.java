/*
 * Shows one web page in a WebView, taking its URL from the launching Intent and keeping later link
 * navigation inside that same WebView. The base-class lifecycle drives it: setup finds the
 * WebView, attaches the two nested client objects and presets a cancelled result, then setupDone
 * reads the URL extra and either loads it or finishes the activity. The nested Chrome client
 * handles full-screen media by placing the page's custom view over the window's decor view, hiding
 * the system bars and remembering the requested orientation until that view is dismissed. WebView
 * state is carried across recreation through the save and restore callbacks.
 */
package com.evledor.mobile.android.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.tracker.R;
import com.evledor.tracker.TrackerConstants;
import com.evledor.tracker.TrackerFragmentActivityBase;

public class PWChildWebviewActivity extends TrackerFragmentActivityBase
{
  public static final String TAG = "PWChildWebviewActivity";

  /**
   * Null when the layout holds no R.id.webview view; every method that uses it checks for null
   * first.
   */
  private WebView webView;
  private String url;


  /**
   * Settings are applied before loadUrl so the first page already runs with JavaScript and
   * script-opened windows enabled; the URL comes from setUrl, called by readBundleParams.
   */
  @SuppressLint("SetJavaScriptEnabled")
  private void setupWebView()
  {
    if (webView != null)
    {
      WebSettings wSettings = webView.getSettings();
      wSettings.setJavaScriptEnabled(true);
      wSettings.setJavaScriptCanOpenWindowsAutomatically(true);
      webView.loadUrl(getUrl());
    }
  }


  @Override
  protected boolean fixRotation()
  {
    return false;
  }

  
  /**
   * Copies the EXTRA_URL string into url and returns true only when extras exist and that string
   * is neither null nor empty; a false result makes setupDone finish the activity without loading
   * anything.
   */
  protected boolean readBundleParams()
  {
    boolean result = false;
    Intent infoIntent = getIntent();
    Bundle extras = infoIntent.getExtras();

    if (extras != null)
    {
      String msg = "getBundleParams -- ";

      String inUrl = extras.getString(TrackerConstants.EXTRA_URL);

      if (!TextUtils.isEmpty(inUrl))
      {
        setUrl(inUrl);
        result = true;
      }
      else
        CLogger.logInfo(TAG, msg + "url not valid... EXITING!");
    }
    else
    {
      String text = "getBundleParams -- called without 'extras'... EXITING!";
      CLogger.logUnconditional(TAG, Log.ERROR, text);
    }
    return result;
  }


  protected String getUrl(  )
  {
    return url;
  }


  /**
   * Repeats the emptiness test of readBundleParams on the stored field, so it is true whenever
   * readBundleParams has returned true.
   */
  protected boolean hasUrl(  )
  {
    String url = getUrl();

    return ((url != null) && (url.length() > 0));
  }


  protected void setUrl(String url)
  {
    this.url = url;
  }


  @Override
  protected void loadLayout()
  {
    setContentView(R.layout.activity_childwebview);
  }


  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }



  /**
   * Restores the WebView instance state (called by OS).
   */
  @Override
  protected void onRestoreInstanceState(Bundle inState)
  {
    super.onRestoreInstanceState(inState);
    /*
       NOTES:
       1) do NOT restore super *after* this code!
     */
    if (webView != null)
      webView.restoreState(inState);
  }



  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    /*
      NOTES:
      1) do NOT save super *after* this code!
    */
    if (webView != null)
      webView.saveState(outState);
  }


  @Override
  protected void setup()
  {
    super.setup();

    webView = findViewById(R.id.webview);
    if (webView != null)
    {
      webView.setWebViewClient(new ChildViewClient());
      webView.setWebChromeClient(new ChildChromeClient());
    }
    // Presets RESULT_CANCELED so a caller waiting for a result sees a cancellation, including when
    // setupDone finishes early.
    setResult(Activity.RESULT_CANCELED);
  }


  @Override
  protected void setupDone()
  {
    super.setupDone();
    // Both early exits finish the activity: a missing or empty URL extra here, or an empty stored
    // URL in the else branch.
    if (!readBundleParams())
    {
      finish();
    }
    else
    {
      if (hasUrl())
      {
        setupWebView();
      }
      else
      {
        finish();
      }
    }
  }


  /**
   * Returns the request's URL as a string, or null when request is null; the null case is logged
   * before returning.
   */
  protected String urlFromRequest(WebResourceRequest request)
  {
    String url = null;

    if (request != null)
      url = request.getUrl().toString();
    if (url == null)
    {
      String text = "urlFromRequest -- url is null!";
      CLogger.logUnconditional(TAG, Log.ERROR, text);
    }
    return url;
  }


  private class ChildViewClient extends WebViewClient
  {
    private final String marker = "{cwvc}";


    /**
     * Returning true after loading the URL into the same view keeps followed links inside this
     * WebView instead of handing them to another app.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      String url = urlFromRequest(request);

      view.loadUrl(url);
      return true;
    }
  }



  private class ChildChromeClient extends WebChromeClient
  {
    private final String marker = "{cwcc}";

    /**
     * These three fields are shared by onShowCustomView and onHideCustomView; a non-null
     * customView means the full-screen view is currently shown.
     */
    private int originalOrientation;
    private CustomViewCallback customViewCallback;
    private View customView;


    private View getDecorView(  )
    {
      View decorView = null;
      Window window = PWChildWebviewActivity.this.getWindow();

      if (window != null)
        decorView = window.getDecorView();
      return decorView;
    }


    /**
     * On API 30 and later the insets controller hides the bars and lets a swipe show them briefly;
     * older versions set the legacy immersive system UI flags on the decor view instead.
     */
    private void hideSystemUi(  )
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
      {
        // Enter immersive fullscreen by hiding the system bars
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat wc = ViewCompat.getWindowInsetsController(getDecorView());
        if (wc != null)
        {
          wc.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
          wc.hide(WindowInsetsCompat.Type.systemBars());
        }
      }
      else
      {
        View decorView = getDecorView();
        int uiOptions;

        if (decorView != null)
        {
          uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                      | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                      | View.SYSTEM_UI_FLAG_IMMERSIVE;
          decorView.setSystemUiVisibility(uiOptions);
        }
      }
    }


    private void showSystemUi(  )
    {
      // Leave immersive fullscreen by showing the system bars again
      WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
      WindowInsetsControllerCompat wc = ViewCompat.getWindowInsetsController(getDecorView());
      if (wc != null)
      {
        wc.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        wc.show(WindowInsetsCompat.Type.systemBars());
      }
    }


    /**
     * A small 10 by 10 bitmap is returned as the poster for video elements, in place of the
     * WebView's default poster.
     */
    @Override
    public Bitmap getDefaultVideoPoster(  )
    {
      return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }


    @Override
    public void onHideCustomView(  )
    {
      // The decor view is cast to FrameLayout here, the same cast used when the custom view was
      // added.
      View decorView = getDecorView();
      
      if (decorView != null)
      {
        ((FrameLayout)decorView).removeView(customView);
        customView = null;
        // Steps run in order: restore the system bars, request the saved orientation, tell the
        // WebView through its callback that the view is gone, then clear the callback; the final
        // call requests SCREEN_ORIENTATION_USER.
        showSystemUi();
        PWChildWebviewActivity.this.setRequestedOrientation(originalOrientation);
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;

        PWChildWebviewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
      }
    }


    @Override
    public void onShowCustomView(View view, CustomViewCallback callback)
    {
      // A show request arriving while a custom view is already active dismisses the current one
      // instead of showing the new view.
      if (customView != null)
        onHideCustomView();
      else
      {
        View decorView = getDecorView();

        if (decorView != null)
        {
          customView = view;
          // Saved so onHideCustomView can request the orientation the activity had before
          // full-screen mode.
          originalOrientation = PWChildWebviewActivity.this.getRequestedOrientation();
          customViewCallback = callback;
          ((FrameLayout)decorView).addView(customView, new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
          hideSystemUi();

          PWChildWebviewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
      }
    }

  } // END of 'inner' class ChildChromeClient

} // END of class PWChildWebviewActivity
