/*
 * Runs continuous location tracking for a race and uploads the readings it accepts. Batches from
 * the fused location client pass through a filter (valid coordinates, non-zero accuracy, better
 * than the last accepted reading, 50 m or finer). Accepted readings are staged as Samples while
 * tracking is active and the race window is open. A single static worker thread wakes on a timer,
 * first resends any backlog kept in a file under the samples directory, then encodes the queued
 * samples and sends each as an HTTP GET, writing whatever fails back to that file. Commands arrive
 * as local broadcasts and status goes back the same way, while tracking state, rate and race times
 * persist in "TrackerPrefsFile" so a restarted service can resume.
 */
package com.evledor.tracker;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.evledor.mobile.android.setn.PWSettingsSingleton;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.mobile.android.util.FileUtils;

import app.helpers.AppIdentity;
import location.FusedClient;
import location.FusedClientFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keep stops code shrinkers from removing or renaming the class, which the system instantiates by
 * name.
 */
@Keep
public class ForegroundLocationService extends Service {

    /**
     * SMPL_TAG tags the request and response log lines in request(), and GPS_TAG tags the send
     * cycle in sendQueuedSamples and sendSampleArray.
     */
    private final static String SMPL_TAG = "Sample";
    private final static String GPS_TAG = "T-gps";

    private final static String TAG = "FgrdLocnService";
    private final static String LOCN_SERVICE_EMIT_TAG = "LYS.emit";
    private final static String LOCN_SRC = "s";

    private final static boolean DEBUGGING_SERVICE = false;

    /**
     * Desired interval given to the LocationRequest in createLocationRequest: 60000 ms, or one
     * minute.
     */
    private final static long UPDATE_INTERVAL_IN_MILLISECONDS = 60000;
    /**
     * Floor for setRate: any rate below 15 * 1000 = 15000 ms is raised to 15000 ms.
     */
    private final static int MIN_UPDATE_RATE_SECS = 15;

    /**
     * Fastest interval for the LocationRequest, 45 s. The seconds constant below holds the same
     * span for the batch grouping in onLocationResult, so a change to one must be mirrored in the
     * other.
     */
    private final static long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 45000;
    private final static int FASTEST_UPDATE_INTERVAL_IN_SECONDS = 45;

    private final static float ONE_HUNDRED_METRES = 100f;
    /**
     * TWO_MINUTES = 2 * 60000 = 120000 ms. isBetterLocation uses it as the age gap that decides a
     * comparison on time alone.
     */
    private final static int ONE_MINUTE = 1000 * 60;
    private final static int TWO_MINUTES = ONE_MINUTE * 2;
    /**
     * Despite its name, MINIMUM_ACCURACY is a 100 m limit on how much worse a newer reading's
     * accuracy radius may be and still replace the current one. See isSignificantlyLessAccurate.
     */
    private final static float MINIMUM_ACCURACY = ONE_HUNDRED_METRES;

    /**
     * The largest accuracy radius onNewLocation accepts. It also matches the upper bound of the
     * last range bucket in updateBucket, so every accepted sample lands in one of buckets 0 to 8.
     */
    private final static float ACCEPTABLE_ACCURACY = 50f;
    private final static float FIFTY_METRES = ACCEPTABLE_ACCURACY;
    private final static int TEST_SAMPLE_LIMIT = 5;

    /**
     * Id of the notification channel created in doCreate on Android O and later. makeNotification
     * builds against it.
     */
    private static final String CHANNEL_ID = "channel_01";

    /**
     * Name of the directory, under the location FileUtils.internalFile resolves, that holds the
     * backlog files of unsent samples.
     */
    private static final String SAMPLE_DIR = "samples";

    /**
     * Slots 0 to 8 count accepted accuracies in 5 m steps up to 50 m, slot 9 counts readings that
     * were not better, and slot 10 counts rejected readings. The labels string in addBuckets lists
     * the same eleven slots in this order.
     */
    private static final int NUM_BUCKETS = 11;

    /**
     * Marks a race start or end as unset. raceInProgress is false while either time holds it, and
     * onCreate uses it as the default when loading the stored times.
     */
    private static final long INVALID_RACE_TIME = -1;

    /**
     * A static lock, so every sendQueuedSamples run in the process, on the worker thread or from
     * any other caller, is serialized across the backlog file and the queue.
     */
    private static final Object SEND_LOCK = new Object();
    /**
     * Prefix for the public extra and action names. It is read once, when the class is
     * initialized.
     */
    private static final String PACKAGE_NAME = AppIdentity.getAppPackage();

    /**
     * Written to preferences in onCreate and shown in serviceSummary.
     */
    public static final int SERVICE_VERSION = 2;


    /**
     * Set by onConfigurationChanged and cleared by onBind and onRebind. onUnbind reads it so that
     * an unbind caused only by a configuration change does not promote the service to the
     * foreground.
     */
    private boolean mChangingConfiguration = false;

    /**
     * The same id is used by startForeground and by the notify call in onNewLocation, so each
     * update replaces the foreground notification in place rather than adding another.
     */
    private static final int NOTIFICATION_ID = 80877667;
    /**
     * Mirrors whether startForeground is in effect. onNewLocation refreshes the notification only
     * while it is true.
     */
    private boolean mIsForeground = false;



    /**
     * Built by createLocationRequest, with fixed intervals, and handed to the client on every
     * requestLocationUpdates.
     */
    private LocationRequest mLocationRequest;
    private FusedClient mFusedLocationClient;
    private LocationCallback mLocationCallback;

    private final long DEFAULT_UPDATE_RATE_MILLIS = 300000;
    /**
     * Sleep time of the worker thread once the first sample has been sent. It is restored from the
     * "tracking_rate" preference, defaults to 300000 ms (five minutes) and is floored at 15000 ms
     * by setRate.
     */
    private long mUpdateRateMillis = DEFAULT_UPDATE_RATE_MILLIS;

    /**
     * Also serves as the guard in setupServiceReceiver: once it is non-null the command receiver
     * is treated as already registered.
     */
    private LocationManager mLocationManager = null;
    private Handler mServiceHandler;
    /**
     * The last accepted location. It is the baseline for isBetterLocation, the source of the time
     * delta stored in the next Sample, and the text shown in the notification.
     */
    private Location mLocation;

    /**
     * Registered with the local broadcast manager in setupServiceReceiver and unregistered in
     * cleanupServiceReceiver.
     */
    private final ServiceReceiver mServiceReceiver = new ServiceReceiver();

    /**
     * Becomes null after cleanupServiceReceiver. Every broadcasting method checks for null and
     * drops its message when the manager is gone.
     */
    private LocalBroadcastManager mLocalBroadcastManager;


    private NotificationManager mNotificationManager;


    /**
     * Created and started in doCreate and quit in doDestroy. mServiceHandler runs on its looper.
     */
    private HandlerThread mHandlerThread;

    /**
     * One worker per process, because the field is static. setupWorkerThread creates a worker only
     * while this is null, and the static idle receiver reaches the worker through it to wake it.
     */
    private static Thread sWorkerThread = null;

    /**
     * Volatile because the worker loop reads it on its own thread. shutdownWorkerThread clears it
     * and then interrupts, so the loop exits after finishing its current cycle.
     */
    private volatile boolean running = true;




    /**
     * The user-level tracking state, persisted as "tracking_enabled". setTrackingEnabled assigns
     * it the value setTrackingActive returns, so it stays false when location updates could not be
     * requested.
     */
    private boolean trackingEnabled = false;

    /**
     * True only while location updates are actually requested from the fused client.
     * updateCoordinates drops every sample while it is false.
     */
    private boolean trackingActive = false;

    private String trackingId = "";
    private String deviceId = "";

    /**
     * The send queue. The worker iterates it and removes entries as they are encoded. New entries
     * arrive only through synchronizeSamples(null), which moves the staged readings across.
     */
    private final List<Sample> samples = new ArrayList<>();

    /**
     * Staging list filled from the location callback thread. It is touched only inside the
     * synchronized synchronizeSamples.
     */
    private final List<Sample> newSamples = new ArrayList<>();

    /**
     * Time in epoch ms of the last queued sample, taken from the location. It is reset to 0 when
     * tracking is disabled and shown in seconds by serviceSummary.
     */
    private long lastUpdateTime = 0;

    /**
     * Wall-clock time in ms of the last successful sample upload.
     */
    private long lastSendTime = 0;

    /**
     * Set by the setConnected broadcast. callback, alert and reportTrackingChange drop their
     * messages while it is false. reportConnectionChange and reportStatus broadcast regardless.
     */
    private boolean isConnected = false;

    /**
     * Taken from the start intent or the "user_agent" preference, and replaced from
     * PWSettingsSingleton by getUserAgent while the app is connected.
     */
    private String userAgent = null;

    /**
     * Race window in unix seconds, compared with nowSeconds. In this window 0 means "open" and -1
     * means "unset".
     */
    private long raceStartTime = INVALID_RACE_TIME;
    private long raceEndTime = INVALID_RACE_TIME;

    /**
     * Both are reset whenever setRaceTimes changes the window. sentFirstSample moves the worker
     * from the 30 s initial sleep to mUpdateRateMillis.
     */
    private long totalSentSamples = 0;
    private boolean sentFirstSample = false;

    /**
     * 1000 * 30 = 30000 ms. The worker sleeps this long between cycles until the first sample has
     * been sent.
     */
    private final long initialUpdateRate = 1000 * 30;


    /**
     * Read and written only by shouldPretendNetworkingFailed, where it carries the previous
     * outcome into the next call.
     */
    private boolean mLastRequestFailed;

    /**
     * Cleared at the start of each onNewLocation. It is set for invalid coordinates, zero accuracy
     * and too coarse accuracy, but not when a reading is only "not better". In that case
     * makeRejectString returns null and no gpsRejected callback goes out.
     */
    private String lastLocationRejectionReason = null;

    /**
     * Allocated lazily by resetBuckets when tracking becomes enabled. Until then updateBucket,
     * updateNotBetter and updateRejected do nothing.
     */
    private int[] accuracyBuckets = null;

    /**
     * Number of calls for which randBool returns true before it switches to a random result.
     */
    private int trueCount = 3;


    /**
     * Registered in setupIdleReceiver and set back to null in cleanupIdleReceiver, so the cleanup
     * runs only once.
     */
    private ServiceIdleReceiver mIdleReceiver;





    /**
     * Static because the static ServiceIdleReceiver writes it. sendSampleArray reads it only to
     * tag a failed-send status message with "IDLE".
     */
    private static boolean sIdling = false;

    /**
     * Static accessors so the static nested receiver can reach the idle flag and the worker thread
     * without an instance of the service.
     */
    private static boolean getIdling()
    {
        return sIdling;
    }

    private static void setIdling(boolean on)
    {
        sIdling = on;
    }

    private static Thread getWorkerThread()
    {
        return sWorkerThread;
    }

    /**
     * Starting the thread happens here, so the worker begins looping as soon as it is stored.
     * Passing null only clears the reference, which is how shutdownWorkerThread releases a worker
     * after joining it.
     */
    private static void setWorkerThread(Thread thread)
    {
        sWorkerThread = thread;
        if (thread != null)
        {
            thread.start();
        }
    }

    /**
     * Registered through the context for the system device-idle broadcast. When the device leaves
     * idle mode it interrupts the worker's sleep, so a send cycle runs at once instead of after
     * the rest of the sleep.
     */
    @Keep
    public static class ServiceIdleReceiver extends BroadcastReceiver {
        private final String RCVR_TAG = ServiceIdleReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent)
        {
            PowerManager pm = (PowerManager)context.getSystemService(POWER_SERVICE);
            // PowerManager.isDeviceIdleMode reports whether the device is currently in Doze.
            boolean isIdle = pm.isDeviceIdleMode();
            CLogger.logUnconditional(RCVR_TAG, Log.WARN, "Idle change; device idle? " + isIdle);
            setIdling(isIdle);
            // Only the change out of idle wakes the worker. Entering idle just records the flag.
            if (!isIdle)
            {
                Thread t = getWorkerThread();
                if (t != null)
                    t.interrupt();
            }
        }
    }

    /**
     * samples is the very array passed to sendSampleArray, with sent entries overwritten by "".
     * unsentCount includes the entry that failed and all entries after it.
     */
    private static class SendSampleResult
    {
        String[] samples = null;
        boolean anySent = false;
        int unsentCount = 0;
        public SendSampleResult(String[] samples, boolean anySent, int unsentCount) {
            this.samples = samples;
            this.anySent = anySent;
            this.unsentCount = unsentCount;
        }
    }

    /**
     * An immutable accepted reading. timeMillis is the location's epoch time in ms, accuracy is
     * the radius in metres, and the record is formatted both for upload and for the gpsAccepted
     * JSON.
     */
    static final class Sample {
        public final double latitude;
        public final double longitude;
        public final long timeMillis;
        /**
         * Milliseconds since the previous accepted reading, or -1 for the first reading after the
         * service starts.
         */
        public final long timeDeltaMillis;
        public final float accuracy;


        public Sample(double latitude, double longitude, long timeMillis, long timeDeltaMillis, float accuracy) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.timeMillis = timeMillis;
            this.timeDeltaMillis = timeDeltaMillis;
            this.accuracy = accuracy;
        }
    }




    /**
     * Key of a boolean extra placed on the service intent in makeNotification, built as the
     * package name plus ".started_from_notification".
     */
    public static final String EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME +
            ".started_from_notification";
    /**
     * Builds the ongoing notification shown while the service runs in the foreground. The text is
     * the last accepted coordinates, or "Unknown location" when there are none, and the title is
     * the current time through the location_updated string.
     */
    private Notification makeNotification() {
        Intent intent = new Intent(this, ForegroundLocationService.class);
        String text = getLocationText(mLocation);

        intent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);

        PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The notification's only action opens MainYachtActivity. FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainYachtActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String updateText = getLocationTitle();
        String actionTitle = getString(R.string.launch_action_title, ClubListManager.getTrackerTitle());
        // PRIORITY_MAX applies on versions before Android O. From Android O on, the channel
        // importance set in doCreate governs instead.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .addAction(R.drawable.ic_launcher, actionTitle, activityPendingIntent)
                .setContentText(text)
                .setContentTitle(updateText)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.drawable.ic_tracker_notification)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .build();
    }

    /**
     * startForeground and stopForeground go only through these two helpers, so mIsForeground stays
     * in step with the real foreground state.
     */
    private void doStartForeground(Notification notification) {
        startForeground(NOTIFICATION_ID, notification);
        mIsForeground = true;
    }

    public void doStopForeground(boolean removeNotification) {
        stopForeground(removeNotification);
        mIsForeground = false;
    }


    public boolean serviceIsRunningInForeground(Context context) {
        return mIsForeground;
    }


    /**
     * A binder for clients in the same process. It hands out the service instance directly, so a
     * client calls its public methods without IPC.
     */
    public class LocalBinder extends Binder {


        ForegroundLocationService getService() {
            return ForegroundLocationService.this;
        }
    }






    /**
     * Returned on every bind, so all clients share one binder.
     */
    private final IBinder mBinder = new LocalBinder();

    public ForegroundLocationService() {

    }

    /**
     * A client binding means the app is in use, so the foreground notification is removed. The
     * next unbind decides whether to promote again.
     */
    @Override
    public IBinder onBind(Intent intent) {
        CLogger.logInfo(TAG, "in onBind()");
        doStopForeground(true);
        mChangingConfiguration = false;
        return mBinder;
    }

    /**
     * Reached instead of onBind because onUnbind returns true. It applies the same demotion and
     * clears the configuration flag the same way.
     */
    @Override
    public void onRebind(Intent intent) {
        CLogger.logInfo(TAG, "in onRebind()");
        doStopForeground(true);
        mChangingConfiguration = false;
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        CLogger.logInfo(TAG, "Last client unbound from service");
        // Keep tracking alive in the foreground once the app goes away, unless it is only a configuration change
        if (!mChangingConfiguration && prefTrackingRequested()) {
            CLogger.logUnconditional(TAG, Log.VERBOSE, "Starting service as foreground service");
            doStartForeground(makeNotification());
        }
        // Returning true asks the system to call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }

    /**
     * Binding clients tear down and rebind across a configuration change. The flag set here keeps
     * the unbind that follows from promoting the service to the foreground.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mChangingConfiguration = true;
    }



    /**
     * Forwards a named JSON payload to the app as the action.callback broadcast. It is dropped
     * when the app is not marked connected or the broadcast manager has been cleared.
     */
    public void callback(String name, String json) {


        if (!this.isConnected()) {
            CLogger.logInfo(TAG, "callback -- app not connected. IGNORING ; json: " + json);
            return;
        }

        Intent intent = new Intent();
        intent.setAction("com.evledor.tracker.action.callback");
        intent.putExtra("name", name);
        intent.putExtra("json", json);
        // The manager is null once cleanupServiceReceiver has run during onDestroy.
        if (null == mLocalBroadcastManager)
        {
            CLogger.logUnconditional(TAG, Log.WARN, "callback -- broadcast manager is null. Unable to send to app!");
            return;
        }
        mLocalBroadcastManager.sendBroadcast(intent);
    }



    // Debug output hook; intentionally does nothing
    public void emit(String message) {
    }


    /**
     * Sends an alert broadcast with a title and message. Like callback, it is dropped while the
     * app is not connected.
     */
    public void alert(String title, String message) {
        if (!this.isConnected()) {
            CLogger.logWarning(TAG, "alert(1) -- app not connected. Igoring...");
            return;
        }

        Intent intent = new Intent();
        intent.setAction("com.evledor.tracker.action.alert");
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        CLogger.logInfo(TAG, "alert(1) -- title:" + title + " ; message: " + message);
        if (null == mLocalBroadcastManager) {
            CLogger.logUnconditional(TAG, Log.WARN, "alert(1) -- broadcast manager is null. Unable to send to app!");
            return;
        }
        mLocalBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Same as the two-argument alert, plus a "callback" extra for the receiving side.
     */
    public void alert(String title, String message, String callback) {
        if (!this.isConnected()) {
            CLogger.logWarning(TAG, "alert(2) -- app not connected. Igoring...");
            return;
        }

        Intent intent = new Intent();
        intent.setAction("com.evledor.tracker.action.alert");
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("callback", callback);

        if (null == mLocalBroadcastManager) {
            CLogger.logUnconditional(TAG, Log.WARN, "alert(2) -- broadcast manager is null. Unable to send to app!");
            return;
        }
        mLocalBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Tells the app whether tracking is enabled. On disable the race window is cleared first,
     * before the connection check, so the stored window is forgotten even when no app is
     * listening.
     */
    public void reportTrackingChange(final boolean enabled) {

        if (!enabled) {
            this.resetRaceTimes();
            serviceSummary();
        }

        if (!this.isConnected()) {
            CLogger.logWarning(TAG, "reportTrackingChange -- app not connected. Igoring!");
            return;
        }

        Intent intent = new Intent();
        intent.setAction("com.evledor.tracker.action.reportTrackingEnabled");
        intent.putExtra("reportTrackingEnabled.state", enabled);
        if (null == mLocalBroadcastManager) {
            CLogger.logUnconditional(TAG, Log.WARN, "reportTrackingChange -- broadcast manager is null. Unable to send to app!");
            return;
        }
        mLocalBroadcastManager.sendBroadcast(intent);
    }




    /**
     * Broadcasts even when the app is not marked connected. It includes raceInProgress so the
     * receiver learns the race state together with the connection change.
     */
    private void reportConnectionChange(final boolean connecting) {
        if (!this.isConnected())
            CLogger.logWarning(TAG, "reportConnectionChange -- app not connected. Broadcasting anyway");

        Intent intent = new Intent();
        intent.setAction("com.evledor.tracker.action.reportConnectionChange");
        intent.putExtra("reportConnectionChange.state", connecting);
        boolean inProgress = this.raceInProgress();
        intent.putExtra("reportConnectionChange.raceInProgress", inProgress);

        if (null == mLocalBroadcastManager) {
            CLogger.logUnconditional(TAG, Log.WARN, "reportConnectionChange -- broadcast manager is null. Unable to send to app!");
            return;
        }
        mLocalBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Sends a one-line status report that is broadcast even when the app is not connected.
     */
    private void reportStatus(String message) {
        if (!this.isConnected())
            CLogger.logUnconditional(TAG, Log.WARN, "reportStatus -- app not connected. Broadcasting anyway; msg: " + message);

        Intent intent = new Intent();
        intent.setAction("com.evledor.tracker.action.reportStatus");
        boolean inProgress = this.raceInProgress();
        // Seconds until the race ends. Example: end 1000120 and now 1000000 give 120.
        long timeLeft = raceEndTime - nowSeconds();

        // Example: with a race in progress, tracking active, a 300000 ms rate and 120 s left, the
        // text is "Time: [..E] ; Trk On ; Upd(s): 300 ; ends in 120 secs. ", followed by a newline
        // and the message when one is given.
        String msg = (inProgress ? "Time: [..E] ; " : "Time: []. ") +
                (trackingActive ? "Trk On ; " : "Trk Off ; ") +
                "Upd(s): " + (this.mUpdateRateMillis / 1000) + " ; " +
                (inProgress ? ("ends in " + timeLeft + " secs. ") : "") +
                ((message != null) ? ("\n" + message) : "");

        intent.putExtra("reportStatus.message", msg);

        if (null == mLocalBroadcastManager) {
            CLogger.logUnconditional(TAG, Log.WARN, "reportStatus -- broadcast manager is null. Unable to send to app!");
            return;
        }
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports service and race state through emit. Only the Status line is also written to
     * CLogger.
     */
    public void serviceSummary() {
        emit("- Service Summary -");
        emit(String.format(Locale.US, "Version: %1$s", SERVICE_VERSION));
        emit(String.format(Locale.US, "Track: %1$s", trackingId));
        emit(String.format(Locale.US, "Status: %1$s and %2$s", (trackingEnabled ? "enabled" : "disabled"), (trackingActive ? "active" : "inactive")));
        CLogger.logUnconditionalInfo(TAG, "serviceSummary -- Status: " + String.format(Locale.US, "%1$s and %2$s", (trackingEnabled ? "enabled" : "disabled"), (trackingActive ? "active" : "inactive")));
        emit(String.format(Locale.US, "Thread: %1$s", (running ? "running" : "not running")));
        emit(String.format(Locale.US, "Update: %1$d seconds", (mUpdateRateMillis / 1000)));
        emit(String.format(Locale.US, "Queued: %1$d samples", samples.size()));
        emit(String.format(Locale.US, "RecvAt: %1$d", (lastUpdateTime / 1000)));
        emit(String.format(Locale.US, "SentAt: %1$d", (lastSendTime / 1000)));
        emit(String.format(Locale.US, "Conxn:  %1$s", (isConnected ? "connected" : "not connected")));
        emit("- Race Summary -");
        emit(String.format(Locale.US, "StrtAt: %1$d", raceStartTime));
        emit(String.format(Locale.US, "Strtd?: %1$s", raceHasStarted()));
        emit(String.format(Locale.US, "EndAt:  %1$d", raceEndTime));
        long timeLeft = raceEndTime - nowSeconds();
        emit(String.format(Locale.US, "Ended?: %1$s (ends in %2$s seconds)", raceHasFinished(), timeLeft));
        emit(String.format(Locale.US, "SmplSnt: %1$d", totalSentSamples));
    }


    /**
     * A start of 0 counts as already started. Otherwise the current second must be strictly after
     * the start, which also holds for the -1 sentinel.
     */
    private boolean raceHasStarted() {
        return raceStartTime == 0 ? true : nowSeconds() > (raceStartTime - 0 );
    }


    /**
     * An end of 0 or -1 never finishes. Otherwise the race is over only once now is strictly past
     * the end, so at now == end it still counts as running.
     */
    private boolean raceHasFinished() {
        return (raceEndTime == 0 || INVALID_RACE_TIME == raceEndTime) ? false : nowSeconds() > raceEndTime;
    }

    /**
     * True when both times are set and the end has not passed. It does not consult raceHasStarted,
     * so a window whose start lies in the future still reports in progress.
     */
    private boolean raceInProgress() {
        if (INVALID_RACE_TIME == raceStartTime || INVALID_RACE_TIME == raceEndTime) {
            CLogger.logUnconditionalInfo(TAG, "raceInProgress -- one of start/end times is invalid. Returning false");
            return false;
        }
        return !raceHasFinished();
    }

    private void resetRaceTimes() {
        raceStartTime = INVALID_RACE_TIME;
        raceEndTime = INVALID_RACE_TIME;
    }

    private long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    private String nowStr() {
        return DateFormat.getDateTimeInstance().format(new Date());
    }


    /**
     * Normalizes and stores a race window given in unix seconds, then persists it and reports it
     * when it differs from the current one.
     */
    private void setRaceTimes(long raceStart, long raceFinnish)
    {
        CLogger.logUnconditionalInfo(TAG, "setRaceTimes [seconds] INIT: -- start: " + raceStart + " ; end: " + raceFinnish);
        long now = System.currentTimeMillis() / 1000;
        long rStart = raceStart;

        // A start of -1 becomes 0 and then resolves to the current second. Any other non-zero
        // start is kept as given. Because 0 resolves to "now", repeated calls with 0 usually count
        // as a change.
        if (INVALID_RACE_TIME == rStart)
        {
            rStart = 0;
        }

        if (0 != rStart)
        {
            rStart = raceStart;
        }
        else
        {
            rStart = now;
        }

        // TrackerConstants.TWO_DAYS_SEC supplies the default race length when no end is given.
        long twoDays = TrackerConstants.TWO_DAYS_SEC;

        long rEnd = raceFinnish;

        // Only 0 is replaced. Example: start 0 and end 0 at now = 1000000 give start 1000000 and
        // end 1000000 + TWO_DAYS_SEC. An end of -1 is kept, and raceInProgress then stays false.
        if ((0 == rEnd))
        {
            rEnd = rStart + twoDays;
        }

        // Only a real change persists the window and resets the sent-sample counters, which also
        // puts the worker back on its 30 s initial sleep.
        if ((raceStartTime != rStart) || (raceEndTime != rEnd)) {
            raceStartTime = rStart;
            raceEndTime = rEnd;
            saveRaceTimePrefs(rStart, rEnd);

            // These counters describe the current race only, so a new window starts them over.
            totalSentSamples = 0;
            sentFirstSample = false;

            CLogger.logUnconditionalInfo(TAG, "setRaceTimes [seconds] ADJUSTED: -- start: " + rStart + " ; end: " + rEnd);

            reportStatus("Adjusted start/end times");
        }
    }

    /**
     * Age in ms, measured on the monotonic elapsed-realtime clock, so wall-clock changes do not
     * affect it.
     */
    private long age_msec(Location loc) {
        return (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1000000;
    }

    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Decides whether candidate should replace current. The age gap is checked first, then
     * accuracy, then newness and provider.
     */
    protected boolean isBetterLocation(Location candidate, Location current) {
        if (current == null) {
            return true;
        }

        // Uses the locations' wall-clock times in ms.
        long timeDelta = candidate.getTime() - current.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;


        // Example: a candidate 3 minutes newer wins whatever its accuracy, and one 3 minutes older
        // always loses.
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // The cast truncates toward zero, so a difference of 0.5 m counts as equal accuracy,
        // neither better nor worse.
        int accuracyDelta = (int) (candidate.getAccuracy() - current.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;


        boolean isFromSameProvider = isSameProvider(candidate.getProvider(), current.getProvider());

        // Example: current 20 m and a candidate 30 s newer at 60 m from the same provider give a
        // delta of 40. The candidate is less accurate, but 40 does not exceed 100, so the third
        // clause accepts it.
        return (isMoreAccurate)
                || (isNewer && !isLessAccurate)
                || (isNewer && !isSignificantlyLessAccurate(accuracyDelta) && isFromSameProvider);
    }

    /**
     * Compares the integer delta with 100 m. Only a loss of more than 100 m counts as significant.
     */
    private boolean isSignificantlyLessAccurate(int accuracyDelta) {
        return accuracyDelta > MINIMUM_ACCURACY;
    }

    /**
     * Inclusive: 50.0 m passes and 50.1 m fails.
     */
    private boolean isAcceptableAccuracy(float accuracy) {
        return accuracy <= ACCEPTABLE_ACCURACY;
    }

    private boolean allowTestSample() {
        return false;
    }

    /**
     * Truncates to whole seconds. The batch grouping in onLocationResult therefore compares times
     * at second resolution.
     */
    private DateTime dateTimeFromLocation(Location location) {
        return DateUtils.fromUnixSeconds(location.getTime() / 1000);
    }

    /**
     * Runs one location through onNewLocation. When notify is set and the reading was rejected
     * with a recorded reason, the reason goes to the app as gpsRejected.
     */
    private boolean offerNewLocation(Location candidate, boolean notify) {
        boolean result = false;
        if (candidate != null) {
            CLogger.logUnconditional(TAG, Log.VERBOSE, "offerNewLocation -- received locn: " + candidate + " @ " + dateTimeFromLocation(candidate));
            result = this.onNewLocation(candidate);

            if (!result && notify) {
                String resultString = makeRejectString();
                if (resultString != null) {
                    callback("gpsRejected", resultString);
                }
            }
        }
        return result;
    }







    /**
     * Startup order matters. Receivers and the worker come first, then the stored state is loaded.
     * doCreate must run before setTrackingEnabled because requesting updates needs the client and
     * the request it builds. Any exception is logged and startup is reported as failed.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        boolean started = false;
        try {
            // Recorded first, so the stored version reflects this service even when a later step
            // throws.
            saveServiceVersionPref(SERVICE_VERSION);

            CLogger.logUnconditionalInfo(TAG, "onCreate -- Service: FgrdLocnService starting ; version: " + SERVICE_VERSION);
            setupServiceReceiver();
            setupIdleReceiver();
            setupWorkerThread();

            // Loaded values may be null: trackingId and userAgent have no default.
            SharedPreferences prefs = getSharedPreferences("TrackerPrefsFile", Context.MODE_PRIVATE);

            boolean enabled = prefTrackingEnabled();
            trackingId = prefs.getString("tracking_id", null);
            mUpdateRateMillis = prefs.getLong("tracking_rate", DEFAULT_UPDATE_RATE_MILLIS);
            userAgent = prefs.getString("user_agent", null);

            // The race times are reset first and then loaded, so a missing preference leaves them
            // at -1 rather than at a previous value.
            resetRaceTimes();

            raceStartTime = prefs.getLong("race_start", INVALID_RACE_TIME);
            raceEndTime = prefs.getLong("race_end", INVALID_RACE_TIME);
            // Creates the fused client, the location callback and request, the handler thread and
            // the notification channel.
            doCreate();

            // trackingEnabled starts false, so a stored true goes on to request updates and a
            // stored false returns at the equality check.
            setTrackingEnabled(enabled);
            started = true;

        } catch (Exception e){
            CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "problem in onCreate", e);
        } finally {
            if (started) {
                CLogger.logUnconditionalInfo(TAG, "onCreate -- Service: FgrdLocnService startup completed ; version: " + SERVICE_VERSION);
            } else {
                CLogger.logUnconditionalInfo(TAG, "onCreate -- Service: FgrdLocnService startup FAILED!");
            }
        }
    }

    /**
     * Handles the command broadcasts registered in setupServiceReceiver, one action per case. Any
     * exception is caught and logged, so one bad intent cannot stop the receiver.
     */
    @Keep
    final class ServiceReceiver extends BroadcastReceiver
    {
        private final String RCVR_TAG = ServiceReceiver.class.getSimpleName();

        /**
         * A null action or a missing extras bundle throws a NullPointerException, which reaches
         * the catch below. Missing individual extras read as 0, false or null.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                switch (action) {
                    case "com.evledor.tracker.action.setRate":
                        // A missing rate reads as 0, which setRate raises to 15000 ms.
                        long rate = intent.getExtras().getLong("updateRateMillis");
                        ForegroundLocationService.this.setRate(rate);
                        break;
                    case "com.evledor.tracker.action.setTrackingEnabled":
                        ForegroundLocationService.this.trackingId = intent.getExtras().getString("trackingId");
                        ForegroundLocationService.this.deviceId = intent.getExtras().getString("deviceId");
                        boolean enabled = intent.getExtras().getBoolean("trackingEnabled");
                        ForegroundLocationService.this.setTrackingEnabled(enabled);
                        break;
                    case "com.evledor.tracker.action.serviceSummary":
                        ForegroundLocationService.this.serviceSummary();
                        break;
                    case "com.evledor.tracker.action.setConnected":
                        // Only this broadcast changes isConnected. The app is treated as
                        // disconnected until it sends one.
                        boolean connected = intent.getExtras().getBoolean("setConnected.connectionState");
                        CLogger.logError(RCVR_TAG, "connectionState is: " + connected);
                        ForegroundLocationService.this.setConnected(connected);
                        break;
                    case "com.evledor.tracker.action.setRaceTimes":
                        // Missing times read as 0, which setRaceTimes turns into a window that
                        // starts now and lasts two days.
                        long start = intent.getExtras().getLong("setRaceTimes.start");
                        long end = intent.getExtras().getLong("setRaceTimes.end");
                        CLogger.logError(RCVR_TAG, "start is: " + start + " ; end is: " + end);
                        ForegroundLocationService.this.setRaceTimes(start, end);
                        break;
                    default:
                        CLogger.logError(RCVR_TAG, "Invalid Action!");
                }
            } catch (Exception e){
                CLogger.logErrorWithThrowable(RCVR_TAG, "problem in onReceive", e);
            }
        }
    }


    /**
     * The worker is stopped first, then updates, then the receivers, then the handler thread.
     * super.onDestroy runs in the finally block, so it is reached even if a step throws.
     */
    @Override
    public void onDestroy()
    {
        try {
            // Clears running, wakes the worker and waits up to one second for it to exit.
            this.shutdownWorkerThread();
            this.setTrackingActive(false);
            cleanupServiceReceiver();
            cleanupIdleReceiver();
            this.doDestroy();
        } catch (Exception e) {
            CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "problem in onDestroy", e);
        } finally {
            super.onDestroy();
            CLogger.logUnconditional(TAG, Log.VERBOSE, "onDestroy -- service dead");
        }
    }

    /**
     * Grabs the location manager, the local broadcast manager and the command filter.
     * mLocationManager doubles as the "already registered" guard.
     */
    private void setupServiceReceiver()
    {
        // Skips re-registration when the setup has already run.
        if (mLocationManager == null)
        {
            mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.evledor.tracker.action.setRate");
            filter.addAction("com.evledor.tracker.action.setTrackingEnabled");
            filter.addAction("com.evledor.tracker.action.serviceSummary");
            filter.addAction("com.evledor.tracker.action.setConnected");
            filter.addAction("com.evledor.tracker.action.setRaceTimes");


            mLocalBroadcastManager.registerReceiver(
                    mServiceReceiver, filter);
        }
    }

    /**
     * Registers through the context, not the local manager, because the idle-mode broadcast comes
     * from the system.
     */
    private void setupIdleReceiver()
    {
        IntentFilter idleFilter = new IntentFilter();
        idleFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        mIdleReceiver = new ServiceIdleReceiver();
        registerReceiver(mIdleReceiver, idleFilter);
        CLogger.logUnconditionalInfo(TAG, "setupIdleReceiver -- " + "registering idle receiver");
    }

    /**
     * Starts the process-wide worker. Each cycle sleeps, then sends the queue and counts the
     * backlog files, and it loops until running is cleared.
     */
    private void setupWorkerThread()
    {
        if (getWorkerThread() == null)
            setWorkerThread(new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // running is checked only between cycles, so a cycle already started always
                    // completes.
                    while (running)
                    {

                        try
                        {
                            // 30 s until the first sample is sent, then the configured rate.
                            // Example: with the default rate the worker waits 30 s between tries
                            // until one send succeeds, then five minutes.
                            long sleepTime = sentFirstSample ? mUpdateRateMillis : initialUpdateRate;
                            Thread.sleep(sleepTime);
                        }
                        catch (InterruptedException ignored)
                        {

                        }
                        // An interrupt from the idle receiver or from shutdown cuts the sleep
                        // short, but the send cycle still runs.
                        sendQueuedSamples();
                        dumpSamplesDirectory();
                    }

                    CLogger.logUnconditional(TAG, Log.VERBOSE, "workerThread.run -- Exiting!");
                }
            }));
    }

    /**
     * Also clears the manager reference, so later broadcasts are dropped instead of sent to an
     * unregistered manager.
     */
    private void cleanupServiceReceiver()
    {
        if (null != mLocalBroadcastManager)
        {

            mLocalBroadcastManager.unregisterReceiver(
                    mServiceReceiver);

            mLocalBroadcastManager = null;
            CLogger.logInfo(TAG, "cleanupServiceReceiver -- " + "removing web receiver");
        }
    }

    private void cleanupIdleReceiver()
    {
        if (mIdleReceiver != null)
        {
            unregisterReceiver(mIdleReceiver);
            mIdleReceiver = null;
            CLogger.logUnconditionalInfo(TAG, "cleanupIdleReceiver -- " + "unregistering idle receiver");
        }
    }

    /**
     * Clears running before interrupting, so the woken worker runs at most one more cycle and then
     * exits.
     */
    private void shutdownWorkerThread()
    {
        running = false;
        Thread t = getWorkerThread();
        if (t != null)
        {
            t.interrupt();
            try
            {
                // Waits at most one second. The reference is cleared afterwards even if the worker
                // is still finishing a send.
                t.join(1000);
            }
            catch (InterruptedException ignored)
            {
            }
            setWorkerThread(null);
        }
    }



    /**
     * Runs one upload cycle in two phases: it resends the backlog file, then moves the staged
     * readings into the queue and sends them. The in-memory queue is drained on every cycle, so
     * unsent readings survive only in the backlog file.
     */
    public void sendQueuedSamples() {
        // Holding SEND_LOCK keeps the backlog file and the queue from being changed by a second
        // cycle at the same time.
        synchronized (SEND_LOCK) {
            CLogger.logUnconditionalInfo(GPS_TAG, "sendQueuedSamples -- Starting...");
            try {
                // The backlog goes first, so older readings are retried before new ones. Its
                // result either deletes the file or rewrites it with what is still unsent.
                if (this.hasFileBasedSamples()) {
                    String[] fileSamples = readSamplesFromFile();
                    if (fileSamples != null) {
                        SendSampleResult sendResult = sendSampleArray(fileSamples);
                        processSendSampleResult(sendResult, false);
                    }
                }
                // A null argument moves the readings staged by the location callback into the
                // queue.
                this.synchronizeSamples(null);
                Iterator<Sample> iter = samples.iterator();

                // The size is taken after the staged readings are merged, so it sizes the array
                // for everything now queued.
                int sampleCount = samples.size();
                if (0 < sampleCount) {
                    CLogger.logUnconditionalInfo(GPS_TAG, "sendQueuedSamples -- samples to send: " + sampleCount);
                    int entryCount = 0;

                    // A slot stays null when its sample fails to encode. writeSamplesToFile skips
                    // null slots.
                    String samplesArray[] = new String[sampleCount];

                    while (iter.hasNext()) {
                        Sample sample = iter.next();

                        // Encoded as <unix seconds><signed lat * 1e5><signed lon * 1e5>
                        final String str = String.format(Locale.US, "%1$d%2$+08d%3$+09d", (int) (sample.timeMillis / 1000), (int) (sample.latitude * 100000), (int) (sample.longitude * 100000));
                        // Example: a timeMillis of 1234567000, latitude 12.345678 and longitude
                        // -1.5 give "1234567+1234567-00150000". The casts truncate toward zero,
                        // and the signs and zero padding keep each field the same width.
                        String encoded = null;
                        try {
                            encoded = URLEncoder.encode(str, "UTF-8");
                            // A sample leaves the queue once it is encoded, before the send. From
                            // here on the array, and the file it may be written to, is its only
                            // copy.
                            iter.remove();
                        } catch (UnsupportedEncodingException ignored) {
                        }


                        if (encoded != null) {
                            samplesArray[entryCount] = encoded;
                            ++entryCount;
                        } else {
                            CLogger.logUnconditional(GPS_TAG, Log.ERROR, "Unable to encode location");
                            emit("FAILED: " + "<br>" + "Failed to encode location");
                        }
                    }

                    // All queued readings are sent as one array. Whatever is unsent is appended to
                    // the backlog file.
                    SendSampleResult sendResult = sendSampleArray(samplesArray);
                    processSendSampleResult(sendResult, true);
                } else {
                    // Reports an empty queue so the app sees each idle cycle.
                    CLogger.logUnconditionalInfo(GPS_TAG, "sendQueuedSamples -- NO samples to send");
                    reportStatus("sqs: " + getSampleMsg(0));
                }
            }
            catch (Exception e){
                CLogger.logUnconditionalWithPriority(GPS_TAG, Log.ERROR, "sendQueuedSamples -- problem: ", e);
            }
        }
    }

    // Test helper: randomly simulates a network failure, never twice in a row and only while few samples are stored
    private boolean shouldPretendNetworkingFailed() {
        // Percentage chance from 1 to 100. A value of 3 gives a 3 in 100 chance that the call
        // reports a failure.
        final int failureLikelihood = 3;

        boolean result = AppUtils.randomInt(1, 100) <= failureLikelihood;

        if (mLastRequestFailed) {
            result = false;
        }

        // Countermanded while the backlog file already holds 3 or more readings.
        if (result) {
            if (countFileBasedSamples() >= 3) {
                result = false;
            }
        }

        // Remembers the outcome so the next call can see it.
        mLastRequestFailed = result;

        return result;
    }

    /**
     * Sends the samples one at a time, in order, and stops at the first failure. Sent slots are
     * blanked to "" so the result array still holds exactly the unsent entries.
     */
    private SendSampleResult sendSampleArray(String[] samples) {
        // An empty array returns at once with nothing sent and nothing unsent.
        if (samples.length == 0) {
            CLogger.logUnconditional(TAG, Log.ERROR, "sendSampleArray -- 'samples' is null; nothing to send!");
            return new SendSampleResult(samples, false, 0);
        }

        int samplesSentCount = 0;
        int currSendIndex = 0;
        // Example: 5 samples where the 3rd fails. Slots 0 and 1 become "", the loop stops, and the
        // result holds 2 sent and 3 unsent.
        while (currSendIndex < samples.length) {
            String currSample = samples[currSendIndex];



            // The base URL comes from the "server_base" preference. The encoded sample goes into
            // the path, and the tracking and device ids go into the query.
            String url = String.format(Locale.US, "%1$s/tk/%2$szRTA!?id=%3$s&deviceUID=%4$s", getSharedPreferences("TrackerPrefsFile", Context.MODE_PRIVATE).getString("server_base", "https://tracker.example"), currSample, trackingId, deviceId);
            // request() also sends gpsSuccess or gpsFailure to the app for each attempt.
            boolean isSent = request(url, "gpsSuccess", "gpsFailure", false);

            if (isSent) {
                emit(String.format(Locale.US, "Sent sample # %1$d", currSendIndex + 1));
                lastSendTime = System.currentTimeMillis();
                // Blanking marks the slot as sent, so writeSamplesToFile leaves it out.
                samples[currSendIndex] = "";
                ++samplesSentCount;

                ++totalSentSamples;
                sentFirstSample = true;
                reportStatus("sqs: " + getSampleMsg(samples.length) + " ; last send successful");

                ++currSendIndex;
            } else {
                // The failed entry stays in the array and counts as unsent, together with every
                // entry after it.
                emit(String.format(Locale.US, "Failed to send sample # %1$d", 1 + currSendIndex++));
                String backoffMsg = "";
                if (getIdling()) {
                    backoffMsg = " ; -- IDLE --";
                }
                String msg = "sqs: " + getSampleMsg(samples.length) + " ; last send failed" + backoffMsg;
                reportStatus(msg);
                CLogger.logUnconditional(GPS_TAG, Log.VERBOSE, msg);
                break;
            }
        }

        // Success means nothing was left unsent. The returned result carries anySent and the count
        // instead of this flag.
        int numUnsentSamples = samples.length - samplesSentCount;
        boolean result = numUnsentSamples == 0;

        // Logs the outcome and a summary only when AppUtils.isUnsupported() is true.
        if (AppUtils.isUnsupported()) {
            CLogger.logInfo(GPS_TAG, "sendSampleArray -- " + (result ? "All queued samples sent" : String.format(Locale.US, "Sent %1$d samples, %2$d samples unsent", samplesSentCount, numUnsentSamples)));
            serviceSummary();
        }

        return new SendSampleResult(samples, samplesSentCount > 0, numUnsentSamples);
    }

    /**
     * Example: 3 gives "3 samples to send", and 0 gives "No samples queued", each followed by the
     * current UTC unix time.
     */
    private String getSampleMsg(int sampleLength) {
        String haveSamples = (sampleLength > 0) ? (sampleLength + " samples to send") : "No samples queued";

        String now = " ; (UTC) " + DateUtils.unixStyleNowUTC() + " secs";
        return haveSamples + now;
    }





    /**
     * Queues an accepted reading only while tracking is active and the race is in progress. Once
     * the race end has passed, the first later reading completes the race and disables tracking.
     */
    public void updateCoordinates(Sample sample) {

        if (trackingActive) {
            // allowTestSample always returns false, so only the race window admits readings.
            boolean allowSample = raceInProgress() || allowTestSample();
            if (allowSample) {
                Locale locale = Locale.US;
                String sampleText = String.format(locale,
                        "lat=%1$s lon=%2$s acc=%3$s t(ms)=%4$s tdel(ms)=%5$s",
                        formatLat(sample.latitude),
                        formatLng(sample.longitude),
                        formatAcc(sample.accuracy),
                        formatTime(sample.timeMillis),
                        formatTime(sample.timeDeltaMillis));

                // Recorded before staging, so serviceSummary reports the time of the most recent
                // reading.
                lastUpdateTime = sample.timeMillis;

                // Staged through newSamples, because the worker may be iterating samples on its
                // own thread.
                synchronizeSamples(sample);

                CLogger.logUnconditionalInfo(GPS_TAG, String.format(locale,
                        "Adding sample %1$s", sampleText));




                reportStatus(String.format("uc: Sample added ; %1$s", this.nowStr()));
            } else {
                // Readings that arrive before a race has a window, or before it starts, fall
                // through here and are dropped without finishing anything.
                boolean finished = this.raceHasFinished();

                if (finished)
                    doCompleteRace();

            }
        } else {
            CLogger.logInfo(TAG, "updateCoordinates -- tracking not active. Ignoring sample...");
            reportStatus("uc: tracking off; (not active)");
        }

    }





    /**
     * One synchronized entry point for both sides. A non-null entry stages a reading, and null
     * moves all staged readings into the queue and empties the staging list.
     */
    public synchronized void synchronizeSamples(Sample entry) {
        if (entry != null) {
            newSamples.add(entry);
        } else {
            samples.addAll(newSamples);
            newSamples.clear();
        }
    }


    /**
     * Starts or stops location updates and returns the resulting active state. Asking for the
     * current state does nothing and returns at once.
     */
    private boolean setTrackingActive(boolean active)
    {
        // This early return keeps repeated enables from re-requesting updates and starting the
        // service again.
        if (this.trackingActive == active)
        {
            return this.trackingActive;
        }
        CLogger.logInfo(TAG, "setTrackingActive -- request change to: " + active);

        if (!active)
        {
            this.stopLocationUpdates();
            this.trackingActive = false;
        }
        else
        {
            // Active only when the request succeeded. On failure an alert tells the user tracking
            // could not be enabled.
            this.trackingActive  = this.requestLocationUpdates();
            if (this.trackingActive)
            {
                this.emit("setTrackingActive - Enabled");
            }
            else
            {
                CLogger.logInfo(TAG, "setTrackingActive -- NOT enabled");
                this.alert("Fleet Tracker", "Could not enable tracking.");
            }
        }
        this.emit("Tracking " + (this.trackingActive ? "active" : "inactive"));
        return this.trackingActive;
    }



    /**
     * Disables tracking and tells the app with a trackingFailed callback.
     */
    public void trackingFailed() {
        this.setTrackingEnabled(false);
        this.callback("trackingFailed", "");
    }

    /**
     * A race that has already ended is handled by completing it, which disables tracking and sends
     * trackingDisabled.
     */
    private void trackingFailedRaceFinished() {
        doCompleteRace();
    }


    /**
     * Shows the reason as an alert before the regular failure handling.
     */
    public void trackingFailed(String why) {
        this.alert("Fleet Tracker", why );
        this.trackingFailed();
    }

    /**
     * Set by requestLocationUpdates and stopLocationUpdates. onUnbind reads it to decide whether
     * to go to the foreground.
     */
    private boolean prefTrackingRequested(){
        SharedPreferences prefs = getSharedPreferences("TrackerPrefsFile", Context.MODE_PRIVATE);
        return prefs.getBoolean("tracking_requested", false);
    }

    private boolean prefTrackingEnabled(){
        SharedPreferences prefs = getSharedPreferences("TrackerPrefsFile", Context.MODE_PRIVATE);
        return prefs.getBoolean("tracking_enabled", false);
    }

    /**
     * Only the values "both" and "fine" count as fine location. A missing value reads as "none".
     */
    private boolean prefHasFineGPS(){
        SharedPreferences prefs = getSharedPreferences("TrackerPrefsFile", Context.MODE_PRIVATE);
        String granted = prefs.getString("gps_capabilities_granted", "none");
        return granted.equals("both") || granted.equals("fine");
    }

    /**
     * Each save writes with commit, which blocks until the value is on disk, so a restart right
     * after still sees it. It then mirrors the value into PWSettingsSingleton. A failure in the
     * mirror is only logged and does not undo the stored value.
     */
    @SuppressLint("ApplySharedPref")
    void saveRaceTimePrefs(long startTime, long endTime) {
        SharedPreferences.Editor editor = getSharedPreferences("TrackerPrefsFile", Context.MODE_PRIVATE).edit();
        editor.putLong("race_start", startTime);
        editor.putLong("race_end", endTime);
        // Blocks until written, so race times survive a kill that follows at once.
        editor.commit();
        try {
            PWSettingsSingleton settings = PWSettingsSingleton.getInstance();
            settings.setRaceStartTime(startTime, false);
            settings.setRaceEndTime(endTime, false);
        } catch (Exception e) {
            CLogger.logErrorWithThrowable(TAG, "problem in saveRaceTimePrefs", e);
        }
    }

    @SuppressLint("ApplySharedPref")
    void saveServiceVersionPref(int version) {
        SharedPreferences.Editor editor = getSharedPreferences("TrackerPrefsFile", Context.MODE_PRIVATE).edit();
        editor.putInt("service_version", version);
        editor.commit();
        try {
            PWSettingsSingleton.getInstance().setServiceVersion(version, false);
        } catch (Exception e) {
            CLogger.logErrorWithThrowable(TAG, "problem in saveServiceVersionPref", e);
        }
    }

    @SuppressLint("ApplySharedPref")
    void saveTrackingEnabledPref(boolean enabled) {
        SharedPreferences.Editor editor = getSharedPreferences("TrackerPrefsFile", Context.MODE_PRIVATE).edit();
        editor.putBoolean("tracking_enabled", enabled);
        editor.commit();
        try {
            PWSettingsSingleton.getInstance().setTrackingEnabled(enabled, false);
        } catch (Exception e) {
            CLogger.logErrorWithThrowable(TAG, "problem in saveTrackingEnabledPref", e);
        }
    }

    @SuppressLint("ApplySharedPref")
    void saveTrackingRatePref(long rateMillis) {
        SharedPreferences.Editor editor = getSharedPreferences("TrackerPrefsFile", Context.MODE_PRIVATE).edit();
        editor.putLong("tracking_rate", rateMillis);
        editor.commit();
        try {
            PWSettingsSingleton.getInstance().setTrackingRate(rateMillis, false);
        } catch (Exception e) {
            CLogger.logErrorWithThrowable(TAG, "problem in saveTrackingRatePref", e);
        }
    }

    @SuppressLint("ApplySharedPref")
    void saveTrackingRequestedPref(boolean requested) {
        SharedPreferences.Editor editor = getSharedPreferences("TrackerPrefsFile", Context.MODE_PRIVATE).edit();
        editor.putBoolean("tracking_requested", requested);
        editor.commit();
        try {
            PWSettingsSingleton.getInstance().setTrackingRequested(requested, false);
        } catch (Exception e) {
            CLogger.logErrorWithThrowable(TAG, "problem in saveTrackingRequestedPref", e);
        }
    }





    /**
     * Runs for every start request, including the startService call made in
     * requestLocationUpdates. It only refreshes the user agent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With START_STICKY the system may recreate the service after a kill and deliver a null
        // intent, which this check skips.
        if (intent != null)
        {
            try
            {
                userAgent = intent.getStringExtra("com.evledor.tracker.LocationService.userAgent");
                intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false);
            }
            catch (Exception e)
            {
                CLogger.logErrorWithThrowable(TAG, "onStartCommand -- problem getting useragent", e);
            }

        }






        // START_STICKY asks the system to restart the service after it is killed. onCreate then
        // restores tracking from preferences.
        return START_STICKY;
    }




    /**
     * Enables or disables tracking and reports the result. An enable after the race has ended
     * completes the race instead. An enable whose location request fails is turned into
     * trackingFailed.
     */
    public void setTrackingEnabled(boolean enabled) {
        // Cleared even when the state does not change, so a repeated disable still clears it.
        if (!enabled) {
            lastUpdateTime = 0;
        }

        // Example: an enable arriving after the end completes the race instead. That ends with the
        // trackingDisabled callback and never requests updates.
        if (enabled && raceHasFinished()) {
            this.trackingFailedRaceFinished();
            return;
        }

        // A repeated request returns here, so the preference, the callbacks and the buckets are
        // left alone.
        if (this.trackingEnabled == enabled) {
            return;
        }

        // Stores and persists the state that was actually reached. A failed enable therefore saves
        // false rather than the requested true.
        saveTrackingEnabledPref(this.trackingEnabled = setTrackingActive(enabled));

        // On a failed enable, trackingFailed calls back into this method with false. That call
        // returns at the equality check because the field is already false, and then
        // trackingFailed sends its callback.
        if (enabled && !trackingEnabled) {
            this.trackingFailed();
        }

        // Each successful enable starts the accuracy histogram from zero.
        if (trackingEnabled) {
            resetBuckets();
        }


        this.emit("Tracking " + (this.trackingEnabled ? "enabled" : "disabled"));

        this.reportTrackingChange(trackingEnabled);
        this.reportStatus("Tracking toggled");


    }



    /**
     * Sets the worker's sleep between send cycles once the first sample has been sent. The value
     * is floored, persisted only when it changed, and location updates are re-requested while
     * active.
     */
    void setRate(long updateRateMillis) {

        // Example: 10000 ms is raised to 15000 ms, and 15000 ms is kept.
        if(updateRateMillis < (MIN_UPDATE_RATE_SECS * 1000)) {
            CLogger.logError(TAG,"setRate -- requested update rate too frequent. Using minimum update rate (msec): " + (MIN_UPDATE_RATE_SECS * 1000));
            updateRateMillis = MIN_UPDATE_RATE_SECS * 1000;
        }

        // Compared after flooring, so 5000 against a current 15000 counts as unchanged.
        boolean synch = mUpdateRateMillis != updateRateMillis;
        mUpdateRateMillis = updateRateMillis;

        if (synch) {
            saveTrackingRatePref(updateRateMillis);
        } else {
            emit("New rate unchanged (ignoring): " + mUpdateRateMillis);
        }

        emit(String.format(Locale.US, "rate(sec): %1$d", mUpdateRateMillis / 1000));

        // Stops and re-requests location updates. The worker picks up the new rate on its next
        // sleep.
        if (synch && this.trackingActive) {
            this.setTrackingActive(false);
            this.setTrackingActive(true);
        }
    }

    /**
     * Fetches the URL and reports the outcome to the app: the success name with the response body,
     * or the failure name with an empty payload. Any exception counts as a failure.
     */
    private boolean request(String url, String success, String failure, boolean addAgent) {
        String destinationUrl = null;
        try {
            // The decoded form is used only for logging and as a check. The fetch itself uses the
            // encoded URL.
            destinationUrl = URLDecoder.decode(url,"UTF-8");
        } catch (UnsupportedEncodingException ignored) {

        }
        if (destinationUrl == null) {
            this.emit("FAILED: " + "<br>" + "Failed to decode url");
            return false;
        }

        try {
            Locale locale = Locale.US;
            CLogger.logUnconditionalInfo(SMPL_TAG, String.format(locale, "GET %1$s", destinationUrl));

            // The user agent is attached only when addAgent is set. sendSampleArray passes false.
            String serverCommunication = UrlTextFetcher.fetchText(this,
                                                                  url,
                                                                  addAgent ? getUserAgent() : null);
            // A null response counts as a failure, the same as an exception.
            if (serverCommunication != null)
            {
                CLogger.logUnconditionalInfo(SMPL_TAG, String.format(locale, "GOT %1$s", serverCommunication));
                this.callback(success, serverCommunication);
                return true;
            }
        }
        catch (Exception e)
        {
            CLogger.logUnconditionalInfo(SMPL_TAG, String.format(Locale.US, "FAILED %1$s\n%2$s", destinationUrl, e));
        }

        // Reached for a null response or an exception, so every failed attempt sends the failure
        // callback.
        this.callback(failure, "");
        return false;
    }

    /**
     * Refreshes the cached user agent from PWSettingsSingleton while the app is connected.
     * Otherwise it returns the value from the start intent or the preferences, which may be null.
     */
    private String getUserAgent() {
        if (isConnected()) {
            this.userAgent = PWSettingsSingleton.getInstance().getUserAgent();
        }
        return this.userAgent;
    }

    private boolean isConnected() {
        return this.isConnected;
    }

    /**
     * The connection change is always broadcast, even when the new state is false.
     */
    private void setConnected(boolean connected) {
        this.isConnected = connected;

        CLogger.logInfo(TAG, "Changing 'setConnected' to: " + connected);



        this.reportConnectionChange(connected);
    }


    /**
     * Example: (12.5, -3.25). Before the first accepted reading the text is "Unknown location".
     */
    private String getLocationText(Location location) {
        return location == null ? "Unknown location" :
                "(" + location.getLatitude() + ", " + location.getLongitude() + ")";
    }

    private String getLocationTitle() {
        return getString(R.string.location_updated, nowStr());
    }


    /**
     * Filters one location in order: invalid coordinates, zero accuracy, not better than the last
     * accepted reading, then accuracy coarser than 50 m. The first test that fails decides the
     * rejection. An accepted reading becomes the new baseline and is handed to updateCoordinates.
     */
    private boolean onNewLocation(Location location) {
        // Cleared for each location, so a stale reason is never reported for a reading that
        // passed.
        lastLocationRejectionReason = null;
        boolean result = false;

        try {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            // A NaN coordinate is rejected before any bucket is counted.
            if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
                lastLocationRejectionReason = "location coordinates were invalid.";
                CLogger.logUnconditional(TAG, Log.VERBOSE, "onNewLocation -- " + lastLocationRejectionReason + " Ignoring!");
                return result;
            }


            float accuracy = location.getAccuracy();

            // Zero accuracy means the provider gave no estimate. It is rejected and counted in the
            // rejected bucket.
            if (0.0f == accuracy)
            {
                this.lastLocationRejectionReason = "no accuracy given.";
                CLogger.logUnconditional(TAG, Log.VERBOSE, "onNewLocation -- " + lastLocationRejectionReason + " Ignoring!");
                updateRejected();
                return result;
            }

            // The comparison runs before the 50 m limit, so a reading that is "better" can still
            // be rejected just below. Example: current 20 m and a candidate 30 s newer at 70 m
            // pass this test, then fail the limit as "insufficient accuracy. (70.0m)".
            boolean isAcceptableLocation = isBetterLocation(location, mLocation);
            if (!isAcceptableLocation) {
                updateNotBetter();
                return result;
            }


            // A rejection here does not move mLocation, so the next reading is still compared with
            // the last accepted one.
            boolean isAcceptablePrecision = isAcceptableAccuracy(accuracy);

            if (!isAcceptablePrecision) {
                this.lastLocationRejectionReason = "insufficient accuracy. (" + accuracy + "m)";
                CLogger.logUnconditional(TAG, Log.VERBOSE, "onNewLocation -- " + lastLocationRejectionReason + " Ignoring!");
                updateRejected();
                return result;
            }

            
            // Epoch milliseconds from the location, not the device clock.
            long coord_tms = location.getTime();
            // Example: the previous accepted reading at 1000000 ms and this one at 1045000 ms give
            // 45000. The first reading after startup gets -1.
            long coord_tdel = mLocation != null ? coord_tms - mLocation.getTime() : -1;

            // Updated before updateCoordinates, so even a reading dropped outside the race window
            // becomes the next baseline.
            mLocation = location;
            Sample sample = new Sample(latitude, longitude, coord_tms, coord_tdel, accuracy);

            // May still drop the sample, or complete the race, depending on tracking and race
            // state. The method returns true either way.
            updateCoordinates(sample);

            result = true;
        }
        catch (Exception e) {
            String msg = String.format(Locale.US, "%1$s%2$s", "onNewLocation -- ", e);
            emit("[Exception] " + msg);
        }
        finally {
            // The notification is refreshed for every location offered while in the foreground,
            // accepted or not.
            if (this.serviceIsRunningInForeground(this)) {
                mNotificationManager.notify(NOTIFICATION_ID, makeNotification());
                CLogger.logUnconditionalInfo(TAG, "onNewLocation -- sent notification");
            }
        }

        return result;
    }

    /**
     * Sends the sample as JSON with the gpsAccepted callback, which also updates the accuracy
     * histogram.
     */
    private void showSampleDetail(Sample sample)
    {
        String sampleDetails = makeSampleString(sample);
        // The length check skips the "{}" fallback that makeSampleString returns after an error.
        if (sampleDetails != null && sampleDetails.length() > 2)
        {
            callback("gpsAccepted", sampleDetails);
        }
    }

    /**
     * Builds the JSON for one sample with numbers formatted as strings. It returns "{}" if
     * building fails.
     */
    private String makeSampleString(Sample sample) {
        String result = "{}";

        try {
            JSONObject json = new JSONObject();
            json.put("acc", formatAcc(sample.accuracy));
            json.put("lat", formatLat(sample.latitude));
            json.put("lon", formatLng(sample.longitude));
            json.put("tms", formatTime(sample.timeMillis));
            json.put("tdel", formatTime(sample.timeDeltaMillis));
            // This side effect counts the sample in the histogram, so each call adds one to a
            // bucket.
            addBuckets(json);
            result = json.toString();
        }
        catch (Exception e) {
            CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "makeSampleString -- problem: ", e);
        }

        return result;
    }

    /**
     * Five decimal places. The width 2 or 3 is only a minimum, so larger values are never cut.
     */
    private String formatLat(double lat) {
        return Double.isNaN(lat) ? "" : String.format(Locale.US, "%2.5f", lat);
    }

    private String formatLng(double lng) {
        return Double.isNaN(lng) ? "" : String.format(Locale.US, "%3.5f", lng);
    }

    /**
     * One decimal place. addBuckets reads this rounded string back, so a sample at 10.04 m shows
     * as "10.0" and lands in bucket 0.
     */
    private String formatAcc(float acc) {
        return Double.isNaN(acc) ? "" : String.format(Locale.US, "%3.1f", acc);
    }

    /**
     * Plain decimal ms, which keeps -1 for the first reading's delta.
     */
    private String formatTime(long coord_ms) {
        return String.format(Locale.US, "%d", coord_ms);
    }

    /**
     * Returns true for the first trueCount calls, then about half the time. 51 of the 101 values
     * from 0 to 100 are at least 50.
     */
    private boolean randBool() {
        if (trueCount > 0) {
            --trueCount;
            return true;
        }
        return randomIntBetween(0, 100) >= 50;
    }

    /**
     * Inclusive at both ends. Example: (0, 100) uses nextInt(101), giving 0 to 100.
     */
    private int randomIntBetween(int min, int max) {
        return new Random().nextInt(max - min + 1) + min;
    }

    /**
     * Allocates the histogram on first use, then zeroes every slot.
     */
    private void resetBuckets() {
        if (accuracyBuckets == null) {
            createAccuracyBuckets();
        }

        for (int ix = 0; ix < NUM_BUCKETS; ++ix) {
            accuracyBuckets[ix] = 0;
        }

        CLogger.logUnconditional(TAG, Log.INFO, "resetBuckets -- buckets cleared");
    }

    private void createAccuracyBuckets() {
        accuracyBuckets = new int[NUM_BUCKETS];
    }

    /**
     * Adds one to the 5 m range holding the accuracy, with inclusive upper bounds. Example: 12.3 m
     * goes to slot 1 and 50.0 m to slot 8.
     */
    private void updateBucket(double accuracy) {

        if (accuracyBuckets == null) {
            return;
        }

        // 0.0 is also what addBuckets passes when the JSON holds no usable accuracy, so such
        // samples are not counted.
        if (0 == accuracy) {
            return;
        }

        // Values above 50 m match no branch. onNewLocation rejects those before they can be
        // queued.
        if (accuracy <= 10) {
            ++accuracyBuckets[0];
        } else if (accuracy <= 15) {
            ++accuracyBuckets[1];
        } else if (accuracy <= 20) {
            ++accuracyBuckets[2];
        } else if (accuracy <= 25) {
            ++accuracyBuckets[3];
        } else if (accuracy <= 30) {
            ++accuracyBuckets[4];
        } else if (accuracy <= 35) {
            ++accuracyBuckets[5];
        } else if (accuracy <= 40) {
            ++accuracyBuckets[6];
        } else if (accuracy <= 45) {
            ++accuracyBuckets[7];
        } else if (accuracy <= 50) {
            ++accuracyBuckets[8];
        }
    }

    /**
     * Returns the histogram as a JSON array, or an empty array before it has been allocated.
     */
    private JSONArray getBuckets() {
        JSONArray json = new JSONArray();

        try {
            if (accuracyBuckets != null) {
                // Arrays.toString gives text such as "[1, 0, 2]", which is already valid JSON
                // array syntax.
                String bucketString = Arrays.toString(accuracyBuckets);
                json = new JSONArray(bucketString);
            }
        }
        catch (Exception e) {
            CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "getBuckets -- problem: ", e);
        }

        return json;
    }

    /**
     * Slot 9 counts readings that isBetterLocation turned down.
     */
    private void updateNotBetter() {
        if (accuracyBuckets != null) {
            ++accuracyBuckets[9];
        }
    }

    /**
     * Slot 10 counts readings rejected for zero accuracy or for accuracy coarser than 50 m.
     */
    private void updateRejected() {
        if (accuracyBuckets != null) {
            ++accuracyBuckets[10];
        }
    }

    /**
     * Counts the sample's accuracy in the histogram and attaches the histogram and its labels to
     * the JSON.
     */
    private void addBuckets(JSONObject json) {
        double accuracy = 0.0;

        try {
            // optDouble also parses numeric strings, so the formatted "acc" string reads back as a
            // number. A missing or unparseable value becomes 0.0.
            accuracy = json.optDouble("acc", 0.0);
        }
        catch (Exception e) {
            CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "addBuckets -- failed to read accuracy from sample", e);
        }

        updateBucket(accuracy);

        try {
            JSONArray buckets = getBuckets();
            json.put("buckets", buckets);

            // One label per slot, in slot order. It must change together with NUM_BUCKETS and
            // updateBucket.
            String labels = "10,15,20,25,30,35,40,45,50,not-better,rejected";
            json.put("labels", labels);
        }
        catch (Exception e) {
            CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "addBuckets -- problem: ", e);
        }
    }


    /**
     * Returns null when the last rejection recorded no reason. Callers send gpsRejected only when
     * a string comes back.
     */
    private String makeRejectString() {
        String result = null;

        if (lastLocationRejectionReason == null) {
            return result;
        }

        // Example: the reason "no accuracy given." gives { "reject": "no accuracy given." }.
        return String.format(Locale.US, "{ \"%s\": \"%s\" }", "reject", lastLocationRejectionReason);
    }


    /**
     * Makes the service a started service and asks the fused client for updates. Success requires
     * a client. The outcome is persisted as "tracking_requested".
     */
    public boolean requestLocationUpdates() {

        boolean requestingLocationUpdates = false;

        try {
            // Starting itself keeps the service alive after the last client unbinds.
            // stopLocationUpdates ends this with stopSelf.
            startService(new Intent(getApplicationContext(), ForegroundLocationService.class));
            CLogger.logUnconditionalInfo(TAG, "requestLocationUpdates -- " + " -- service started");
            if (mFusedLocationClient != null) {
                // Looper.myLooper() delivers location results on the calling thread's looper.
                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                requestingLocationUpdates = true;
            }
        } catch (SecurityException e) {
            CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "Lost 'location' permission. Could not request updates. ", e);
        } finally {
            // Persists the outcome, also when the permission check threw, so onUnbind sees whether
            // updates are running.
            saveTrackingRequestedPref(requestingLocationUpdates);
        }

        CLogger.logUnconditional(TAG, Log.WARN, "requestLocationUpdates -- Requesting location updates; success? " + requestingLocationUpdates);
        return requestingLocationUpdates;
    }

    /**
     * Removes the location callback and stops the started service. It stays alive while clients
     * are bound.
     */
    public void stopLocationUpdates() {
        boolean stopSuccessful = false;

        try {
            if ((mFusedLocationClient != null)) {
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                stopSuccessful = true;
            }
            // Ends the started state that requestLocationUpdates created. It runs even when there
            // is no client.
            stopSelf();
        } catch (SecurityException unlikely) {
            CLogger.logUnconditional(TAG, Log.ERROR, "Lost location permission. Could not stop updates. " + unlikely);
        } finally {
            // Stores true when updates could not be removed, so the preference still shows
            // tracking as requested.
            saveTrackingRequestedPref(!stopSuccessful);
        }

        CLogger.logUnconditional(TAG, Log.WARN, "stopLocationUpdates -- Stopping location updates; success? " + stopSuccessful);
    }

    /**
     * True when the samples directory holds at least one regular file, even an empty one.
     */
    private boolean hasFileBasedSamples() {
        File file = getSampleFile();
        return (file != null);
    }

    /**
     * Counts the non-empty lines in the first backlog file. It returns 0 when there is none or it
     * cannot be read.
     */
    private int countFileBasedSamples() {
        int ret = 0;

        File file = getSampleFile();

        if (file == null) {
            return ret;
        }

        boolean doDebugLogging = showFileLogs();

        String filename = "no-file";

        try {
            filename = file.getName();
            List<String> samplesInFile = new ArrayList<>();

            if (file.exists()) {
                BufferedReader bufferedReader = null;
                try {
                    FileInputStream fis = new FileInputStream(file);
                    bufferedReader = new BufferedReader(new InputStreamReader(fis));
                    String jsonString;

                    // Blank lines are skipped, matching how readSamplesFromFile reads the same
                    // file.
                    while ((jsonString = bufferedReader.readLine()) != null) {
                        if (jsonString.length() == 0) {
                            continue;
                        }

                        ++ret;

                    }
                } catch (Exception e) {
                    CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "countFileBasedSamples -- can't read samples from file", e);
                } finally {
                    FileUtils.closeQuietly(bufferedReader);
                }
            }
        } finally {
            if (doDebugLogging) {
                CLogger.logUnconditional(TAG, Log.VERBOSE, "countFileBasedSamples -- # file-based samples: " + ret + " in file: " + filename);
                CLogger.logUnconditional(TAG, Log.VERBOSE, "countFileBasedSamples -- # sample files: " + dumpSamplesDirectory() + " << Expecting 0-1");
            }
        }

        return ret;
    }

    /**
     * Decides what happens to the backlog after a send, depending on which phase sent it.
     */
    private void processSendSampleResult(SendSampleResult result, boolean fromQueue) {
        if (result == null) {
            return;
        }

        // An empty array never counts as fully sent, because anySent is false.
        boolean allSamplesSentSuccessfully = result.anySent && (result.unsentCount == 0);

        if (allSamplesSentSuccessfully) {
            // Queue phase: everything went out, so there is nothing to keep.
            if (fromQueue) {
                return;
            }
            removeSamplesFile();
        } else {
            // Backlog phase: the old file is removed and the still-unsent entries are written to a
            // new one. Queue phase: unsent entries are appended to the existing backlog.
            boolean resendAll = !fromQueue;

            writeSamplesToFile(result.samples, resendAll);
        }
    }

    /**
     * When emptyFile is set, removes the current backlog file first, so the rewritten backlog
     * holds only the entries passed in.
     */
    private boolean writeSamplesToFile(String[] samples, boolean emptyFile) {
        if (emptyFile) {
            if (showFileLogs()) {
                CLogger.logUnconditional(TAG, Log.VERBOSE, "writeSamplesToFile(2) -- About to remove current sample file");
            }
            this.removeSamplesFile();
        }

        return this.writeSamplesToFile(samples);
    }


    /**
     * Appends non-empty entries to the current backlog file, or creates a new file named by the
     * current time. It returns false for an empty array or when no file can be had.
     */
    private boolean writeSamplesToFile(String[] samples) {
        boolean result = false;

        // An array with nothing in it leaves the file system alone.
        if (samples.length == 0) {
            return result;
        }

        File file = createOrAppendSamplesFile();

        if (file == null) {
            return result;
        }

        FileOutputStream fos = null;
        PrintWriter printWriter = null;

        try {
            // Appends when the file exists, so retried backlog entries stay ahead of the newly
            // failed queue entries.
            boolean append = file.exists();
            fos = new FileOutputStream(file, append);

            printWriter = new PrintWriter(fos);
            String filename = file.getName();
            boolean doDebugLogging = showFileLogs();

            // Blank slots are entries already sent, and null slots are samples that failed to
            // encode. Both are skipped.
            for (String sample : samples) {
                if (sample == null || sample.length() == 0) {
                    continue;
                }

                printWriter.println(sample);

                if (doDebugLogging) {
                    CLogger.logUnconditional(TAG, Log.VERBOSE, "writeSamplesToFile -- wrote sample: " + sample + " ; file: " + filename);
                }
            }

            // Flushes and syncs to the storage device before closing, so a kill right after a
            // failed send does not lose the backlog.
            printWriter.flush();
            fos.getFD().sync();
            printWriter.close();
            result = true;
        } catch (Exception e) {
            CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "writeSamplesToFile -- failed writing samples", e);
        } finally {
            if (printWriter != null) {
                printWriter.close();
            }

            FileUtils.closeQuietly(fos);
        }

        return result;
    }

    /**
     * Reads the non-empty lines of the first backlog file. It returns null when there is no file
     * or no usable line, and sendQueuedSamples then skips the backlog phase.
     */
    private String[] readSamplesFromFile() {
        File file = getSampleFile();

        if (file == null) {
            return null;
        }

        ArrayList<String> samplesInFile = new ArrayList<>();
        String[] resultArray = null;


        if (file.exists()) {
            BufferedReader bufferedReader = null;

            try {
                FileInputStream fis = new FileInputStream(file);
                bufferedReader = new BufferedReader(new InputStreamReader(fis));
                String jsonString;

                boolean doServiceLogging = showFileLogs();

                while ((jsonString = bufferedReader.readLine()) != null) {
                    if (jsonString.length() == 0) {
                        continue;
                    }

                    samplesInFile.add(jsonString);

                    if (doServiceLogging) {
                        CLogger.logUnconditional(TAG, Log.VERBOSE, "readSamplesFromFile -- read sample: " + jsonString + " ; file: " + file.getName());
                    }
                }
            } catch (Exception e) {
                CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "readSamplesFromFile -- can't read samples", e);
            } finally {
                FileUtils.closeQuietly(bufferedReader);
            }
        }

        // An unreadable file yields whatever lines were read before the error.
        int arraySize = samplesInFile.size();

        if (arraySize != 0) {
            resultArray = new String[arraySize];
            samplesInFile.toArray(resultArray);
        }

        return resultArray;
    }

    /**
     * Always false, so every logging branch guarded by it stays off.
     */
    private boolean showFileLogs() {
        return false;
    }

    /**
     * Returns the existing first backlog file, or a new one named "samples/<unix seconds>". It
     * returns null when no name can be made.
     */
    private File createOrAppendSamplesFile() {
        File result = null;

        if (hasFileBasedSamples()) {
            result = getSampleFile();
        } else {
            String filename = createSampleFilename();

            if (filename == null) {
                return result;
            }

            result = FileUtils.internalFile(filename);
        }

        return result;
    }

    /**
     * Returns the first regular file in the samples directory in sorted path order, or null when
     * there is none or the directory is unavailable.
     */
    private File getSampleFile() {
        File parentDir = FileUtils.internalFile(SAMPLE_DIR);

        if (parentDir == null) {
            return null;
        }

        // Subdirectories are ignored, so only files count as backlog.
        File[] fList = parentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile();
            }
        });

        int fileCount = (fList == null) ? 0 : fList.length;

        if (fileCount == 0) {
            return null;
        }

        // File sorts by path name. With timestamp names of equal length, the first one is the
        // oldest.
        if (1 < fileCount) {
            Arrays.sort(fList);
        }

        // Only the first file is used. Later files wait until it is removed.
        File result = fList[0];

        if (showFileLogs()) {
            CLogger.logUnconditionalInfo(TAG, "getSampleFile -- file: " + result.getName());
        }

        return result;
    }

    /**
     * Ensures the samples directory exists and returns a relative name for a new backlog file.
     */
    private String createSampleFilename() {
        File parentDir = FileUtils.internalFile(SAMPLE_DIR);

        if (parentDir == null) {
            return null;
        }

        // mkdirs returns false when the directory already exists, so isDirectory covers that case.
        boolean success = parentDir.mkdirs() || parentDir.isDirectory();

        if (!success) {
            CLogger.logUnconditional(TAG, Log.ERROR, "createSampleFilename -- failed to create parent dirs; returning null");
            return null;
        }

        // Seconds resolution: two files created in the same second would get the same name.
        long timeStamp = DateUtils.unixStyleNowUTC();

        StringBuilder filename = new StringBuilder(SAMPLE_DIR);
        filename.append(File.separator);
        filename.append(timeStamp);

        if (showFileLogs()) {
            CLogger.logUnconditionalInfo(TAG, "createSampleFilename -- file: " + filename.toString());
        }

        return filename.toString();
    }

    /**
     * Counts every entry in the samples directory, files and subdirectories alike. It returns -1
     * when the directory is unavailable.
     */
    private int dumpSamplesDirectory() {
        int result = -1;

        try {
            File parentDir = FileUtils.internalFile(SAMPLE_DIR);

            if (parentDir == null) {
                return result;
            }

            // Plain listFiles here, unlike getSampleFile, so the count includes subdirectories.
            File[] fList = parentDir.listFiles();
            result = fList == null ? 0 : fList.length;

            if (result == 0) {
                if (showFileLogs()) {
                    CLogger.logUnconditional(TAG, Log.VERBOSE, "dumpSamplesDirectory -- no sample files presently");
                }

                return result;
            }

            if (1 < result) {
                Arrays.sort(fList);
            }

            boolean doDebugLogging = showFileLogs();

            if (doDebugLogging) {
                for (int ix = 0; ix < result; ++ix) {
                    File pathname = fList[ix];

                    if (pathname.isFile()) {
                        CLogger.logUnconditional(TAG, Log.VERBOSE, "dumpSamplesDirectory -- sample file #" + (ix + 1) + ": " + pathname.getName());
                    }
                }
            }
        } catch (Exception e) {
            CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "dumpSamplesDirectory -- problem: ", e);
        }

        return result;
    }

    /**
     * Deletes the first backlog file, the same file getSampleFile returns.
     */
    private void removeSamplesFile() {
        final File file = getSampleFile();

        // Called before the null check, so FileUtils.deleteRecursively may receive null when there
        // is no backlog.
        FileUtils.deleteRecursively(file);

        if (file == null) {
            return;
        }

        if (showFileLogs()) {
            CLogger.logUnconditional(TAG, Log.ERROR, "removeSamplesFile -- removed samples file; file: " + file.getName());
        }
    }


    /**
     * Persists tracking as off, disables it, which stops updates and reports the change, and tells
     * the app with trackingDisabled.
     */
    private void doCompleteRace() {
        this.saveTrackingEnabledPref(false);
        this.setTrackingEnabled(false);
        this.callback("trackingDisabled", "");
    }


    /**
     * Fixed intervals of 60 s desired and 45 s fastest at high accuracy. The worker's send rate
     * does not change them.
     */
    private void createLocationRequest() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Asks the client for its last known location and runs it through the same filter as live
     * updates. A rejection with a reason is sent as gpsRejected.
     */
    private void getLastLocation() {
        try {
            if (mFusedLocationClient == null) {
                CLogger.logUnconditional(TAG, Log.VERBOSE, "getLastLocation -- mFusedLocationClient is null. Exiting.");
                return;
            }

            Task<Location> lastLocn = mFusedLocationClient.getLastLocation();
            if (lastLocn == null) {
                CLogger.logUnconditional(TAG, Log.VERBOSE, "getLastLocation -- lastLocn is null. Exiting.");
                return;
            }

            // The listener runs later, when the task completes, not during this call.
            lastLocn.addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    if (task.isSuccessful()) {
                        if (task.getResult() != null) {
                            Location location = task.getResult();
                            // An accepted location is queued only if tracking is active and the
                            // race is in progress at that moment.
                            if (!onNewLocation(location)) {
                                String rejectString = makeRejectString();
                                if (rejectString != null) {
                                    callback("gpsRejected", rejectString);
                                }
                            }
                        }
                    } else {
                        CLogger.logUnconditional(TAG, Log.VERBOSE, "getLastLocation -- onComplete; Failed to get location.");
                    }
                }
            });
        } catch (SecurityException e) {
            CLogger.logUnconditional(TAG, Log.ERROR, "Lost location permission." + e);
        }
    }


    /**
     * Sets up location handling and the notification channel. onCreate calls it before tracking is
     * enabled.
     */
    private void doCreate() {
        this.mFusedLocationClient= FusedClientFactory.create(this);

        // Receives batches from the fused client, sorts them by time, and offers at most one
        // location per 45 s window.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                try {
                    List<Location> locations = locationResult.getLocations();
                    Location bestLocation = null;
                    int skippedLocationIntervalTooShortCount = 0;

                    // The list from the result is sorted in place.
                    if (locations.size() > 0) {
                        // Sorts oldest first by the monotonic elapsed-realtime stamp, not by
                        // wall-clock time.
                        Collections.sort(locations, new Comparator<Location>() {

                            @Override
                            public int compare(Location l1, Location l2) {

                                long value1 = l1.getElapsedRealtimeNanos();
                                long value2 = l2.getElapsedRealtimeNanos();

                                if (value1 == value2) {

                                    return 0;

                                } else if (value1 < value2) {

                                    return -1;

                                }

                                return 1;
                            }

                        });
                    }

                    // Logs each location's time in sorted order.
                    for (Location l : locations) {
                        CLogger.logUnconditional(TAG, Log.VERBOSE, "LocationCallback.onLocationResult -- sorted by time: " + DateUtils.formatDateTime(dateTimeFromLocation(l)));
                    }

                    // Keep the most accurate fix within each interval; once a later fix is far enough away, offer the kept one
                    for (Location prospectiveLocation : locations) {

                        // Null entries in the batch are skipped.
                        if (prospectiveLocation == null) {
                            continue;
                        }

                        // Zero-accuracy locations never become the kept one, so they are dropped
                        // without being counted as rejected.
                        float accuracy = prospectiveLocation.getAccuracy();
                        boolean accuracyIsValid = 0.0f != accuracy;

                        // Only locations with a non-zero accuracy estimate reach the window logic.
                        if (accuracyIsValid) {
                            if (bestLocation == null) {
                                bestLocation = prospectiveLocation;

                            } else {
                                // Example, with times in seconds: 0 s at 20 m, 30 s at 10 m, 60 s
                                // at 15 m, 100 s at 8 m. 30 s replaces 0 s for being more
                                // accurate, 60 s loses to 30 s, and at 100 s the window (30 + 45 =
                                // 75) has passed, so 30 s is offered and 100 s is kept.
                                DateTime prospectiveTimestamp = dateTimeFromLocation(prospectiveLocation);
                                // The window is measured from the kept location's time, so it
                                // moves each time a more accurate location replaces the kept one.
                                Duration timeBetweenLocations = new Duration(dateTimeFromLocation(bestLocation).plusSeconds(FASTEST_UPDATE_INTERVAL_IN_SECONDS), prospectiveTimestamp);
                                long durationMillis = timeBetweenLocations.getMillis();
                                // Strictly after the window: a location exactly 45 s after the
                                // kept one still competes within the same window.
                                if (durationMillis > 0) {
                                    boolean sent = offerNewLocation(bestLocation, false);
                                    if (sent) {
                                        ++skippedLocationIntervalTooShortCount;
                                    }
                                    bestLocation = prospectiveLocation;
                                } else {
                                    // Equal accuracy keeps the earlier location.
                                    boolean isMoreAccurate = accuracy < bestLocation.getAccuracy();
                                    if (isMoreAccurate) {
                                        bestLocation = prospectiveLocation;
                                    }
                                }
                            }
                        }
                    }

                    // The last kept location is offered after the loop. Its rejection is reported
                    // only if no earlier offer in this batch was accepted.
                    if (bestLocation != null) {
                        // The counter counts accepted offers despite its name, so any earlier
                        // acceptance suppresses the final gpsRejected.
                        offerNewLocation(bestLocation, skippedLocationIntervalTooShortCount == 0);
                    }
                } catch (Exception e) {
                    CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "problem in LocationCallback.onLocationResult -- ", e);
                }
            }
        };

        // The request must exist before requestLocationUpdates runs, which onCreate does after
        // this method returns.
        createLocationRequest();
        getLastLocation();

        // Named with the service tag. doDestroy quits it.
        mHandlerThread = new HandlerThread(TAG);

        mHandlerThread.start();

        // A handler on the background thread's looper. doDestroy clears its pending callbacks.
        mServiceHandler = new Handler(mHandlerThread.getLooper());

        // Kept for refreshing the notification in onNewLocation.
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. Without the channel, a notification
        // built for CHANNEL_ID is not shown on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = ClubListManager.getTrackerName();

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);




            mNotificationManager.createNotificationChannel(mChannel);
        }
    }


    /**
     * Drops the handler's pending work and stops its thread. Both returns guard the case where
     * doCreate did not get far enough to create them.
     */
    private void doDestroy() {

        if (mServiceHandler == null) {
            return;
        }

        // A null token removes every pending callback and message.
        mServiceHandler.removeCallbacksAndMessages(null);

        if (mHandlerThread == null) {
            return;
        }

        mHandlerThread.quit();
    }





    /**
     * Public, package-prefixed names for a broadcast action and a location extra.
     */
    public static final String ACTION_BROADCAST = PACKAGE_NAME + ".broadcast";

    public static final String EXTRA_LOCATION = PACKAGE_NAME + ".location";

}
