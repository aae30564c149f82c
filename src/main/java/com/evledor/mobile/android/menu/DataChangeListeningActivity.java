package com.evledor.mobile.android.menu;

import com.evledor.mobile.android.pref.mgr.DataManager;
import com.evledor.mobile.android.setn.PWSettingsSingleton;
import com.evledor.mobile.android.util.AppRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.task.BackgroundTask;
import com.evledor.task.TaskListener;
import com.evledor.tracker.ClubListManager;
import com.evledor.tracker.TrackerApp;
import com.evledor.tracker.TrackerFragmentActivityBase;

import e2.ClubDownloadTask;
import e2.RegisterTask;
import e2.TrackingStartTask;

import org.json.JSONArray;

/**
 * Base for activities that queue background tasks with themselves as the listener. The error flag
 * is static, so one subclass's failure is seen by all.
 */
@SuppressWarnings("HardCodedStringLiteral")
public abstract class DataChangeListeningActivity extends TrackerFragmentActivityBase implements TaskListener {

    private static final String TAG = "DataChangeListeningActivity";
    private static boolean      mErrorNotified;
    private static final Object mRegistrationLock = new Object();

    public DataChangeListeningActivity() {}


    /**
     * Read-and-clear: after it returns true, further calls return false until the next
     * notifyError.
     */
    public static boolean errorOccurred() {
        boolean error = mErrorNotified;
        setErrorNotified(false);
        return error;
    }

    private static void setErrorNotified(boolean error) {
        mErrorNotified = error;
    }


    /**
     * Subclasses that receive rate changes must override this; the base version always throws.
     */
    public void applyRateChange() {
        throw new AppRuntimeException("applyRateChange -- Override and implement me");
    }


    // TaskListener implementation
    @Override
    public void notifyError(BackgroundTask task, String errMsg) {
        setErrorNotified(true);

        StringBuilder msg = new StringBuilder();
        msg.append(getClassname()).append(".notifyError() -- async task '")
                .append(task.getClass().getSimpleName()).append("'' failed: ").append(errMsg);
        CLogger.logError(TAG, msg.toString());
    }

    // TaskListener implementation
    @Override
    public void notifyUpdated() {
        CLogger.logWarning(TAG, getClassname() + ".notifyUpdated() -- are updates are being ignored?");
    }

    // TaskListener implementation
    @Override
    public void notifyUpdatesComplete(BackgroundTask task) {
        String taskClass = task.getClass().getSimpleName();
        StringBuilder msg = new StringBuilder(getClassname()).append(" -- data updates completed for ").append(taskClass).append(". Do something useful ;-)");
    }


    /**
     * Registers the device. This activity should implement TaskListener.
     *
     * @return true if a registration has already been requested or if one was
     *         requested using this call.
     */
    public boolean registerDevice() {
        boolean registrationRequested = false;

        // The lock is static, so calls from any instance are serialized while the device id state
        // is checked and a task is queued.
        synchronized (mRegistrationLock) {

            try {
                // get state
                final PWSettingsSingleton.DeviceIdState deviceIdState = PWSettingsSingleton.getInstance().getDeviceIdState();

                boolean registrationPresent = deviceIdState.validState();
                final boolean registrationError = deviceIdState.isError();

                // No new task is queued in this case. It returns true only while a request is in
                // progress; an already completed registration returns false.
                if (registrationPresent && !registrationError) {
                    // already registered, or registration in progress...
                    boolean requested = deviceIdState.isRequested();

                    StringBuilder msg = new StringBuilder();
                    msg.append("registerDevice -- ");
                    msg.append(requested ? "registration in progress" : "already registered");
                    msg.append(". Skipping...");

                    registrationRequested = requested;
                }
                else {
                    // make request of the communication module
                    RegisterTask task = new RegisterTask();
                    TrackerApp.addTask(task, this);

                    // a registration has now been requested
                    registrationRequested = true;
                }

            }
            catch (Exception e) {
                // Exceptions are logged and swallowed. If one is thrown before the task is added,
                // the method returns false.
                CLogger.logErrorWithThrowable(TAG, "problem in registerDevice", e); //NON-NLS
            }

        }

        return registrationRequested;
    }

    /**
     * Requests the server club list JSON and cause it to be installed/updated.
     *
     * This method returns immediately and the JSON update will be made async. The calling activity should implement TaskListener to receive notification of
     * completion and/or errors.
     */
    public void requestClubListData() {
        try {

            final String clubListKey = ClubListManager.getClubListKey();
            // The key and its timestamp go in parallel one-element arrays, so index 0 of each must
            // describe the same item.
            JSONArray dataItemsToSend = new JSONArray().put(clubListKey);

            long lastCheckedMillis = DataManager.getTimestamp(clubListKey);

            JSONArray lastCheckedArr = new JSONArray().put(lastCheckedMillis);

            ClubDownloadTask task = new ClubDownloadTask(dataItemsToSend, lastCheckedArr);
            TrackerApp.addTask(task, this);
        }
        catch (Exception e) {
            CLogger.logErrorWithThrowable(TAG, "problem in requestClubListData", e);//NON-NLS
        }
    }


    /**
     * Requests the server JSON for the specified club. The club ID is use to look up an associated data item key.
     *
     * This method returns immediately and the JSON update will be made async. The calling activity should implement TaskListener to receive notification of
     * completion and/or errors.
     */
    public void requestSingleClubData(int clubId) {
        try {
            // The per-club key is derived from the id, e.g. 42 gives "Club-42". The timestamp
            // below is looked up under the same key.
            String clubKey = "Club-" + clubId;
            JSONArray dataItemsToSend = new JSONArray().put(clubKey);

            long lastCheckedMillis = DataManager.getTimestamp(clubKey);

            JSONArray lastCheckedArr = new JSONArray().put(lastCheckedMillis);

            ClubDownloadTask task = new ClubDownloadTask(dataItemsToSend, lastCheckedArr);

            TrackerApp.addTask(task, this);
        }
        catch (Exception e) {
            CLogger.logErrorWithThrowable(TAG, "problem in requestSingleClubData", e);//NON-NLS
        }
    }


    /**
     * Instigate a request for tracking start.
     *
     * This method returns immediately and the JSON update will be made async. The calling activity should implement TaskListener to receive notification of
     * completion and/or errors.
     */
    public void requestTrackingStart() {
        try {
            TrackingStartTask task = new TrackingStartTask();

            TrackerApp.addTask(task, this);
        }
        catch (Exception e) {
            CLogger.logErrorWithThrowable(TAG, "problem in startTracking", e);//NON-NLS
        }
    }
}
