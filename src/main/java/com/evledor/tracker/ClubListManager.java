package com.evledor.tracker;

import com.evledor.mobile.android.pref.mgr.DataManager;
import com.evledor.mobile.android.pref.mgr.SourceType;
import com.evledor.mobile.android.setn.PWSettingsSingleton;
import com.evledor.mobile.android.util.AppConfigException;
import com.evledor.mobile.android.util.AppRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.JsonUtils;

import java.util.ArrayList;
import java.util.Locale;

import observer.Observer;
import observer.Subject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observer of the DATA subject that turns the stored club list into in-memory lists and keeps the
 * club, race and division ids in settings pointing at existing entries. All state is static.
 * update() and rebuildClubsFromKey() serialize on lock; the setters and getters do not take it.
 */
public class ClubListManager implements Observer {
   private static final String TAG = "ClubListManager";

   private static final String AUTHORIZED_CLUBS = "AuthorisedClubs";
   private static final String PRIVATE_CLUBS = "PrivateClubs";
   private static final String CLUBS = "Clubs";
   private static final String CLUBLIST = "ClubList";
   private static final String CLUB = "Club";
   private static final String RACE = "Race";
   private static final String EVENT = "Event";
   private static final String ORGANIZATION_TITLE = "Organisation";
   private static final String PRIVATE_TITLE = "Private";
   private static final String TRACKER = "Tracker";
   private static final String PRODUCTS = "Products";

   /**
    * Eager single instance, used as the observer. The club data itself lives in the static fields.
    */
   private static final ClubListManager instance = new ClubListManager();
   private static Subject subject = null;

   private static final Object lock = new Object();

   /**
    * Set only while validateCurrentSelection() runs, so the setCurrent*Id calls it makes do not
    * start a nested validation.
    */
   private static boolean validating = false;
   private static JSONArray visibleClubs = new JSONArray();
   private static JSONArray allClubs = new JSONArray();
   /**
    * Starts as getClubsKey(); refreshClubKey() overwrites it with getClubListKey() on every
    * update().
    */
   private static String clubKey = getClubsKey();

   /**
    * One-shot flag: update() passes it to rebuildClubList() as requireList and then clears it.
    */
   private static boolean autoSelect = false;
   private static long defaultRaceStartTime = 0L;
   /**
    * -1 marks a filter with no "startTime" key, so it can be told apart from a stored value. It is
    * never returned; the default 0 is used instead.
    */
   private static long noStartTime = -1L;
   private static long defaultRaceEndTime = 0L;
   private static long noEndTime = -1L;

  /**
   * Get the 'rate' set for the currently selected race
   * 
   * @return the value of the 'rate' setting, or 0 if unable to retrieve a 'rate' value
   */
  public static long getRate() {
    // Any failure reading the race, including no club or race selected, yields 0 rather than an
    // exception.
    long rate = 0;
    try {
        JSONObject race = ClubListManager.getCurrentRace();
        if (null != race) {
          rate = race.optLong("rate", 0);
        }
    } catch (Exception e) {
      // eat it, and return '0'
    }

    return rate;
  }

  /**
   * Get the 'startTime' of the filter matching the current division id
   *
   * @return the value of the 'startTime' setting, or the default (0) if unable to
   * retrieve a 'startTime' value for the selected division id
   */
  public static long getRaceStartTime() {
    long startTime = ClubListManager.defaultRaceStartTime;
    try {
      final PWSettingsSingleton mSingle = PWSettingsSingleton.getInstance();
      JSONObject current = ClubListManager.getCurrentRace();
      if (null != current) {
        boolean foundStart = false;
        JSONArray filters = current.optJSONArray("filters");
        // A race without a "filters" array gives size 0 and falls through to the default.
        int size = (null == filters) ? 0 : filters.length();// get the number of filters we can check for start times
        if (0 < size) {
          final int divId = mSingle.getDivisionId();
          int ii;
          // -1 means no division is selected, so no filter can match and the default is returned.
          if (-1 != divId) {
            // There is no break, so when several filters carry the same divId the last one decides
            // the value. A filter without an integer "divId" throws from getInt() and is skipped.
            for (ii = 0; ii < size; ++ii) // now loop and see if any one has a start time
            {
              try {
                JSONObject filter = filters.getJSONObject(ii);
                if (null != filter) {
                  final int filterDivId = filter.getInt("divId");
                  if ((divId == filterDivId)) {
                    // Example: filter {"divId":3,"startTime":1200} with division 3 gives 1200. The
                    // same filter without "startTime" gives 0.
                    startTime = filter.optLong("startTime", ClubListManager.noStartTime);
                    if (ClubListManager.noStartTime == startTime) {
                      startTime = ClubListManager.defaultRaceStartTime; // make sure
                    } else {
                      foundStart = true;
                    }
                  }
                }
              } catch (JSONException jsEXcept) {
                // continue with the rest of the filters
              }
            }
          } // divId is set
        } // we have some filters

        // if we didn't find a matching entry for current division,
        // report that fact (but return the default)
        if (! foundStart) {
          // Only reached when a race is selected. Covers no filters, no division set and matches
          // lacking a start time.
          CLogger.logUnconditionalInfo(TAG, "getRaceStartTime -- failed to find 'startTime', using Default: " +
              Long.toString(ClubListManager.defaultRaceStartTime));
        }
      }
    } catch (Exception except) {
      CLogger.logErrorWithThrowable(TAG, "problem in getRaceStartTime", except);
    }
    CLogger.logUnconditionalInfo(TAG, "getRaceStartTime - returning: " + Long.toString(startTime));
    return startTime;
  }


  /**
   * Same lookup as getRaceStartTime(), but for "endTime". The last filter whose divId equals the
   * selected division decides. A missing value, unset division or lookup failure yields
   * defaultRaceEndTime (0). foundStart here tracks whether an end time was found.
   */
  public static long getRaceEndTime() {
      long endTime = ClubListManager.defaultRaceEndTime;
      try {
        final PWSettingsSingleton mSingle = PWSettingsSingleton.getInstance();
        JSONObject current = ClubListManager.getCurrentRace();
        if (null != current) {
          boolean foundStart = false;
          JSONArray filters = current.optJSONArray("filters");
          int size = (null == filters) ? 0 : filters.length();// get the number of filters we can check for end times
          if (0 < size) {
            final int divId = mSingle.getDivisionId();
            int ii;
            if (-1 != divId) {
              for (ii = 0; ii < size; ++ii) // now loop and see if any one has an end time
              {
                try {
                  JSONObject filter = filters.getJSONObject(ii);
                  if (null != filter) {
                    final int filterDivId = filter.getInt("divId");
                    if ((divId == filterDivId)) {
                      endTime = filter.optLong("endTime", ClubListManager.noEndTime);
                      if (ClubListManager.noEndTime == endTime) {
                        endTime = ClubListManager.defaultRaceEndTime; // make sure
                      } else {
                        foundStart = true;
                      }
                    }
                  }
                } catch (JSONException jsEXcept) {
                  // continue with the rest of the filters
                }
              }
            } // divId is set
          } // we have some filters
  
          // if we didn't find a matching entry for current division,
          // report that fact (but return the default)
          if (! foundStart) {
            CLogger.logUnconditionalInfo(TAG, "getRaceEndTime -- failed to find 'endTime', using Default: " +
                Long.toString(ClubListManager.defaultRaceEndTime));
          }
        }
      } catch (Exception except) {
        CLogger.logErrorWithThrowable(TAG, "problem in getRaceEndTime", except);
      }
      CLogger.logUnconditionalInfo(TAG, "getRaceEndTime - returning: " + Long.toString(endTime));
      return endTime;
    }
  
  public static ClubListManager getInstance() {
    return instance;
  }

  @Override
  public void setSubject(Subject s, SourceType source) {
    // Only the DATA source is accepted. Any other source, or a null subject, fails fast with
    // AppConfigException rather than being ignored.
    if (SourceType.DATA != source) {
      throw new AppConfigException(TAG + ".setSubject only knows about DATA");
    }
    if (null == s) {
      throw new AppConfigException(TAG + " -- Cannot set a 'Null' Subject");
    }

    subject = s;
  }

   public static String getPrivateClubsKey() {
      return "YachtPrivateClubs";
   }

   public static String getClubPrefix() {
      return "Yacht";
   }

   public static String getPrivateTitle() {
      // Gives "Private Yacht Club" when TrackerConstants.isSupported() is true, otherwise "Private
      // Organisation". This text names the placeholder entry added by rebuildClubList().
      return PRIVATE_TITLE + ' ' + (TrackerConstants.isSupported() ? "Yacht Club" : ORGANIZATION_TITLE);
   }

   public static String getRaceTitle() {
      return TrackerConstants.isSupported() ? RACE : EVENT;
   }

   public static String getClubsKey() {
      return "YachtClubs";
   }

   public static String getClubListKey() {
      return "YachtClubList";
   }

   /**
    * Filter PRIVATE clubs list for returning to callers.
    *
    * @param clubs standard list of ALL clubs, as is sent by the server
    */
   private static JSONArray extractPrivateClubs(JSONArray clubs) {
      // clubs must be non-null. The result is never null and holds only private clubs that have an
      // accessCode, each reduced to id, name and accessCode.
      final int length = clubs.length();
      JSONArray privateClubs = new JSONArray();

      for (int ii = 0 ; ii < length ; ++ii) {
         try {
            JSONObject club = clubs.getJSONObject(ii);

            if (null != club) {
               // Read before the private check, so any club without an integer "id" is skipped
               // with an error log, private or not.
               final int id = club.getInt("id");
               final boolean isPrivate = club.optBoolean("private");
               if (isPrivate) {
                  if (club.has("accessCode")) {
                     try {
                       final String code = club.getString("accessCode");
                       final String name = club.getString("name");

                       JSONObject privateData = new JSONObject();
                       privateData.put("id", id);
                       privateData.put("name", name);
                       privateData.put("accessCode", code);

                       privateClubs.put(privateData);
                     }
                     catch (Exception except) {
                       CLogger.logErrorWithThrowable(TAG, "privateClubs -- can't add private club", except);
                     }
                  } else {
                     CLogger.logWarning(TAG, "privateClubs -- club id = '" + id + "' is missing an access code");
                  }

               }
            }
         }
         catch (Exception except) {
            CLogger.logErrorWithThrowable(TAG, "Problem in privateClubs", except);
         }
      }

      return privateClubs;
   }

   /**
    * Extract the private clubs from the given list and save them into dataManager, in the proper location,
    * for later retrieval.
    * 
    * @param clubs list of clubs newly arrived/updated from the server
    */
   public static void savePrivateClubs(JSONArray clubs) {
     // The stored private list is replaced as a whole, so clubs missing from the given array are
     // no longer matched by authorizeAccessCode().
     JSONArray privateClubs = extractPrivateClubs(clubs);
     if (null != privateClubs) {
       try {
         JSONObject privateClubsJson = new JSONObject();
         privateClubsJson.put(getPrivateClubsKey(), privateClubs);
         DataManager.addDataFromJSONWithNotify(privateClubsJson, false);
       } 
       catch (Exception except) {
         CLogger.logErrorWithThrowable(TAG, "savePrivateClubs -- can't store private clubs", except);
       }
     }
   }
    
   /**
    * Get the label for this tracker application
    *
    * @return the label
    */
   public static String getTrackerTitle() {
      // Gives "Tracker" or "Yacht Tracker". getTrackerName() below builds the same text without
      // the space.
      return TrackerConstants.isSupported() ? TRACKER : getClubPrefix() + " " + TRACKER;
   }

   /**
    * Get the label for this tracker application
    *
    * @return the label
    */
   public static String getTrackerName() {
      return TrackerConstants.isSupported() ? TRACKER : (getClubPrefix() + TRACKER);
   }

   /**
    *
    * @param requireList - use the 'second' club, if true
    * @param clubData - club list to process
    */
   private static void rebuildClubList(boolean requireList, JSONArray clubData) {
      try {
         // Null or empty data leaves the previous lists and the current selection untouched.
         if (clubData != null && clubData.length() > 0) {
            // allClubs keeps every club, including private ones the user may not see. Only
            // visibleClubs is filtered.
            setAllClubs(clubData);
            final JSONArray allClubs = getAllClubs();
            final int clubsLen = allClubs.length();
            boolean addedPrivateEntry = false;

            JSONObject club;
            final JSONArray authorizedClubs = getAuthorizedClubs(); // have permission to access club/race?
            final JSONArray myClubs = new JSONArray(); // the array for our final 'official' array
            for (int ii = 0 ; ii < clubsLen ; ++ii) {
               try {
                  club = allClubs.getJSONObject(ii);
                  final boolean isPrivate = club.optBoolean("private");
                  // A club without an integer "id" throws here and is left out of the visible
                  // list, though it stays in allClubs.
                  final int id = club.getInt("id");
                  boolean okToAddClub = true; // ok to add this club to list?
                  if (isPrivate)  // club is private
                  {
                     // A private club is shown only when its id is in the authorized list stored
                     // under AuthorisedClubs.
                     final int clubIdx = JsonUtils.jsonArrayIndexOfInt(authorizedClubs, id); // try to find it
                     okToAddClub = (clubIdx != -1); // should we add this item to our list
                  }
                  if (okToAddClub) {
                     myClubs.put(club);
                  }
                     else {
                  	     addedPrivateEntry = true;
                     }
               } catch (JSONException jexcp) {
                  CLogger.logErrorWithThrowable(TAG, "problem in rebuildClubs", jexcp);
               }
            }

            // add 'private club' entry to the list -- signifying that it exists even if not populated
            if (addedPrivateEntry) {
              JSONObject privateEntry = new JSONObject();
              try {
                 privateEntry.put("id", PWSettingsSingleton.PREF_CLUB_PRIVATE_ID);
                 privateEntry.put("name", getPrivateTitle());
                 myClubs.put(privateEntry);
              }
              catch (JSONException jexcp) {
                CLogger.logErrorWithThrowable(TAG, "problem in rebuildClubs; unable to add private club entry", jexcp);
              }
            }
            
            // update the visible list
            setVisibleClubs(myClubs);

            // after resetting the 'visibleClubs' list; we need to validate the current settings
            validateCurrentSelection(requireList);
         } else {
            CLogger.logInfo(TAG, "rebuildClubs -- no club data in DataManager! Nothing to do...");
         }
      } catch (Exception except) {
         CLogger.logErrorWithThrowable(TAG, "problem in rebuildClubs", except);
      }
   }

   /**
    * (Re)Build in memory Club list from current data in DataManager.
    *
    * @param requireList - use the 'second' club, if true
    * @param clubListKey - DataManager key of the club list to process
    */
   public static void rebuildClubsFromKey(boolean requireList, String clubListKey) {
      // Holds the same lock as update(), so a rebuild from here cannot interleave with one
      // triggered by a data notification.
      synchronized (lock) {
         try {
            // A null or empty key is a logged no-op.
            if (null != clubListKey && 0 != clubListKey.length()) {
              JSONArray clubList = DataManager.getDataAsJSONArray(clubListKey);
              rebuildClubList(requireList, clubList);
            }
            else {
              CLogger.logUnconditionalInfo(TAG, "rebuildClubs -- clubkey is null/empty");
            }
         }
         catch (Exception except) {
           CLogger.logErrorWithThrowable(TAG, "problem in rebuildClubs #1", except);
         }
      }
   }

   private static void setAllClubs(JSONArray clubs) {
      // rebuildClubList() only calls this with a non-empty array. Null is rejected rather than
      // clearing the list.
      if (null == clubs) {
         throw new AppRuntimeException("Tracker.setAllClubs() -- trying to set 'null' as replacement club data!");
      }
      ClubListManager.allClubs = clubs;
   }

   private static void setVisibleClubs(JSONArray clubs) {
      ClubListManager.visibleClubs = clubs;
   }

   /**
    * Set the currently selected clubId in application settings.
    */
   public static void setCurrentClubId(int clubId) {
      // The id is persisted first; validation may then replace the race and division to fit the
      // new club. Inside validateCurrentSelection() the check below skips that step.
      PWSettingsSingleton.getInstance().setClubId(clubId);

      if (!validating) {
         validateCurrentSelection(false);
      }
   }

   /**
    * Set the currently selected divId in application settings.
    */
   public static void setCurrentDivId(int divId) {
      PWSettingsSingleton.getInstance().setDivisionId(divId);

      if (!validating) {
         validateCurrentSelection(false);
      }
   }

   /**
    * Set the currently selected raceId in application settings.
    */
   public static void setCurrentRaceId(int raceId) {
      PWSettingsSingleton.getInstance().setRaceId(raceId);

      if (!validating) {
         validateCurrentSelection(false);
      }
   }

   /**
    * Set/clear the flag passed as 'requireList' when the club list is next rebuilt in update()
    */
   public static void setAutoSelect(boolean flag) {
      ClubListManager.autoSelect = flag;
   }

   public static boolean isAutoSelect() {
      return autoSelect;
   }

   /**
    * Update the list of authorized clubs.
    * This should be called in response to a user entering a valid access code.
    *
    * @param clubId identifying the club that access rights should be granted for
    */
   private static void addAuthorizedClub(int clubId) {
      // Duplicates are not stored. A new id is appended and the whole array is written back under
      // AuthorisedClubs.
      try {
         // is it already authorized?
         final JSONArray authorized = getAuthorizedClubs();
         final int idx = JsonUtils.jsonArrayIndexOfInt(authorized, clubId);
         final boolean isNewClub = (-1 == idx);
         if (isNewClub) // add this id to list if needed (no need to bother adding dups)
         {
            authorized.put(clubId);

            // now update persistent data to ensure we keep this list...
            final JSONObject object = new JSONObject()
               .put(AUTHORIZED_CLUBS, authorized);
            DataManager.addDataFromJSONWithNotify(object, false);
            CLogger.logInfo(TAG, "updateAuthorizedClubs -- adding clubId: " + clubId + " to authorized clubs");
         }
      }
      catch (Exception except) {
         CLogger.logErrorWithThrowable(TAG, "problem in updateAuthorizedClubs", except);
      }
   }

   /**
    * Generate string of tracking ID, club, race and div IDs and user name
    *
    * @return "trackingId:clubId,raceId,divId:name", or null if any of the ids is not set
    */
   public static String getUserInfoString() {
      final boolean okClub = PWSettingsSingleton.hasClubId();
      final boolean okRace = PWSettingsSingleton.hasRaceId();
      final boolean okDiv = PWSettingsSingleton.hasDivisionId();
      boolean hasId = (okClub && okRace && okDiv);
      String idString = null;
      // All three ids must be set in settings, otherwise null is returned.
      if (hasId) {
         final int clubId = ClubListManager.getClubId(); // get value in use
         final int raceId = ClubListManager.getRaceId();
         final int divisionId = ClubListManager.getDivId();
         final String nullId = "new";

         final PWSettingsSingleton settings  = PWSettingsSingleton.getInstance();
         String trackingId = settings.getTrackingId();
         if (trackingId == null) {
           CLogger.logError(TAG, "userInfoString -- trackingId is null! Replaced with empty String!!");
           trackingId = nullId;
         }
         // ':' separates the fields, so it is stripped from the tracking id and the name. Example:
         // tracking id "a:b", club 12, race 34, division 5, name "crew1" gives "ab:12,34,5:crew1".
         // A null tracking id becomes "new" and a null name becomes "".
         final String safeTrackingId = trackingId.replace(":", "");
         
         String name = settings.getName();
         if (null == name) {
           CLogger.logError(TAG, "userInfoString -- name is null! Replaced with empty String!!");
           name = "";
         }
         final String safeName = name.replace(":", "");

         // Locale.US keeps the numbers in ASCII digits whatever the device locale.
         idString = String.format(Locale.US, "%s:%d,%d,%d:%s", safeTrackingId, clubId, raceId, divisionId, safeName);
      }
      return idString;
   }

   /**
    * Validate the given access code against our list of currently 'private' clubs; on a match the club is
    * authorized and selected.
    * 
    * @param accessCode a string value associated with one or more private clubs
    * @return true if the access code matched a private club
    */
   public static boolean authorizeAccessCode(String accessCode) {
      // Never null. It stays empty until savePrivateClubs() has stored a list.
      JSONArray privateIds = getPrivateClubs(); // the 'list' of private club ids we currently know about...
      final int pLen = (null == privateIds) ? 0 : privateIds.length(); // convert to int for looping

      // we have privates to check?
      if (0 < pLen) {
         for (int ii = 0 ; ii < pLen ; ++ii) {
            try {
               JSONObject priv = privateIds.getJSONObject(ii); // get an object containing numbers + access code
               if (null != priv) {
                  final String code = priv.getString("accessCode");
                  // Exact, case-sensitive comparison. The first private club with a matching code
                  // wins, and a null accessCode never matches. Entries without a code or id are
                  // skipped.
                  if (code.equals(accessCode)) {
                     final int id = priv.getInt("id"); // this private club has provided a match on access code

                     // add club to white list
                     ClubListManager.addAuthorizedClub(id); // add this id to list if not already there

                     // select this club now...
                     ClubListManager.setCurrentClubId(id);

                     return true; // we have a match (now changed to authorized)
                  }
               }
            } catch (Exception except) {
               // continue checking the rest
            }
         }
      }

      return false;
   }

   /**
    * Validate the currently selected race and club and division values.
    * Where the stored selection no longer matches the club list, a club, race and division
    * are chosen and saved into the settings.
    *
    * @param requireList - use the 'second' club, if true
    */
   public static void validateCurrentSelection(boolean requireList) {
      // Cleared in the finally block, so an exception cannot leave setCurrent*Id permanently
      // skipping validation.
      validating = true;
      final PWSettingsSingleton settings = PWSettingsSingleton.getInstance(); // use this singleton to save/restore

      try {
         int clubId = PWSettingsSingleton.PREF_CLUB_ID_DEFAULT;
         boolean hasClub = false;
         int raceId = -1;
         boolean hasRace = false;
         int divId = -1;
         boolean hasDiv = false;
         JSONObject club = null;
         JSONObject race = null;
         JSONObject div = null;

         // validate club
         try {
            club = ClubListManager.getCurrentClub(); // entry for the club id in settings
            // getCurrentClub() searches allClubs, which still holds hidden private clubs, so
            // authorization has to be checked here as well.
            if ((null == club) || (club.optBoolean("private") && (-1 == JsonUtils.jsonArrayIndexOfInt(getAuthorizedClubs(), club.optInt("id"))))) // the settings club is not in the list, is private and not authorized (or not set yet)
            {
               JSONArray allClubs = getVisibleClubs();
               int numClubs = allClubs.length();
               if (0 < numClubs) {
                 // use the 2nd club when requested (and possible)
                 int index = (requireList && (1 < numClubs)) ? 1 : 0;
                 club = allClubs.getJSONObject(index);
                 if (null != club) {
                    clubId = club.getInt("id");
                    setCurrentClubId(clubId);
                    hasClub = true;
                 }
               }
            } else // we HAVE a club
            {
               hasClub = true;
               clubId = settings.getClubId();
            }
         } catch (Exception except) {
            CLogger.logErrorWithThrowable(TAG, "validateCurrentClub -- problem with current club", except);
         }

         // validate race on club...
         if (hasClub) {
            CLogger.logInfo(TAG, "validateCurrentClub -- club/clubId set successfully to: " + clubId);

            // validate race
            try {
               race = getCurrentRace(); // entry for the race id in settings

               // use the club's 'currentRaceId' when requested, or when the settings race is not found
               if (requireList || (null == race)) {
                  raceId = club.optInt("currentRaceId", -1);
                  if (-1 != raceId) {
                     setCurrentRaceId(raceId);
                     hasRace = true;
                  }
               }

               // no race found for the settings value -- choose the first one
               if ((null == race) && !hasRace)
               {
                  final JSONArray races = getRaces();
                  if (null != races) {
                     // An empty races array throws here. The exception skips the rest of the race
                     // step, and hasRace stays as set before.
                     race = races.getJSONObject(0);
                     if (null != race) {
                        raceId = race.getInt("id");
                        setCurrentRaceId(raceId);
                        hasRace = true;
                     } else {
                        CLogger.logInfo(TAG, "validateCurrentClub -- firstRace is null!?!");
                     }
                  } else {
                     CLogger.logInfo(TAG, "validateCurrentClub -- allRaces is null!?!");
                  }
               }

               // The stored id has the final word: any value other than -1 counts as a race, even
               // when no matching race object was found.
               raceId = settings.getRaceId(); // the value now stored in settings
               if (-1 != raceId) {
                  hasRace = true;
               }
            } catch (Exception except) {
               CLogger.logErrorWithThrowable(TAG, "validateCurrentClub -- problem with current race", except);
            }

            if (hasRace) {
               CLogger.logInfo(TAG, "validateCurrentClub -- raceId set successfully to: " + raceId);

               // validate div
               try {
                  div = getCurrentDivision(); // current div based on settings
                  if (null == div) // we need to find/set a new div (first one works as default)
                  {
                     JSONArray allDivs = getDivisions(); // can return null if race/club not found
                     if (null != allDivs)
                     {
                        // The first division is the default. An empty array throws and leaves
                        // hasDiv false.
                        div = allDivs.getJSONObject(0);
                        if (null != div) {
                           divId = div.getInt("id");
                           setCurrentDivId(divId);
                           hasDiv = true;
                        }
                     } else {
                        CLogger.logInfo(TAG, "validateCurrentClub -- allDivs is null!?!");
                     }
                  } else// we HAVE a division
                  {
                     divId = settings.getDivisionId();
                     hasDiv = (-1 != divId);
                  }
               } catch (Exception except) {
                  CLogger.logErrorWithThrowable(TAG, "validateCurrentClub -- problem with current division", except);
               }

               if (hasDiv) {
                  CLogger.logInfo(TAG, "validateCurrentClub -- divId set successfully to: " + divId);
                  CLogger.logInfo(TAG, "validateCurrentClub -- club/races/divs validated successfully");
               } else // 'else' clause for being unable to validate the divisions thing
               {
                  CLogger.logWarning(TAG, "validateCurrentClub -- divId not set; currentDiv is null");
               }
            } else // 'else' clause for being unable to validate the races thing
            {
               final String nullString = (null == race) ? "Yes" : "No";
               CLogger.logWarning(TAG, "validateCurrentClub -- raceId not set; currentRace is null? " + nullString);
            }
         } else // 'else' clause for being unable to validate the (clubs) thing
         {
            CLogger.logInfo(TAG, "validateCurrentClub -- no club (or race/div) id set yet!");
         }
      } finally {
         validating = false;
      }
   }

   /**
    * Add a new piece of club data to the list and return the result
    * 
    * @param listKey the identifier for the main list of clubs
    * @param clubList the current in memory list of clubs
    * @param data the new club data item
    * 
    * @return a potentially 'new' list with substituted data as appropriate
    */
   private static JSONArray addClubDataToList(String listKey, JSONArray clubList, JSONObject data) {
     // Read before storing, so the merged list is saved with its old timestamp.
     final long prevTimestamp = DataManager.getTimestamp(listKey);

     JSONArray clubs = clubList;
     // A null result means nothing was merged. The list comes back unchanged and nothing is
     // stored.
     JSONArray updatedList = JsonUtils.updateElementById(clubs, data); // updated list, or null
     if (null != updatedList) {
       try {
         // build 'data wrapped in key' for saving into dataManager
         final JSONObject newClubs = new JSONObject().put(listKey, updatedList);
         
         // keep the previous timestamp for the updated list
         final JSONObject updatedTimestamps = new JSONObject().put(listKey, prevTimestamp);
         
         // keep the 'private' clubs stored as a separate item
         savePrivateClubs(updatedList);

         // get the data manager to store the new data...
         DataManager.addDataFromJSONWithTimestampsNotify(newClubs, updatedTimestamps, false);

         clubs = updatedList; // return a refreshed copy of the current club list
       }
       catch (Exception except) {
         CLogger.logErrorWithThrowable(TAG, "problem in addClubDataToList", except);
       }
     }
     return clubs;
   }
   
   /**
    * Callback by 'subject' manager notifying us of an event of interest (such as data updates)
    *
    * @param updateFrom the 'source' of this notification...
    * @param dataKeys the set of 'keys' that have changed, and need to be processed
    */
   @Override
   public void update(SourceType updateFrom, ArrayList<String> dataKeys) {
      synchronized (lock) {
         boolean justAddedIndividual = false;
         boolean refreshAllClubs = false;
         boolean refreshAuthorizedClubs = false;
         String addClubKey = null; // key of a single club's data
         final String clubListKey = getClubListKey();
         // Keys are scanned in order. The first per-club "Club-" key, all-clubs key or
         // AuthorisedClubs key ends the scan and decides the action. The club-list key only sets a
         // flag and the scan goes on; unknown keys are logged.
         int numKeys = dataKeys.size();
         for (int ii=0 ; (ii < numKeys); ++ii) {
            final String key = dataKeys.get(ii);
            if (key.equals(clubListKey)) {
               justAddedIndividual = true;
            } 
            else if (key.startsWith("Club-"))  // keys for individual clubs have 'Club-' prepended to them
            {
               addClubKey = key; refreshAllClubs = false; refreshAuthorizedClubs = false;
              break; // no need to continue looping
            } 
            else if (key.equals(getClubsKey()))  // key for ALL clubs
            {
               refreshAllClubs = true; addClubKey = null; refreshAuthorizedClubs = false;
               break;
            }

            else if (key.equals(AUTHORIZED_CLUBS))  // key for Authorized clubs
            {
               refreshAuthorizedClubs = true; refreshAllClubs = false; addClubKey = null;
               break;
            }
            else {
               CLogger.logWarning(TAG, "don't know what to do with this key: " + key);
            }
         }

         // Every trigger rebuilds from the list stored under getClubListKey(), including a change
         // to the all-clubs key.
         final String listKey = refreshClubKey(); // grab the key of primary club data in memory
         JSONArray myClubs = DataManager.getDataAsJSONArray(listKey);
         if (null != addClubKey) // merge the single club's data into the list
         {
           try {
              final JSONObject clubData = DataManager.getDataAsJSONObject(addClubKey);
              // When the merge throws, myClubs keeps the stored list and the rebuild still runs.
              myClubs = addClubDataToList(listKey, myClubs, clubData);
           }
           catch (Exception jexcp) {
             // eat it; leave myClubs in 'current' state
           }
         }
         
         // An empty or unrecognised key list reaches the else branch and leaves the lists and
         // selection as they are.
         if (refreshAllClubs || refreshAuthorizedClubs || justAddedIndividual || (null != addClubKey)) {
            rebuildClubList(ClubListManager.isAutoSelect(), myClubs);

            // Cleared after use, so autoSelect affects only one rebuild.
            setAutoSelect(false); // clear the signal
         }
         else {
            CLogger.logError(TAG, "update -- Not rebuilding club list. Problemo...");
         }
      }
   }

   @Override
   public String getName() {
      return TAG;
   }

   /**
    * Return the visible clubs as a JSON string, or null if there is no list.
    */
   public static String getVisibleClubsJson() {
     final JSONArray myVisibleClubs = getVisibleClubs();
     // visibleClubs starts as an empty array, so before any rebuild this gives "[]".
     return (null != myVisibleClubs) ? myVisibleClubs.toString() : null;
   }


   public static String refreshClubKey() {
      clubKey = getClubListKey();    // use this key (and, by extension, the correct list)
      return clubKey;
   }

   public static int getClubId() {
      return PWSettingsSingleton.getInstance().getClubId();
   }

   public static int getDivId() {
      return PWSettingsSingleton.getInstance().getDivisionId();
   }

   public static int getRaceId() {
      return PWSettingsSingleton.getInstance().getRaceId();
   }

   private static JSONArray getAllClubs() {
      return allClubs;
   }

   /** Obtain a List of 'private' clubs known from the server. */
   private static JSONArray getPrivateClubs() {
      // Never null. An empty array stands in until a list has been stored.
      JSONArray privateClubs = DataManager.getDataAsJSONArray(getPrivateClubsKey());
      
      // may be first time this key gets processed
      if (null == privateClubs) {
        privateClubs = new JSONArray();
      }
      return privateClubs;
   }

   /** Obtain a List of 'authorized' clubs associated/authorized by the user at some point in time. */
   public static JSONArray getAuthorizedClubs() {
      // return cached list of club ids we've been authorized to see
      JSONArray authClubs = DataManager.getDataAsJSONArray(AUTHORIZED_CLUBS);
      
      // may be first time this key gets processed
      if (null == authClubs) {
        // An empty list means every private club stays hidden until an access code is accepted.
        authClubs = new JSONArray();
      }
      return authClubs;
   }


   public static JSONArray getVisibleClubs() {
      return visibleClubs;
   }

   private static JSONArray getClubs() {
      return getAllClubs();
   }

   /** Obtain the list of races for the selected club id. */
   public static JSONArray getRaces() {
      // Null when no club is selected (PREF_CLUB_ID_DEFAULT), the selected club is not in
      // allClubs, or it has no "races" array.
      JSONArray races = null; // just bail when nothing provides model data

      final int clubId = PWSettingsSingleton.getInstance().getClubId();
      if (PWSettingsSingleton.PREF_CLUB_ID_DEFAULT != clubId) {
        JSONObject from = getCurrentClub();
        
        // get the 'races' array within the object for the clubId
        if (null != from) {
          races = from.optJSONArray("races");
        }
      }

      return races;
   }
   
   /** Obtain the list of divisions for the selected race id. */
   public static JSONArray getDivisions() {
      // Null whenever getCurrentRace() finds nothing.
      JSONArray divs = null; // just bail when nothing provides model data

      JSONObject from = getCurrentRace();
      if (null != from) {
        divs = from.optJSONArray("divs");
      }

      return divs;
   }

   public static JSONObject getCurrentClub() {
      JSONObject currentClub = null; // just bail when nothing provides model data

      int clubId = PWSettingsSingleton.getInstance().getClubId();
      // Searches allClubs, so a private club is found here whether or not it is authorized.
      if (PWSettingsSingleton.PREF_CLUB_ID_DEFAULT != clubId) {
        // find the entry for the selected club id
        currentClub = JsonUtils.findObjectByKey(getClubs(), "id", Integer.valueOf(clubId));
      }

      return currentClub;
   }

   public static JSONObject getCurrentDivision() {
      JSONObject currentDiv = null; // just bail when nothing provides model data
      
      int divId = PWSettingsSingleton.getInstance().getDivisionId();
      // -1 means no division is selected.
      if (-1 != divId) {
        // find the entry for the selected division id
        currentDiv = JsonUtils.findObjectByKey(getDivisions(), "id", Integer.valueOf(divId));
      }
      
      return currentDiv;
   }

   public static JSONObject getCurrentRace() {
      JSONObject currentRace = null;
      final PWSettingsSingleton mSingle = PWSettingsSingleton.getInstance();
      final int raceId = mSingle.getRaceId();
      final JSONArray races = getRaces();

      // -1 means no race is selected. The race is looked up only within the selected club's races.
      if ((null != races) && (-1 != raceId))
      {
        // find the entry for the selected race id
        currentRace = JsonUtils.findObjectByKey(races, "id", Integer.valueOf(raceId));
      }

      return currentRace;
   }

}
