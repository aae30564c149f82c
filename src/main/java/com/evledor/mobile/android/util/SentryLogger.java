/*
 * Logging facade that writes each message through CLogger as usual and then also sends it to
 * Sentry as an event at the matching level (error, info or warning). Its static methods hide
 * CLogger's, so only calls made through SentryLogger reach Sentry. captureToSentry builds the
 * event from the message and any throwable.
 */
package com.evledor.mobile.android.util;

import android.text.TextUtils;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.Message;

public class SentryLogger extends CLogger {

    private static final String TAG = "SentryLogger";

    private static final boolean SENTRY_OUTPUT_LOG = true;

    public static void logErrorWithThrowable(String tag, String message, Throwable ex) {
        CLogger.logErrorWithThrowable(tag, message, ex);
        captureToSentry(tag + " " + withTimestamp(message), ex, SentryLevel.ERROR);
    }

    public static void logUnconditionalInfo(String tag, String message) {
        CLogger.logUnconditionalInfo(tag, message);
        captureToSentry(UNCONDITIONAL_PREFIX + tag + " " + withTimestamp(message), null, SentryLevel.INFO);
    }

    public static void logWarning(String tag, String message) {
        CLogger.logWarning(tag, message);
        captureToSentry(tag + " " + withTimestamp(message), null, SentryLevel.WARNING);
    }

    /**
     * Builds an event only when there is a throwable or a non-empty message; with neither, nothing
     * is sent. A null level falls back to INFO, and the message carries the tag plus the
     * timestamped text.
     */
    private static void captureToSentry(String logMessage, Throwable ex, SentryLevel logLevel) {
        if (!SENTRY_OUTPUT_LOG) {
            return;
        }

        if (null == logMessage) {
            logMessage = "";
        }

        if (null == logLevel) {
            logLevel = SentryLevel.INFO;
        }

        SentryEvent captureEvent = null;

        if (null != ex) {
            captureEvent = new SentryEvent();
            captureEvent.setThrowable(ex);
        }

        if (!TextUtils.isEmpty(logMessage)) {
            if (null == captureEvent) {
                captureEvent = new SentryEvent();
            }
            Message msg = new Message();
            msg.setMessage(logMessage);
            captureEvent.setMessage(msg);
        }

        if (null != captureEvent) {
            captureEvent.setLevel(logLevel);
        }

        if (null != captureEvent) {
            Sentry.captureEvent(captureEvent);
        }
    }

    public static boolean isEnabled() {
        return SENTRY_OUTPUT_LOG;
    }
}
