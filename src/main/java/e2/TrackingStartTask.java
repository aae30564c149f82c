package e2;

import android.text.TextUtils;

import com.evledor.mobile.android.setn.PWSettingsSingleton;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.task.ResponseCodes;
import com.evledor.task.ServerRequestAsyncTask;
import com.evledor.task.ServerRequestResult;
import com.evledor.task.TaskListener;
import com.evledor.tracker.ClubListManager;
import com.evledor.tracker.TrackerConstants;

import java.net.URLEncoder;

/**
 * Starts tracking: sends "trackingId:clubId,raceId,divId:name" (ClubListManager.getUserInfoString()) and stores
 * the tracking id the server answers with.
 */
public class TrackingStartTask extends ServerRequestAsyncTask {

    private static final String TAG = "TrackingStartTask";

    private boolean mStarted;
    private boolean mInvalidId;

    @Override
    protected String getUrl(boolean useBaseFlag) throws Exception {
        String userInfo = ClubListManager.getUserInfoString();
        if (userInfo == null) {
            return null;    // club, race or division not set
        }
        // The info string holds ':' and ',' separators and the user's name, so it is URL-encoded
        // before being appended to the URL.
        return AppUtils.buildUrl(TrackerConstants.SET_CLUBS_URL + URLEncoder.encode(userInfo, TrackerConstants.UTF8), useBaseFlag);
    }

    /** Stores the tracking id from the server's reply, keeping the previous one if the new one is not valid. */
    @Override
    protected void processData(ServerRequestResult serverResult) {
        PWSettingsSingleton settings = PWSettingsSingleton.getInstance();
        // The previous id is kept so that a reply with a bad id leaves the stored id in place
        // rather than clearing it.
        String previousId = settings.getTrackingId();
        // optString gives null when the reply has no tracking id key.
        settings.setTrackingId(serverResult.getDataObject().optString(TrackerConstants.JSON_TRACKING_ID, null));
        if (PWSettingsSingleton.isTrackingIdValid()) {
            // Prefs are written only on the valid path, so a rejected id is never persisted.
            PWSharedSettings.savePrefs();
            mStarted = true;
            CLogger.logInfo(TAG, "processData -- tracking id: " + settings.getTrackingId());
        } else {
            settings.setTrackingId(previousId);
            mInvalidId = true;
        }
    }

    @Override
    protected void reportAnyError() {
        TaskListener listener = getConnectedListener();
        // Once tracking has started nothing is reported. Without a listener there is no one to
        // tell.
        if (!mStarted && (listener != null)) {
            String errMsg = (getResult() == null) ? null : getResult().getErrorText();
            // A rejected id takes precedence over any error text the server sent.
            if (mInvalidId) {
                errMsg = TrackerConstants.ERROR_INVALID_TRACKING_ID;
            } else if (TextUtils.isEmpty(errMsg)) {
                // a good response without a tracking id: the expected data is missing
                errMsg = getErrorMessageFromResponseCode(ResponseCodes.isGoodResponseCode(mResponseCode) ? -3 : mResponseCode);
            }
            listener.notifyError(this, errMsg);
        }
    }
}
