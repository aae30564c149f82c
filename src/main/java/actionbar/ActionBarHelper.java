/*
 * Sets the support action bar's title and subtitle as given, and shows the up arrow only when
 * canGoBack and isShowBack are both true. If the activity has no action bar, it logs a warning
 * that includes the caller's whatUI label.
 */
package actionbar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.evledor.mobile.android.util.CLogger;

public final class ActionBarHelper {
    private static final String TAG = "ActionBarHelper";

    /**
     * Sets the support action bar's title, subtitle and home-as-up.
     */
    public static void setup(AppCompatActivity activity, String title, String summary,
                             boolean canGoBack, boolean isShowBack, String whatUI) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            CLogger.logWarning(TAG, whatUI + " -- no action bar");
            return;
        }

        actionBar.setTitle(title);
        actionBar.setSubtitle(summary);
        // The up arrow stays hidden whenever either flag is false, for example canGoBack true with
        // isShowBack false.
        actionBar.setDisplayHomeAsUpEnabled(canGoBack && isShowBack);
    }
}
