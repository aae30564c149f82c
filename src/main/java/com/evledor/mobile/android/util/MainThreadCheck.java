/*
 * Rate-limits a warning that the main-thread check is off: a static counter lets warnCheckDisabled
 * log at most five times per process, after which calls do nothing.
 */
package com.evledor.mobile.android.util;

/**
 * Warns, a limited number of times, that the main-thread check is disabled.
 */
public class MainThreadCheck {

    private static final String TAG = "ThreadPre";

    private static final int DISABLE_LOG_THRESHOLD = 5;

    private static final boolean THROW_STATE_EXCEPTION = false;

    private static int disabledWarningCount = 0;

    public static void warnCheckDisabled() {
        if (DISABLE_LOG_THRESHOLD > disabledWarningCount) {
            disabledWarningCount++;
            // After the first call, remaining is 4; the fifth call sees 0 and logs the
            // last-warning text instead.
            int remaining = DISABLE_LOG_THRESHOLD - disabledWarningCount;
            String msg = ((remaining > 0) ? "WARNING: checkOnMainThread -- check is DISABLED." + " You'll only see this warning (" + remaining + ") more times!"
                    : "WARNING: checkOnMainThread -- check is DISABLED." + " <<< Last warning message.");

            CLogger.logWarning(TAG, msg);
        }
    }
}
