/*
 * Base activity that runs a fixed lifecycle chain. onCreate calls init, then doSetup, which
 * optionally locks the orientation and calls loadLayout, then setup and setupDone. finish and
 * onDestroy both reach cleanup and reset through doCleanup. The base version of each overridable
 * step sets a flag, and a matching test method throws AppRuntimeException when a subclass override
 * never called super; the caller catches and logs that throw. Action bar refreshes are coalesced:
 * refreshActionBar posts at most one delayed RefreshRunnable on a main-looper Handler under a
 * shared lock, and cleanup removes any posts still pending.
 */
package com.evledor.mobile.android.util;

import static com.evledor.mobile.android.util.CLogger.logErrorWithThrowable;
import static com.evledor.mobile.android.util.CLogger.logInfo;
import static com.evledor.mobile.android.util.CLogger.logUnconditional;
import static com.evledor.mobile.android.util.CLogger.logUnconditionalWithPriority;
import static com.evledor.mobile.android.util.CLogger.shortTag;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import actionbar.ActionBarHelper;

import app.helpers.AlertRunnable;
import app.helpers.SentryHelper;

import com.evledor.tracker.R;

import java.lang.ref.WeakReference;

/**
 * Common parent for all activities.
 */
public abstract class PWActivityBase extends AppCompatActivity {
    private final static String TAG = "ActivityBase";
    private final static String DIE = "!!!";
    private final static String NO_TITLE_DEBUG = "???";
    private final static String NO_TITLE_RELEASE = "";
    /**
     * The lock is static, so refreshActionBar and cancelRunnables are serialized across all
     * instances of every subclass, not just within one activity.
     */
    private static final Object REFRESHMENU_LOCK = new Object();
    /**
     * While this is non-null a refresh is queued, and refreshActionBar posts no other.
     * RefreshRunnable.run or cancelRunnables sets it back to null.
     */
    private volatile RefreshRunnable mLastRefreshRunnable;
    /**
     * Bound to the main looper, so RefreshRunnable touches the menu and action bar on the UI
     * thread, whichever thread called refreshActionBar.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The base version of each step sets one of these flags. The test...Chain methods read them to
     * catch overrides that skipped super, and doCleanup reads mCleanupCalled and mResetCalled to
     * skip steps already done.
     */
    private volatile boolean mCleanupCalled;
    private volatile boolean mFinishCalled;
    private volatile boolean mFinishRequested;
    private volatile boolean mInitCalled;
    /**
     * Computed at construction from the runtime subclass's simple name. A name longer than 23
     * characters is cut to its first 22 by shortTag.
     */
    private volatile String mClassname = shortTag(getClass().getSimpleName());
    private volatile boolean mResetCalled;
    private volatile boolean mSetupCalled;
    private volatile boolean mSetupDoneCalled;

    /**
     * A null token removes every callback and message on the handler, so a queued refresh can
     * never run after cleanup. Holding the lock keeps this from interleaving with refreshActionBar
     * posting a new runnable.
     */
    private void cancelRunnables() {
        synchronized (REFRESHMENU_LOCK) {
            mLastRefreshRunnable = null;

            Handler h = getHandler();
            if (h == null) {
                logUnconditional(TAG, Log.VERBOSE, "ActivityBase.cancelRunnables -- "
                        + "handler was null. Should it be?");
                return;
            }

            h.removeCallbacksAndMessages(null);
        }
    }

    private void doCleanup() {
        try {
            // This runs on every call, outside the flag checks, so the current dialog is dismissed
            // even when cleanup and reset have already run.
            AlertRunnable.dismissCurrentDialog();

            // When finish has already cleaned up, the later onDestroy call finds the flags set and
            // skips both steps.
            if (!mCleanupCalled) {
                cleanup();
                testCleanupChain();
            }

            if (!mResetCalled) {
                reset();
                testResetChain();
            }
        } catch (Exception err) {
            logUnconditionalWithPriority(TAG, Log.ERROR, "doCleanup -- problem: ", err);
        }
    }

    private void doPendingFinish(String fn) {
        // Finishes only when a finish was requested and finish has not already run, which keeps
        // super.finish from being entered twice.
        if (finishRequested() && (!finishCalled())) {
            getClassname();
            finish();
        }
    }

    private boolean finishCalled() {
        return mFinishCalled;
    }

    /**
     * Shows the values_from resource string in a log line and a debug toast, only while logging is
     * enabled. Any exception is swallowed so that setupDone carries on.
     */
    private void showValuesDirectory() {
        try {
            if (CLogger.isLoggingEnabled()) {
                String vfr = getResources().getString(R.string.values_from);
                String msg = "'values' from /" + vfr + " ...";
                String tag = "showValuesDirectory() -- ";
                logInfo(TAG, tag + msg);
                AppUtils.showDebugToast(msg);
            }
        } catch (Exception err) {
            // keep safe
        }
    }

    /**
     * Called right after cleanup(). The flag is still false only if an override never reached
     * PWActivityBase.cleanup, and the resulting throw is caught in doCleanup.
     */
    private void testCleanupChain() throws AppRuntimeException {
        if (!mCleanupCalled) {
            String what = "PWActivityBase.cleanup() [" + getClassname() + "] was not called."
                    + " Did you forget to call super.cleanup() ?";
            throw new AppRuntimeException(what);
        }
    }

    /**
     * Called by onCreate right after init(). A throw here skips doSetup entirely, so no layout is
     * loaded.
     */
    private void testInitChain() throws AppRuntimeException {
        if (!mInitCalled) {
            String what = "PWActivityBase.init() [" + getClassname() + "] was not called."
                    + " Did you forget to call super.init() ?";
            throw new AppRuntimeException(what);
        }
    }

    private void testResetChain() throws AppRuntimeException {
        if (!mResetCalled) {
            String what = "PWActivityBase.reset() [" + getClassname() + "] was not called."
                    + " Did you forget to call super.reset() ?";
            throw new AppRuntimeException(what);
        }
    }

    private void testSetupChain() throws AppRuntimeException {
        if (!mSetupCalled) {
            String what = "PWActivityBase.setup() [" + getClassname() + "] was not called."
                    + " Did you forget to call super.setup() ?";
            throw new AppRuntimeException(what);
        }
    }

    private void testSetupDoneChain() throws AppRuntimeException {
        if (!mSetupDoneCalled) {
            String what = "PWActivityBase.setup_done() [" + getClassname() + "] was not called."
                    + " Did you forget to call super.setup_done() ?";
            throw new AppRuntimeException(what);
        }
    }

    /**
     * Returns title for the action bar; defaults to defaultTitle().
     */
    public String actionbarTitle() {
        return defaultTitle();
    }

    /**
     * Overrides must call super.cleanup(), or pending refreshes stay queued and testCleanupChain
     * throws.
     */
    protected void cleanup() {
        cancelRunnables();
        mCleanupCalled = true;
    }

    /**
     * Order matters: the layout is loaded before setup runs, and setupDone follows setup. Any
     * exception, including a failed chain test, stops the remaining steps and is only logged, so a
     * broken setup chain means setupDone never runs.
     */
    protected void doSetup(boolean fixOrientation) {
        try {
            ActivityManager am = (ActivityManager) getSystemService(
                    Context.ACTIVITY_SERVICE);
            // getMemoryClass gives the approximate per-app heap limit in megabytes. Its value is
            // only logged.
            int memoryClass = am.getMemoryClass();
            String msg = "doSetup -- default heap size (Mb): " + memoryClass;
            logInfo(TAG, msg);

            setupLayoutOrientation(fixOrientation);

            setup();
            testSetupChain();

            setupDone();
            testSetupDoneChain();
        } catch (Exception err) {
            logUnconditionalWithPriority(TAG, Log.ERROR, "doSetup -- problem: ", err);
        }
    }

    /**
     * Cleans up activity before finish.
     */
    @Override
    public void finish() {
        try {
            // doCleanup catches its own exceptions. The finally block still guarantees that the
            // flag is set and super.finish runs.
            doCleanup();  // CALLS CLEANUP
        } catch (Exception err) {
            String m = "ActivityBase.finish -- problem: ";
            logUnconditionalWithPriority(TAG, Log.ERROR, m, err);
        } finally {
            // The flag is set before super.finish, so doPendingFinish in onStart or onResume will
            // not call finish again.
            mFinishCalled = true;
            super.finish();
        }
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    protected boolean finishRequested() {
        logInfo(TAG, "PWActivityBase.finishRequested() ["
                + getClassname() + "] -- mFinishRequested? " + mFinishRequested);
        return mFinishRequested;
    }

    public String getClassname() {
        return mClassname;
    }

    public Handler getHandler() {
        return mHandler;
    }


    /**
     * Locks the orientation again after a configuration change when fixRotation allows it.
     */
    protected void handleConfigurationChange() {
        if (fixRotation()) {
            AppUtils.lockOrientation(this);
        }
    }

    protected void init() {
        try {
            // The flag is set only after setupSentry returns normally. If it throws, testInitChain
            // fails in onCreate and doSetup is skipped.
            SentryHelper.setupSentry(this);
            mInitCalled = true;
        } catch (Exception err) {
            logUnconditionalWithPriority(TAG, Log.ERROR,
                    "Problem in PWActivityBase.init: ", err);
        }
    }

    public void msgBetterToast(String tagTo, String msg) {
        String msgPlus = AppUtils.formatTag(tagTo, msg);
        AppUtils.showBetterToast(msgPlus);
    }

    public void msgToast(String msg) {
        AppUtils.showToastMessage(msg);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleConfigurationChange();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // An exception at any step skips the rest of onCreate. It is written only when CLogger
            // logging is enabled.
            super.onCreate(savedInstanceState);
            init();  // CALLS INIT
            testInitChain();
            doSetup(true);  // CALLS SETUPS
            logInfo(TAG, getClassname() + ".onCreate -- done.");
        } catch (Exception err) {
            logErrorWithThrowable(TAG, "problem in PWActivityBase.onCreate", err);
        }
    }

    @Override
    protected void onDestroy() {
        String cn = getClassname();

        try {
            // After finish this only dismisses the dialog, because the flags are already set. If
            // the activity is destroyed without finish, cleanup and reset run here.
            doCleanup();
        } catch (Exception err) {
            String what = cn + ".onDestroy - exception";
            logErrorWithThrowable(TAG, what, err);
        } finally {
            // super.onDestroy runs even if cleanup throws, as the Android framework requires of
            // every override.
            super.onDestroy();
        }

        logInfo(TAG, cn + ".onDestroy -- done.");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // VITAL: update intent of activity ...
        super.onNewIntent(intent);
        // Without this, getIntent would keep returning the intent that first created the activity
        // rather than the new one.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Zero for both animations turns off the transition animation when the activity is paused.
        overridePendingTransition(0, 0);
        logInfo(TAG, getClassname() + ".onPause -- done.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        doPendingFinish("onResume");
        logInfo(TAG, getClassname() + ".onResume -- done.");
    }

    @Override
    protected void onStart() {
        super.onStart();
        doPendingFinish("onStart");
        logInfo(TAG, getClassname() + ".onStart -- done.");
    }

    @Override
    protected void onStop() {
        super.onStop();
        logInfo(TAG, getClassname() + ".onStop -- done.");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        String m = "onTrimMemory -- now: " + memoryLevelToName(level);
        logInfo(TAG, m);
    }

    /**
     * Spawns invalidate of options menu.
     */
    @Keep
    public void refreshActionBar() {
        // Coalesces refreshes: three calls within 100 ms post one runnable, because the later
        // calls find mLastRefreshRunnable already set. Calls made while the activity is finishing
        // do nothing.
        synchronized (REFRESHMENU_LOCK) {
            if (isFinishing()) {
                //noinspection UnnecessaryReturnStatement
                return;
            }

            Handler h = getHandler();
            if (h != null && mLastRefreshRunnable == null) {
                mLastRefreshRunnable = new RefreshRunnable(this);
                h.postDelayed(mLastRefreshRunnable, 100);
            }
        }
    }

    protected void reset() {
        mResetCalled = true;
    }

    protected void setup() {
        mSetupCalled = true;
    }

    public void setupActionBar() {
        boolean canGoBack = canGoBack();
        // Both flags come from canGoBack, so the back arrow shows exactly when back navigation is
        // allowed.
        boolean isShowBack = canGoBack();
        String title = actionbarTitle();
        // A null title from an override becomes an empty string before it is passed to
        // ActionBarHelper.
        if (title == null) title = "";
        String summary = actionbarSummary();
        String whatUI = "ActivityBase.setupActionBar()";
        ActionBarHelper.setup(this, title, summary, canGoBack, isShowBack, whatUI);
    }

    protected void setupActivityResultCallbacks() {
        // override if derived class uses ActivityResultCallbackLauncher ...
    }

    protected void setupDone() {
        // The flag is set before the guarded work, so a failure in the callbacks or the values
        // toast does not also trip testSetupDoneChain.
        mSetupDoneCalled = true;

        try {
            setupActivityResultCallbacks();
            showValuesDirectory();
        } catch (Exception err) {
            String m = "setupDone -- problem: ";
            logUnconditionalWithPriority(TAG, Log.ERROR, m, err);
        }
    }

    /* Sets orientation of this (activity) window and loads the layout. */
    protected void setupLayoutOrientation(boolean fix) {
        // The orientation is locked only when the caller passes true and the subclass's
        // fixRotation agrees. The layout is loaded either way.
        if (fix && fixRotation()) {
            AppUtils.lockOrientation(this);
        }

        loadLayout();
    }

    public void msgToast(String msgTo, String msg) {
        String msgPlus = AppUtils.formatTag(msgTo, msg);
        AppUtils.showToastMessage(msgPlus);
    }

    /* Derived class must load layout. */
    protected abstract void loadLayout();

    /**
     * Maps ComponentCallbacks2 trim levels to their constant names for logging. Any other value
     * gives "-unknown-".
     */
    private String memoryLevelToName(int level) {
        String name;
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                name = "TRIM_MEMORY_COMPLETE";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                name = "TRIM_MEMORY_MODERATE";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                name = "TRIM_MEMORY_BACKGROUND";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                name = "TRIM_MEMORY_RUNNING_LOW";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                name = "TRIM_MEMORY_RUNNING_CRITICAL";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                name = "TRIM_MEMORY_UI_HIDDEN";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                name = "TRIM_MEMORY_RUNNING_MODERATE";
                break;
            default:
                name = "-unknown-";
                break;
        }

        return name;
    }

    /**
     * Activity can override to customize the actionbar. Default implementation
     * returns null meaning no sub-title displayed.
     */
    @SuppressWarnings("RedundantMethodOverride")
    public String actionbarSummary() {
        return null;
    }

    /**
     * The default of false hides the back arrow and turns off back navigation in setupActionBar.
     */
    protected boolean canGoBack() {
        return false;
    }

    public String defaultTitle() {
        return "";
    }

    /**
     * Method fixes rotation to current window orientation during setup.
     * Method defaults to true.
     */
    @SuppressWarnings("SameReturnValue")
    protected boolean fixRotation() {
        return true;
    }

    /**
     * Runnable which refreshes the menu.
     */
    private static class RefreshRunnable implements Runnable {

        private static final String R_TAG = "AB-RefreshRunnable";
        /**
         * A weak reference, so a queued runnable does not keep the activity reachable after it is
         * destroyed.
         */
        private WeakReference<PWActivityBase> mWeakRefActivity;

        /**
         * Constructor.
         */
        RefreshRunnable(PWActivityBase activity) {
            mWeakRefActivity = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            // Set thread name ...
            Thread t = Thread.currentThread();
            String orginalThreadName = t.getName();
            // run executes on the main looper, so the main thread carries this name only while the
            // runnable runs; the finally block restores the old name.
            t.setName(R_TAG);

            try {  // NO-THROW
                //Create strong reference to weak activity reference.
                PWActivityBase mActivity = null;
                if (mWeakRefActivity != null) {
                    mActivity = mWeakRefActivity.get();
                    // The local strong reference keeps the activity alive for the rest of this
                    // run, even though the weak reference is cleared at once.
                    mWeakRefActivity.clear();
                }

                // Skips the refresh when the activity has been collected or is finishing, but
                // still goes on to clear the pending marker below.
                if (mActivity != null && !mActivity.isFinishing()) {
                    //Invalidate the activity's menu and its actionbar.
                    mActivity.invalidateOptionsMenu();
                    mActivity.setupActionBar();
                }

                mWeakRefActivity = null;
                if (mActivity != null) {
                    // Clearing the marker lets the next refreshActionBar call post a new runnable.
                    mActivity.mLastRefreshRunnable = null;
                }
            } catch (Exception err) {
                String m = "Problem in " + R_TAG;
                CLogger.logUnconditionalWithPriority(R_TAG, Log.ERROR, m, err);
            } finally {
                t.setName(orginalThreadName);  // reset thread name
            }

        }
    }

}  // end of PWActivityBase
