/*
 * Static helpers around Joda-Time that give the current instant in UTC, format a DateTime for
 * display, and convert between DateTime and whole Unix epoch seconds. Converting to seconds drops
 * the milliseconds, and converting back always builds the value in UTC.
 */
package com.evledor.mobile.android.util;

import android.util.Log;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Class which provides some extras for joda date time.
 *
 */
@SuppressWarnings("SpellCheckingInspection")
public final class DateUtils {

    private static final String TAG = "DateUtils";
    private static final String WHEN_FORMAT = "EEE, dd MMM YYYY HH:mm:ss 'GMT'";
    //value returned by unixStyleNowUTC when the current time cannot be determined.
    @SuppressWarnings("FieldCanBeLocal")
    public static long unixTimeFallback = Long.MIN_VALUE;

    public static DateTime nowUTC() {
        DateTime utcNow = new DateTime(DateTimeZone.UTC);
        return utcNow;
    }

    public static String formatDateTime(DateTime dtUtc) {
        if (dtUtc == null) {
            return null;
        }
        String str = null;
        // Uses a 12-hour clock with an AM/PM marker and a short zone name. For a UTC value this
        // prints something like "March 05 2021 02:07:09 PM UTC".
        String pattern = "MMMM dd yyyy hh:mm:ss aa z";
        DateTimeFormatter dtf = DateTimeFormat.forPattern(pattern);
        try {
            str = dtf.print(dtUtc);
        } catch (Exception ex) {
            String what = "getFormattedDateTimeWithSeconds -- "
                    + "unable to format date: ";
            CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, what, ex);
        }

        // Returns null when formatting throws, just as it does for null input, so callers get the
        // same result in both cases.
        return str;
    }

    public static long toUnixSeconds(DateTime dt) {
        long msec = dt.getMillis();
        // Integer division truncates toward zero: 1500 ms gives 1 s, and -1500 ms gives -1 s, not
        // -2.
        long secs = msec / 1000L;
        return secs;
    }

    @SuppressWarnings("unused")
    public static long unixStyleNowUTC() {
        // Long.MIN_VALUE is returned only when reading the clock or converting it throws. The
        // error is written only when CLogger logging is enabled.
        long epochSecondsUTC = unixTimeFallback;

        try {
            DateTime now = DateUtils.nowUTC();
            epochSecondsUTC = toUnixSeconds(now);
        } catch (Exception ex) {
            String m = "problem in unixStyleNowUTC #1";
            CLogger.logErrorWithThrowable(TAG, m, ex);
        }

        return epochSecondsUTC;
    }

    @SuppressWarnings("WeakerAccess")
    public static DateTime fromUnixSeconds(long seconds) {
        DateTimeZone utc = DateTimeZone.UTC;
        // A round trip through toUnixSeconds loses the milliseconds: 1500 ms becomes 1 s, which
        // comes back as 1000 ms.
        DateTime dt = new DateTime(seconds * 1000L, utc);
        return dt;
    }
} //end of DateUtils
