/*
 * String helpers for an Android app: collapsing extra decimal points, turning a throwable's stack
 * trace into text, looking up string resources by name through a Context, and guessing from its
 * opening characters whether content is HTML. The lookups log failures and return 0 or null rather
 * than throwing.
 */
package com.evledor.mobile.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.evledor.util.StreamType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Random;

public class StringUtils {
    private static final String TAG = "StringUtils";

    static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static final Random random = new Random();

    // -- STATIC -- //

    public static String keepFirstDecimalPoint(String forValue) {
        // forValue must not be null. Everything up to and including the first '.' is kept, and
        // every later '.' is stripped: "1.2.3" gives indPoint 2, the tail "2.3" becomes "23", and
        // the result is "1.23". Without a '.', the input is returned unchanged.
        int indPoint = forValue.indexOf(".");
        if (-1 < indPoint) {
            indPoint++;
            String change = forValue;
            String process = forValue.substring(indPoint);
            process = process.replaceAll("\\.", "");
            forValue = change.substring(0, indPoint) + process;
        }

        return forValue;
    }

    public static String getStackTrace(Throwable th) {
        String st = null;

        // If printing the trace fails, the placeholder text is returned instead of null.
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            th.printStackTrace(pw);
            st = sw.toString();
        } catch (Exception e) {
            CLogger.logUnconditionalWithPriority(TAG, Log.WARN, "problem in getStackTrace: ", e);
            st = "-stack-trace-";
        }

        return st;
    }

    /**
     * Resolves a name in the app's own package to a string resource id. 0 means it was not found
     * or the lookup threw, and callers test for 0.
     */
    private static int getStringResIdByName(String resName, Context ctx) {
        final String LOG_TAG = "getStringResIdByName";
        int result = 0;

        try {
            String pkgName = ctx.getPackageName();
            // Return 0 if not found.
            result = ctx.getResources().getIdentifier(resName, "string", pkgName);
        } catch (Exception e) {
            CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, LOG_TAG + " -- problem finding 'string'", e);
        }

        return result;
    }

    public static String getStringResourceByName(String aString, Context ctx) {
        final String LOG_TAG = "getStringResourceByName";

        String result = null;

        try {
            String pkgName = ctx.getPackageName();
            Resources res = ctx.getResources();
            int resId = getStringResIdByName(aString, ctx);

            // Null is returned both when no resource has this name and when reading it fails.
            if (0 != resId) {
                result = res.getString(resId);
            } else {
                CLogger.logUnconditional(TAG, Log.ERROR, "didn't find a 'string' for name: " + aString);
            }
        } catch (Exception e) {
            CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, LOG_TAG + " -- problem translating", e);
        }

        return result;
    }

    /**
     * Investigate the content string and determine what type of content it contains.
     *
     * @param rawContent String to determine type from.
     * @return Possible types are listed here in priority order:
     * INVALID,
     * HTML,
     * OTHER
     */

    public static StreamType detectStreamType(String rawContent) {
        // The prefix matches are case-sensitive and allow nothing before them, so "<HTML>" or
        // leading whitespace gives OTHER; only null gives INVALID.
        StreamType streamType = StreamType.INVALID;

        if (null != rawContent) {
            boolean html5node = rawContent.startsWith("<!DOCTYPE html>");
            boolean htmlnode = rawContent.startsWith("<html");
            if (htmlnode || html5node) {
                streamType = StreamType.HTML;
            } else {
                streamType = StreamType.OTHER;
            }
        }

        return streamType;
    }


}
