/*
 * Holds a log tag and a two-value mode enum.
 */
package web;

public class WebViewFragment {
    private static final String TAG = "PWWebViewFragment";

    public enum BridgeMode {
        BRIDGE,
        NATIVE
    }
}
