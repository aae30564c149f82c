package e2;

import android.text.TextUtils;

import com.evledor.mobile.android.setn.PWSettingsSingleton;
import com.evledor.mobile.android.setn.PWSettingsSingleton.DeviceIdState;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.task.ResponseCodes;
import com.evledor.task.ServerRequestAsyncTask;
import com.evledor.task.ServerRequestResult;
import com.evledor.task.TaskListener;
import com.evledor.tracker.TrackerApp;
import com.evledor.tracker.TrackerConstants;

/**
 * Registers the device with the server, which answers with a new device id ("pwid...").
 * The device id state is REQUESTED while under way, then REGISTERED or ERROR; the settings are saved
 * on the main thread, where the other saves happen.
 */
public class RegisterTask extends ServerRequestAsyncTask {

    private static final String TAG = "RegisterTask";

    private String mDeviceId;

    public RegisterTask() {
        // Set in the constructor, so the state reads REQUESTED from creation, before execute runs.
        PWSettingsSingleton.getInstance().setDeviceIdState(DeviceIdState.REQUESTED);
    }

    @Override
    protected String getUrl(boolean useBaseFlag) {
        return AppUtils.buildUrl(TrackerConstants.DEVICE_REGISTRATION_URL, useBaseFlag);
    }

    /** Stores the device id from the server's reply. */
    @Override
    protected void processData(ServerRequestResult serverResult) {
        // A missing or invalid id leaves mDeviceId null, which later counts as a failed
        // registration.
        String deviceId = serverResult.getDataObject().optString("deviceId", null);
        if (PWSettingsSingleton.isValidId(deviceId)) {
            mDeviceId = deviceId;    // the settings take it on the main thread, in completeForSubclass()
            CLogger.logInfo(TAG, "processData -- registered as: " + deviceId);
        }
    }

    @Override
    protected void reportAnyError() {
        TaskListener listener = getConnectedListener();
        // Reports only a failed registration, and only while a listener is connected.
        if ((mDeviceId == null) && (listener != null)) {
            String errMsg = (getResult() == null) ? null : getResult().getErrorText();
            if (TextUtils.isEmpty(errMsg)) {
                // a good response without a device id: the expected data is missing
                errMsg = getErrorMessageFromResponseCode(ResponseCodes.isGoodResponseCode(mResponseCode) ? -3 : mResponseCode);
            }
            listener.notifyError(this, errMsg);
        }
    }

    @Override
    protected void completeForSubclass() {
        // Both outcomes save the prefs; this runs on the main thread.
        if (mDeviceId == null) {
            PWSettingsSingleton.getInstance().setDeviceIdState(DeviceIdState.ERROR);
            PWSharedSettings.savePrefs();
        }
        else {
            PWSettingsSingleton settings = PWSettingsSingleton.getInstance();
            // The id is stored before the state becomes REGISTERED, so the next save holds both.
            settings.setDeviceId(mDeviceId);
            settings.setDeviceIdState(DeviceIdState.REGISTERED);
            TrackerApp.saveTrackerSettings();    // the user agent now carries the device id
            PWSharedSettings.savePrefs();
        }
    }
}
