/*
 * Holds fixed values for the tracker: the location service version, the application name, the club
 * type word, a service extra key, action strings for broadcasts and handlers, and the service
 * class. It extends TrackerConstants, so anything defined there can also be reached through this
 * class.
 */
package com.evledor.tracker;

public class TrackerConfig extends TrackerConstants {
   // version of the location service
   static public final int LOCATION_SERVICE_VERSION = 2;

   // name of application generating/saving this data on behalf of the 'tracked' item(s)
   public static final String APPLICATION_NAME = "YachtTracker";
   
   /**
    * Same word that ClubListManager.getClubPrefix returns and that is used to build the
    * "YachtClubs" keys, but the two are separate literals, so changing one leaves the other as it
    * is.
    */
   public static final String CLUB_TYPE = "Yacht";

   public static final String SERVICE_EXTRA_USERAGENT = "com.evledor.tracker.LocationService.userAgent";

  // Broadcast Intent 'actions'
  static public final String ACTION_ALERT = "com.evledor.tracker.action.alert";
  static public final String ACTION_CONNECTION_CHANGE = "com.evledor.tracker.action.reportConnectionChange";
  static public final String ACTION_TRACKING_CHANGE = "com.evledor.tracker.action.reportTrackingEnabled";
  static public final String ACTION_STATUS_MESSAGE = "com.evledor.tracker.action.reportStatus";
  static public final String ACTION_SERVICE_SUMMARY = "com.evledor.tracker.action.serviceSummary";

  // Handler Intent 'actions'
  static public final String ACTION_SET_TRACKING_ENABLED = "com.evledor.tracker.action.setTrackingEnabled";
  static public final String ACTION_SET_RATE = "com.evledor.tracker.action.setRate";
  static public final String ACTION_SET_RACE_TIMES = "com.evledor.tracker.action.setRaceTimes";
  static public final String ACTION_SET_CONNECTED = "com.evledor.tracker.action.setConnected";
   
  static public final String ACTION_EMIT = "com.evledor.tracker.action.emit";
  static public final String ACTION_CALLBACK = "com.evledor.tracker.action.callback";

  /** Return the service class associated with this product/application */
  static public Class getServiceClass() {
    // Returns the class object, not an instance.
    return ForegroundLocationService.class;
  }

}
