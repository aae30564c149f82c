package com.evledor.task;

import org.json.JSONObject;

/**
 * Result of a server request: the HTTP response code and the parsed JSON reply
 * ({"status": "OK"|"FAILED", "error": text, "needsLogin": bool, "data": {...}}).
 */
public class ServerRequestResult extends BaseResult {

    protected JSONObject mData;
    private boolean mNeedsLogin;
    private int mResponseCode = -1;   // no response yet
    private String mStatus;
    private String mErrorText;
    private JSONObject mDataObject;

    public ServerRequestResult(boolean needsLogin, JSONObject data) {
        mNeedsLogin = needsLogin;
        mData = data;
    }

    public void setData(JSONObject data) {
        mData = data;
    }

    /**
     * Reads the status, error text and data object of the reply.
     * @return true if the reply holds a status
     */
    public boolean parse() {
        if (mData == null) {
            return false;
        }
        // The null fallback keeps a missing key null, so a reply without "status" fails to parse.
        mStatus = mData.optString("status", null);
        mErrorText = mData.optString("error", null);
        // Null when absent or not an object, which hasData then reports as false.
        mDataObject = mData.optJSONObject("data");
        return (mStatus != null);
    }

    public boolean getNeedsLogin() {
        return mNeedsLogin;
    }

    public void setNeedsLogin(boolean needsLogin) {
        mNeedsLogin = needsLogin;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    public boolean hasData() {
        return (mDataObject != null);
    }

    public JSONObject getDataObject() {
        return mDataObject;
    }

    /** @return the server's error text of a "FAILED" reply, or null */
    public String getErrorText() {
        // Error text is given only for a "FAILED" status; an "OK" reply with an error field gives
        // null.
        return "FAILED".equals(mStatus) ? mErrorText : null;
    }

    /**
     * @param loginAllowed whether the task can process a login
     * @return true when the server asks for a login
     */
    public boolean serverRequestsLogin(boolean loginAllowed) {
        // Both must hold: a login request is ignored when the task cannot process a login.
        return loginAllowed && mNeedsLogin;
    }
}
