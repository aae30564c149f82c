package com.evledor.mobile.android.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * All-static Logger class provides logging methods.
 */
@SuppressWarnings(value = {"unused"})
public class CLogger {
    public final static String ERROR_PREFIX = "ERROR: ";
    public static final String WARNING_PREFIX = "WARNING: ";
    protected static final String DEBUG = "d";
    protected static final String ERROR = "E";
    protected static final String INFO = "i";
    protected final static String UNCDL = "*U*";
    private static final String LOG_TAG = "***";
    protected static final String UNCONDITIONAL_PREFIX = "<UNCONDITIONAL> ";
    protected static final String VERB = "v";
    protected static final String WARN = "W";
    protected static final String TEST_TAG_BASE = "Tst-";
    protected static final String TEST_TAG_VERBOSE = TEST_TAG_BASE + VERB;
    protected static final String TEST_TAG_UNCONDITIONAL = TEST_TAG_BASE + UNCDL;
    protected static final String TEST_TAG_WARN = TEST_TAG_BASE + WARN;
    protected static final String TEST_TAG_ERROR = TEST_TAG_BASE + ERROR;
    protected static final String TEST_TAG_DEBUG = TEST_TAG_BASE + DEBUG;
    protected static final String TEST_TAG_INFO = TEST_TAG_BASE + INFO;
    // Fixed at false, so every method that checks isLoggingEnabled returns without writing. Only
    // the logUnconditional* methods reach Log.
    private static final boolean OUTPUT_LOG = false;
    private static final int ENTRY_MAX_LEN = 4000;
    private static long lastLogTimeMillis;
    private static boolean timestampsEnabled = true;

    /**
     * Logs an error.
     *
     * @param tag   is short tag for the log message.
     * @param entry is error text to include in the log message.
     */
    public static void logError(String tag, String entry) {
        if (!isLoggingEnabled()) {
            return;
        }

        String entryWithTimestamp = withTimestamp(entry);
        Log.e(tag, entryWithTimestamp);
    }

    /**
     * Logs an error.
     *
     * @param tag               is short tag for the log message.
     * @param msgAndOptStkTrace is error message plus optional stack trace for the log.
     * @param throwable         can be null or a Throwable
     */
    public static void logErrorWithThrowable(String tag, String msgAndOptStkTrace, Throwable throwable) {
        if (!isLoggingEnabled()) {
            return;
        }

        String desc = msgAndOptStkTrace + " " + describeThrowable(throwable);
        String withTimeStamp = withTimestamp(desc);
        Log.e(tag, withTimeStamp);
    }

    // A null entry becomes "-null-msg-", so the line still gets a timestamp and a readable body.
    protected static String withTimestamp(String entry) {
        if (entry == null) {
            entry = "-null-msg-";
        }
        String jt = timestampPrefix();
        String s = jt + entry;
        return s;
    }

    // Returns "" for a null throwable, so callers can always append the result. Otherwise it gives
    // "ShortClassName: message". An empty message falls back to the stack trace, and an empty
    // trace to "???".
    protected static String describeThrowable(Throwable throwable) {
        if (throwable == null) {
            return "";
        }

        String emsg = throwable.getMessage();
        String cn = throwableClassName(throwable, true);
        // cn is the shortened name, so this matches the class without its package. Its message is
        // dropped so that the stack trace is used instead.
        if ("PWStackTraceException".equals(cn)) {
            // discard message: avoid; "PWStackTraceException: java.lang.Exception"
            emsg = null;
        }

        if (emsg == null || emsg.length() == 0) {
            // hint: even if no message, nice to have stack trace
            emsg = StringUtils.getStackTrace(throwable);
            if (TextUtils.isEmpty(emsg)) {
                emsg = "???";
            }
        }

        String msg = cn + ": " + emsg;
        return msg;
    }

    /**
     * Returns name for given 'throwable'
     *
     * @param throwable to retrieve class name
     * @param shortName when true returns short name
     * @return short name for throwable class.
     */
    private static String throwableClassName(Throwable throwable, boolean shortName) {
        String name;
        if (throwable == null) {
            name = "-null-throwable-";
        } else {
            name = throwable.getClass().getName();
        }

        if (shortName) {
            name = shortenClassName(name, false);
        }
        return name;
    }

    public static void log(String tag, int level, String entry) {
        log(tag, level, entry, null);
    }

    // level is an android.util.Log priority passed straight to Log.println. With a null throwable
    // the text ends in one trailing space.
    public static void log(String tag, int level, String msgAndOptStkTrace, Throwable throwable) {
        if (!isLoggingEnabled()) {
            return;
        }

        String desc = msgAndOptStkTrace + " " + describeThrowable(throwable);
        String withTimeStamp = withTimestamp(desc);
        Log.println(level, tag, withTimeStamp);
    }

    public static void info(String tag, String entry) {
        logInfo(tag, entry);
    }

    public static void logDebug(String tag, String entry) {
        if (!isLoggingEnabled()) {
            return;
        }

        String entryWithTimestamp = withTimestamp(entry);
        Log.d(tag, entryWithTimestamp);
    }

    public static void logInfo(String tag, String entry) {
        if (!isLoggingEnabled()) {
            return;
        }

        String entryWithTimestamp = withTimestamp(entry);
        Log.i(tag, entryWithTimestamp);
    }


    public static void logInfoWithThrowable(String tag, String msgAndOptStkTrace, Throwable throwable) {
        if (!isLoggingEnabled()) {
            return;
        }

        String desc = msgAndOptStkTrace + " " + describeThrowable(throwable);
        String withTimeStamp = withTimestamp(desc);
        Log.i(tag, withTimeStamp);
    }

    /**
     * Shortens class name for use as a 'tag', enforcing the length limit of a TAG.
     * <p>
     * final String tag = shortTag(getClass().getSimpleName());
     * </p>
     *
     * @param name to shorten.
     * @return shortened name with inner class marker converted.
     */
    public static String shortTag(String name) {
        boolean enforceLenLimit = true;
        String shortTag = shortenClassName(name, enforceLenLimit);
        return shortTag;
    }

    /**
     * Shortens 'name' by removing the package and replacing any inner class marker ('$')
     * with the ('.') member dereference.
     * <p>
     * If enforceLenLimit is true then the name is cut so that it is under 23 characters
     * and does not exceed max len of a TAG in the Android logging API.
     *
     * @param name to shorten.
     * @param enforceLenLimit to cut name down to 23 characters.
     * @return shortened name with inner class marker converted.
     */
    public static String shortenClassName(String name, boolean enforceLenLimit) {
        if (name == null) {
            name = "-null-classname-";
        } else {
            try {
                int idx = name.lastIndexOf('.');
                // idx > 0 keeps a name that starts with '.' unchanged. Example:
                // "com.a.Outer$Inner" becomes "Outer.Inner".
                if (idx > 0) {
                    name = name.substring(idx + 1);
                }

                name = name.replace('$', '.');
            } catch (Exception err) {
                logUnconditionalWithPriority(LOG_TAG, Log.ERROR, "problem in shortenClassName: ", err);
            }
        }

        // Only names over 23 characters are cut, and they are cut to 22. A 23-character name stays
        // as is, and a 30-character name keeps its first 22. The cut is always logged, whether or
        // not logging is enabled.
        if (enforceLenLimit && 23 < name.length()) {
            name = name.substring(0, 22);
            String m = "shortenClassName -- 'name' is too long for a 'TAG'."
                    + " Shortened to: " + name;
            logUnconditionalInfo(LOG_TAG, m);
        }

        return name;
    }

    /**
     * Returns prefix containing time since last log entry.
     *
     * @return string containing time since last log entry
     */
    private static String timestampPrefix() {
        // The prefix is the time in ms since the previous timestamped entry, across all tags and
        // threads, and each call resets it. The first entry shows ms since the epoch, because
        // lastLogTimeMillis starts at 0.
        if (!timestampsEnabled) {
            return "";
        }

        long now = System.currentTimeMillis();
        long jiffies = now - lastLogTimeMillis;
        lastLogTimeMillis = now;
        // %4d pads but never truncates: 42 gives "[  42] " and 12345 gives "[12345] ".
        String prefix = String.format(Locale.US, "[%4d] ", jiffies);
        return prefix;
    }

    /**
     * Logs 'msg' regardless of whether logging is enabled.
     *
     * @param tv to start log with.
     * @param logLevel uses a android.util.Log level
     * @param msg to appear in log.
     */
    public static void logUnconditional(String tv, int logLevel, String msg) {
        Throwable throwableDesc = null; // nb: no Throwable desc.
        logUnconditionalWithPriority(tv, logLevel, msg, throwableDesc);
    }

    /**
     * Logs 'msg and optional throwable stack' regardless of whether logging is enabled.
     *
     * @param tv to start log with.
     * @param logLevel uses a android.util.Log level
     * @param msg to appear in log.
     * @param throwable can be null or a Throwable
     */
    public static void logUnconditionalWithPriority(String tv, int logLevel, String msg, Throwable throwable) {
        // Writes even when logging is disabled. A null throwable adds only a trailing space.
        String desc =  describeThrowable(throwable); // hint: stack trace appears as desc
        String msgPlus = UNCONDITIONAL_PREFIX + msg + " " + desc;
        String msgPlusPlus = withTimestamp(msgPlus);
        switch (logLevel) {
            case Log.ERROR:
                Log.e(tv, msgPlusPlus);
                break;
            case Log.WARN:
                Log.w(tv, msgPlusPlus);
                break;
            case Log.INFO:
                Log.i(tv, msgPlusPlus);
                break;
            case Log.VERBOSE:
                Log.v(tv, msgPlusPlus);
                break;
            case Log.DEBUG:
                Log.d(tv, msgPlusPlus);
                break;
            // An unknown priority is still written, at error level with a marker, so the message
            // is not lost.
            default:
                // fallback is error
                String fb = "CLogger.u -- unexpected log priority -- " + msgPlusPlus;
                Log.e(tv, fb);
                break;
        }
    }

    public static void logUnconditionalInfo(String tv, String msg) {
        String msgPlus = UNCONDITIONAL_PREFIX + msg;
        String msgx = withTimestamp(msgPlus);
        Log.i(tv, msgx);
    }

    public static void logUnconditionalInfoWithThrowable(String tag, String msg, Throwable throwable) {
        String yaMsg = msg + " " + describeThrowable(throwable);
        String msgPlus = UNCONDITIONAL_PREFIX + yaMsg;
        String msgx = withTimestamp(msgPlus);
        Log.i(tag, msgx);
    }

    // With a null throwable only the prefix and timestamp are logged, at info level.
    public static void logUnconditionalThrowable(String tag, Throwable throwable) {
        String desc = describeThrowable(throwable);
        String msgPlus = UNCONDITIONAL_PREFIX + desc;
        String msgx = withTimestamp(msgPlus);
        Log.i(tag, msgx);
    }

    public static void logWarning(String tag, String entry) {
        if (!isLoggingEnabled()) {
            return;
        }

        String entryX = withTimestamp(entry);
        Log.w(tag, entryX);
    }

    public static void logWarningWithThrowable(String tag, String msgAndOptStkTrace, Throwable throwable) {
        if (!isLoggingEnabled()) {
            return;
        }

        String desc = msgAndOptStkTrace + " " + describeThrowable(throwable);
        String descX = withTimestamp(desc);
        Log.w(tag, descX);
    }

    // Debug output follows the same single switch as all other conditional logging.
    public static boolean isDebugEnabled() {
        return isLoggingEnabled();
    }

    public static boolean isLoggingEnabled() {
        boolean enabled = OUTPUT_LOG;
        return enabled;
    }

}
