package com.evledor.task;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result of one bulk data request: the data, the server's timestamps ("dataT") and, for a chunked reply,
 * the keys still to be fetched ("remaining").
 */
public class BulkRequestResult extends ServerRequestResult {

    private String mRequestJson;

    public BulkRequestResult(boolean needsLogin, JSONObject data) {
        super(needsLogin, data);
    }

    public JSONObject getTimestamps() {
        return (mData == null) ? null : mData.optJSONObject("dataT");
    }

    public JSONArray getMissingKeys() {
        return (mData == null) ? null : mData.optJSONArray("remaining");
    }

    public boolean isChunked() {
        JSONArray missing = getMissingKeys();
        // An empty "remaining" array counts as not chunked; only one or more keys left means
        // another request.
        return (missing != null) && (missing.length() > 0);
    }

    public void setRequestJson(String json) {
        mRequestJson = json;
    }

    /**
     * Before a response is set the code is -1, which counts as an error.
     */
    public boolean errorReported() {
        return !ResponseCodes.isGoodResponseCode(getResponseCode());
    }

    public void cleanup() {
        // Drops the reply and the request text; the getters then return null.
        mData = null;
        mRequestJson = null;
    }
}
