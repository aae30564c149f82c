package web;

import android.webkit.WebChromeClient;

/**
 * The WebChromeClient the app's web views use.
 */
public class DefaultWebChromeClient extends WebChromeClient {
}
