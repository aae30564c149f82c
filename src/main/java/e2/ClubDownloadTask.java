package e2;

import com.evledor.task.BulkDataRequest;

import org.json.JSONArray;

/**
 * Downloads club data (the club list, or single clubs) into the DataManager.
 */
public class ClubDownloadTask extends BulkDataRequest {

    private static final String TAG = "ClubDownloadTask";

    /**
     * @param keys the DataManager keys to download
     * @param timestamps the timestamps held for those keys, 1-1 with keys
     */
    public ClubDownloadTask(JSONArray keys, JSONArray timestamps) {
        super(keys, timestamps);
    }

    @Override
    public String getClassname() {
        // Returns the fixed TAG rather than the runtime class name, so subclasses also log under
        // this name.
        return TAG;
    }
}
