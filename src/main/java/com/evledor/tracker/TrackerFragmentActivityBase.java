/*
 * Base activity for tracker screens that adds fragments during setup, builds snackbars with an
 * optional undo action, and merges repeated requests to rebuild the options menu. setup runs the
 * inherited setup before addFragments, so subclasses override addFragments to add their content
 * once the parent setup has finished.
 */
package com.evledor.tracker;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;

public abstract class TrackerFragmentActivityBase extends PWSharedSettings {

	/* Private members */
	private static final String TAG = "FragActivBase";

	// ---------------------------------------------------
    // provide views and set up layout

	@Override
	protected void loadLayout() {
		CLogger.logInfo(TAG, "loadLayout -- NO layout" );
    }

    /* public members */
    public Snackbar makeSnackbar(String forText, int displayLength, String undoText, final View.OnClickListener undoCb) {
        // Returns null when the activity has no content view yet, and also when AppUtils cannot
        // build the snackbar, so callers must check for null.
        if (findViewById(android.R.id.content) == null) {
            CLogger.logUnconditional(TAG, Log.ERROR, "FragActivBase.makeSnackbar#2 -- layout is null!");
            return null;
        }

        Snackbar snack = AppUtils.makeSnackbar(this, forText, displayLength, false);
        if (snack == null) {
            return null;
        }

        // The undo action is attached only when both its text and its callback are given.
        if (undoText != null && undoCb != null) {
        	snack.setAction(undoText, undoCb);
        }

        return snack;
    }

    protected void addFragments() {
	}

    // override in subclasses...
	public void postAddFragments() {
	}

    /**
     * Posted to the activity's handler, so it runs on that handler's thread, renames that thread,
     * and then invalidates the menu.
     */
    private Runnable mRefreshMenuState = new Runnable() {

        @Override
        public void run() {
            Thread.currentThread().setName("R-FragActivBase-refreshMenu");

            try {
                // invalidate the menu so that it gets prepared again
                supportInvalidateOptionsMenu();

            } catch (Exception ex) {
                CLogger.logErrorWithThrowable("R-FragActivBase-refreshMenu", "Problem refreshing menu", ex);
            }
        }
    };

    public void refreshMenuForActivity() {
        Handler refreshHandler = getHandler();
        if (refreshHandler != null) {
            int delay;
            // Each call cancels any pending refresh and reposts it, so a burst of calls yields one
            // refresh. The delay is 700 ms when the handler has no message with what 0 queued, and
            // 100 ms otherwise.
            if (!refreshHandler.hasMessages(0)) {
                // remove any existing refresh posts from the message queue
                refreshHandler.removeCallbacks(mRefreshMenuState);

                delay = 700;

            } else {
                refreshHandler.removeCallbacks(mRefreshMenuState);
                delay = 100;
            }
            refreshHandler.postDelayed(mRefreshMenuState, delay);

        } else {
            CLogger.logWarning(TAG, "refreshMenuForActivity -- handler is null!");
        }
    }

    // ***********************************************************
    @Override
	protected void setup() {
		super.setup();

		addFragments();
	}
}
