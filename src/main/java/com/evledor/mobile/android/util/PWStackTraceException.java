/*
 * Exception that carries only a message; CLogger.describeThrowable drops that message and logs the
 * stack trace instead.
 */
package com.evledor.mobile.android.util;

public class PWStackTraceException extends AppCheckedException {
    public PWStackTraceException(String what) {
        super(what);
    }
}
