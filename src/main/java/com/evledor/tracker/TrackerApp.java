/*
 * Process-wide application object that runs a fixed sequence of startup steps, tracks which
 * activity is in front, keeps a static list of background tasks, and ends the process when startup
 * fails or the user exits. onCreate calls the doSetup steps in order. Each step does work only
 * while startupStep is still 0, so the first failure records its step number, every later step is
 * skipped, and exitApp then schedules System.exit. Activity callbacks feed setFrontmostActivity,
 * whose frontmostSet flag releases the polling thread started by waitForDeviceStrings so that
 * requestDeviceId can ask a DataChangeListeningActivity to register the device. Process start and
 * stop events from ProcessLifecycleOwner are routed through the delegate to notifyForegrounded,
 * notifyExiting or notifyBackgrounded, and most of the shared state is static and is reinitialised
 * by resetState from the constructor.
 */
package com.evledor.tracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.helpers.SentryHelper;

import com.evledor.mobile.android.menu.DataChangeListeningActivity;
import com.evledor.mobile.android.pref.mgr.DataManager;
import com.evledor.mobile.android.setn.PWSettingsSingleton;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.AppConfigException;
import com.evledor.mobile.android.util.AppCheckedException;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.LifecycleListener;
import com.evledor.mobile.android.util.SentryLogger;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.task.BackgroundTask;
import com.evledor.task.ListenerTask;
import com.evledor.task.TaskHolder;
import com.evledor.task.TaskListener;

import com.jaredrummler.android.device.DeviceName;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;

import java.util.ArrayList;

public class TrackerApp extends Application implements DefaultLifecycleObserver, LifecycleListener {

    /* Private members */
    private static final String TAG = "YachtTracker";

    /**
     * Held by setFrontmostActivity and the frontmost getters so that the activity reference and
     * its name are written and read together, since lifecycle callbacks and other threads reach
     * them.
     */
    private static final Object frontmostLock = new Object();
    /**
     * Serialises waitForDeviceStrings so two concurrent callers cannot both see a null
     * deviceStringsThread and each start a thread.
     */
    private static final Object threadLock = new Object();

    /**
     * Assigned in onCreate, not in the constructor, so getInstance returns null until the platform
     * has called onCreate; checkUserExiting then falls into its catch and reports false.
     */
    private static TrackerApp instance;
    private static Activity frontmostActivity;
    private static String frontmostName;
    /**
     * Becomes true the first time a non-null activity is stored and stays true until resetState;
     * the device-strings thread polls it without taking frontmostLock.
     */
    private static boolean frontmostSet;
    private static DataChangeListeningActivity dataChangeListeningActivity;

    // exit-flag is set when onStop finds the user exiting
    private volatile boolean appExiting;
    /**
     * Written only through setUserExiting; onStop reads it via checkUserExiting to choose between
     * the exiting path and the background path.
     */
    private volatile boolean userExiting;
    
    /**
     * False until setApplicationContext obtains a non-null context; while it is false and
     * appContext is null, getContext logs an error but still returns the null.
     */
    private static boolean contextValid;
    private static Context appContext;

    // the platform's handler, which ends the process once ours has logged the exception
    private Thread.UncaughtExceptionHandler defaultUncaughtHandler;

    /**
     * Installed as the default handler by doSetupUncaughtExceptionHandler. It logs the throwable
     * (with the full trace when one can be built), reports it to Sentry only when both
     * SentryLogger and this class's sentryEnabled flag are on, and finally passes it to the
     * handler it replaced so the platform's normal crash handling still runs.
     */
    private Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        private static final String UNCAUGHT_TAG = "Uncaught";

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            String trace = StringUtils.getStackTrace(throwable);
            // A null or empty trace string falls back to logging the throwable object itself.
            if (trace == null || trace.length() <= 0) {
                CLogger.logUnconditionalThrowable(UNCAUGHT_TAG, throwable);
            } else {
                CLogger.logUnconditionalInfoWithThrowable(UNCAUGHT_TAG,
                                                          trace,
                                                          throwable);
            }

            if (SentryLogger.isEnabled()) {
                // sentryEnabled becomes true only after doSetupSentry succeeds, so a crash before
                // that step, or after it failed, is logged instead of captured.
                if (!isSentryEnabled()) {
                    CLogger.logUnconditional(UNCAUGHT_TAG, Log.ERROR,
                                             "Uncaught exception. Sentry unavailable. Unable to send.\n" + throwable);
                } else {
                    // A failure while capturing is logged and swallowed so the chained default
                    // handler below is still reached.
                    try {
                        Sentry.captureException(throwable);

                    } catch (Exception ex) {
                        CLogger.logErrorWithThrowable(UNCAUGHT_TAG,
                                                      "problem in uncaughtException; unable to send to Sentry",
                                                      ex);
                    }
                }
            } else {
                CLogger.logUnconditional(TAG, Log.ERROR, "Uncaught LOG: " + throwable);
            }

            // Skipped when there was no earlier default handler to delegate to.
            if (defaultUncaughtHandler != null) {
                defaultUncaughtHandler.uncaughtException(thread, throwable);
            }
        }
    };

    /**
     * Holds every task passed to addTask, in insertion order; entries leave only through
     * removeTask, which matches by identity.
     */
    private static ArrayList<TaskHolder> tasks;

    /**
     * Set only after SentryHelper.setupSentry returns without throwing; read by the uncaught
     * handler and by notifyExiting.
     */
    private static boolean sentryEnabled;

    /* protected members */
    protected static int startupStep;

    /**
     * Registered in doSetupLifecycleStuff. Besides writing log lines and Sentry breadcrumbs, it is
     * the only source of frontmost-activity updates: created and resumed store the activity, and
     * paused clears it.
     */
    private static final class ActivityLifecycleLogger implements Application.ActivityLifecycleCallbacks {

        private static final String ACTIVITY = "Activity ";

        /**
         * Null-safe simple class name used in every log line and breadcrumb; a missing activity
         * yields -null-.
         */
        private String describeActivity(Activity activity) {
            if (activity == null) {
                return "-null-";
            }

            return activity.getClass().getSimpleName();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            final String description = describeActivity(activity);
            CLogger.logInfo(TAG,"onActivityCreated: " + description);

            setFrontmostActivity(activity);
            // Tags later Sentry events with the most recently created activity, not the resumed
            // one.
            Sentry.setTag("activity", description);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            final Breadcrumb breadcrumb = new Breadcrumb(
                    ACTIVITY + describeActivity(activity) + " was started.");

            Sentry.addBreadcrumb(breadcrumb);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            final String description = describeActivity(activity);
            CLogger.logInfo(TAG,"onActivityResumed: " + description);

            setFrontmostActivity(activity);

            final Breadcrumb breadcrumb = new Breadcrumb(
                    ACTIVITY + description + " was resumed.");

            Sentry.addBreadcrumb(breadcrumb);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            final String description = describeActivity(activity);
            CLogger.logInfo(TAG,"onActivityPaused: " + description);

            // Clearing on pause means getFrontmostActivity returns null between one activity
            // pausing and the next one resuming, and requestDeviceId sends nothing during that
            // gap.
            setFrontmostActivity(null);

            final Breadcrumb breadcrumb = new Breadcrumb(
                    ACTIVITY + description + " was paused.");

            Sentry.addBreadcrumb(breadcrumb);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            final Breadcrumb breadcrumb = new Breadcrumb(
                    ACTIVITY + describeActivity(activity) + " was stopped.");

            Sentry.addBreadcrumb(breadcrumb);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            CLogger.logInfo(TAG,"onActivitySaveInstanceState: " + describeActivity(activity));
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            final String description = describeActivity(activity);
            CLogger.logInfo(TAG, "onActivityDestroyed: " + description);

            final Breadcrumb breadcrumb = new Breadcrumb(ACTIVITY + description + " was destroyed.");
            Sentry.addBreadcrumb(breadcrumb);
        }
    }

    /**
     * resetState runs first so statics left by an earlier instance in the same process start over;
     * for example, deviceRetriesLeft goes back to 3 here.
     */
    public TrackerApp() {
        super();
        resetState();

        tasks = new ArrayList<TaskHolder>();

        contextValid = false;
        appContext = null;

        setAppExiting(false);

        CLogger.logUnconditional(TAG, Log.VERBOSE, "ctor");
    }

    /**
     * Called from doSetupContext inside onCreate, where the application context is available; the
     * constructor leaves appContext null.
     */
    private void setApplicationContext() {
        appContext = getApplicationContext();
        contextValid = (appContext != null);
        if (!contextValid) {
            CLogger.logUnconditional(TAG, Log.ERROR, "setContext -- " + "Failed to set global application context! Things are likely to go badly!?!");
        }
    }

    public static void setDataChangeListeningActivity(DataChangeListeningActivity dataChangeListener) {
        dataChangeListeningActivity = dataChangeListener;
    }

    protected static void setDeviceNameRequested(boolean isRequested) {
        deviceNameRequested = isRequested;
    }

    protected static void setDeviceNameRequestPending(boolean isPending) {
        deviceNameRequestPending = isPending;
    }

    /**
     * Records the current foreground activity and its name under frontmostLock. A change is
     * expected only from null to an activity or back again; null to null, or an activity to an
     * activity, is logged as an error but still stored. frontmostName keeps the last non-null name
     * after a clear, so getFrontmostName still reports it while no activity is in front.
     */
    private static void setFrontmostActivity(Activity activity) {
        synchronized (frontmostLock) {

            boolean expectedChange = false;
            final Activity prevActivity = frontmostActivity;

            // For example, pausing A gives A to null, which is expected, while storing B while A
            // is still held gives A to B, which is logged.
            if ((activity == null && prevActivity != null) || (activity != null && prevActivity == null)) {
                expectedChange = true;
            } else {
                expectedChange = false;
            }

            frontmostActivity = activity;

            if (activity != null) {
                // Nothing here sets it back to false, so the device-strings thread is released by
                // the first activity ever stored.
                frontmostSet = true;
                frontmostName = activity.getClass().getSimpleName();

                CLogger.logInfo(TAG, "setFrontmostActivity -- " + frontmostName);
            }

            if (!expectedChange) {
                CLogger.logError(TAG, "setFrontmostActivity -- suspect activity change (null->null, or value->value -- CHECK THIS OUT");
            }
        }
    }

    // ******************
    // manage delegation of lifecycle calls
    //
    private static LifecycleListener delegate;

    /**
     * delegate is static, so the listener stays set beyond this instance until resetState clears
     * it.
     */
    private void setDelegate(LifecycleListener listener) {
        delegate = listener;
    }

    private void setUserExiting(boolean exiting) {
        userExiting = exiting;
    }

    // ***********************************************************

    public static void saveTrackerSettings() {

        PWSettingsSingleton singleton = PWSettingsSingleton.getInstance();
        // Without a device id the user agent is left unchanged; requestDeviceId calls this again
        // on each run while the agent is still the default.
        if (!PWSettingsSingleton.hasDeviceId()) {
            return;
        }

        singleton.setUserAgent("ANDR_TRK", getContext());
    }

    /**
     * Reads the running instance's userExiting flag. Any exception, such as getInstance returning
     * null before onCreate, is logged and treated as not exiting.
     */
    public static boolean checkUserExiting() {
        boolean flag;
        try {
            TrackerApp app = TrackerApp.getInstance();
            flag = app.isUserExiting();

        } catch (Exception ex) {
            final String tag = "userExiting";

            CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, tag + " -- problem: ", ex);
            flag = false;
        }

        return flag;
    }

    /**
     * Starts at most one background thread, which waits until some activity has been in front and
     * then calls requestDeviceId once. A second call while the thread reference is set only logs;
     * resetDeviceRequest clears the reference so that a later call can start a fresh thread.
     */
    public static void waitForDeviceStrings() {
        synchronized (threadLock) {

            if (deviceStringsThread == null) {
                deviceStringsThread = new Thread() {

                    @Override
                    public void run() {

                        try {
                            // Polls every 200 ms with no timeout; if no activity is ever stored,
                            // the thread keeps waiting.
                            while (!frontmostSet) {
                                Thread.sleep(200);
                            }

                        } catch (InterruptedException ictex) {
                            // An interrupt ends the wait early, and the request below is still
                            // attempted, possibly with no frontmost activity.
                            ictex.printStackTrace();
                        }

                        requestDeviceId();
                    }
                };
                deviceStringsThread.start();
            } else {
                CLogger.logInfo(TAG, "waitForDeviceStrings -- thread already created.");
            }
        }
    }

    // ***********************************************************
    // delayed-startup steps. Each returns 'true' if the operation was successful

    @Keep
    private boolean doSetupContext() {
        // Like every doSetup step, this returns false without doing anything once startupStep is
        // non-zero, which keeps onCreate's failure code pointing at the first failed step.
        boolean success = false;
        if (startupStep == 0) {
            try {
                setApplicationContext();
                // The return value is unused; the call only logs when the context could not be
                // stored.
                getContext();

                success = true;

            } catch (Exception ex) {
                CLogger.logUnconditionalWithPriority(TAG, Log.ERROR,
                                                     "doSetupContext -- " + "Problem context setup",
                                                     ex);
            }
        }
        return success;
    }

    @Keep
    private boolean doSetupDataManager() {
        boolean success = false;
        if (startupStep == 0) {
            try {
                DataManager dm = DataManager.getInstance();
                ClubListManager mgr = ClubListManager.getInstance();

                // Subscribes the ClubListManager instance to DataManager through addObserver; this
                // is the last startup step, after settings, device names and Sentry.
                dm.addObserver(mgr);

                success = true;

            } catch (Exception ex) {
                CLogger.logUnconditionalWithPriority(TAG, Log.ERROR,
                                                     "doSetupDataManager -- " + "Problem with DataManager setup",
                                                     ex);
            }
        }
        return success;
    }

    /**
     * Kept across calls so that DeviceName.init runs once and no second lookup is sent while the
     * first is still in flight; resetState clears both flags.
     */
    private static boolean deviceNameRequested;
    private static boolean deviceNameRequestPending;

    @Keep
    private boolean doSetupDeviceNames() {
        // Succeeds at once when a friendly name is already stored. Otherwise it initialises the
        // DeviceName library once and sends one asynchronous lookup. Sending counts as success
        // even though the name arrives later through the callback, and if a lookup is already
        // pending the step reports failure.
        boolean success = false;
        if (startupStep == 0) {
            try {
                final PWSettingsSingleton settings = PWSettingsSingleton.getInstance();
                if (!TextUtils.isEmpty(settings.getDeviceFriendlyName())) {
                    success = true;

                } else {
                    if (!isDeviceNameRequested()) {
                        DeviceName.init(this);
                        setDeviceNameRequested(true);
                    }

                    if (!isDeviceNameRequestPending()) {
                        setDeviceNameRequestPending(true);

                        CLogger.logUnconditional(TAG, Log.VERBOSE, "doSetupDeviceNames -- sending request");

                        DeviceName.Callback callback = new DeviceName.Callback() {
                            @Override
                            public void onFinished(DeviceName.DeviceInfo info, Exception ex) {
                                // Cleared first so that every outcome, including the early returns
                                // below, allows a new request.
                                setDeviceNameRequestPending(false);

                                if (ex != null) {
                                    CLogger.logUnconditionalWithPriority(TAG,
                                                                         Log.ERROR,
                                                                         "onFinished (DeviceName.Callback) -- problem: ",
                                                                         ex);
                                    return;
                                }

                                if (info == null) {
                                    CLogger.logUnconditional(TAG,
                                                             Log.ERROR, "onFinished (DeviceName.Callback) -- returned 'info' is null. Exiting!");
                                    return;
                                }

                                String devName = null;
                                try {
                                    devName = info.getName();
                                } catch (Exception ex2) {
                                    CLogger.logUnconditionalWithPriority(TAG,
                                                                         Log.ERROR,
                                                                         "onFinished (DeviceName.Callback) -- problem with getName: ",
                                                                         ex2);
                                }
                                // An empty or failed name leaves the stored friendly name
                                // untouched, so the next startup asks again.
                                if (!TextUtils.isEmpty(devName)) {
                                    settings.setDeviceFriendlyName(devName);
                                }
                            }
                        };
                        DeviceName.with(this).request(callback);

                        success = true;

                    } else {
                        // we'll wait for task completion
                    }
                }

            } catch (Exception ex) {
                CLogger.logUnconditionalWithPriority(TAG, Log.ERROR,
                                                     "doSetupDeviceNames -- Problem with DeviceName setup",
                                                     ex);
            }
        }
        return success;
    }

    @Keep
    private boolean doSetupLifecycleStuff() {
        boolean success = false;
        if (startupStep == 0) {
            try {
                // setDelegate precedes addObserver because a newly added observer can receive
                // catch-up lifecycle events at once, and onStart and onStop read the delegate.
                registerActivityLifecycleCallbacks(new ActivityLifecycleLogger());

                setDelegate(this);
                ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

                success = true;

            } catch (Exception ex) {
                CLogger.logUnconditionalWithPriority(TAG, Log.ERROR,
                                                     "doSetupLifecycleStuff -- " + "Problem with lifecycle setup",
                                                     ex);
            }
        }
        return success;
    }

    @Keep
    private boolean doSetupSentry() {
        boolean success = false;
        if (startupStep == 0) {
            try {
                // If this throws, sentryEnabled stays false, which keeps the uncaught handler and
                // notifyExiting away from Sentry.
                SentryHelper.setupSentry(this);

                sentryEnabled = true;

                success = true;

            } catch (Exception ex) {
                CLogger.logUnconditionalWithPriority(TAG, Log.ERROR,
                                                     "doSetupSentry -- " + "Problem with Sentry setup: ",
                                                     ex);
            }
        }
        return success;
    }

    @Keep
    private boolean doSetupUncaughtExceptionHandler() {
        boolean success = false;
        if (startupStep == 0) {
            try {
                // The previous handler is kept so uncaughtHandler can pass the crash on after
                // logging; onCreate runs this step first so that crashes in later steps are
                // caught.
                defaultUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
                success = true;

            } catch (Exception ex) {
                CLogger.logUnconditionalWithPriority(TAG, Log.ERROR,
                    "doSetupUncaughtExceptionHandler -- " + "Problem setting 'uncaught' exception handler", ex);
            }
        }
        return success;
    }

    @Keep
    private boolean doSetupUserAgent() {
        boolean success = false;

        if (startupStep == 0) {
            try {
                // Only starts the waiting thread. The user agent and device registration happen
                // later in requestDeviceId, so success here says nothing about registration.
                waitForDeviceStrings();

                success = true;

            } catch (Exception ex) {
                CLogger.logUnconditionalWithPriority(TAG, Log.ERROR,
                    "doSetupUserAgent -- " + "Problem with UserAgent setup", ex);
            }
        }
        return success;
    }

    @Keep
    private boolean doSetupV1Settings() {
        boolean success = false;
        if (startupStep == 0) {
            try {
                final PWSettingsSingleton settings = PWSettingsSingleton.getInstance();
                PWSharedSettings.loadPrefs();
                settings.clearChanges();

                success = true;

            } catch (Exception ex) {
                CLogger.logUnconditionalWithPriority(TAG, Log.ERROR,
                    "doSetupV1Settings -- " + "Problem with V1Settings setup", ex);
            }
        }
        return success;
    }

    // ***********************************************************

    public static void addTask(BackgroundTask task, TaskListener onDone) {
        // Keeps a holder for every non-null task before starting it, so removeTask can find it
        // later, and a ListenerTask is connected to onDone before execute. If execute throws, the
        // holder stays in the list. InternalError is logged as a shutdown warning and anything
        // else as an error, and neither reaches the caller.
        if (task == null) {
            CLogger.logError(TAG, "YachtTracker.addTask -- called with 'null' task. Ignoring!");
            return;
        }

        TaskHolder holder = new TaskHolder(task, onDone);
        try {
            getTasks().add(holder);

            if (task instanceof ListenerTask) {
                ((ListenerTask) task).connectToListener(onDone);
            }

            task.execute();

        } catch (InternalError ex) {
            CLogger.logUnconditionalWithPriority(TAG,
                                                 Log.WARN,
                                                 "YachtTracker.addTask -- shutting down; unable to execute task: " + task,
                                                 ex);

        } catch (Exception ex) {
            CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "YachtTracker.addTask -- problem: ", ex);
        }
    }

    // ***********************************************************

    public static void resetDeviceRequest() {
        // Leaves deviceRetriesLeft alone, so after three successful registration sends
        // requestDeviceId stops trying even after a reset.
        deviceStringsThread = null;
        deviceRequestSent = false;
    }

    protected static boolean isDeviceNameRequested() {
        return deviceNameRequested;
    }

    protected static boolean isDeviceNameRequestPending() {
        return deviceNameRequestPending;
    }

    // ***********************************************************
    private void exitApp() {
        // Subclasses can override shouldSkipExit to suppress the shutdown entirely.
        if (shouldSkipExit()) {
            return;
        }

        // The exit runs as a background task after a one-second sleep, so exitApp returns to
        // onCreate or to the lifecycle callback at once; an interrupt only shortens the wait.
        BackgroundTask<Void, Void, Void> exitTask = new BackgroundTask<Void, Void, Void>() {
            private final String taskName = this.getClass().getSimpleName();

            @Override
            public Void doInBackground(Void noArg) {
                int intervalSecs = 1;
                try {
                    Thread.sleep(intervalSecs * 1000L);

                } catch (InterruptedException iex) {
                }

                CLogger.logUnconditional("exit", Log.ERROR, "Exiting now!");
                System.exit(0);

                return null;
            }
        };

        // With a null listener the task is still added to the tracked task list.
        addTask(exitTask, null);
    }

    // ***********************************************************
    // getters
    public static Context getContext() {
        // A valid context returns without the null test; otherwise a null context is logged, and
        // the value is returned to the caller either way.
        if (!contextValid) {
            if (appContext == null) {
                CLogger.logUnconditional(TAG, Log.ERROR, "getContext -- " + "Yikes, our global application context is null! Things are likely to go badly... !!!");
            }
        }
        return appContext;
    }

    public static Activity getFrontmostActivity() {
        synchronized (frontmostLock) {
            return frontmostActivity;
        }
    }

    public static String getFrontmostName() {
        synchronized (frontmostLock) {
            // Returns the last non-null name even after a pause has cleared the activity, and
            // -null- only before any activity was stored.
            return (frontmostName == null) ? "-null-" : frontmostName;
        }
    }

    public static TrackerApp getInstance() {
        return instance;
    }

    private static ArrayList<TaskHolder> getTasks() {
        return tasks;
    }

    private boolean isUserExiting() {
        return userExiting;
    }

    public static boolean removeTask(ListenerTask task) {
        if (task == null) {
            CLogger.logError(TAG, "YachtTracker.removeTask -- called with 'null' task. Ignoring!");
            return false;
        }

        CLogger.logWarning(TAG, "YachtTracker.removeTask -- Looking to find this task: " + task.getClassname());

        // true once the task has been found in the list
        boolean success = false;
        try {
            ArrayList<TaskHolder> list = getTasks();
            // A null list is treated as empty.
            int len = (list == null) ? 0 : list.size();
            for (int i = 0; i < len; i++) {
                TaskHolder holder = list.get(i);
                // Identity match, so another instance of the same task class is not removed; only
                // the first match is removed, and the loop breaks right away, which keeps the
                // index valid.
                if (holder.task == task) {
                    success = true;
                    tasks.remove(i);
                    task.disconnectFromListener();

                    break;
                }
            }

        } catch (Exception ex) {
            CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "YachtTracker.removeTask -- problem: ", ex);

        } finally {
            // Placed in finally so the warning appears both when the task was absent and when an
            // exception cut the search short.
            if (!success) {
                CLogger.logWarning(TAG, "YachtTracker.removeTask -- Failed to find instance of this task type: " + task.getClass().getSimpleName() + " -- was it added?");
            }
        }

        return success;
    }

    private static Thread deviceStringsThread;

    private static boolean deviceRequestSent;

    /**
     * Starts at 3 in resetState and drops only when registerDevice reports success, which caps
     * successful registration sends per process at 3.
     */
    private static int deviceRetriesLeft;

    /**
     * Makes sure the user agent is set and, while no device id exists, asks the frontmost activity
     * to register the device: at most once until resetDeviceRequest, and only while retries
     * remain. It returns whether a request has been sent, and that stays true across calls. Only a
     * DataChangeListeningActivity can register the device; any other activity in front is logged,
     * and when AppUtils.isUnsupported is true it throws AppConfigException.
     */
    private static boolean requestDeviceId() {
        PWSettingsSingleton settings = PWSettingsSingleton.getInstance();
        boolean isSet = PWSettingsSingleton.hasDeviceId();
        boolean isInvalidId = !isSet;

        if (settings.isDefaultUserAgent()) {
            saveTrackerSettings();
        }

        if (isInvalidId && deviceRetriesLeft > 0) {
            if (!deviceRequestSent) {
                Activity frontActivity = getFrontmostActivity();
                // With no activity in front nothing is sent and the flag stays false; the polling
                // thread calls this once, so it does not retry.
                if (frontActivity != null) {
                    // only this activity type can register the device with the server
                    if (frontActivity instanceof DataChangeListeningActivity) {
                        DataChangeListeningActivity listeningActivity = (DataChangeListeningActivity) frontActivity;

                        // A false return leaves both the sent flag and the retry count unchanged.
                        if (listeningActivity.registerDevice()) {
                            deviceRequestSent = true;
                            deviceRetriesLeft--;
                        }

                    } else {
                        CLogger.logError(TAG, "requestDeviceId -- this activity does not know how handle device registrations");
                        if (AppUtils.isUnsupported() ) {
                            String message = "requestDeviceId -- this activity does not know how handle device registrations";
                            throw new AppConfigException(message);
                        }
                    }
                }
            }
        }

        return deviceRequestSent;
    }

    /* public members */
    public static boolean isSentryEnabled() {
        return sentryEnabled;
    }

    private void setAppExiting(boolean exiting) {
        appExiting = exiting;
    }

    // ***********************************************************
    // ---------------------------------------------------
    // LifecycleListener steps
    @Override
    public void notifyBackgrounded() {
        CLogger.logUnconditional(TAG, Log.VERBOSE, "notifyBackgrounded -- into the void");
    }

    @Override
    public void notifyExiting() {
        // Sentry is shut down before exitApp, and a failure there is logged so that the exit is
        // still scheduled.
        CLogger.logUnconditional(TAG, Log.VERBOSE, "notifyExiting -- starting...");

        try {
            SentryHelper.shutdown(isSentryEnabled());

        } catch (Exception ex) {
            CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "notifyExiting -- Problem closing down 'Sentry': ", ex);
        }

        CLogger.logUnconditional(TAG, Log.VERBOSE, "notifyExiting -- Done");

        exitApp();
    }

    @Override
    public void notifyForegrounded() {
        CLogger.logUnconditional(TAG, Log.VERBOSE, "notifyForegrounded -- back from the void");
    }

    // ---------------------------------------------------
    // Application steps
    @Override
    public void onCreate() {
        // instance is assigned before super.onCreate and the setup steps, so code they trigger can
        // already reach getInstance.
        Log.d(TAG, "onCreate -- starting...");
        instance = this;
        resetUserExiting();
        super.onCreate();

        PWSettingsSingleton settings = null;

        // Records the first failing step: 1 handler, 2 context, 3 lifecycle, 5 settings, 6 device
        // names, 7 user agent, 8 Sentry, 9 data manager. Because each step does nothing once this
        // is non-zero, a context failure sets 2, steps 3 through 9 are skipped, and the value
        // stays 2.
        startupStep = 0;

        if (!doSetupUncaughtExceptionHandler()) {
            if (startupStep == 0) {
                startupStep = 1;
            }
        }
        if (!doSetupContext()) {
            if (startupStep == 0) {
                startupStep = 2;
            }
        }

        if (!doSetupLifecycleStuff()) {
            if (startupStep == 0) {
                startupStep = 3;
            }
        }

        if (!doSetupV1Settings()) {
            if (startupStep == 0) {
                startupStep = 5;
            }
        } else {
            // settings stays null when loading failed, which later turns off the debug save check.
            settings = PWSettingsSingleton.getInstance();
        }

        if (!doSetupDeviceNames()) {
            if (startupStep == 0) {
                startupStep = 6;
            }
        }

        boolean isDebug = false;

        try {
            getContext();

            // isDebug comes from AppUtils.isUnsupported, the same test requestDeviceId uses to
            // decide whether to throw.
            isDebug = AppUtils.isUnsupported();
            CLogger.logUnconditionalInfo(TAG,"### --- YachtTracker App has started. Version Info: code="
                             + AppUtils.getVersionCode() + " ; name=" + AppUtils.getVersionName() + " ; debug-build=" + isDebug + " --- ###");

        } catch (Exception ex) {
            // A failure to log version info does not change startupStep.
            CLogger.logUnconditionalInfoWithThrowable(TAG, "ERROR: Problem displaying version info: ", ex);
        }

        if (!doSetupUserAgent()) {
            if (startupStep == 0) {
                startupStep = 7;
            }
        }

        if (!doSetupSentry()) {
            if (startupStep == 0) {
                startupStep = 8;
            }
        }

        if (!doSetupDataManager()) {
            if (startupStep == 0) {
                startupStep = 9;
            }
        }

        // In debug builds, marks the settings as needing a save and expects isDirty to report it,
        // then clears the changes and reloads the stored preferences so the check leaves nothing
        // changed. Runtime exceptions escape onCreate, and other exceptions are only logged.
        if (isDebug && settings != null) {
            // debug builds: check that the settings can in fact be saved and reloaded
            try {
                settings.markNeedsSaving();

                if (!settings.isDirty()) {
                    throw new AppCheckedException("V1 Settings should require saving, but apparently didn't change!");
                }

                settings.clearChanges();
                PWSharedSettings.loadPrefs();

            } catch (RuntimeException rex) {
                // pass this one along...
                throw rex;

            } catch (Exception ex) {
                CLogger.logUnconditionalInfoWithThrowable(TAG,
                    "Settings problem",
                    ex);
            }
        }

        // Any failed step ends the process through exitApp about a second later, and the step
        // number from above is included in the warning.
        if (startupStep != 0) {
            SentryLogger.logWarning(TAG,"TrackerApp.onCreate() -- Exiting because of one or more startup issues; index was: " + startupStep);
            exitApp();

        } else {
            CLogger.logInfo(TAG, "Startup successful!");
        }
    }

    // DefaultLifecycleObserver steps... setup in doSetupLifecycleStuff()
    @Override
    public void onStart(LifecycleOwner owner) {
        // The delegate is this app once doSetupLifecycleStuff has succeeded; before that, start
        // events are ignored.
        final LifecycleListener listener = getDelegate();
        if (listener != null) {
            listener.notifyForegrounded();
        }
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        final LifecycleListener listener = getDelegate();
        if (listener == null) {
            final String tag = "onStop";
            CLogger.logUnconditional(TAG, Log.ERROR, tag +  " -- " + "No delegate set!?");
        }

        // On exit, appExiting is set and notifyExiting shuts down Sentry and schedules
        // System.exit; otherwise the stop only counts as moving to the background.
        if (checkUserExiting()) {
            instance.setAppExiting(true);

            if (listener != null) {
                listener.notifyExiting();
            }

        } else {
            if (listener != null) {
                listener.notifyBackgrounded();

            }
        }
    }

    // ***********************************************************
    protected LifecycleListener getDelegate() {
        return delegate;
    }

    /**
     * Reinitialises the frontmost, Sentry, startup and device-request statics, setting
     * deviceRetriesLeft to 3 and clearing the delegate. The task list and the context are not
     * touched here; the constructor resets those separately.
     */
    protected void resetState() {
        frontmostActivity = null;
        frontmostSet = false;
        frontmostName = null;
        dataChangeListeningActivity = null;
        sentryEnabled = false;
        startupStep = 0;
        deviceStringsThread = null;
        deviceRequestSent = false;
        deviceRetriesLeft = 3;
        setDeviceNameRequested(false);
        setDeviceNameRequestPending(false);
        setDelegate(null);
    }

    public void resetUserExiting() {
        setUserExiting(false);
    }

    /**
     * Hook for subclasses: returning true makes exitApp return without scheduling the exit, both
     * for startup failures and for user exits.
     */
    protected boolean shouldSkipExit() {
        return false;
    }
}
