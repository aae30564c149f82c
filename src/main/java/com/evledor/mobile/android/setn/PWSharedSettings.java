/*
 * Activity lifecycle hooks drive two static operations that share one lock: loadPrefs copies each
 * stored value into the PWSettingsSingleton, and savePrefs writes back only the settings the
 * singleton lists as changed. The singleton records each change as the name of the setter that
 * made it. writeASetting maps each setter name to a preference key and reads the value through the
 * matching getter, so the value saved is the one current at save time. Before loading, any staged
 * changes are saved first, so a reload cannot overwrite them.
 */
package com.evledor.mobile.android.setn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evledor.mobile.android.util.AppConfigException;
import com.evledor.mobile.android.util.AppRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWActivityBase;
import com.evledor.tracker.TrackerApp;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

// Activity base that loads the settings singleton from the shared preferences
// and writes the changed setting values back to them.
public abstract class PWSharedSettings extends PWActivityBase
{
    // disable if/else used for trace logging
    private static final boolean LOG_DETAILS = false;
    
    // save any unsaved changes before loading
    private static final boolean UNSAVED_EXCEPTION_IF_UNSAVED_CHANGES = true;
    /**
     * Value that getInt returns when no format version is stored; loadPrefs treats it as a new
     * file, not as an old format.
     */
    private static final int PW_PREF_FORMAT_DEFAULT = 0;
    /**
     * Guards every read and write of the singleton in loadPrefs and savePrefs. Java monitors are
     * reentrant, so loadPrefs can call doSave or savePrefs while already holding this lock without
     * deadlocking.
     */
    private static final Object sSettingsLock = new Object();  // sync lock -- quasi mutex

	// native/shared preferences filename
	public static final String PW_PREF_FILENAME = "TrackerPrefsFile";

	// key of the stored preference format version
	private static final String PW_PREF_FORMAT = "pref_format";
    /**
     * Stamped into the file on every save. On load, a stored version below this that is not 0
     * forces the device id back to "new".
     */
    private static final int PW_PREF_CURRENT_VERSION_NUMBER = 3;

    private static final String TAG = "PWSharedSettings";
	/**
	 * Used only by logPrefs, as a string snapshot of the singleton's values; each call replaces
	 * existing entries, and TreeMap keeps them in key order for logging.
	 */
	private static TreeMap<String, String> sSettingsCollection = new TreeMap<String, String>();

	/**
	 * Per instance: init and setup both check it, so only the first of the two loads; reset clears
	 * it so the next init or setup loads again.
	 */
	private boolean mPrefsAlreadyLoaded;  // flag saying prefs was loaded already and can pass on the load

	protected void init() 
	{
		super.init();
		if (!mPrefsAlreadyLoaded)  // prevent duplicate loads
		{
			loadPrefs(); // on startup
			if (LOG_DETAILS) CLogger.logInfo(TAG, "PWSharedSettings.init ["+getClassname()+"] -- settings loaded.");
			mPrefsAlreadyLoaded = true;
		}
	}

	/**
	 * Saves right after startup finishes, so values set during setup are committed.
	 */
	protected void setupDone()
	{
		super.setupDone();
		savePrefs();  // at end of startup
		if (LOG_DETAILS) CLogger.logInfo(TAG, "PWSharedSettings.setupDone ["+getClassname()+"] -- settings saved.");
	}

	protected void onPause() 
	{
		// Saved before super.onPause runs, so the write happens while this activity is still the
		// one pausing.
		savePrefs(); // stash values when Settings screen loses focus
		super.onPause();
		if (LOG_DETAILS) CLogger.logInfo(TAG, "onPause[PWSharedSettings]("+getClassname()+") -- settings saved.");
	}

	@Override
	public void onBackPressed()
	{
		savePrefs();
		super.onBackPressed();
	}

	protected void onResume() 
	{
		// Runs on every resume regardless of mPrefsAlreadyLoaded. Unsaved changes are written
		// first inside loadPrefs, so this reload does not discard them.
		loadPrefs(); // re-load values when screen regains focus
		super.onResume();
		if (LOG_DETAILS) CLogger.logInfo(TAG, "onResume[PWSharedSettings]("+getClassname()+") -- settings (re)loaded?");
	}

	protected void setup()
	{
		super.setup();
		if (!mPrefsAlreadyLoaded)  // prevent duplicate loads
		{
			loadPrefs(); // on startup
			if (LOG_DETAILS) CLogger.logInfo(TAG, "PWSharedSettings.setup ["+getClassname()+"] -- settings loaded.");
			mPrefsAlreadyLoaded = true;
		}
	}

	protected void reset()
	{
		super.reset();
		// Saves before clearing the flag, so pending changes are on disk before a later init or
		// setup reloads.
		savePrefs(); // called on prefs reset/clearing
		mPrefsAlreadyLoaded = false;
		if (LOG_DETAILS) CLogger.logInfo(TAG, "PWSharedSettings.reset ["+getClassname()+"]");
	}

	public static void logPrefs()
	{
		// LOG_DETAILS is false, so this overload returns at once without touching the map.
		logPrefs(LOG_DETAILS);
	}

	// pass true to enable trace logging
	public static void logPrefs(boolean doLog)
	{
		// Even with doLog true, the per-entry output below is also gated by LOG_DETAILS, so
		// logPrefs(true) fills the map but prints only when that constant is true.
		if (!doLog) return;
		
		sSettingsCollection.put(PW_PREF_FORMAT, String.valueOf(PrefV.VER));

		PWSettingsSingleton settings = PWSettingsSingleton.getInstance();

		String deviceId = settings.getDeviceId();
		sSettingsCollection.put(PrefV.DEVICE_ID, deviceId);
		//
		String userAgent = settings.getUserAgent();
		sSettingsCollection.put(PrefV.USER_AGENT, userAgent);
		//
		String userId = settings.getUserId();
		sSettingsCollection.put(PrefV.USER_ID, userId);
		//
		long trialEndTime = settings.getTrialEndTime2();
		sSettingsCollection.put(PrefV.TRIAL_END, Long.toString(trialEndTime));
		//
		String trackingId = settings.getTrackingId();
		sSettingsCollection.put(PrefV.TRACKING_ID, trackingId);
		//
		boolean bTemp = settings.isTrackingEnabled();
		sSettingsCollection.put(PrefV.TRACKING_ENABLED, Boolean.toString(bTemp));
		//
		long lTemp = settings.getTrackingRate();
		sSettingsCollection.put(PrefV.TRACKING_RATE, Long.toString(lTemp));
		//
		String gpsCapabilities = settings.getGPSCapabilities();
		sSettingsCollection.put(PrefV.GPS_CAPABILITIES, gpsCapabilities);
		//
		int tempClubId = settings.getClubId();
		sSettingsCollection.put(PrefV.CLUB_ID, Integer.toString(tempClubId));
		//
		int tempRaceId = settings.getRaceId();
		sSettingsCollection.put(PrefV.RACE_ID, Integer.toString(tempRaceId));
		//
		int tempDivId = settings.getDivisionId();
		sSettingsCollection.put(PrefV.DIVISION_ID, Integer.toString(tempDivId));
		//
		String tempName = settings.getName();
		sSettingsCollection.put(PrefV.NAME, tempName);
		//
		PWSettingsSingleton.DeviceIdState tempDeviceIdState = settings.getDeviceIdState();
		// Logged through toString(), while storage writes the state's mCode integer.
		sSettingsCollection.put(PrefV.DEVICE_ID_STATE, tempDeviceIdState.toString());
		//
		int iTemp = settings.getServiceVersion();
		sSettingsCollection.put(PrefV.SERVICE_VERSION, Integer.toString(iTemp));
		//
		lTemp = settings.getRaceStartTime();
		sSettingsCollection.put(PrefV.RACE_START, Long.toString(lTemp));
		//
		lTemp = settings.getRaceEndTime();
		sSettingsCollection.put(PrefV.RACE_END, Long.toString(lTemp));
		//
		String tempStr = settings.getTrackingText();
		sSettingsCollection.put(PrefV.TRACKING_TEXT, tempStr);
		//
		tempStr = settings.getDeviceFriendlyName();
		sSettingsCollection.put(PrefV.DEVICE_FRIENDLYNAME, tempStr);
		
		// log the out the (defined) Properties pairs
		for (Map.Entry pair : sSettingsCollection.entrySet())
		{
		    String key = (String)pair.getKey();
		    String value = (String)pair.getValue();
		    if (LOG_DETAILS) CLogger.logInfo(TAG, " - " + key + " = " + value);
		}

		// check for the dirty flag...
		if (LOG_DETAILS) CLogger.logInfo(TAG, "PWSharedSettings.logPrefs() -- dirty list: "+settings.getChanges().toString());
	}

	/**
	 * Always takes the lock. It first flushes any staged changes, then returns early if the
	 * singleton is not enabled. Otherwise it reads every key into the singleton and saves whatever
	 * those setters marked dirty. Every exception is caught and logged at the end.
	 */
	public static void loadPrefs()
	{
		Context context = TrackerApp.getContext();
		CLogger.logInfo(TAG, "Loading prefs for: "+CLogger.shortTag(context.getClass().getName())+"...");
	    try
	    {
	    	synchronized (sSettingsLock)  // protect singleton access...
			{
				PWSettingsSingleton settings = PWSettingsSingleton.getInstance();
				
				// extra just-in-time check that no unsaved changes are staged... 
				// detects prematurely loaded prefs...
				if (settings.isDirty())
				{
					ArrayList<String> changes = settings.getChanges();
					int changeCount = changes.size();
					if (changeCount > 0)
					{
						CLogger.logUnconditionalInfo(TAG, "WARNING: There were unsaved settings, which should have been saved before loading!");
						CLogger.logUnconditionalInfo(TAG, "WARNING: unsaved setting include: "+changes.toString());
						// The constant is true, so staged changes are always written before being
						// overwritten by the load.
						if (UNSAVED_EXCEPTION_IF_UNSAVED_CHANGES)  // For now, allow the saving to go through...
						{
							doSave(context); 
							CLogger.logUnconditionalInfo(TAG, "Values have been saved");							
						}
					}
				}
				
				// enforce policy on loading prefs...
				if (!settings.isEnabled())
				{
					// The return inside the synchronized block still releases the lock; no
					// preference is read on this path.
					logPrefs();
					return;
				}
				
				SharedPreferences prefs = context.getSharedPreferences(PW_PREF_FILENAME, 
						Context.MODE_PRIVATE); // this filename must match the one used below...
		
				int iversionNumber = prefs.getInt(PW_PREF_FORMAT, PW_PREF_FORMAT_DEFAULT);

				// An older stored format version requests regeneration of the device id
				boolean bSettingsStateUnknown = false;
				// Worked cases: a missing key or 0 only logs; a stored 1 or 2 sets
				// bSettingsStateUnknown; 3 does nothing; 4 or higher is logged but does not
				// request regeneration.
				if (PW_PREF_FORMAT_DEFAULT == iversionNumber)
				{
					CLogger.logInfo(TAG, "No pref version # -- newly created perhaps?");
				}
				else if (PW_PREF_CURRENT_VERSION_NUMBER != iversionNumber)
				{
					CLogger.logInfo(TAG, "Version # ("+iversionNumber+") < > current version: ("+PW_PREF_CURRENT_VERSION_NUMBER+") -- upgrading?");
					if (PW_PREF_CURRENT_VERSION_NUMBER > iversionNumber)
					{
						CLogger.logInfo(TAG, "requesting regeneration of device id");
						bSettingsStateUnknown = true;
					}
				}
				
				String tempDeviceId = prefs.getString(PrefV.DEVICE_ID, "new"); 
				// A stored id of DEVICE_ID_LEN (256) characters or more, for example a
				// 300-character one, is replaced by "new", and so is any id when the format was
				// older.
				if (tempDeviceId.length() >= PrefV.DEVICE_ID_LEN || bSettingsStateUnknown)
				{
					tempDeviceId = "new";
				}
				settings.setDeviceId(tempDeviceId);
							
				// The user agent is never read from the file; it is rebuilt on each load, which is
				// why writeASetting stores nothing for setUserAgent.
				settings.setUserAgent("ANDR_TRK", context);
				
				String userId = prefs.getString(PrefV.USER_ID, "BOGUS USER ID");
				settings.setUserId(userId);
				
				// raw-touch the trial window end time system value 
				long lTemp = prefs.getLong(PrefV.TRIAL_END, 0L);
				settings.setTrialEndTime(lTemp);  // raw-touches singleton		
		
				String trackingId = prefs.getString(PrefV.TRACKING_ID, "new");
				settings.setTrackingId(trackingId);	
							
				boolean trackingRequested = prefs.getBoolean(PrefV.TRACKING_REQUESTED, false);
				settings.setTrackingRequested(trackingRequested);
		
				boolean trackingEnabled = prefs.getBoolean(PrefV.TRACKING_ENABLED, false);
				settings.setTrackingEnabled(trackingEnabled);
				
				lTemp = prefs.getLong(PrefV.TRACKING_RATE, PWSettingsSingleton.PREF_TRACKING_RATE_DEFAULT);
				settings.setTrackingRate(lTemp);  // raw-touches singleton		
		
				String gpsCapabilities = prefs.getString(PrefV.GPS_CAPABILITIES, "none");
				settings.setGPSCapabilities(gpsCapabilities);  // raw-touches singleton
		    
				int tempClubId = prefs.getInt(PrefV.CLUB_ID, PWSettingsSingleton.PREF_CLUB_ID_DEFAULT);		
				settings.setClubId(tempClubId);		
				//
				int tempRaceId = prefs.getInt(PrefV.RACE_ID, PWSettingsSingleton.PREF_RACE_ID_DEFAULT);		
				settings.setRaceId(tempRaceId);		
				//
				int tempDivId = prefs.getInt(PrefV.DIVISION_ID, PWSettingsSingleton.PREF_DIV_ID_DEFAULT);		
				settings.setDivisionId(tempDivId);		
				//
				String tempName = prefs.getString(PrefV.NAME, "");
				settings.setName(tempName);
				
				settings.disable();  // raw-touches singleton	-- prevent rogue writes	
				
				// Reads the stored integer code, which writeASetting produces from mCode, and maps
				// it back through the type's own valueOf(int).
				PWSettingsSingleton.DeviceIdState deviceIdState = PWSettingsSingleton.DeviceIdState.valueOf(prefs.getInt(
						PrefV.DEVICE_ID_STATE, PWSettingsSingleton.PREF_DEVICE_ID_STATE_DEFAULT));
				settings.setDeviceIdState(deviceIdState);
				
				int iTemp = prefs.getInt(PrefV.SERVICE_VERSION, PWSettingsSingleton.PREF_SERVICE_VERSION_DEFAULT);
				settings.setServiceVersion(iTemp);
				//
				lTemp = prefs.getLong(PrefV.RACE_START, PWSettingsSingleton.PREF_RACE_START_INVALID);
				settings.setRaceStartTime(lTemp);
				//
				lTemp = prefs.getLong(PrefV.RACE_END, PWSettingsSingleton.PREF_RACE_END_DEFAULT);
				settings.setRaceEndTime(lTemp);
				//
				String tempStr = prefs.getString(PrefV.TRACKING_TEXT, "... Please wait ...");
				settings.setTrackingText(tempStr);
				//
				tempStr = prefs.getString(PrefV.DEVICE_FRIENDLYNAME, "");
				settings.setDeviceFriendlyName(tempStr);
				
				logPrefs();
		
		        // check for the dirty flag... setting values things become dirty...
				if (settings.isDirty())
				{
					CLogger.logInfo(TAG, "Loading prefs... request to save un-saved changes");
					savePrefs();
				}
			}
	    }
	    catch (Exception ex)
	    {  // report & ignore...
	    	CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "loadPrefs -- exception occurred", ex);
	    }
	}

	/**
	 * A null context throws before the lock is taken. Runtime exceptions from doSave are logged
	 * and rethrown, including AppConfigException: writeASetting throws it without declaring it, so
	 * it must be unchecked. Other exceptions are logged only.
	 */
	public static void savePrefs()
	{
		Context context = TrackerApp.getContext();  // store values w/ current app instance...
		if (context == null)
		{
			throw new AppRuntimeException("PWSharedSettings.savePrefs - context is null!");
		}
		else
		{
		    try
		    {
		    	synchronized (sSettingsLock)
				{
					doSave(context);
				}
		    }
		    catch (RuntimeException rtex)
		    {
		    	CLogger.logErrorWithThrowable(TAG, "savePrefs -- runtime exception: ", rtex);
		    	throw rtex;
		    }
		    catch (Exception ex)
		    {  // report & ignore...
		    	CLogger.logErrorWithThrowable(TAG, "savePrefs -- exception: ", ex);
		    }
		}
	}

	/**
	 * commit() is used instead of apply(), so the write finishes synchronously before the change
	 * list is cleared.
	 */
	@SuppressLint("ApplySharedPref")
	private static void doSave(Context context)
	{
		PWSettingsSingleton settings = PWSettingsSingleton.getInstance();
		if (!settings.isDirty())
		{
			// With nothing changed, not even the format version is written and the refresh flag
			// stays untouched.
			return;  // don't force save with nothing changed...
		}
		
		settings.setRefreshPending(true);
		
		SharedPreferences prefs = context.getSharedPreferences(PW_PREF_FILENAME, 
				Context.MODE_PRIVATE);	// this filename must match the one used in loadPrefs()...

		SharedPreferences.Editor editor = prefs.edit();
		// Stamps the current format version on every save, so the next load sees a matching
		// version.
		editor.putInt(PW_PREF_FORMAT, PW_PREF_CURRENT_VERSION_NUMBER);

		// If an unknown setter name makes this throw, commit and reset below are skipped. The
		// edits are never committed and the change list stays dirty.
		writeChangedSettingValues(editor, settings);  // write changed values back
		editor.commit();
		// Clears the change list only after commit, so the next doSave or the dirty check in
		// loadPrefs sees a clean singleton.
		settings.reset();  // mark as clean
		logPrefs();
	}

	/**
	 * Walks the change list by index and writes one setting per name. Null names and names
	 * starting with '*', '(' or '#' are skipped. A name listed twice writes the same current value
	 * twice.
	 */
	private static void writeChangedSettingValues(SharedPreferences.Editor editor, PWSettingsSingleton settings)
	{
		ArrayList<String> methodNames = settings.getChanges(); 
		int methodCount = methodNames.size();
		for (int i= 0; i < methodCount; ++i)
		{
			String methodName = methodNames.get(i); 
			if (methodName != null && 
			    !methodName.startsWith("*") && !methodName.startsWith("(") &&
			    !methodName.startsWith("#")) // fake notation protection
				writeASetting(editor, settings, methodName);
			else
			{
				if (methodName != null)
				{
					if (LOG_DETAILS) CLogger.logInfo(TAG, "writeChangedSettingValues -- ignoring this method: "+methodName);
				}
			}
		}
	}

	/**
	 * Matches exact setter names and writes the value from the matching getter. A null editor,
	 * null settings, or an empty name is logged and skipped without throwing.
	 */
	private static void writeASetting(SharedPreferences.Editor editor, PWSettingsSingleton settings, String methodName)
	{
		if (editor == null || settings == null)
		{
			CLogger.logWarning(TAG, "writeASetting -- editor or settings were null. Ignoring...");
		}
		else if (methodName == null || methodName.length() == 0)
		{
			CLogger.logWarning(TAG, "writeASetting -- methodName is null. Ignoring...");
		}
		else
		{
			boolean unknownMethod = false;
			try
			{
				if (LOG_DETAILS) CLogger.logInfo(TAG, " . attempting to write value set with: '"+methodName+"'");
				
				if (methodName.equals("setDeviceId"))
				{
					editor.putString(PrefV.DEVICE_ID, settings.getDeviceId());
				}
				else if (methodName.equals("setUserAgent"))
				{
					// not stored -- set again on each load
				}
				else if (methodName.equals("setUserId"))
				{
					editor.putString(PrefV.USER_ID, settings.getUserId());
				}
				else if (methodName.equals("setTrialEndTime"))
				{
					editor.putLong(PrefV.TRIAL_END, settings.getTrialEndTime2());
				}
				else if (methodName.equals("setTrackingId"))
				{
					editor.putString(PrefV.TRACKING_ID, settings.getTrackingId());
				}
				else if (methodName.equals("setTrackingRequested"))
				{
					editor.putBoolean(PrefV.TRACKING_REQUESTED, settings.isTrackingRequested());
				}
				else if (methodName.equals("setTrackingEnabled"))
				{
					editor.putBoolean(PrefV.TRACKING_ENABLED, settings.isTrackingEnabled());
				}
				else if (methodName.equals("setTrackingRate"))
				{
					editor.putLong(PrefV.TRACKING_RATE, settings.getTrackingRate());
				}
				else if (methodName.equals("setGPSCapabilities"))
				{
					editor.putString(PrefV.GPS_CAPABILITIES, settings.getGPSCapabilities());
				}
				else if (methodName.equals("setClubId"))
				{
					int checkValue = settings.getClubId();
					editor.putInt(PrefV.CLUB_ID, checkValue);
					if (LOG_DETAILS) CLogger.logInfo(TAG, "writeASetting -- setClubId: "+checkValue);
				}
				else if (methodName.equals("setRaceId"))
				{
					int checkValue = settings.getRaceId();
					editor.putInt(PrefV.RACE_ID, checkValue);
					if (LOG_DETAILS) CLogger.logInfo(TAG, "writeASetting -- setRaceId: "+checkValue);
				}
				else if (methodName.equals("setDivisionId"))
				{
					int checkValue = settings.getDivisionId();
					editor.putInt(PrefV.DIVISION_ID, checkValue);
					if (LOG_DETAILS) CLogger.logInfo(TAG, "writeASetting -- setDivisionId: "+checkValue);
				}
				else if (methodName.equals("setName"))
				{
					editor.putString(PrefV.NAME, settings.getName());
				}
				else if (methodName.equals("setDeviceIdState"))
				{
					// Stores the integer code, not the name, because loadPrefs reads it back with
					// getInt and converts it with valueOf(int).
					editor.putInt(PrefV.DEVICE_ID_STATE, settings.getDeviceIdState().mCode);
				}
				else if (methodName.equals("setServiceVersion"))
				{
					int checkValue = settings.getServiceVersion();
					editor.putInt(PrefV.SERVICE_VERSION, checkValue);
					if (LOG_DETAILS) CLogger.logInfo(TAG, "writeASetting -- setServiceVersion: "+checkValue);
				}
				else if (methodName.equals("setRaceStartTime"))
				{
					long checkValue = settings.getRaceStartTime();
					editor.putLong(PrefV.RACE_START, checkValue);
					if (LOG_DETAILS) CLogger.logInfo(TAG, "writeASetting -- setRaceStartTime: "+checkValue);
				}
				else if (methodName.equals("setRaceEndTime"))
				{
					long checkValue = settings.getRaceEndTime();
					editor.putLong(PrefV.RACE_END, checkValue);
					if (LOG_DETAILS) CLogger.logInfo(TAG, "writeASetting -- setRaceEndTime: "+checkValue);
				}
				else if (methodName.equals("setTrackingText"))
				{
					editor.putString(PrefV.TRACKING_TEXT, settings.getTrackingText());
				}
				else if (methodName.equals("setDeviceFriendlyName"))
				{
					editor.putString(PrefV.DEVICE_FRIENDLYNAME, settings.getDeviceFriendlyName());
				}
				else
				{ // unrecognized method
					unknownMethod = true;
				}
			}
			catch (Exception ex)
			{
				CLogger.logUnconditionalInfoWithThrowable(TAG,
					"problem writing setting with "+methodName, ex);
			}
			if (unknownMethod)
			{ // thrown outside the try so it reaches the caller
				String errMsg = "PWSharedSettings.writeASetting -- unknown methodName: "+methodName;
				CLogger.logWarning(TAG, "About to throw runtime exception for this:"+errMsg);
				// Propagates through writeChangedSettingValues and doSave to savePrefs, which logs
				// it and rethrows.
				throw new AppConfigException(errMsg);
			}
		}
	}

	// keys of the stored preferences
	private static class PrefV
	{
		/**
		 * Read only by logPrefs, which logs it under the PW_PREF_FORMAT key.
		 */
		private static final int VER = PW_PREF_CURRENT_VERSION_NUMBER; 

		// a stored device id this long or longer is replaced
		private static final int DEVICE_ID_LEN = 256;
		private static final String DEVICE_ID = "device_id";  	
		private static final String USER_AGENT = "user_agent";  	// not currently stored
		private static final String USER_ID = "user_id"; 

		private static final String TRIAL_END = "trialPeriodEnd"; 

		private static final String TRACKING_ID = "tracking_id";
		private static final String TRACKING_ENABLED = "tracking_enabled";
		private static final String TRACKING_RATE = "tracking_rate";
		/**
		 * Read and written like the other keys, but logPrefs does not include it.
		 */
		private static final String TRACKING_REQUESTED = "tracking_requested";
		private static final String GPS_CAPABILITIES = "gps_capabilities_granted";

		private static final String CLUB_ID = "club_id"; 
		private static final String RACE_ID = "race_id"; 
		private static final String DIVISION_ID = "div_id";
		private static final String DEVICE_ID_STATE = "device_id_state";
		private static final String SERVICE_VERSION = "service_version";
		private static final String RACE_START = "race_start";
		private static final String RACE_END = "race_end";
		private static final String TRACKING_TEXT = "tracking_text";
		private static final String NAME = "name"; 
		private static final String DEVICE_FRIENDLYNAME = "device_friendlyname";
	}
}
