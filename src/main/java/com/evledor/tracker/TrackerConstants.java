/*
 * Holds values shared across the tracker app in one place: a user-agent tag, the server base and
 * request paths, JSON key names, user-facing messages, HTTP header and method names, activity ids,
 * intent extra keys, callback names, time units and sentinel values. Most members are compile-time
 * constants. A few non-final static booleans serve as flags that any class can read or change at
 * run time. isSupported always returns true.
 */
package com.evledor.tracker;

import java.net.HttpURLConnection;

/**
 * Constant names and values used within the tracker application, shared between
 * classes to ensure synchronisation.
 */ 

public class TrackerConstants {



    /**
     * User-agent tag; the matching header name is USER_AGENT further down.
     */
    public static final String DEFAULT_USER_AGENT = "ANDR_TRK";

    public static final String SINGLE_CLUB_KEY_PREFIX = "Club-";

    /**
     * A constant variable, so classes that read it get its value fixed when they are compiled;
     * rebuild them after changing it.
     */
    public static final boolean USING_DM_BASED_CLUBLIST = true;


    /**
     * Not final, so these flags are shared, changeable state. The *On flags start true, and the
     * *Off flags start false because that is Java's default for an uninitialised boolean.
     */
    public static boolean firstDefaultOnFlag = true; // true is default
    public static boolean firstDefaultOffFlag;  
    //
    public static boolean secondDefaultOnFlag = true; // true is default
    public static boolean secondDefaultOffFlag;

    /**
     * Each of these starts false until some code sets it.
     */
    public static boolean debugEnabled;
    public static boolean debugToastsEnabled;
    public static boolean errorToastsEnabled;

    public static boolean isSupported() {
        return true;
    }




    public static final String BASE_NAME             = "Tracker";
    public static final String CLUB_TYPE_PARAM       = "&clubType=";
    public static final String ENTER_SETTINGS        = "Enter settings.";
    /**
     * User-facing message texts; changing a value changes what the user sees.
     */
    public static final String ERROR_500_ERROR       = "The server is unable to handle your request at this time, please try again later.";
    public static final String ERROR_GENERAL_ERROR   = "Cannot connect to EvleDor.";
    public static final String ERROR_INVALID_TRACKING_ID =
                                 "Invalid 'trackingId' received from server.";
    public static final String ERROR_MISSING_DATA    = "Expected data was not available, please try again later";
    public static final String ERROR_NO_ERROR        = "";
    // JSON fields
    public static final String JSON_ACC              = "acc";
    public static final String JSON_ACCESS_CODE      = "accessCode";
    public static final String JSON_CLUBS_KEY        = "clubs";
    public static final String JSON_CURR_CLUB_ID     = "currentClubId";
    public static final String JSON_CURR_DIV_ID      = "currentDivisionId";
    public static final String JSON_CURR_RACE_ID     = "currentRaceId";
    public static final String JSON_DATA_TAG         = "data";
    public static final String JSON_DATA_TS_TAG      = "dataT"; // data timestamp
    public static final String JSON_DELTA            = "tdel";
    public static final String JSON_DIVS_KEY         = "divs";
    public static final String JSON_ERROR_TAG        = "error";
    public static final String JSON_FILTER_DIVID     = "divId"; 
    public static final String JSON_ID               = "id";
    public static final String JSON_LABEL            = "label";
    public static final String JSON_LAT              = "lat";
    public static final String JSON_LOCN_REJECTED    = "reject";
    public static final String JSON_LON              = "lon";
    public static final String JSON_NAME             = "name";
    public static final String JSON_NEEDS_LOGIN_TAG  = "needsLogin";
    /**
     * Despite its JSON_ prefix, this is a form-encoded content-type value, not a JSON key.
     */
    public static final String JSON_POST_TYPE        =
                                                   "application/x-www-form-urlencoded";
    public static final String JSON_PRIVATE          = "private";
    public static final String JSON_PRODUCTS_KEY     = "products";
    public static final String JSON_RACES_KEY        = "races";
    public static final String JSON_RACE_END         = "endTime";
    public static final String JSON_RACE_FILTERS     = "filters";
    public static final String JSON_RACE_START       = "startTime";
    public static final String JSON_RATE_KEY         = "rate";
    public static final String JSON_REMAINING_TAG    = "remaining";
    public static final String JSON_SETTINGS_TAG     = "settings";
    public static final String JSON_STATUS_TAG       = "status";
    public static final String JSON_TIME             = "tms";
    public static final String JSON_TRACKING_ID      = "trackingId";
    public static final String LOADING               = "...";
    /**
     * The path ends in "?get=" so a value can be appended directly. CLUB_TYPE_PARAM starts with
     * "&" to add one more parameter, as in GET_CLUBS_URL + a + CLUB_TYPE_PARAM + b.
     */
    public static final String GET_CLUBS_URL         = "/tracking/raceTracker?get=";
    public static final String GPS_FAILED            = "Failed to send position.";
    public static final String SET_CLUBS_URL         = "/tracking/raceTracker?set=";
    public static final String N_A                   = "n/a";
    public static final String PRIVATE_TRACKING_NAME = "Personal Tracking";
    public static final String EVLEDOR_GET_DATA_PAGE = "/smartPhone/data/?get=";
    public static final String EVLEDOR_GET_POSTDATA = "get=";
    public static final String EVLEDOR_POST_DATA_PAGE = "/smartPhone/data/";
    /**
     * Holds scheme and host with no trailing slash, while the paths start with "/", so SERVER_BASE
     * + path forms a URL with a single slash.
     */
    public static final String SERVER_BASE           =
                                                     "https://iphone.evledor.com";
    public static final String TRACKING_CLUB_NOT_SET =
                                "Club not set, tracking cancelled.";
    public static final String TRACKING_DISABLED     =
                                "Tracking automatically turned off.";
    public static final String TRACKING_DIVISON_NOT_SET = "Division not set, tracking cancelled.";
    public static final String TRACKING_FAILED       = "Tracking Failed.";
    /**
     * Starts with a space and has no subject, so it reads correctly only when appended to another
     * string.
     */
    public static final String TRACKING_FINISHED     = " finished.";
    public static final String TRACKING_FIRST_MSG    =
                                   "Tap switch to turn tracking on.";
    public static final String TRACKING_INITIAL      =
                                          "... Please wait ...";
    public static final String TRACKING_NAME_NOT_SET =
                                   "Missing required value; please enter a Name.";
    public static final String TRACKING_NAME_REQUIRED      =
                                   "Name is required";
    public static final String TRACKING_RACE_NOT_SET =
                                "Race not set, tracking cancelled.";
    public static final String TRACKING_STARTED      = "Tracking Started.";
    public static final String TRACKING_STARTING     = "Tracking Starting...";
    public static final String TRACKING_STOPPED      = "Tracking Stopped.";
    public static final String TRACKING_STOPPING     = "Tracking Stopping...";
    public static final String TRACKING_UNAVAILABLE  = "Tracking unavailable. GPS capability not detected.";
    public static final String UTF8                  = "UTF-8";
    /**
     * Miscellaneous non-magic constants
     */

    public static final String ABOUT_BLANK_URL  = "about:blank";
    public static final String ANDROID_SOURCE  = "ANDR";
    public static final String ACCEPT_ENCODING = "Accept-Encoding";
    public static final String CONTENT_ENCODING = "Content-Encoding";
    public static final String CONTENT_LENGTH   = "Content-Length";
    public static final String CONTENT_TYPE     = "Content-Type";
    public static final String COOKIE           = "Cookie";
    public static final String DEVICE_REGISTRATION_ID_PREFIX = "pwid";
    public static final String DEVICE_REGISTRATION_URL ="/register/device";

    public static final String GET  = "GET";
    public static final String GZIP = "gzip";
    /**
     * The same value as HttpURLConnection.HTTP_OK, which is 200.
     */
    public static final int HTTP_OK = HttpURLConnection.HTTP_OK;
    /**
     * HTTP and HTTPS include "://" for use as prefixes; the *_SCHEME forms are bare scheme names
     * without the separator.
     */
    public static final String HTTP = "http://";
    public static final String HTTP_SCHEME  = "http";
    public static final String HTTPS = "https://";
    public static final String HTTPS_SCHEME = "https";
    /**
     * U+00A0, a non-breaking space, which keeps neighbouring text from being split across lines.
     */
    public static final String NBSP = "\u00A0";
    public static final String POST = "POST";
    public static final String STATUS_FAILED = "FAILED";
    public static final String STATUS_OK     = "OK";
    public static final String USER_AGENT    = "User-Agent";
    public static final String YACHT         = "Yacht";

    /**
     * Internal activity identifiers.
     */

    public static final int TRC_MAIN_ACTIVITY_ACTIVITY = 0;
    /**
     * -1 marks no valid activity. The real ids are 0, 8 and 9, which are not contiguous, so don't
     * treat them as a range.
     */
    public static final int TRC_INVALID_ACTIVITY = -1;

    public static final int TRC_MAP_ACTIVITY      = 8;
    public static final int TRC_PRIVACY_ACTIVITY  = 9;

    /**
     * action.type.extra keys for use in Intent
     */

    public static final String ACTION_EXTRA_CONNSTATE = "setConnected.connectionState";
    public static final String ACTION_EXTRA_CONNECTIONSTATE = "reportConnectionChange.state";
    public static final String ACTION_EXTRA_ENDTIME = "setRaceTimes.end";
    public static final String ACTION_EXTRA_RACESTATE = "reportConnectionChange.raceInProgress";
    public static final String ACTION_EXTRA_STATUS = "reportStatus.message";
    public static final String ACTION_EXTRA_STARTTIME = "setRaceTimes.start";
    public static final String ACTION_EXTRA_TRACKSTATE = "reportTrackingEnabled.state";

    /**
     * Intent extra keys
     */

    public static final String EXTRA_URL = "com.evledor.tracker.EXTRA_URL";

    /**
     *  callback strings
     */
    public static final String CALLBACK_GPS_ACCEPTED = "gpsAccepted";
    public static final String CALLBACK_GPS_FAILURE = "gpsFailure";
    public static final String CALLBACK_GPS_REJECTED = "gpsRejected";
    public static final String CALLBACK_GPS_SUCCESS = "gpsSuccess";
    public static final String CALLBACK_LOCN_SETTINGS = "showLocationSettingsButton";
    public static final String CALLBACK_TRACKING_DISABLED = "trackingDisabled";
    public static final String CALLBACK_TRACKING_FAILED = "trackingFailed";
    public static final String CALLBACK_TRACKING_WAITING = "waitForStart";
    public static final String CALLBACK_VIEWING_TRACK = "viewingTrack";

    public static final int SEC_PER_MIN = 60;
    public static final int MSEC_PER_SEC = (1000);
    /**
     * 60 * 60 * 24 * 2 = 172800 seconds, computed in int and widened to long. Multiplying by
     * MSEC_PER_SEC gives 172800000 ms, which also fits in an int.
     */
    public static final long TWO_DAYS_SEC = (SEC_PER_MIN * 60 * 24 * 2);

    /**
     * Zero marks an unset time or rate, so a real value of zero can't be told apart from unset.
     */
    public static final int INVALID_START_TIME = 0;
    public static final int INVALID_END_TIME = 0;
    public static final int INVALID_RACE_RATE = 0;

    /**
     * -1, the same value String.indexOf returns when nothing is found.
     */
    public static final int NOT_FOUND_INDEX = -1;

}
