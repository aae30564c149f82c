/*
 * Hosts a WebView that shows the map page bundled in the app's assets and connects it with native
 * code in both directions. The page calls pwAndroid.appCall with a command array, and JsBridge
 * reads or writes settings, fetches URLs, opens dialogs or forwards tracking commands to the
 * MapHost activity. Native code reaches the page through DialogTask, run on the UI thread, which
 * either wraps script in a try/catch function for runJavascript or shows an AlertDialog whose
 * confirm button calls a named page function. setupFragment opens the browser and loads the page
 * once per cycle, and cleanupFragment tears it down once, with opening and closing serialised by a
 * static lock. getWebView returns null whenever the view is inactive, so script queued at those
 * times is dropped.
 */
package com.evledor.tracker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import base.BaseFragment;

import com.evledor.mobile.android.setn.PWSettingsSingleton;
import com.evledor.mobile.android.util.AppConfigException;
import com.evledor.mobile.android.util.AppRuntimeException;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.SentryLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

import web.DefaultWebChromeClient;

@SuppressWarnings("deprecation")
public class MapFragment extends BaseFragment<MapFragment.MapHost> {

    /**
     * The interface to the hosting activity for a MapFragment.
     * <p>
     * This interface defines all of the callbacks/actions that the MapFragment may notify/request.
     * A MapFragment is always hosted inside an Activity. By using this interface, the MapFragment may
     * notify the host that something has changed or should otherwise be done by the MapFragment.
     */
    interface MapHost {
        /**
         * Called when the page sends "exit"; the bridge keeps checking the remaining command names
         * afterwards.
         */
        void finish();

        void hideMap();

        /**
         * Called when the page sends "initialiseTrackerComplete".
         */
        void javascriptInitDone();

        void showLocationSettings();

        /**
         * Called for the "gps" command: on is true only when the first argument is exactly "on",
         * and trackingId is the second argument in both cases.
         */
        void setTrackingEnabled(boolean on, String trackingId);

        /**
         * Receives milliseconds; the bridge multiplies the page's seconds value by 1000, so "5"
         * arrives as 5000.
         */
        void setRate(long millis);
    }

    /**
     * tag for MapFragment used in log messages
     */
    public static final String TAG = MapFragment.class.getSimpleName();

    /**
     * Lock used to prevent multiple (simultaneous) attempts to open or close (cleanup) the embedded browser.
     */
    private static final Object lock = new Object();

    /**
     * Javascript prefix/wrapper used for the Try-Catch wrapping injected javascript.
     */
    static final String JS_PREFIX = "javascript:";
    /**
     * DialogTask joins these into a self-invoking function, e.g. javascript:(function() { try {
     * f(1) } catch(err) { console.log('caught exception: '+err); } })(); so a script error is
     * logged in the page instead of escaping.
     */
    static final String JS_FUNC_START = JS_PREFIX + "(function() { ";
    static final String JS_TRY_START = "try { ";
    static final String JS_TRY_END = " } catch(err) { console.log('caught exception: '+err); } ";
    static final String JS_TRY_END_SILENT = " } catch(err) {} ";
    static final String JS_FUNC_END = "})();";
    static final String WINDOW = "window.";

    /**
     * One-letter source tag that DialogTask puts, upper-cased, in front of emitted messages that
     * lack a tag of their own.
     */
    private static final String WEB_SRC = "w";

    /**
     * Activity where this Fragment is hosted (aka parent Activity).
     */
    private Activity activity;

    /**
     * Fragment cleanup executed once?
     *
     * A flag used to prevent multiple (simultaneous) attempts to cleanup a Fragment.
     */
    private boolean cleanedUp;

    /**
     * Area reserved for the map display web view.
     */
    private RelativeLayout webArea;

    /**
     * Active dialog or null.
     */
    private AlertDialog dialog = null;

    /**
     * Has setup been executed at least once?
     *
     * A flag used to prevent multiple (simultaneous) attempts to setup the Fragment.
     */
    private boolean setupDone;

    /**
     * The web view used to display the map page.
     */
    private WebView webView;

    /**
     * Has the web view been initialized and is "active"?
     */
    private boolean webViewActive;

    /**
     * Runnable executed on the UI thread via runOnUiThread; its title selects the action: "emit"
     * and "callback" inject script into the page, while any other title shows an AlertDialog if
     * the activity is still present, so an alert titled "emit" or "callback" is never shown as a
     * dialog.
     */
    final class DialogTask implements Runnable {

        /**
         * Thread identifier/name used while logging.
         */
        private final String threadTag = "T-" + TAG;

        /**
         * When null the dialog gets a single OK button; when set, a Cancel button is added and the
         * button with this label runs callbackName.
         */
        public String positiveLabel = null;
        public String callbackName = null;
        public String title;
        public String message;
        /**
         * This task's own dialog, cleared by the button listeners; the fragment-level dialog field
         * is set to the same instance.
         */
        private AlertDialog dialog = null;
        private EditText input = null;
        /**
         * Only read when positiveLabel is set; selects whether an input field is shown.
         */
        public PromptKind promptKind = PromptKind.kAlertPromptNormal;

        public DialogTask(String title, String message) {
            this.title = title;
            this.message = message;

        }

        public DialogTask(String title, String message, String positiveLabel, String callbackName, PromptKind kindOfPrompt) {
            this.title = title;
            this.message = message;
            this.positiveLabel = positiveLabel;
            this.callbackName = callbackName;
            promptKind = kindOfPrompt;
        }

        @Override
        public void run() {
            try {
                // Renames whichever thread runs the task, which is the main thread when it is
                // posted through runOnUiThread.
                Thread.currentThread().setName(threadTag);

                String js = null;

                if (title.equals("emit")) {
                    String emit = message;

                    // A space at index 1 means the message already starts with a one-letter tag,
                    // e.g. "x hello"; "GET a" has its space at index 3 and becomes "W GET a",
                    // because %S upper-cases the tag.
                    boolean hasPrefix = 1 == emit.indexOf(" ");
                    if (!hasPrefix) {
                        emit = String.format("%1$S %2$s", WEB_SRC, emit);
                    }

                    // note: no callback here, simple function call
                    js = JS_FUNC_START + JS_TRY_START + String.format("emit(%1$s); ", toJsStringLiteral(emit)) + JS_TRY_END + JS_FUNC_END;
                }

                if (title.equals("callback")) {
                    // The message is inserted unescaped, so callers must pass a complete script
                    // expression such as the name(data) string built by callback().
                    js = JS_FUNC_START + JS_TRY_START + message + JS_TRY_END + JS_FUNC_END;
                }

                // Both script paths end here without touching dialogs; only the remaining titles
                // reach the dialog code.
                if (null != js) {
                    runJavascript(js);
                    return;
                }

                // Closes the fragment's previously shown dialog, if any, so a new dialog replaces
                // the old one.
                dismissDialog();

                // Shared by OK and Cancel; it only dismisses, so neither button sends anything to
                // the page.
                DialogInterface.OnClickListener dialogClickListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        DialogTask.this.dialog = null;
                    }
                };

                FragmentActivity context = getActivity();

                // defensive programming:
                // fragment/activity might have gone away while thread
                // was queued to show dialog
                if (null == context) {
                    return;
                }

                AlertDialog.Builder builder
                        = new AlertDialog.Builder(context);

                // set the alert dialog message text and OK Button
                builder.setTitle(title); // todo: use string resource
                builder.setMessage(message);
                // Two-argument tasks, as built by alert, leave positiveLabel null and get a plain
                // OK dialog.
                if (null == positiveLabel) {
                    builder.setPositiveButton("OK", dialogClickListener);
                    builder.setCancelable(true);
                } else {
                    // additionally add a cancel button and a callback
                    input = null;

                    // input
                    if (promptKind == PromptKind.kAlertPromptText) {
                        // Text prompts show a plain input field whose contents are passed to the
                        // callback.
                        input = new EditText(context);
                        builder.setView(input);
                    }

                    if (promptKind == PromptKind.kAlertPromptPassword) {
                        input = new EditText(context);
                        // Password prompts mask the typed characters on screen only; the text
                        // passed on is unchanged.
                        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        builder.setView(input);
                    }

                    // todo: use string resource(s) for these
                    builder.setNegativeButton("Cancel", dialogClickListener);
                    builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            DialogTask.this.dialog = null;
                            String js;

                            // Set only for text and password prompts; confirm dialogs leave it
                            // null and take the else branch.
                            if (null != input) {
                                String text = input.getText().toString();

                                // escape the text for use inside a single-quoted javascript string
                                text = text.replace("\\", "\\\\");
                                // Backslashes were doubled first so the backslashes added here and
                                // for newlines are not doubled again; e.g. typed it's becomes
                                // it\'s and the script becomes javascript:void(cb('it\'s')).
                                text = text.replace("'", "\\'");
                                text = text.replace("\n", "\\n");

                                // runJavascript removes the "javascript:" prefix when
                                // evaluateJavascript is used and keeps it for the loadUrl
                                // fallback.
                                js = String.format("javascript:void(%1$s('%2$s'))", callbackName, text);
                            } else {
                                js = String.format("javascript:void(%1$s)", callbackName);
                            }

                            // getWebView returns null while the view is inactive, for example
                            // after closeBrowser, and then only an error is logged.
                            WebView webView = getWebView();

                            if (null != webView) {
                                runJavascript(js); // evaluated as written, not decoded as a URL
                            } else {
                                CLogger.logError(TAG, "Unable to find webview!");
                            }
                        }
                    });
                }

                // create the dialog and show it on the screen
                AlertDialog dialog = builder.create();
                dialog.show();
                // Stored in both the task and the fragment so dismissDialog and doCleanup can
                // close it later.
                this.dialog = dialog;
                MapFragment.this.dialog = dialog;
            } catch (Exception e) {
                // Any failure, including a null title, is logged rather than thrown on the UI
                // thread.
                CLogger.logErrorWithThrowable(threadTag, "problem in run", e);
            }
        }
    }


    /**
     * Tears down the current WebView in stages: blank page, removal from webArea, disabled
     * settings and clients, then destroy() posted after a delay; fn only names the caller in the
     * log. With no WebView it does nothing, so repeated calls have no further effect.
     */
    private void closeBrowser(final String fn) {
        // The lock is static, so opening and closing are serialised across every MapFragment
        // instance; openBrowser calls this while already holding it, which Java's reentrant
        // monitors allow.
        synchronized (lock) {

            CLogger.logInfo(TAG, "closeBrowser() -- staring cleanup! Caller is: " + fn);

            if (null != webView) {

                // first, clean up Javascript...
                resetWebView();

                // second, remove webview from contents of webArea
                webView.setVisibility(View.GONE);
                if (null != webArea) {
                    webArea.removeView(webView);
                }

                // make sure user can't interact with WebView anymore...
                // to do so, remove/dispose of access, and replace with dummy values
                WebSettings settings = webView.getSettings();
                if (null != settings) {
                    settings.setJavaScriptEnabled(false);
                    settings.setSupportZoom(false);
                    settings.setBuiltInZoomControls(false);
                }

                webView.addJavascriptInterface(null, null);

                webView.setWebChromeClient(null);

                webView.setWebViewClient(null);

                // disable touch handling
                webView.setOnTouchListener(null);

                // From here getWebView returns null, so runJavascript and dialog callbacks stop
                // reaching this view even before it is destroyed.
                webViewActive = false;

                // delay the final cleanup until the zoom controls timeout has passed
                long animationPeriod = ViewConfiguration.getZoomControlsTimeout();
                // The zoom controls timeout plus one second; e.g. a 3000 ms timeout gives a 4000
                // ms delay before destroy().
                long delayMillis = animationPeriod + 1000;

                // do final cleanup of webview
                Handler h = getHandler();

                // Without a handler the method returns here, before destroy() is scheduled and
                // before the webView field is cleared.
                if (null == h) {
                    CLogger.logWarning(TAG, "WARNING: " + getLogName() + ".closeBrowser -- handler was null!");
                    return;
                }

                // Captured because the field is set to null right after posting, while the delayed
                // task still needs this instance.
                final WebView webViewToDestroy = webView;
                h.postDelayed(new Runnable() {

                    private final static String RUNNABLE_TAG = "T-webview-destroy";

                    @Override
                    public void run() {
                        // Errors while destroying are logged so they do not propagate out of the
                        // handler's looper.
                        try {
                            if (null != webViewToDestroy) {
                                webViewToDestroy.destroy();
                            }
                            CLogger.logInfo(RUNNABLE_TAG, "    ... webview cleaned up!");
                        } catch (Exception e) {
                            CLogger.logErrorWithThrowable(RUNNABLE_TAG, "problem disposing of webview", e);
                        }
                    }
                }, delayMillis);

                // we don't need (this) webview any longer...
                webView = null;

                CLogger.logInfo(TAG, "closeBrowser() -- DONE");
            }
        }
    }

    /**
     * Full teardown used by cleanupFragment: closes the browser, drops the web area, closes any
     * dialog, then sets the flags so cleanupFragment becomes a no-op and setupFragment can run
     * again.
     */
    private void doCleanup() {
        closeBrowser("doCleanup()");
        webArea = null;

        dismissDialog();
        cleanedUp = true;
        setupDone = false;

        CLogger.logUnconditionalInfo("f!!", "doCleanup -- DONE!");
    }

    /**
     * Reads one setting named by the page; known keys wrap the current value, and any other key
     * returns known=false with a null value, which appCall turns into an AppConfigException.
     */
    private KeyValue findKeyValue(String key) {
        PWSettingsSingleton settings = PWSettingsSingleton.getInstance();

        KeyValue keyValue;

        switch (key) {
            case "trackingId":
                keyValue = new KeyValue(key, settings.getTrackingId(), true);
                break;
            case "boatName":
                keyValue = new KeyValue(key, settings.getName(), true);
                break;
            case "clubId":
                keyValue = new KeyValue(key, settings.getClubId(), true);
                break;
            case "raceId":
                keyValue = new KeyValue(key, settings.getRaceId(), true);
                break;
            case "divId":
                keyValue = new KeyValue(key, settings.getDivisionId(), true);
                break;
            case "trackingEnabled":
                // The boolean is boxed, so appCall's toString() yields "true" or "false".
                keyValue = new KeyValue(key, settings.isTrackingEnabled(), true);
                break;
            case "trackingText":
                keyValue = new KeyValue(key, settings.getTrackingText(), true);
                break;
            default:
                keyValue = new KeyValue(key, null, false);
                break;
        }

        return keyValue;
    }

    /**
     * Posts the script to the fragment's handler and runs it against the active WebView, if any;
     * throws AppRuntimeException when no handler exists. On KitKat or later the leading
     * "javascript:" is stripped and evaluateJavascript is used; older versions, or an
     * IllegalStateException, fall back to loadUrl with the full string.
     */
    @SuppressLint("ObsoleteSdkInt")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void runJavascript(final String js) {
        Handler h = getHandler();
        if (null == h) {
            throw new AppRuntimeException("Unable to get handler to post a runnable!");
        }

        h.post(new Runnable() {

            private final static String RUNNABLE_TAG = "R-injector";

            @Override
            public void run() {
                Thread.currentThread().setName(RUNNABLE_TAG);
                // Read when the posted task runs, so a script queued before closeBrowser is
                // dropped.
                WebView wv = getWebView();
                if (null != wv) {

                    boolean toFallback = false;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        try {
                            String newJs;

                            int start = js.indexOf(JS_PREFIX);
                            // Only a prefix at index 0 is removed; a script with "javascript:"
                            // elsewhere is passed as is.
                            if(start == 0) {
                                newJs = js.substring(JS_PREFIX.length());
                            } else {
                                newJs = js;
                            }
                            // No result callback is given, so any value the script returns is
                            // discarded.
                            wv.evaluateJavascript(newJs, null);
                        } catch (IllegalStateException ex) {
                            toFallback = true;
                        }
                    } else {
                        toFallback = true;
                    }

                    if (toFallback) {
                        wv.loadUrl(js);
                    }
                }
            }
        });
    }


    /**
     * Replaces any existing WebView with a new one inside webArea and configures it, returning
     * whether the view ended up active. With no webArea nothing is created and false is returned;
     * exceptions are logged, not thrown.
     */
    private boolean openBrowser() {
        synchronized (lock) {
            // Cleared first so getWebView returns null while the view is being rebuilt.
            webViewActive = false;

            String fn = getLogName();

            try {
                if (null != webView) {
                    closeBrowser(fn + ".openBrowser");
                }

                // webArea is looked up in setupFragment, so this must run after that lookup.
                if (null != webArea) {

                    // create a new WebView and add it to the view hierarchy

                    webView = new WebView(getActivity());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                            1.0f);
                    webView.setLayoutParams(lp);

                    // set of parent is mainly so closeBrowser() can work correctly
                    // once setup via openBrowser() is complete
                    webArea.addView(webView);

                    setupWebView();
                    webViewActive = true;
                } else {
                    CLogger.logWarning(TAG, "openBrowser -- mWebArea was null. Exiting...");
                }
            } catch (Exception e) {
                SentryLogger.logErrorWithThrowable(TAG, "problem in " + fn + ".openBrowser", e);
            }

        }
        // Read after leaving the lock; a failure before setupWebView finishes leaves it false.
        return webViewActive;
    }

    /**
     * Handles the page's "request" command on the bridge's thread: fetches the URL text
     * synchronously, emits progress messages, then queues the success function with the parsed
     * JSON or the failure function with no argument. Returns true only when the fetch and the
     * success callback were queued without error.
     */
    private boolean handleRequest(String urlEncoded, String success, String failure) {
        boolean result = false;

        // decode the Url - currently URI encoded
        String url = null;
        try {
            // The decoded form is only used in the emitted message; the fetch below receives the
            // encoded string.
            url = URLDecoder.decode(urlEncoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            emit("FAILED: <br>Failed to decode url");
            return false;
        }

        try {
            emit(String.format("GET %1$s", url));
            PWSettingsSingleton pfs = PWSettingsSingleton.getInstance();
            String userAgent = pfs.getUserAgent();
            String data = UrlTextFetcher.fetchText(getActivity(), urlEncoded, userAgent);

            emit("GOT " + data);

            String argument = (null == data || data.isEmpty()) ? data : "JSON.parse(" + toJsStringLiteral(data) + ")";
            callback(success, argument);
            result = true;
        } catch (Exception e) {
            emit("FAILED: <br>" + e);
            // The failure function gets an empty argument list, e.g. onFail().
            callback(failure, "");
        }

        return result;
    }

    private static String toJsStringLiteral(String text) {
        // Only a starting capacity; escapes grow the builder as needed.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        sb.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x20 || c > 0x7e || c == '"' || c == '\\' || c == '\'' || c == '%' || c == '<' || c == '>') {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * Writes one setting from the page's string value; the returned KeyValue never carries a
     * value, only known, which is false for an unknown key or for a number that does not parse.
     */
    private KeyValue setKeyValue(String key, String stringValue) {

        PWSettingsSingleton settings = PWSettingsSingleton.getInstance();
        KeyValue keyValue = new KeyValue(key, null, true);

        try {
            // Strings in Java 7 can be used in switch/case statements

            final int trackingId = 0;
            final int trackingBoatName = 1;
            final int trackingEnabled = 2;
            final int clubId = 3;
            final int racId = 4;
            final int divId = 5;
            final int trackingText = 6;

            // Stays -1 for unrecognised keys and so reaches the default case of the second switch.
            int opCode = -1;

            switch (key) {
                case "trackingId":
                    opCode = trackingId;
                    break;
                case "boatName":
                    opCode = trackingBoatName;
                    break;
                case "clubId":
                    opCode = clubId;
                    break;
                case "raceId":
                    opCode = racId;
                    break;
                case "divId":
                    opCode = divId;
                    break;
                case "trackingEnabled":
                    opCode = trackingEnabled;
                    break;
                case "trackingText":
                    opCode = trackingText;
                    break;
                default:
                    break;
            }

            switch (opCode) {
                case trackingId:
                    settings.setTrackingId(stringValue);
                    break;
                case trackingBoatName:
                    settings.setName(stringValue);
                    break;
                case clubId:
                    // Integer.parseInt rejects null, blanks and non-digits such as "12a" with
                    // NumberFormatException, which the catch turns into known=false.
                    settings.setClubId(Integer.parseInt(stringValue));
                    break;
                case racId:
                    settings.setRaceId(Integer.parseInt(stringValue));
                    break;
                case divId:
                    settings.setDivisionId(Integer.parseInt(stringValue));
                    break;
                case trackingEnabled:
                    // Case-insensitive, so "TRUE" enables tracking and any other text disables it;
                    // a null value throws NullPointerException, which is not caught here and
                    // reaches appCall's handler.
                    boolean boolValue = "true".equals(stringValue.toLowerCase(Locale.US));
                    settings.setTrackingEnabled(boolValue);
                    break;
                case trackingText:
                    settings.setTrackingText(stringValue);
                    break;
                default:
                    keyValue.known = false;
                    break;
            }
        } catch (NumberFormatException e) {
            CLogger.logErrorWithThrowable(TAG, "setKeyValue -- unable to convert string to integer!", e);
            keyValue.known = false;
        }

        return keyValue;
    }

    /**
     * Configures a freshly created WebView: software rendering, zoom settings, the stored user
     * agent, DOM storage and file access, the pwAndroid bridge and a chrome client, and turns
     * JavaScript on last. Only logs when there is no WebView.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ObsoleteSdkInt"})
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setupWebView() {
        if (null == webView) {
            String fn = getLogName();
            CLogger.logError(TAG, fn + ".setup -- Cannot find webview!");
            return;
        }

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        //set the user-agent string for webview:
        PWSettingsSingleton psingleton = PWSettingsSingleton.getInstance();
        String ua = psingleton.getUserAgent();
        CLogger.logDebug(TAG, "setupWebviewInternals -- setting User-Agent to: " + ua);
        // The same user agent is passed to UrlTextFetcher in handleRequest, so page loads and
        // bridged requests identify alike.
        settings.setUserAgentString(ua);

        // set scroll bars style
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // in debug builds, allow remote debugging of the web contents
        if (TrackerConstants.debugEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This is a static setting and applies to every WebView in the process, not only this
            // one.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // enable dom storage
        settings.setDomStorageEnabled(true);

        // ensure access to file system is enabled
        settings.setAllowFileAccess(true);

        // turn off vertical scroll bar
        webView.setVerticalScrollBarEnabled(false);

        // make pwAndroid javascript interface work
        JsBridge jsBridge = new JsBridge();
        // The page reaches JsBridge.appCall as pwAndroid.appCall(...); methods without
        // @JavascriptInterface stay hidden from it.
        webView.addJavascriptInterface(jsBridge, "pwAndroid");


        // set the chrome client for webview (needed for alerts, dialogs etc)
        webView.setWebChromeClient(new DefaultWebChromeClient());

        settings.setJavaScriptEnabled(true);

        // just in case it was previously disabled....
        webViewActive = true;
    }

    /**
     * Called by closeBrowser while webView is still set; a no-op without one.
     */
    private void resetWebView() {
        if (null != webView) {
            webView.stopLoading();

            // replace the current page so its javascript stops running
            webView.loadUrl("about:blank");
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_web;
    }

    private int getWebAreaId() { return R.id.wvf_web_area; }

    @Override
    protected boolean usesDefaultToolbar() {
        return false;
    }

    /**
     * cleanedUp is cleared again only by setupFragment, so back-to-back cleanups run teardown once
     * while a cleanup, setup, cleanup sequence runs it twice.
     */
    @Override
    protected void cleanupFragment() {
        CLogger.logUnconditionalInfo("f!!", getLogName() + ".cleanupFragment - starting...");

        // if this Fragment has already been cleaned up, then nothing to do!
        if (cleanedUp) {
            CLogger.logUnconditionalInfo("f!!", "    ... already DONE!");
            return;
        }

        // call cleanup at base class level first
        super.cleanupFragment();

        // perform cleanup at this level...
        doCleanup();
    }

    @Override
    public void onResume() {
        super.onResume();

        // webArea is set by setupFragment and cleared by doCleanup, so no timer starts before
        // setup or after teardown.
        if (null != webArea) {
            webArea.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Five seconds after each resume the page's viewingTrack() function is called
                    // with no arguments; the runnable is not cancelled, so it also runs if the
                    // fragment is paused within that time.
                    callback("viewingTrack", "");
                }
            }, 5 * 1000);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cached for alert, confirm, the prompts, callback and emit, which all skip or only log
        // while it is null.
        activity = getActivity();
    }

    /**
     * Runs once per setup cycle: finds the web area, opens the browser and loads the bundled page.
     * setupDone becomes true even when opening or loading failed, so a later call does not retry
     * until doCleanup resets it.
     */
    @Override
    protected void setupFragment(View view) {
        if (setupDone) {
            CLogger.logInfo(TAG, "setup(" + getLogName() + ") already called.");
            return;
        }

        // call setup at base class level first
        super.setupFragment(view);

        // point to the layout for this fragment
        webArea = view.findViewById(getWebAreaId());

        // complete setup of the web view....
        try {
            openBrowser();

            // Must follow openBrowser, since loadDefaultUrl needs an active WebView.
            loadDefaultUrl();
        } catch (Exception e) {
            SentryLogger.logErrorWithThrowable(TAG, "problem in setupFragment", e);
        }

        setupDone = true;
        cleanedUp = false; // reset this
        CLogger.logDebug(TAG, "setup(" + getLogName() + ")... done.");
    }

    /**
     * Posts a single-button dialog to the UI thread, so it can be called from the bridge's thread.
     */
    public void alert(String title, String message) {
        if (null == activity) {
            CLogger.logError(TAG, "alert -- no parent activity! Skipping...");
            return;
        }

        Runnable r = new DialogTask(title, message);
        activity.runOnUiThread(r);
    }

    /**
     * Queues name(data) as page script; data is inserted verbatim, so it must already be a
     * JavaScript expression, e.g. callback("f", "1, 'a'") runs f(1, 'a').
     */
    public void callback(String name, String data) {
        // if there's no parent activity, then only Javascript callbacks are allows
        if (null == activity) {
            CLogger.logInfo(TAG, "callback -- does '" + name + "' also need to be implemented by the Activity?");
            return;
        }

        if (null == name || name.equals("")) {
            CLogger.logWarning(TAG, "callback -- 'name' is invalid");
            return;
        }

        String javascript = String.format("%1$s(%2$s)", name, data);
        Runnable r = new DialogTask("callback", javascript);
        activity.runOnUiThread(r);
    }

    // dismiss dialog if one is open
    public void dismissDialog() {
        // Exceptions from dismissing are ignored, so this can be called whether or not a dialog is
        // still showing.
        try {
            if (null != dialog) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Shows a dialog with Cancel and a button labelled label that calls callbackName with no
     * argument and no input field.
     */
    public void confirm(String title, String message, String label, String callbackName) {
        if (null == activity) {
            CLogger.logError(TAG, "confirm -- no parent activity! Skipping...");
            return;
        }

        Runnable r = new DialogTask(title, message, label, callbackName, PromptKind.kAlertPromptNormal);
        activity.runOnUiThread(r);
    }

    /**
     * Sends the message to the page's emit() function through DialogTask; without an activity it
     * is only written to the debug log.
     */
    public void emit(String message) {
        if (null != activity) {
            Runnable r = new DialogTask("emit", message);
            activity.runOnUiThread(r);
        } else {
            CLogger.logDebug(TAG, "Log emit: " + message);
        }
    }

    /**
     * Returns null unless the view is active, which makes every script path skip a view that is
     * being built or torn down.
     */
    public WebView getWebView() {
        return webViewActive ? webView : null;
    }

    /**
     * Loads the page bundled in the app's assets; without an active view it throws only when
     * AppUtils.isUnsupported() is true and otherwise does nothing.
     */
    protected void loadDefaultUrl() {
        WebView wv = getWebView();

        if (null != wv) {
            wv.loadUrl("file:///android_asset/index.html");
        } else if (AppUtils.isUnsupported()) {
            throw new AppConfigException("loadDefaultUrl -- webview not setup correctly!");
        }
    }

    /**
     * Object exposed to the page as pwAndroid; WebView calls appCall on a background thread of its
     * own, not on the UI thread.
     */
    final class JsBridge {
        JsBridge() {
            // no additional state to set
        }

        @SuppressWarnings({"SameReturnValue", "unused"})
        @JavascriptInterface
        public String appCall(String[] args) {
            // Command names are tested one after another rather than as else-if, so after "exit"
            // the remaining checks still run; only getData, clubType and getKeyValue return early
            // with a result, and every other path returns null.
            try {
                // Too few arguments for a command raise ArrayIndexOutOfBoundsException, which the
                // catch below reports through emit.
                String name = args[0];
                CLogger.logDebug(TAG, "appCall -- name: " + name);

                if (name.equals("getData")) {
                    return ClubListManager.getVisibleClubsJson();
                }

                if (name.equals("clubType")) {
                    return ClubListManager.getClubPrefix();
                }

                if (name.equals("exit")) {
                    MapFragment.this.getCallbacks().finish();
                }

                if (name.equals("request")) {
                    // initiate a full url request operation
                    // use callbacks for success || fail
                    String url = args[1];
                    String success = args[2];
                    String failure = args[3];

                    CLogger.logDebug(TAG, "request: " + url + " ; success: " + success + " ; failure: " + failure);
                    // Runs the network fetch synchronously on this bridge thread; its boolean
                    // result is discarded.
                    handleRequest(url, success, failure);
                }

                if (name.equals("alert")) {
                    MapFragment.this.alert(args[1], args[2]);
                }

                if (name.equals("confirm")) {
                    MapFragment.this.confirm(args[1], args[2], args[3], args[4]);
                }

                if (name.equals("promptText")) {
                    MapFragment.this.promptText(args[1], args[2], args[3], args[4]);
                }

                if (name.equals("promptPassword")) {
                    MapFragment.this.promptPassword(args[1], args[2], args[3], args[4]);
                }

                if (name.equals("gps")) {

                    // Any value other than exactly "on" turns tracking off.
                    if (args[1].equals("on")) {
                        MapFragment.this.getCallbacks().setTrackingEnabled(true, args[2]);
                    } else {
                        MapFragment.this.getCallbacks().setTrackingEnabled(false, args[2]);
                    }
                }

                if (name.equals("locationSettings")) {
                    MapFragment.this.getCallbacks().showLocationSettings();
                }

                if (name.equals("setRate")) {
                    // Seconds from the page become milliseconds, e.g. "30" gives 30000; a
                    // non-numeric value throws and is reported through emit.
                    long ms = Long.parseLong(args[1]) * 1000;
                    MapFragment.this.getCallbacks().setRate(ms);
                }

                if (name.equals("getKeyValue")) {
                    String key = args[1];
                    KeyValue kv = findKeyValue(key);

                    if (!kv.known) {
                        // called with unknown key, so log and fail
                        String message = "appCall -- getKeyValue; unknown key: " + key;
                        CLogger.logWarning(TAG, message);
                        throw new AppConfigException(message);
                    }

                    // A setting whose getter returned null makes toString() throw; the catch emits
                    // the error and the page receives null.
                    String value = kv.value.toString();
                    CLogger.logDebug(TAG, "getKeyValue -- "
                            + "req key: " + key
                            + " ; value: " + value);
                    emit(String.format("get %1$s (= %2$s)", args[1], value));

                    return value;
                }

                if (name.equals("setKeyValue")) {
                    String key = args[1];
                    String value = args[2];
                    KeyValue kv = setKeyValue(key, value);

                    // The exception thrown here is caught by this method's own catch, so the page
                    // only sees an emitted error and a null return.
                    if (!kv.known) {
                        // called with unknown kv, so log...
                        CLogger.logWarning(TAG, "appCall -- setKeyValue; unknown key: " + key);
                        throw new AppConfigException("appCall -- attempting to set unknown setting: " + key);
                    }

                    emit(String.format("set %1$s = %2$s", key, value));
                }

                if (name.equals("initialiseTrackerComplete")) {
                    MapFragment.this.getCallbacks().javascriptInitDone();
                }

            } catch (Exception e) {
                // Every failure, including the AppConfigExceptions thrown above, ends here and is
                // shown via emit rather than thrown to JavaScript.
                emit(String.format("appCall: %1$s", e));
            }
            return null;
        }
    }

    /**
     * Result holder for findKeyValue and setKeyValue; known=false means the key was not recognised
     * or, for setKeyValue, its value could not be stored.
     */
    public static class KeyValue {
        public String key;
        /**
         * Boxed setting value from findKeyValue; always null from setKeyValue.
         */
        public Object value;
        public boolean known;

        public KeyValue(String key, Object value, boolean known) {
            this.key = key;
            this.value = value;
            this.known = known;
        }
    }

    /**
     * Prompt with masked input; the typed text goes to callbackName as a single-quoted string
     * argument.
     */
    public void promptPassword(String title, String message, String label, String callbackName) {
        if (null == activity) {
            CLogger.logError(TAG, "confirm -- no parent activity! Skipping...");
            return;
        }

        Runnable r = new DialogTask(title, message, label, callbackName, PromptKind.kAlertPromptPassword);
        activity.runOnUiThread(r);
    }

    /**
     * Like promptPassword but with a visible input field.
     */
    public void promptText(String title, String message, String label, String callbackName) {
        if (null == activity) {
            CLogger.logError(TAG, "confirm -- no parent activity! Skipping...");
            return;
        }

        Runnable r = new DialogTask(title, message, label, callbackName, PromptKind.kAlertPromptText);
        activity.runOnUiThread(r);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the toolbar home button is handled here, asking the host to hide the map; other
        // items go to the base class.
        switch (id) {
            case android.R.id.home:
                getCallbacks().hideMap();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Selects the input field in DialogTask: none, visible text or masked text.
     */
    enum PromptKind {
        kAlertPromptNormal,
        kAlertPromptText,
        kAlertPromptPassword
    }
}
