/*
 * Works out once, when the class loads, the flag that makes a PendingIntent mutable on the running
 * platform. It also wraps PendingIntent.getActivity. Callers OR MUTABLE_FLAG into the flags they
 * pass, and on older platforms the value 0 leaves those flags unchanged.
 */
package ipc;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class PendingIntentFlags {

    /**
     * Forwards the flags unchanged, so any mutability flag must already be ORed in by the caller.
     */
    public static PendingIntent getActivityPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    /**
     * Either PendingIntent.FLAG_MUTABLE or 0.
     */
    public static final int MUTABLE_FLAG;

    static {
        int result = 0;
        final int sdk = Build.VERSION.SDK_INT;

        // On S and later the flag is used directly.
        if (sdk >= Build.VERSION_CODES.S) {
            result = PendingIntent.FLAG_MUTABLE;
        } else if (sdk >= Build.VERSION_CODES.R) {
            // On R, a preview build of a later release still reports R's SDK level, so the
            // codename is checked as well.
            String codename = Build.VERSION.CODENAME;

            // a single-letter codename from S to Z marks a preview build of a newer release
            if ((codename.length() == 1)
                    && (codename.charAt(0) >= 'S')
                    && (codename.charAt(0) <= 'Z')) {
                result = PendingIntent.FLAG_MUTABLE;
            }
        }

        // On releases below R, and on R builds whose codename fails the check, result is still 0.
        MUTABLE_FLAG = result;
    }

}
