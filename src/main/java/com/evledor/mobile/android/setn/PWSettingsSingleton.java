/*
 * Holds process-wide app settings in static fields behind one instance built when the class loads,
 * and tracks which settings changed so other code can persist them. Each setter compares the new
 * value with the stored one. On a real change it stores the value, adds the setter's name to the
 * change list at most once and sets the dirty flag. The two-argument forms called with mark false
 * store the value without recording it. Getters take a check flag: the no-argument forms pass
 * checkState, which starts true, so they throw RaceTimesException until disable() is called, while
 * check=false reads always succeed. After saving, callers read getChanges() and clear it, or call
 * reset(), which also drops the dirty and refresh-pending flags.
 */
package com.evledor.mobile.android.setn;

import android.content.Context;
import android.text.TextUtils;

import errors.RaceTimesException;

import com.evledor.mobile.android.util.AppConfigException;
import com.evledor.mobile.android.util.CLogger;

import app.helpers.UserAgentHelper;

import java.util.ArrayList;
import java.util.Objects;

/**
 * CLASS: PWSettingsSingleton
 *
 * This class is used to programmatically access global settings such as sessionId.
 * A single instance is created per process; call it as shown:
 *
 *          PWSettingsSingleton.getInstance().setSessionId( null );
 *
 * Note this class doesn't actually persist any of the information it is storing so
 * it is up to "other code" to deal with persistence and call the getters/setters
 * for you.
 *
 * Getters called with check == true throw an exception while isEnabled() returns
 * true; disable() lifts this.
 */

public class PWSettingsSingleton extends PWSettingsDefaults {

    private static final String TAG = "PWSettingsSingleton";
    /**
     * Suffix that logUnchanged appends to a setter's name when a call leaves the value as it was.
     */
    private static final String NOT_DIFFERENT = " -- New value matches previous value!";

    /**
     * Registration state of the device id, stored elsewhere as an int code; each code equals the
     * constant's declaration position, which valueOf(int) relies on.
     */
    public enum DeviceIdState {
        INVALID(0),     // initial state
        REQUESTED(1),   // deviceId has been requested
        ERROR(2),       // error occurred during deviceId retrieval
        REGISTERED(3);  // deviceId has been registered

        public final int mCode;
        DeviceIdState(int code) { mCode = code; }
        public boolean isError() { return (mCode == ERROR.mCode); }
        public boolean isRequested() { return (mCode == REQUESTED.mCode); }
        /**
         * True for REQUESTED, ERROR and REGISTERED alike, since only INVALID has code 0, so an
         * ERROR state still counts as valid here.
         */
        public boolean validState() { return (mCode > 0); }

        /**
         * Maps a stored code back to a constant by indexing values(), so code 3 gives REGISTERED;
         * anything outside 0..3, such as -1 or 7, falls back to INVALID instead of throwing. This
         * overloads the enum's built-in valueOf(String).
         */
        public static DeviceIdState valueOf(int code) {
            DeviceIdState[] values = DeviceIdState.values();
            if ((code < 0) || (code >= values.length)) {
                return INVALID;
            }
            return (values[code]);
        }
    }

    // =====================
    // == SHARED SETTINGS ==
    // ===================

    public static final String UNSAVED_MARKER = "#";
    /**
     * These markers change how some names appear in the change list: setSessionId is recorded as
     * *setSessionId* and markNeedsSaving as (setDirtyNeedsSavingFlag), so they differ in form from
     * plain setter names.
     */
    public static final String IMPLICIT_MARKER = "*";
    public static final String CHAINED_MARKER= "(";

    public static final String PREF_TRIAL_END_TIME = "trialPeriodEnd";
    public static final long PREF_TRIAL_END_TIME_DEFAULT = 0L;

    public static final String PREF_CURRENT_NAME = "name";
    public static final String PREF_CURRENT_NAME_DEFAULT = "";

    public static final String PREF_USER_ID = "user_id";
    public static final String PREF_USER_ID_DEFAULT = "BOGUS USER ID";

    public static final String PREF_USER_AGENT_NEW = "";
    public static final String PREF_USER_AGENT = "user_agent";
    /**
     * setUserAgent swaps null or this literal for a string built by UserAgentHelper before storing
     * it. getUserAgent warns while this value is still stored, which is the case from construction
     * until setUserAgent first runs.
     */
    public static final String PREF_USER_AGENT_DEFAULT = "ANDR_TRK"; // will create dynamically later

    public static final String PREF_TRACKING_ID = "tracking_id";
    public static final String PREF_TRACKING_ID_NEW = "new";
    /**
     * The "new" placeholder counts as no id: isTrackingIdValid rejects it, and getTrackingId
     * writes it back when the id is empty.
     */
    public static final String PREF_TRACKING_ID_DEFAULT = PREF_TRACKING_ID_NEW;

    public static final String PREF_DEVICE_ID_NEW = "new";
    public static final String PREF_DEVICE_ID = "device_id";
    /**
     * The same "new" placeholder; isValidId and hasDeviceId reject it, and setDeviceId(null)
     * stores it.
     */
    public static final String PREF_DEVICE_ID_DEFAULT = PREF_DEVICE_ID_NEW;

    public static final String PREF_DEVICE_FRIENDLYNAME = "device_friendlyname";
    public static final String PREF_DEVICE_FRIENDLYNAME_DEFAULT = "";

    public static final String PREF_DEVICE_ID_STATE = "device_id_state";
    public static final int PREF_DEVICE_ID_STATE_DEFAULT = DeviceIdState.INVALID.mCode;

    public static final String PREF_RACE_START = "race_start";
    /**
     * The constructor starts raceStartTime at this -1 invalid value but raceEndTime at the 0
     * default; clearRaceTimes sets both to -1.
     */
    public static final long PREF_RACE_START_INVALID = -1L;
    public static final long PREF_RACE_START_DEFAULT = 0L;

    public static final String PREF_RACE_END = "race_end";
    public static final long PREF_RACE_END_INVALID = -1L;
    public static final long PREF_RACE_END_DEFAULT = 0L;

    public static final String PREF_RACE_ID = "race_id";
    public static final int PREF_RACE_ID_DEFAULT = -1;


    public static final String PREF_SESSION_ID = "session_id";
    public static final String PREF_SESSION_ID_DEFAULT = "";

    public static final String PREF_GPS_CAPABILITES = "gps_capabilities_granted";
    public static final String PREF_GPS_CAPABILITES_DEFAULT = "none";
    public static final String PREF_GPS_CAPABILITIES_BOTH = "both";
    public static final String PREF_GPS_CAPABILITIES_NONE = "none";
    public static final String PREF_GPS_CAPABILITIES_COARSE = "coarse";
    public static final String PREF_GPS_CAPABILITIES_FINE = "fine";

    public static final String PREF_CLUB_ID = "club_id";
    /**
     * Only -2 makes isClubIdValid false, so the -1 private-mode id below counts as a valid club.
     */
    public static final int PREF_CLUB_ID_DEFAULT = -2;

    public static final int PREF_CLUB_PRIVATE_ID = -1;  // the magic club id for 'private' mode of operation

    public static final String PREF_DIV_ID = "div_id";
    public static final int PREF_DIV_ID_DEFAULT = -1;

    public static final String PREF_TRACKING_TEXT = "tracking_text";
    public static final String PREF_TRACKING_TEXT_DEFAULT = "... Please wait ...";

    public static final String PREF_SERVICE_VERSION = "service_version";
    public static final int PREF_SERVICE_VERSION_DEFAULT = 0;

    public static final String PREF_TRACKING_REQUESTED = "tracking_requested";
    public static final boolean PREF_TRACKING_REQUESTED_DEFAULT = false;

    public static final String PREF_LIVE_SITE = "live";
    public static final boolean PREF_LIVE_SITE_DEFAULT = true;

    public static final String PREF_EXPIRY_ALLOWED = "expiry_allowed";
    public static final boolean PREF_EXPIRY_ALLOWED_DEFAULT = true;

    public static final String PREF_TRACKING_ENABLED = "tracking_enabled";
    public static final boolean PREF_TRACKING_ENABLED_DEFAULT = false;

    public static final String PREF_BILLING_STATE = "billing_state";
    public static final String PREF_MARKET_AVAILABLE = "market_available";
    public static final boolean PREF_MARKET_AVAILABLE_DEFAULT = false;

    public static final String PREF_PURCHASE_JSON = "purchase_json";
    public static final String PREF_PURCHASE_JSON_DEFAULT = "{}";       // empty JSON string

    public static final String PREF_PURCHASE_TIME = "purchase_time";
    public static final long PREF_PURCHASE_TIME_MISSING = -1L;
    public static final long PREF_PURCHASE_TIME_DEFAULT = 0L;

    public static final String PREF_SUBSCRIPTION_EXPIRY = "subscription_expiry";
    public static final long PREF_SUBSCRIPTION_EXPIRY_EXPIRED = -1L;
    public static final long PREF_SUBSCRIPTION_EXPIRY_DEFAULT = 0L;

    public static final String PREF_TRACKING_RATE = "tracking_rate";
    /**
     * 300 * 1000 = 300000 ms. The constructor does not apply this value, so trackingRate stays 0
     * until a setter runs.
     */
    public static final long PREF_TRACKING_RATE_DEFAULT = 300L * 1000L; // 5 minutes in milliseconds

    public static final String PREF_BILLING_LAST_CHECKED = "billing_checked";
    public static final long PREF_BILLING_LAST_CHECKED_DEFAULT = 0L;


    // ==================
    // == HOLDING TANK ==
    // ================

    private static String userAgent;
    /**
     * Values live in static fields rather than in the instance, so static helpers such as
     * hasDeviceId and isTrackingIdValid read them directly. Fields the constructor leaves alone
     * keep Java defaults (null, 0, false), not their PREF_*_DEFAULT constants; for example, name
     * and trackingText start null.
     */
    private static String deviceId;
    private static String sessionId;
    /**
     * Starts false, so isEnabled() is true and checked getters throw until disable() sets this.
     */
    private static boolean disabled;
    /**
     * Set by every recorded change and by markNeedsSaving; only reset() clears it.
     */
    private static boolean dirty;
    /**
     * Passed as the check argument by every no-argument getter.
     */
    private static boolean checkState = true;
    private static boolean refreshPending;
    private static boolean trackingRequested;
    private static boolean trackingEnabled;
    private static String userId;
    private static String trackingText;
    private static String trackingId;
    private static String gpsCapabilities;
    private static String name;
    private static String deviceFriendlyName;

    private static int clubId;
    private static int serviceVersion;
    private static int divisionId;
    private static int raceId;

    private static long trackingRate;
    private static long raceEndTime;
    private static long trialEndTime;
    private static long raceStartTime;

    private static DeviceIdState deviceIdState;
    /**
     * Only markNeedsSaving sets this, and nothing in this class clears it.
     */
    private static boolean needsSaving = false;

    /**
     * Holds the names of changed setters in the order they first changed. A setter that changes
     * its value twice still adds only one entry.
     */
    private static ArrayList<String> changes = new ArrayList<String>();

    // =================
    // == SINGLETONS ==
    // ===============

    // declared after the fields above since the constructor uses 'changes'
    private static final PWSettingsSingleton mSingleton = new PWSettingsSingleton();

    // ================
    // == CONSTRUCTOR ==
    // ==============

    private PWSettingsSingleton() {

        userAgent = PREF_USER_AGENT_DEFAULT;
        // sessionId is still null here, so passing null takes the unchanged branch: it only logs,
        // and sessionId stays null with no change recorded.
        setSessionId(null);
        deviceId = PREF_DEVICE_ID_DEFAULT;
        deviceIdState = DeviceIdState.INVALID;
        trackingId = PREF_TRACKING_ID_DEFAULT;

        clubId = PREF_CLUB_ID_DEFAULT;
        raceId = PREF_RACE_ID_DEFAULT;
        divisionId = PREF_DIV_ID_DEFAULT;
        // Starts at -1 (invalid) rather than the 0 default, unlike raceEndTime on the next line.
        raceStartTime = PREF_RACE_START_INVALID;
        raceEndTime = PREF_RACE_END_DEFAULT;

        // Clears only the dirty flag, the refresh-pending flag and the change list; the values
        // assigned above stay as they are.
        reset();                // put all values back to default state

        // IMPORTANT don't allow checked access yet
        enable();
    }

    /**
     * Method: getInstance
     *
     * This method is called by clients so that they can call the setter/getters
     * in this class, however the implementation (for clients) should not call
     * this in <ctor>() (you'll get nested calls/exceptions!!).
     *
     * @return the single instance of this class.
     */

    public static PWSettingsSingleton getInstance() {

        // mSingleton is null only while the static initializer is still running the constructor. A
        // getInstance call reached from inside the constructor lands here and throws
        // AppConfigException instead of returning null.
        if (null == PWSettingsSingleton.mSingleton) {
            throw new AppConfigException("PWSettingsSingleton.mSingleton is null!! Is there nesting in <ctor>?");
        }
        return (PWSettingsSingleton.mSingleton);
    }


    /**
     * Reads the enabled field, which is separate from the disabled flag that enable(), disable()
     * and isEnabled() use, so its result does not follow those calls.
     */
    public boolean isBaseFlagSet() {
        return enabled;
    }

    /**
     * Public route to the private enable(); it turns checked access back on, so no-argument
     * getters throw again.
     */
    public void resetEnabled() {
        enable();
    }

    public boolean isEnabled() {
        return !disabled;
    }

    public static boolean isClubIdValid(int value) {
        // Only -2 is rejected; -1 (private mode) and 0 both pass.
        return (PREF_CLUB_ID_DEFAULT != value);
    }

    public static boolean isDivisionIdValid(int value) {
        // Only -1 is rejected; any other value, including 0, passes.
        return (PREF_DIV_ID_DEFAULT != value);
    }

    public static boolean isRaceIdValid(int raceId) {
        return (PREF_RACE_ID_DEFAULT != raceId);
    }

    /**
     * Valid means not null, not empty, not "new", shorter than 256 characters, and everything
     * after the first character parses to a positive int. For example, "T42" gives 42 and is
     * valid, while "T0" fails the > 0 test.
     */
    public static boolean isTrackingIdValid() {
        boolean valid = false;

        if (trackingId != null && trackingId.length() > 0 && !PREF_TRACKING_ID_NEW.equals(trackingId)) {
            if (trackingId.length() < 256) {
                // A one-character id such as "T" leaves an empty string here and stays invalid
                // without attempting a parse.
                String idDigits = trackingId.substring(1);    // skip the one-character prefix
                if (idDigits.length() > 0) {
                    try {
                        // parseInt accepts a leading sign, so "T+5" is valid and "T-3" is not.
                        // Letters, or digits beyond the int range, throw and are logged, leaving
                        // valid false.
                        Integer intVal = Integer.parseInt(idDigits);
                        valid = ((intVal > 0) ? true : false);
                    } catch (NumberFormatException e) {
                        CLogger.logError(TAG, "trackingIdValid -- unable to convert 'id' to integer!");
                    }
                }
            }
        }

        return (valid);
    }

    public static boolean hasClubId() {
        return (isClubIdValid(clubId));
    }

    public static boolean hasRaceId() {
        return (isRaceIdValid(raceId));
    }

    public static boolean hasDeviceId() {
        return (isValidId(deviceId));
    }

    public static boolean hasDivisionId() {
        return (isDivisionIdValid(divisionId));
    }

    /**
     * Rejects null, empty, the "new" placeholder and strings of 256 or more characters; any other
     * content passes with no format check.
     */
    public static boolean isValidId(String id){
        boolean valid = false;

        if (!TextUtils.isEmpty(id) && !PREF_DEVICE_ID_NEW.equals(id)) {
            if (id.length() < 256) {
                valid = true;
            }
        }

        return (valid);
    }

    /**
     * Clears bookkeeping only: dirty, refreshPending and the change list. Stored setting values
     * are left unchanged.
     */
    public void reset() {
        dirty = false;
        setRefreshPending(false);
        clearChanges();
    }

    // ======================
    // == BUSINESS METHODS ==
    // ====================

    private void enable() {
        disabled = false;
    }

    public void disable() {
        disabled = true;
    }

    /**
     * Uses the marking setters, so each time that actually changes is recorded and sets dirty.
     * From the constructor state only the end time changes, from 0 to -1.
     */
    public void clearRaceTimes() {
        setRaceStartTime(PREF_RACE_START_INVALID);
        setRaceEndTime(PREF_RACE_END_INVALID);
    }


    /**
     * Method: setSessionId
     * 
     * Sets the current session id.
     */
    public void setSessionId(String sId) {

        // Null-aware comparison: null to null and equal strings count as unchanged, while
        // replacing a non-null id with null counts as a change.
        if (null != sessionId) {
            if (sessionId.equals(sId)) {
                logUnchanged("setSessionId");
                return;
            }
        }
        else if (null == sId) {
            logUnchanged("setSessionId");
            return;
        }

        sessionId = sId;
        recordChange(IMPLICIT_MARKER + "setSessionId" + IMPLICIT_MARKER);

        String msg = "setSessionId" + "(" + sessionId + ")";

        dirty = true;
    }

    public void setServiceVersion(int version) {
        // Marks the change; the (version, mark) form with mark false stores the value without
        // recording it or setting dirty.
        setServiceVersion(version, true);
    }

    public void setServiceVersion(int version, boolean mark) {

        if (version == serviceVersion) {
            logUnchanged("setServiceVersion");
            return;
        }

        serviceVersion = version;

        // With mark false the new value is stored, but neither getChanges() nor isDirty() shows
        // it, so code that persists from the change list will not write it.
        if (mark) {
            recordChange("setServiceVersion");

            String msg = "setServiceVersion" + "(" + serviceVersion + ")";

            dirty = true;
        }
    }

    public void setTrackingEnabled(boolean enable) {
        setTrackingEnabled(enable, true);
    }

    public void setTrackingEnabled(boolean enable, boolean mark) {

        if (trackingEnabled == enable) {
            logUnchanged("setTrackingEnabled");
            return;
        }

        trackingEnabled = enable;

        if (mark) {
            recordChange("setTrackingEnabled");

            String msg = "setTrackingEnabled" + "(" + trackingEnabled + ")";

            dirty = true;
        }
    }

    public void setTrackingId(String id) {

        // Objects.equals treats two nulls as equal and handles a null on either side without
        // throwing.
        if (Objects.equals(trackingId, id)) {
            logUnchanged("setTrackingId");
            return;
        }

        trackingId = id; // don't be silly, don't test for null

        recordChange("setTrackingId");

        String msg = "setTrackingId" + "(" + trackingId + ")";

        dirty = true;
    }

    public void setTrackingRate(long rate) {
        setTrackingRate(rate, true);
    }

    public void setTrackingRate(long rate, boolean mark) {

        // Unlike most setters here, an unchanged value is logged only when mark is true.
        if (trackingRate == rate) {
            if (mark) {
                logUnchanged("setTrackingRate");
            }
            return;
        }

        trackingRate = rate;

        if (mark) {
            recordChange("setTrackingRate");

            String msg = "setTrackingRate" + "(" + trackingRate + ")";

            dirty = true;
        }
    }

    public void setTrackingText(String text) {

        // Null is stored as "", so null and "" count as the same value. Because trackingText
        // starts null, the first call even with "" records a change.
        if (null == text) {
            text = "";
        }

        if (text.equals(trackingText)) {
            logUnchanged("setTrackingText");
            return;
        }

        trackingText = text;

        recordChange("setTrackingText");

        String msg = "setTrackingText" + "(" + trackingText + ")";

        dirty = true;
    }


    public void setTrackingRequested(boolean requested) {
        setTrackingRequested(requested, true);
    }

    public void setTrackingRequested(boolean requested, boolean mark) {
        if (trackingRequested == requested) {
            logUnchanged("setTrackingRequested");
            return;
        }

        trackingRequested = requested;

        if (mark) {

            recordChange("setTrackingRequested");

            String msg = "setTrackingRequested" + "(" + trackingRequested + ")";

            dirty = true;
        }
    }

    public void setUserId(String id) {

        // While userId is null, every call is treated as a change and recorded, including a call
        // with null.
        if ((null != userId) && (userId.equals(id))) {
            logUnchanged("setUserId");
            return;
        }

        userId = id;

        recordChange("setUserId");

        String msg = "setUserId" + "(" + userId + ")";

        dirty = true;
    }

    /**
     * There is no unchanged check: every call records a change and sets dirty, even with the same
     * time. The EXPIRED suffix compares the time against System.currentTimeMillis() at the moment
     * of the call.
     */
    public void setTrialEndTime(long time) {

        trialEndTime = time;

        recordChange("setTrialEndTime");

        String expired = (time < System.currentTimeMillis()) ? " <<< EXPIRED" : "";
        String msg = "setTrialEndTime(" + trialEndTime + ")" + expired;

        dirty = true;
    }

    public void setDeviceFriendlyName(String name) {

        if (name == null) {
            name = "";
        }

        if ((null != deviceFriendlyName) && (deviceFriendlyName.equals(name))) {
            logUnchanged("setDeviceFriendlyName");
            return;
        }

        deviceFriendlyName = name;

        recordChange("setDeviceFriendlyName");

        String msg = "setDeviceFriendlyName" + "(" + deviceFriendlyName + ")";

        dirty = true;
    }

    public void setDeviceId(String id) {

        // Null restores the "new" placeholder, which hasDeviceId then rejects.
        if (id == null) {
            id = PREF_DEVICE_ID_DEFAULT;
        }

        if ((null != deviceId) && (deviceId.equals(id))) {
            logUnchanged("setDeviceId");
            return;
        }

        deviceId = id;

        recordChange("setDeviceId");

        String msg = "setDeviceId" + "(" + deviceId + ")";

        dirty = true;
    }

    public void setDeviceIdState(DeviceIdState state) {

        // Null is stored as INVALID, so the field is non-null after any call.
        if (state == null) {
            state = DeviceIdState.INVALID;
        }

        if ((null != deviceIdState) && (deviceIdState.equals(state))) {
            logUnchanged("setDeviceIdState");
            return;
        }

        deviceIdState = state;

        recordChange("setDeviceIdState");

        String msg = "setDeviceIdState" + "(" + deviceIdState + ")";

        dirty = true;
    }

    public void setRaceStartTime(long time, boolean mark) {

        // An unchanged value is logged regardless of mark.
        if (time == raceStartTime) {
            logUnchanged("setRaceStartTime");
            return;
        }

        raceStartTime = time;

        if (mark) {

            recordChange("setRaceStartTime");

            String msg = "setRaceStartTime" + "(" + raceStartTime + ")";

            dirty = true;
        }
    }

    public void setRaceEndTime(long time, boolean mark) {

        if (time == raceEndTime) {
            logUnchanged("setRaceEndTime");
            return;
        }

        raceEndTime = time;

        if (mark) {

            recordChange("setRaceEndTime");

            String msg = "setRaceEndTime" + "(" + raceEndTime + ")";

            dirty = true;
        }
    }


    public void setClubId(int id) {

        if (clubId == id) {
            logUnchanged("setClubId");
            return;
        }

        clubId = id;

        recordChange("setClubId");

        String msg = "setClubId" + "(" + clubId + ")";

        dirty = true;
    }

    public void setDivisionId(int id) {

        if (divisionId == id) {
            logUnchanged("setDivisionId");
            return;
        }

        divisionId = id;

        recordChange("setDivisionId");

        String msg = "setDivisionId" + "(" + divisionId + ")";

        dirty = true;
    }

    public void setUserAgent(String ua, Context ctx) {

        if (ua == null) {
            ua = PREF_USER_AGENT_DEFAULT;
        }

        // A null or default agent triggers building one. The device id is read with check false so
        // this works while checked access is on, and it is passed as null when hasDeviceId rejects
        // it, for example while it is still "new". The local deviceId shadows the static field
        // that hasDeviceId reads, but both hold the same value.
        if (PREF_USER_AGENT_DEFAULT.equals(ua)) {
            String deviceId = getDeviceId(false);
            if (!hasDeviceId()) {
                CLogger.logError(TAG, "WARNING: deviceId is not valid.");
                deviceId = null;
            }
            ua = UserAgentHelper.buildUserAgent(ctx, "YachtTracker", deviceId);
            CLogger.logInfo(TAG, "Tried to set default userAgent -- generated this userAgent instead: " + ua);
        }

        // The comparison uses the built string, so a repeated request for the default counts as
        // unchanged when the builder returns the same text.
        if ((null != userAgent) && (userAgent.equals(ua))) {
            logUnchanged("setUserAgent");
            return;
        }

        userAgent = ua;

        recordChange("setUserAgent");

        String msg = "setUserAgent" + "(" + userAgent + ")";

        dirty = true;
    }

    public void setRaceId(int id) {

        if (raceId == id) {
            logUnchanged("setRaceId");
            return;
        }

        raceId = id;

        recordChange("setRaceId");

        String msg = "setRaceId" + "(" + raceId + ")";

        dirty = true;
    }

    public void setGPSCapabilities(String capabilities) {
        setGPSCapabilities(capabilities, true);
    }

    public void setGPSCapabilities(String capabilities, boolean mark) {

        if (Objects.equals(gpsCapabilities, capabilities)) {
            if (mark) {
                logUnchanged("setGPSCapabilities");
            }
            return;
        }

        gpsCapabilities = capabilities;

        if (mark) {

            recordChange("setGPSCapabilities");

            String msg = "setGPSCapabilities" + "(" + gpsCapabilities + ")";

            dirty = true;
        }
    }

    public void setName(String nameStr) {

        if (null == nameStr) {
            nameStr = "";
        }

        if (nameStr.equals(name)) {
            logUnchanged("setName");
            return;
        }

        name = nameStr;

        recordChange("setName");

        String msg = "setName" + "(" + name + ")";

        dirty = true;
    }

    public void setRaceEndTime(long time) {
        setRaceEndTime(time, true);
    }

    public void setRaceStartTime(long time) {
        setRaceStartTime(time, true);
    }


    public String getSessionId() {
        return (getSessionId(checkState));
    }

    /**
     * Throws when check is true and checked access is still on; otherwise returns the field, which
     * may be null. The other getters follow the same pattern.
     */
    public String getSessionId(boolean check) {

        if ((check) && (isEnabled())) {
            throw new RaceTimesException("getSessionId");
        }

        return(sessionId);
    }

    public int getServiceVersion() {
        return (getServiceVersion(checkState));
    }

    public int getServiceVersion(boolean check) {

        if ((check) && (isEnabled())) {
            throw new RaceTimesException("getServiceVersion");
        }

        return(serviceVersion);
    }

    public String getUserAgent() {
        return (getUserAgent(checkState));
    }

    public String getUserAgent(boolean check) {
        boolean ok = isEnabled();

        if ((check) && (ok)) {
            throw new RaceTimesException("getUserAgent #1");
        }

        // Only logs a warning; the default literal is still returned to the caller.
        if (PREF_USER_AGENT_DEFAULT.equals(userAgent)) {
            CLogger.logWarning(TAG, "WARNING: getUserAgent returning PREF_USER_AGENT_DEFAULT!");
        }

        return(userAgent);
    }

    /**
     * equals is called on the argument, so a null agent throws NullPointerException, while a null
     * stored userAgent just gives false.
     */
    public boolean isUserAgent(String agent) {
        return (agent.equals(userAgent));
    }

    /**
     * True from construction until setUserAgent first stores a value, because setUserAgent
     * replaces this literal with a built string.
     */
    public boolean isDefaultUserAgent() {
        return (isUserAgent(PREF_USER_AGENT_DEFAULT));
    }

    public String getDeviceId() {
        return (getDeviceId(checkState));
    }

    /**
     * Not gated by the check flag, so it can be read while checked access is on.
     */
    public boolean isDirty() { return dirty; }

    public String getDeviceId(boolean check) {
        boolean ok = isEnabled();

        if ((check) && (ok)) {
            throw new RaceTimesException("getDeviceId #1");
        }

        return(deviceId);
    }

    public String getName() {
        return (getName(checkState));
    }

    public String getName(boolean check) {

        if ((check) && (isEnabled())) {
            throw new RaceTimesException("getName");
        }

        return(name);
    }

    public long getRaceEndTime() {
        return (getRaceEndTime(checkState));
    }

    public long getRaceEndTime(boolean check) {

        if ((check) && (isEnabled())) {
            throw new RaceTimesException("getRaceEndTime");
        }

        return(raceEndTime);
    }

    public long getRaceStartTime() {
        return (getRaceStartTime(checkState));
    }

    /**
     * -1 here means no start time, as set at construction or by clearRaceTimes.
     */
    public long getRaceStartTime(boolean check) {

        if ((check) && (isEnabled())) {
            throw new RaceTimesException("getRaceStartTime");
        }

        return(raceStartTime);
    }

    public DeviceIdState getDeviceIdState() {
        return (getDeviceIdState(checkState));
    }

    public DeviceIdState getDeviceIdState(boolean check) {

        if ((check) && (isEnabled())) {
            throw new RaceTimesException("getDeviceStateId");
        }

        return(deviceIdState);
    }

    public String getDeviceFriendlyName() {
        return (getDeviceFriendlyName(checkState));
    }

    public String getDeviceFriendlyName(boolean check) {
        boolean ok = isEnabled();

        if ((check) && (ok)) {
            throw new RaceTimesException("getDeviceFriendlyName");
        }

        return (deviceFriendlyName);
    }

    public int getClubId() {
        return (getClubId(checkState));
    }

    public int getClubId(boolean check) {

        if ((check) && (isEnabled())) {
            throw new RaceTimesException("getClubId");
        }

        return(clubId);
    }

    public int getDivisionId() {
        return (getDivisionId(checkState));
    }

    public int getDivisionId(boolean check) {

        if ((check) && (isEnabled())) {
            throw new RaceTimesException("getDivisonId");
        }

        return(divisionId);
    }

    public int getRaceId() {
        return (getRaceId(checkState));
    }

    public int getRaceId(boolean check) {

        if ((check) && (isEnabled())) {
            throw new RaceTimesException("getRaceId");
        }

        return(raceId);
    }

    public boolean isTrackingRequested() {
        return (isTrackingRequested(checkState));
    }

    public boolean isTrackingRequested(boolean check) {

        if ((check) && (isEnabled())) {
            throw new RaceTimesException("getTrackingRequested");
        }

        return(trackingRequested);
    }

    public boolean isTrackingEnabled() {
        return (isTrackingEnabled(checkState));
    }

    public boolean isTrackingEnabled(boolean check) {

        if ((check) && (isEnabled())) {
            throw new RaceTimesException("getTrackingEnabled");
        }

        return(trackingEnabled);
    }

    public long getTrackingRate() {
        return (getTrackingRate(checkState));
    }

    public long getTrackingRate(boolean check) {

        if ((check) && (isEnabled())) {
            throw new RaceTimesException("getTrackingRate");
        }

        return(trackingRate);
    }

    public String getTrackingText() {
        return (getTrackingText(checkState));
    }

    public String getTrackingText(boolean check) {

        if ((check) && (isEnabled())) {
            throw new RaceTimesException("getTrackingText");
        }

        return(trackingText);
    }

    public String getTrackingId() {
        return (getTrackingId(checkState));
    }

    /**
     * The check runs before the fallback below, so a checked call that throws changes nothing.
     */
    public String getTrackingId(boolean check) {

        if ((check) && (isEnabled())) {
            throw new RaceTimesException("getTrackingId");
        }

        // fall back to the default when unset

        if ((null == trackingId) || (0 == trackingId.length())) {
            // A getter with a side effect: when the id is null or empty, it stores "new" through
            // setTrackingId, which records a change and sets dirty. For example, after
            // setTrackingId(""), a read returns "new" and isDirty() is true.
            setTrackingId(PREF_TRACKING_ID_NEW);
        }

        return(trackingId);
    }

    public String getUserId() {
        return (getUserId(checkState));
    }

    public String getUserId(boolean check) {

        if ((check) && (isEnabled())) {
            throw new RaceTimesException("getUserId");
        }

        return(userId);
    }

    public String getGPSCapabilities() {
        return (getGPSCapabilities(checkState));
    }

    public String getGPSCapabilities(boolean check) {

        if ((check) && (isEnabled())) {
            throw new RaceTimesException("getGPSCapabilities");
        }

        return(gpsCapabilities);
    }

    /**
     * Always records a change and sets dirty, even when needsSaving is already true; recordChange
     * keeps a single entry for this name.
     */
    public void markNeedsSaving() {

        needsSaving = true;

        // force state change -- simplifies things

        recordChange(CHAINED_MARKER + "setDirtyNeedsSavingFlag)");

        String msg = CHAINED_MARKER + "setDirtyNeedsSavingFlag)" + "(" + needsSaving + ")";

        dirty = true;
    }


    /**
     * Method: recordChange
     *
     * Tracks the 'name' of the setter method that was called to change any auto-persisted variable.
     * Note that calling one setter method may trigger calls to other methods (i.e. the original setter
     * may call other setter methods without knowledge of the caller (that's why we use a list here).
     * The caller should use the clearChanges() method to clear the list after writing the changes to persistent storage.
     *
     * @param value the setter name to record
     */

    private void recordChange(final String value) {

        // contains scans the list linearly, which keeps first-change order and one entry per name.
        if (!changes.contains(value)) {
            changes.add(value);
        }
    }

    public ArrayList<String> getChanges() {
        // Returns the live list, not a copy, so a caller that edits or clears it changes what is
        // recorded.
        return (changes);
    }

    public void clearChanges() {
        changes.clear();
    }

    /**
     * Logs at info level through CLogger on the no-op path of setters.
     */
    private void logUnchanged(String methodStr) {
        CLogger.logInfo(TAG, methodStr + NOT_DIFFERENT);
    }

    /**
     * Uses checkState like the other no-argument getters, so it throws while checked access is on.
     */
    public long getTrialEndTime2() {
        return(getTrialEndTime(checkState));
    }

    public long getTrialEndTime(boolean check) {

        if ((check) && (isEnabled())) {
            throw new RaceTimesException("getTrialEndTime");
        }

        return(trialEndTime);
    }

    public void setRefreshPending(boolean refreshPending) {
        // The parameter shadows the static field, which is why the assignment is class-qualified.
        // reset() also clears this flag.
        PWSettingsSingleton.refreshPending = refreshPending;
    }

}
