package com.evledor.task;

import android.text.TextUtils;

import com.evledor.mobile.android.setn.PWSettingsSingleton;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.tracker.TrackerConstants;

import java.net.HttpURLConnection;

/**
 * Base of the server tasks: error text, connected listener, user agent, timeouts and session id.
 */
public abstract class BaseAsyncTask extends BackgroundTask<Void, Void, BaseResult> implements ListenerTask {

    private static final String TAG = "BaseAsyncTask";

    /**
     * 15 s to connect, and 30 s of silence allowed between reads.
     */
    private static final int CONNECT_TIMEOUT_MS = 15 * 1000;
    private static final int READ_TIMEOUT_MS = 30 * 1000;

    private String mError;
    private TaskListener mListener;
    private String mUserAgent;

    @Override
    public void connectToListener(TaskListener listener) {
        mListener = listener;
    }

    @Override
    public void disconnectFromListener() {
        mListener = null;
    }

    protected TaskListener getConnectedListener() {
        return mListener;
    }

    @Override
    public String getClassname() {
        return getClass().getSimpleName();
    }

    protected String getError() {
        return mError;
    }

    protected void setError(String error) {
        mError = error;
    }

    /** Adds the message to the error text of this task. */
    protected void updateError(String error) {
        // Appends with "; ", so "timeout" then "bad data" gives "timeout; bad data". Null or empty
        // current text is replaced.
        mError = TextUtils.isEmpty(mError) ? error : (mError + "; " + error);
    }

    /** Takes the user agent of the app for the next request (sent by addSessionId). */
    protected void addUserAgent() {
        // The user agent is read when this is called, not when the request is sent.
        mUserAgent = PWSettingsSingleton.getInstance().getUserAgent();
    }

    protected void addReadTimeout(HttpURLConnection urlConnect) {
        urlConnect.setReadTimeout(READ_TIMEOUT_MS);
    }

    protected void addConnectTimeout(HttpURLConnection urlConnect) {
        urlConnect.setConnectTimeout(CONNECT_TIMEOUT_MS);
    }

    /** Adds the session headers: the user agent and, once the server has given one, the session id. */
    protected void addSessionId(HttpURLConnection urlConnect) {
        // Without an earlier addUserAgent call, this sets no User-Agent header.
        if (mUserAgent != null) {
            urlConnect.setRequestProperty(TrackerConstants.USER_AGENT, mUserAgent);
        }
        String sessionId = PWSettingsSingleton.getInstance().getSessionId();
        if (!TextUtils.isEmpty(sessionId)) {
            // The session goes as the cookie value "sessionId=<id>"; a null or empty id sends no
            // cookie.
            urlConnect.setRequestProperty(TrackerConstants.COOKIE, "sessionId=" + sessionId);
        }
    }

    protected void cleanup() {
        // Clears the user agent, so each request must take it again.
        mUserAgent = null;
    }

    @Override
    protected void onPostExecute(BaseResult result) {
        CLogger.logInfo(TAG, "onPostExecute [" + getClassname() + "] -- cleaning up");
        // Runs on the main thread after every run, even when doInBackground threw.
        cleanup();
    }
}
