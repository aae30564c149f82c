package com.evledor.mobile.android.pref.mgr;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.util.AppConfigException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FileUtils;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.task.BackgroundTask;
import com.evledor.tracker.TrackerApp;
import observer.Observer;
import observer.Subject;
import web.WebViewFragment;
import web.WebViewFragment.BridgeMode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores key/value data as files in internal storage, each data file with an associated timestamp file,
 * and notifies registered observers of modified keys.
 * 
 * Implemented as a singleton.
 */
@SuppressWarnings({ "boxing" })
public class DataManager implements Subject, Observer
  {
	private static final String SENTRY_ERROR_REQUESTS = "unsent_requests"; // kept when removing orphaned files

  private final static String TAG = "DataMgr";

  private static final String DATA = "Data";

  private static final boolean DUMP_ON_WIPE = true;
  private static final boolean DUMP_ON_REQUEST = false;
  private static final boolean DISPLAY_TS_READS = true;
  private static final boolean TS_WRITE_CONFIRM_TS_READ = false;
  private static final boolean DUMP_ON_ADD = false;
  private static final boolean TS_READ_CHECK_FILE_EXISTANCE = false;
  private static final boolean TS_READ_CHECK_TIMESTAMP_EXISTANCE = false;
  private static final boolean TS_LOG_NULL_KEYS = true;
  
  public static final String SILLYTHINGOFNOUSETOANYONE = "SillyThingOfNoUseToAnyone";

  // 0 means no timestamp on reads and means use the current time when passed to writeFile().
  public static final long INVALID_TS = 0;

	private static final int DATA_FORMAT_V1 = 1;
  private static final int DATA_FORMAT_V2 = 2;

  private static final int LAST_FORECAST_V1KEY_VERSION = 208;

  private static final String FORECAST_V2KEY_PREFIX = "F-";
  
  private static final String GET_DATA_KEYS_KEY = ".";
  private static final String TMP_FILE_PREFIX = "~";
  private static final String TS_FILE_PREFIX = ".";
  
  private static final int EXPECTED_OBSERVERS = 2;
  
  private static final String SET_WRITE_CHECK = "set-check";
  
  private static final int INPUT_STREAM_BUFFER_SIZE = 8192;
  private static final int OUTPUT_STREAM_BUFFER_SIZE = 8192;
  private static final int READER_BUFFER_SIZE = 8192;
  
  private static final long mTenDaysInSeconds = 60 * 60 * 24 * 10; // 10 days in seconds
  private static final int mKeyIncrementBeforeCleanup = 20;
  
  private static final int TRIM_DISPLAY_AT = 200;
 
  private static volatile boolean initialized;
  private static int storageVersion;
  
  private static final Object observersLock = new Object(); 
  private static boolean batchPending;
  private static final List<Observer> observers = new ArrayList<>();
  
  // timestamp is the value read back from disk, or INVALID_TS when there is none. contentChanged
  // can be true with succeeded false when the old files were deleted but the rename failed.
  static class WriteResult
    {
    long timestamp;
    boolean contentChanged;
    boolean succeeded;
    
    public WriteResult(final long timestamp, final boolean contentChanged, final boolean succeeded)
      {
      this.timestamp = timestamp;
      this.contentChanged = contentChanged;
      this.succeeded = succeeded;
      }
    }

  /** holds keys currently in write stream */
  private static final LinkedBlockingQueue<String> writeQueue = new LinkedBlockingQueue<>(1); 

  /** holds unique list of keys for this instance */
  private static final CopyOnWriteArrayList<String> knownKeys = new CopyOnWriteArrayList<>(); 

  /** holds unacknowledged additions */
  private static final CopyOnWriteArrayList<String> newKeys = new CopyOnWriteArrayList<>(); 
  private static boolean cleanupLogging = false;
  private static int keyCount = 0;
  
  /** keys modified since the last notification of the observers */
  private static final CopyOnWriteArrayList<String> modifiedKeys = new CopyOnWriteArrayList<>(); 

	@Keep
	public enum DMDataType { JSON_OBJECT, JSON_ARRAY, STRING, UNKNOWN }

	private static final Object modifiedLock = new Object();

	private static boolean batchingUpdates = false;
	private static boolean rememberModifications = true;

	private static final DataManager instance;
	
  // Static field initializers and this block run in textual order. The instance is therefore built
  // while fields declared further down, such as readLock and writeLock, are still null. Nothing
  // reached from initialize() or addObserver() may synchronize on them.
  static
    {
    initialized = false;
    // The constructor runs initialize() here because initialized is still false. The addObserver()
    // call below then registers the singleton as its own observer, so after a successful start the
    // observer list always holds it.
    instance = new DataManager();

    CLogger.logInfo(TAG, "<static> DataManager - starting 'static' init...");
    
    try
      {
      initialized = false;

      DataManager mgr = DataManager.getInstance();
      
      if (mgr == null)
        throw new AppConfigException("DataManager -- getSingleton returned null!");

      mgr.addObserver(mgr);
      initialized = true;
      
      CLogger.logInfo(TAG, "<ctor+static> DataManager - Done!");
      }
    catch (Exception e)
      {
      CLogger.logUnconditionalInfoWithThrowable(TAG, "Fatal problem creating DataManager", e);
      }
    }

	/**
	 * Returns the singleton being managed by this class.
	 * 
	 * @return Returns the singleton being managed by this class; always valid post-instantiation of this class.
	 */
	public static DataManager getInstance()
		{
		return instance;
		}
	
	private DataManager()
	  {
	  if (!initialized)
	    initialize();
	  } 
  
  public static void notifyIfChanged()
    {
    if (rememberModifications)
      {
		  synchronized (modifiedLock) 
		  	{
		  	// A notification is requested only when at least one key is pending; with remembering
		  	// off nothing is sent.
		  	if (modifiedKeys.size() > 0)
		  	  requestNotify();
		  	}
      }
    }  

	/**
	 * Adds the key to the list of modified keys, if the modification is to be noted.
	 * 
	 * @param key key to note
	 * @param modified flag to indicate if notification of modification is warranted
	 */
  private static void maybeRecordModified(final String key, final boolean modified)
    {
  	if (modified)
  	  addToModifiedList(key);
    }
  
  private static String readDiskFile(final String key)
  	{
  	String content = null;
  	File file = null;
  	
  	long enterTS = System.currentTimeMillis();

	  file = getDataFile(key);
	  
	  // A missing file reads as null, not as empty text.
	  if (!file.exists())
	  	return (null); 
	  
    try
      {
		  final byte[] bytes = FileUtils.readBytes(file);
      // Decoded with the platform default charset, matching the getBytes() used when writing.
      content = new String(bytes);
	    }
    catch (FileNotFoundException e)
      {
      }
    catch (Exception e)
      { CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "problem in readDiskFile -- ", e); }
  	
  	return (content);
  	}

  /**
   * This will attempt to read the file identified by the key passed, waiting for a pending write of it
   * 
	 * @param key identifies which file to read
	 * @return the data (as a string) or null
	 */
	protected static String readData(final String key)
  	{
    return (readFile(key, false)); // this will read from Disk
  	}
  
  private static String readFile(final String key, final boolean considerWrites)
    {
  	String content = null;
  	StringBuilder logBuild = new StringBuilder();
  	
  	logBuild.append("readFile(").append(key).append(", ").append(considerWrites).append(") -- ");

		long enterTS = System.currentTimeMillis();
	  
	  // wait while this key is being written
	  if (!considerWrites && TextUtils.equals(writeQueue.peek(), key))
	    {
	    boolean waiting = true;
	    String startWaitingPart = logBuild.toString();

	    long waitTS = System.currentTimeMillis();
	      
	    CLogger.logUnconditional(TAG, Log.VERBOSE, startWaitingPart + "About to sleep");
	      
	    while (waiting)
	      {
			  try
			    { Thread.sleep(10); }
			  catch (InterruptedException e)
			  	{ } // do nothing 
			    
			  waiting = TextUtils.equals(writeQueue.peek(), key);
	      }
	      
	    // logElapsedTimeWarn() passes -1, so every wait is logged.
	    logElapsedTimeWarn(waitTS, startWaitingPart, "writing is complete");
	    }

		content = readDiskFile(key);

    // Only reads taking more than 5 ms are logged.
    logElapsedTime(enterTS, "readFile (DISK)", 5, key);
    
    return (content);
    }
  
  /**
   * Add the key to the new key list.
   * 
	 * @param key key of the added data
	 */
  private static void addNewKey(final String key)
  	{
  	final CopyOnWriteArrayList<String> list = newKeys;
  	
  	if (!list.contains(key))
  		{
  		list.add(key);
  		}
  	}

  /**
   * Sets whether modifications are remembered.
   * 
	 * @param aFlag new state for the rememberModifications variable
	 */
  private static void setRememberModifications(final boolean aFlag)
  	{
  	if (!aFlag)
  		CLogger.logUnconditional(TAG, Log.ERROR, "rememberModifications -- setting to false!?");
  	
  	rememberModifications = aFlag;
  	}

  @SuppressWarnings("ResultOfMethodCallIgnored")
	private static void removeAllFiles()
    {
    final File rootDir = getContext().getFilesDir();
    
    if (rootDir.isDirectory())
    	{
    	// Every regular file goes, including timestamp, temp and SENTRY_ERROR_REQUESTS files.
    	// removeKey() warns for names that were never known keys.
    	File[] files = rootDir.listFiles();
    	
    	if (files != null)
	    	{
	    	for (File file : files)
	    		{
	    		final String key = file.getName();
	    		
			    if (!file.isFile())
			    	{
			    	new StringBuilder().append("removeAllFiles -- skipping as not a file: ").append(key);
			    	
			    	continue;
			    	}
	    		
	    		// The key stays known if its file could not be deleted.
	    		if (deleteFile(key))
	    			removeKey(key);
	    		}
	    	}
    	}
    }

  /**
   * This will delete the file as well as its timestamp file (if we are using version 2)
   * 
	 * @param key identifies which file (and associated timestamp file) to delete
	 */
  private static void removeData(final String key)
  	{
  	try
  	  {
			deleteDataAndTimestamp(key);
			
			removeKey(key);
  	  }
  	catch (Exception e)
  	  { CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "problem in removeData: ", e); }
  	}

  private static boolean deleteFile(final String key)
  	{
  	boolean rc = true;
  	
	  if (!FileUtils.deleteRecursively(getDataFile(key)))
		  rc = false;

	  return (rc);
  	}
  
  private static void deleteDataAndTimestamp(final String key)
  	{
		deleteFile(key);
		
		// Version 1 has no timestamp files to delete.
		if (DATA_FORMAT_V2 == storageVersion)
			{
	    String keyTS = TS_FILE_PREFIX + key; // the key associated to the timestamp data
		    
	    deleteFile(keyTS);
			}
  	}

	/**
	 * this is only about the queue
	 * @param key key to remove from the write queue
	 * @return true if the item is removed, else false
	 */
	private static boolean removeFromWriteQueue(final String key)
		{
		boolean rc = true;
		
		if (!writeQueue.remove(key))
			{
			rc = false;
			
			CLogger.logUnconditional(TAG, Log.ERROR, "removeFromWriteQ -- FAILED to find item added to queue; key: " + key);
			}
		
		return (rc);
		}

  private static void removeKey(final String key)
	{
  	CopyOnWriteArrayList<String> list = knownKeys;
	
  	if (!list.remove(key))
  		{
  		CLogger.logUnconditional(TAG, Log.WARN, "removeKey -- FAILED to removed key: " + key);
  		}
  	else
  		{
  		CLogger.logUnconditional(TAG, Log.DEBUG, "removeKey -- removed key: " + key);
  		}
	}
  
  /**
   * This will remove the associated timestamp for files whose data has been removed, and vice-versa.
   */
  private static void removeOrphanedFiles()
		{
		ArrayList<String> dataKeysList = null; 
  	File parentDir = null;
		
  	// The scan runs for version 2 and above, but pairing data with timestamp files below happens
  	// only for exactly version 2.
  	if (DATA_FORMAT_V2 <= storageVersion)
  		{
	    parentDir = getContext().getFilesDir();
		  
	    if (parentDir == null)
	    	return;

	    boolean parentIsDirectory;
	    ArrayList<String> tsKeys;
	    
	    parentIsDirectory = parentDir.isDirectory();
	    
	    dataKeysList = new ArrayList<>();
	    tsKeys = new ArrayList<>();

	    CLogger.logUnconditional(TAG, Log.VERBOSE, "DataMgr.removeOrphanedFiles -- checking for orphans:");
		  
		  if (parentIsDirectory)
		    {
				File fileList[] = parentDir.listFiles();
				
				if (fileList != null)
					{
					for (File file : fileList)
						{
						final String key = file.getName(); 
						
						new StringBuilder().append(" ... checking this key: ").append(key);
						
				    // The SENTRY_ERROR_REQUESTS file and entries that are not files are never
				    // classified, so they survive the orphan removal.
				    if (file.isFile() && !key.equals(SENTRY_ERROR_REQUESTS))
				      {
				      // Leftover temp files from an interrupted writeFile() are deleted here.
				      if (key.startsWith(TMP_FILE_PREFIX)) // Must be a tmp file, so remove it
				        deleteFile(key);
				      else if (key.startsWith(TS_FILE_PREFIX))
				      	tsKeys.add(key.substring(1)); // We will add only the key, without the prefix
				      else // neither, we will assume it is a data file
				      	dataKeysList.add(key);
				      }
						}
		      }
		    }
		  
			// A key is kept only if both "key" and ".key" exist. For example, files a, .a, b and
			// .c leave a and .a and delete b and .c.
			if (DATA_FORMAT_V2 == storageVersion)
				{ // Remove data files without timestamp files, and timestamp files without data files
			  ArrayList<String> orphansData = new ArrayList<>(dataKeysList); 
			  ArrayList<String> orphansTS = new ArrayList<>(tsKeys); 
				
				for (int n = 0, s = tsKeys.size(); n < s; n++)
					{ // keys having both files are not orphans
					final String tsKey = tsKeys.get(n);

					if (dataKeysList.contains(tsKey))
						{
						orphansTS.remove(tsKey);
						orphansData.remove(tsKey);
						}
					}
					
			  for (int n = 0, s = orphansData.size(); n < s; n++)
			  	{
			 		final String orphan = orphansData.get(n);
			 		
  				new StringBuilder().append("removeOrphanedFiles -- removing orphaned data, key: ").append(orphan);
  		    
		  		deleteFile(orphan); // orphan data
		  		removeKey(orphan);
			  	}
			  
			  for (int n = 0, s = orphansTS.size(); n < s; n++)
			  	{
			 		final String orphan = orphansTS.get(n);
			 		
  				new StringBuilder().append("removeOrphanedFiles -- removing orphaned timestamp, key: ").append(orphan);
  		    
		  		deleteFile(TS_FILE_PREFIX + orphan); // orphan timestamp -- add prefix
		  		removeKey(orphan);
			  	}
				}

		  CLogger.logUnconditional(TAG, Log.VERBOSE, "DataMgr.removeOrphanedFiles -- checking for orphans: DONE");
			}
		}
  
  private static void cleanupStorage()
    {
	  removeData(SILLYTHINGOFNOUSETOANYONE);

	  removeOrphanedFiles();
    }
  
  private static void resetState()
    {
    initialized = false;

    cleanupLogging = false;
    keyCount = 0;

    knownKeys.clear();
    newKeys.clear();
    }
  
  private static void resetBatchState()
  	{
  	// make sure we do not retain modification knowledge as that will lead to multiple notifications!
	  synchronized (modifiedLock)
	    { modifiedKeys.clear(); }
  	}

	/**
	 * This will write the timestamp file for the given file key. If the data file does not exist, nothing is done.
	 * @param fileKey key of the data file
	 * @param tsInSecs timestamp (s) to write
	 * @return 0
	 */
  private static long setFileTimestamp(final String fileKey, final long tsInSecs)
		{
		// Always returns 0; callers read the timestamp back with getFileTimestamp().
		long rc = 0;
		File reqFile;
		File tsFile;
		
	  reqFile = getDataFile(fileKey);
	  
	  if (!reqFile.exists())
	  	return (rc); // none to say...
		  
	  if (!reqFile.isFile())
	  	return (rc); // none to say...
		  
	  tsFile = getDataFile(TS_FILE_PREFIX + fileKey);
		  
	  final String tsAsStr = String.valueOf(tsInSecs);
    FileOutputStream fos = null;
    BufferedOutputStream ostream = null;
    
    try
      {
      getContext();
    	fos = new FileOutputStream(tsFile);
  	  
    	final int bufferSize = OUTPUT_STREAM_BUFFER_SIZE;
    	
    	ostream = new BufferedOutputStream(fos, bufferSize);
    	ostream.write(tsAsStr.getBytes());
    	ostream.flush();
    	// Syncing makes the timestamp durable before the method returns, as with the data temp
    	// file.
    	fos.getFD().sync();
      }
    catch (Exception e)
      { CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "setFileTimestamp -- problem writing timestamp for filename: " + fileKey, e); }
    finally
      {
      // Closing the buffered stream also closes fos.
      FileUtils.closeQuietly(ostream);
      }
    
		return (rc);
		}
  
	/** sets whether we are in the midst of filling a batch */
	private static void setBatchingUpdates(final boolean are)
	  {
		batchingUpdates = are;
	  }

	/** indicates if we are in the midst of filling a batch */
	private static boolean isBatchingUpdates()
	  {
		return (batchingUpdates);
	  }

	protected static ArrayList<String> getModifiedKeys()
		{
		synchronized (modifiedLock)
			{
			// Returns a copy, so callers can iterate while keys are still being added.
			return (new ArrayList<>(modifiedKeys));
			}
		}

  private static void setStorageVersion(final int version)
  	{
  	if (version != storageVersion)
  		{
			if (DATA_FORMAT_V2 == version) // switching to version 2 removes all stored files
				{
				removeAllFiles();
				knownKeys.clear();
				}
			
			storageVersion = version;
  		}
  	}

  /**
   * This will write the given data to the file indicated by the key, via a temporary file; existing data
   * is replaced. If the object is null, the data and its timestamp are deleted.
   * Keys starting with '{' or '[' are not written.
   * 
	 * @param key key and name of file where data will be saved
	 * @param objectToWrite the toString of this object is saved -- null will result in a delete
	 * @param timestamp timestamp (s) to record for the data; 0 allocates the current time
	 * @return the resulting timestamp, and whether the content changed and the write succeeded
	 */
  private static WriteResult writeFile(final String key, final Object objectToWrite, final long timestamp)
  	{
    synchronized (writeLock)
  	  {
      boolean contentChanged = false;
      WriteResult rc = new WriteResult(INVALID_TS, false, false);

	  	// Keys beginning with '{' or '[' are refused and return INVALID_TS with both flags false;
	  	// no file is touched.
	  	if ((key != null) && !key.startsWith("{") && !key.startsWith("["))
	  		{
	  		final File dataFile = getDataFile(key);
		    BufferedOutputStream ostream = null;
			  long timeInSecs = timestamp;
			  	
			  // Timestamps are in seconds, and 0 means now; for example, 5250 ms since the epoch
			  // gives 5 s.
			  if (0 == timestamp) // then allocate one on the fly
			  	{
			  	timeInSecs = System.currentTimeMillis() / 1000;
			  		
			  	new StringBuilder().append("writeFile -- timestamp was 0; allocating timestamp of timeInSecs=").append(timeInSecs);
			  	}
		      
		    try
		      {
		    	boolean writeOK;

		    	// Queued before any disk access, so readFile() callers for this key wait until the
		    	// finally block removes it. offer() on the capacity-1 queue does not fail here,
		    	// because writeLock admits one writer at a time.
		    	queueWrite(key);
		    	
		    	if (objectToWrite == null)
		    	  {
		    	  try
		    	    {
						  // A delete counts as a change even if no file existed, so observers are
						  // told about every null write.
						  removeData(key); // attempt to delete contents with this key
		    			writeOK = true;
			    		contentChanged = true;
		    	    }
		    	  catch (Exception e)
		    	    {
		    	    CLogger.logErrorWithThrowable(TAG, "writeFile -- Problem deleting data file", e);
		    	    writeOK = false;
		    	    }
		    	  }
		    	else
		  	    {
		  	    writeOK = false;

		  	    try
		  	      {
		  	      String newDataAsText = objectToWrite.toString();

				      // get old contents without checking write queue, as this key is queued by us
				      String oldDataAsText = readFile(key, true);
				    
				      // Identical content is not rewritten and reports no change, though the
				      // timestamp below may still be updated.
				      if ((oldDataAsText != null) && oldDataAsText.equals(newDataAsText))
				    	  {
				    	  CLogger.logUnconditional(TAG, Log.DEBUG, "writeFile -- content is unchanged for key: " + key);

							  writeOK = true;
				    	  }
				      else
				  		  {
				  		  // New content goes to "~key" and is synced before the old data and
				  		  // timestamp are deleted. A failed temp write leaves the old files
				  		  // untouched, and a leftover "~" file is deleted at the next
				  		  // initialize().
				  		  final String tmpKey = TMP_FILE_PREFIX + key;
				    	  final File tempDataFile = getDataFile(tmpKey);
				    	  boolean tmpWritten = false;

						    try
				          {
				          getContext();
		    	  		  final FileOutputStream fos = new FileOutputStream(tempDataFile);
		  	    	    final int bufferSize = OUTPUT_STREAM_BUFFER_SIZE;
		  	    	
		  	    	    ostream = new BufferedOutputStream(fos, bufferSize);
		  	    	    ostream.write(newDataAsText.getBytes());
		  	    	    ostream.flush();
		
		  	    	    fos.getFD().sync();
				  	    	
					    	  tmpWritten = true;
				          }
					      catch (Exception e)
					        { CLogger.logErrorWithThrowable(TAG, "writeFile -- problem writing temp file: " + tmpKey, e); }
					  	
						    if (tmpWritten)
						  	  {
							    // The old timestamp file goes with the old data, so the check
							    // below reads 0 and writes a fresh timestamp after a successful
							    // rename.
							    deleteDataAndTimestamp(key);
						    	
						  	  contentChanged = true;
						  	  
						  	  writeOK = tempDataFile.renameTo(dataFile);
						  	  }
						    else
						    	{
						    	deleteFile(tmpKey);
						    	}
							  } // content changed
			      
				  	  // Runs after the rename because setFileTimestamp() does nothing while the
				  	  // data file is missing; for deletes it therefore writes nothing.
				  	  long dataTS = getFileTimestamp(key, SET_WRITE_CHECK);
					  
					    if (writeOK && (dataTS != timeInSecs))
							  {
							  new StringBuilder().append("writeFile -- setting last modified to (sec): ").append(timeInSecs);
							  setFileTimestamp(key, timeInSecs);
							  }
		  	      }
		  	    catch (Exception e)
		          { CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "writeFile -- Problem writing data file", e); }
		  	    finally
		  	      {
		  	      FileUtils.closeQuietly(ostream);
		  	      }
		    	  } // write data update...
		  	
		  	  long dataTS;
		  	
		  	  // The returned timestamp is read back from disk, so it is 0 after a delete or when
		  	  // no timestamp file could be written.
		  	  dataTS = getFileTimestamp(key, "writeFile");

			    return (new WriteResult(dataTS, contentChanged, writeOK));
		      }
		    finally
		      {
		  		// Runs on every exit from the try, including exceptions, so waiting readers are
		  		// released.
		  		removeFromWriteQueue(key);
		      }
	  		} // key is valid

      return (rc);
		  }	// synchronized (writeLock)
  	}
  
  /**
   * This will write data to disk, along with its timestamp, and record the key as modified if the content changed.
   * 
   * @param aKey the unique key, also the name of the file the data is stored in
   * @param dataObject the thing that we will store, converted via its toString method to a string -- null (or "null") removes the data 
   * @param timeInSecs the timestamp associated to the data being stored
   * @param bridgeMode the bridge mode
   * @param iWebViewFragment the web view fragment
   */
  public static void addData(final String aKey, final Object dataObject, final long timeInSecs,
                             final BridgeMode bridgeMode, final WebViewFragment iWebViewFragment)
  	{
  	String dataAsText = null;

    try
  	  {
    	// A null dataObject throws here and becomes a delete. So does any object whose toString()
    	// is "null", such as org.json's JSONObject.NULL, so a JSON null value removes the key.
    	dataAsText = dataObject.toString();
    	
    	if (dataAsText.equals("null"))
    		dataAsText = null;
  	  }
  	catch (NullPointerException e)
  		{
  		new StringBuilder().append("addData -- ").append("dataObject is null! (not an error)");
  		}
  	catch (Exception e)
  	  {
  		new StringBuilder().append("addData -- ").append("Unable to convert dataObj to string ; dataObject is null? ").append(dataObject == null);
  	  }

  	final boolean isDelete = (dataAsText == null);

  	if (!isDelete)
  	  dataAsText.length();
    	
    try
    	{
  	  WriteResult result;
    	long oldTS;
    	long newTS;
		      
		  // Read before writing so the old and new timestamps can be compared below.
		  oldTS = getFileTimestamp(aKey, "addData");
		    
	    result = writeFile(aKey, dataAsText, timeInSecs);
	    	
	    if (!result.succeeded)
	    	{
		  	CLogger.logUnconditional(TAG, Log.ERROR, "addData -- " + "FAILED to write; " + 
		  	  	(result.contentChanged ? "previous content changed" : "previous content unchanged") + " ; key: " + aKey);		  	  		
	    	}
	    else
		    {
	    	newTS = result.timestamp;

  	    if ((oldTS == newTS) && (timeInSecs != oldTS))
  	    	{
  	    	CLogger.logError(TAG, "addData -- " + "timestamp did not change, but should have!");
  	    	}
  	    else if (timeInSecs == oldTS)
  	    	{
  	    	CLogger.logInfo(TAG, "addData -- " + "timestamp to remain the same");
  	    	}
  	    else
  	    	{
  	    	String extra = (oldTS > newTS) ? " *** Newer timestamp is smaller!" : "";
  	    	String oldTSAsStr = String.valueOf(oldTS);
  	    	String newTSAsStr = String.valueOf(result.timestamp);

  	    	// Compares decimal digit counts: an old 1000 and a new 100000 differ by two digits and
  	    	// add the warning. A missing old timestamp (0) is exempt.
  	    	if ((oldTS != INVALID_TS) && ((newTSAsStr.length() - oldTSAsStr.length()) > 1))
  	    		extra += " *** Timestamp length has changed by more than an order of magnitude!?";

  	    	String msg = "addData -- timestamp was: " + oldTS + " ; now: " + result.timestamp + extra;

  	    	if (extra.length() > 0)
  	    		CLogger.logWarning(TAG, msg);
	    		}
		    	
		    if (isDelete)
		      {
		      new StringBuilder().append("addData -- ").append("should have removed file with key: ").append(aKey);
		      }
		    else if (addKeyIfNew(aKey))
		      {
		      new StringBuilder().append("addData -- ").append("this key is new: ").append(aKey);
		      }
		      
		    if (result.timestamp == INVALID_TS && !isDelete)
		      CLogger.logError(TAG, "addData -- " + "timestamp is 0, and we didn't delete the file! (Write failure?) key: " + aKey);
		      
		    // Observers hear only of content changes; a timestamp-only update leaves the key out
		    // of the modified list. During a batch the notification is left to the batch method.
		    if (result.contentChanged)
		    	{
				  addNewKey(aKey);

				  maybeRecordModified(aKey, result.contentChanged);
			    	
			    if (!isBatchingUpdates())
			    	notifyIfChanged();
		    	}
			  }
		  }
    catch (Exception e)
      { CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "addData -- " + "Problem: ", e); }

    new StringBuilder().append("addData -- ").append("DONE\n\n");
  	}
  
  /**
   * This method will write all the data contained within the JSONObject to disk, then notify of changes. 
   * Note: if you want to both flush and retain pending changes, and notify of such, then add
   * the data (non-withNotify version), and then call DataManager.notifyIfChanged
   * @param aData JSONObject with key/value pairs to add
   */
  public static void addDataFromJSON(final JSONObject aData)
  	{
    addDataFromJSONWithNotify(aData, true);
    }

  public static void addDataFromJSONWithNotify(final JSONObject aData, final boolean shouldNotify)
	{
	try
  	{
  	String key;
  	Object value;
  	Iterator<String> dataKeys = aData.keys();
  	boolean oldRemember = rememberModifications;

  	// With remembering off, addToModifiedList() drops every key, so changes made during this batch
  	// are never notified, not even by a later notifyIfChanged().
  	if (!shouldNotify) // don't save notified changes!
		  setRememberModifications(false);

  	// Suppresses per-key notification in addData(); the single notifyIfChanged() below covers the
  	// whole batch.
  	setBatchingUpdates(true);
  	
    while (dataKeys.hasNext()) // loop over each key to get the data
	  	{
  		key = dataKeys.next();
  		value = aData.get(key);
  		
  		addData(key, value, INVALID_TS, BridgeMode.NATIVE, null); // will remove if it has no contents
	  	}

  	setBatchingUpdates(false);
  	setRememberModifications(oldRemember);
  	
  	if (shouldNotify)
   		notifyIfChanged();
  	}
  catch (Exception e)
  	{ CLogger.logErrorWithThrowable(TAG, "problem in addDataFromJSON", e); }
	}

  public static void addDataFromJSONWithTimestamps(final JSONObject aData, final JSONObject timestamps)
		{
    addDataFromJSONWithTimestampsNotify(aData, timestamps, true);
    }

  public static void addDataFromJSONWithTimestampsNotify(final JSONObject aData, final JSONObject timestamps, final boolean shouldNotify)
	  {
	  try
	  	{
	  	String key;
	  	Object value;
	  	long ts;
	  	Iterator<String> dataKeys = aData.keys();
	  	boolean oldRemember = rememberModifications;

	  	if (!shouldNotify) // don't save notified changes!
			  setRememberModifications(false);

	  	setBatchingUpdates(true);
	  	
	    while (dataKeys.hasNext()) // loop over each key to get the data
		  	{
		  	key = dataKeys.next();

		  	// Each key has its own try, so one bad value does not stop the rest of the batch.
		  	try
	  	  	{
  	  		new StringBuilder().append("addDataFromJSONSetTimestamp").append(" -- processing key: ").append(key);
  	  		
		  		if (timestamps != null)
  		  		{
  		  		// A key missing from timestamps gets INVALID_TS, which writeFile() replaces with
  		  		// the current time.
  		  		ts = timestamps.optLong(key, INVALID_TS);
  	  	  	value = aData.get(key);
  	  	  		
  	  			addData(key, value, ts, BridgeMode.NATIVE, null); // will remove if it has no contents
  		  		}
  		  	else
  		  		{
  	  			addData(key, aData.get(key), INVALID_TS, BridgeMode.NATIVE, null); // will remove if it has no contents
  		  		}
	  	  	}
	  	  catch (RuntimeException re)
	  	    { CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "addDataFromJSONWithTimestamp(re) -- key: " + key, re); }
	  	  catch (Exception e)
	  	    { CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "addDataFromJSONWithTimestamp -- key: " + key, e); }
		  	} // loop over all keys

	  	setBatchingUpdates(false);
	  		
	  	if (shouldNotify)
		    notifyIfChanged();
	  	else
			  setRememberModifications(oldRemember);
	  	} // big try
	  catch (Exception e)
	  	{ CLogger.logErrorWithThrowable(TAG, "problem in addDataFromJSONWithTimestamp", e); }
		} // addDataFromJSONWithTimestamp
	
  /**
   * Add the key to the list of known keys, if not already there.
   * 
	 * @param aKey key to add
   * 
   * @return if the key is unique
	 */
  private static boolean addKeyIfNew(final String aKey)
		{
		final CopyOnWriteArrayList<String> list = knownKeys;
		boolean unique = !list.contains(aKey);
		
		if (unique)
			{
			if (cleanupLogging)
				new StringBuilder().append("addKeyIfNew -- Adding this key: ").append(aKey);
			
			list.add(aKey);
			
			// keyCount advances only while cleanupLogging is on. The 21st new key since the last
			// reset logs and restarts the count.
			if (cleanupLogging && (++keyCount > mKeyIncrementBeforeCleanup))
				{
      	new StringBuilder().append("addKeyIfNew -- attempting cleanup as more than ").append(list.size()).append(" keys...");
        keyCount = 0;
				}
			}
		
		return (unique);
		}

	/**
	 * Adds the key to the list of modified items, if modifications are being remembered.
	 * 
	 * @param key key to add to the modified list
	 */
	public static void addToModifiedList(final String key)
		{
  	if (!rememberModifications)
  		{
  		CLogger.logUnconditional(TAG, Log.ERROR, "addToModifiedList -- " + "NOT remembering modification! Is this right?");
  		
  		return;
  		}

		synchronized (modifiedLock)
		  {
		  boolean changed = false;
		  final CopyOnWriteArrayList<String> list = modifiedKeys;
      if (!list.contains(key))
        {
        list.add(key);
        changed = true;
        }
          
      if (changed)
      	CLogger.logInfo(TAG, "addToModifiedList -- Adding this key: " + key);
		  }
		}

  /**
   * Queue the filename as it is going to be written to.
   * @param key filename we are going to write to
   * @return true if the key was placed in the queue
   */
  private static boolean queueWrite(final String key)
  	{
    return (writeQueue.offer(key));
  	}

  /**
   * returns the file, within the app's files directory, for the specified key.
	 */
  private static File getDataFile(final String key)
	  {
	  // Data, temp ("~") and timestamp (".") files share this one directory, told apart only by
	  // name prefix.
	  return(new File(getContext().getFilesDir(), key));
	  }

  private static Context getContext()
	{
	final Context retval = TrackerApp.getContext();
	
	if (retval == null)
		CLogger.logWarning(TAG, "WARNING: getContext -- returned null!");
	
	return(retval);
	}
  
  /**
   * Returns the data for the key as a JSONArray, if it is one.
   * 
	 * @return a JSONArray of the data for the key (or null)
	 */
	public static JSONArray getDataAsJSONArray(final String key)
  	{
    String dataAsStr;
    JSONArray results = null;
	    
	  dataAsStr = getData(key);
	    
		try
		  {
		  if ((dataAsStr != null) && (dataAsStr.length() > 0))
		  	{
				// The type is judged from the first character alone. Text of another type gives
				// null rather than an exception.
				String firstCh = dataAsStr.substring(0, 1);
				DMDataType dt = JsonUtils.detectDataType(firstCh);
					  
				boolean validDataType = DMDataType.JSON_ARRAY == dt;
					  
				if (validDataType)
					results = new JSONArray(dataAsStr);
		    }
		  else
		    {
		    new StringBuilder().append("getDataAsJSONArray -- no data for key: ").append(key);
				}
			}
		catch (Exception e)
		  { CLogger.logErrorWithThrowable(TAG, "problem in getDataAsJSONArray", e); }
  		
  	return (results);
  	} // getDataAsJSONArray

  /**
   * Returns the data for the key as a JSONObject, if it is one.
   * 
	 * @return a JSONObject of the data for the key (or null)
	 */
  public static JSONObject getDataAsJSONObject(final String key)
		{
		JSONObject results = null;
  		  		
  	String dataAsStr = getData(key);
  		
		try
		  {
		  if ((dataAsStr != null) && (dataAsStr.length() > 0))
  	  	{
				String firstCh = dataAsStr.substring(0, 1);
				DMDataType dt = JsonUtils.detectDataType(firstCh);
				boolean validDataType = DMDataType.JSON_OBJECT == dt;
				  
				if (validDataType)
					results = new JSONObject(dataAsStr);
  	    }
		  else
		    {
	    	new StringBuilder().append("getDataAsJSONObject -- no data for key: ").append(key);
				}
			}
		catch (Exception e)
		  { CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "getDataAsJSONObject -- problem: ", e); }
  		
  	return (results);
  	}

	public static String getData(final String key)
    {
    return (readData(key));
    }

  /**
   * This will return the timestamp recorded for the given key, read from the key's timestamp file.
   * 
	 * @param aKey filename of the data file
   * @param fxCallback name of the caller, for logging
	 * @return the timestamp of the data, or 0 if none was read
	 */
  private static long getFileTimestamp(final String aKey, String fxCallback)
    {
    long rc = 0;
    String ts;
    String keyTS;
      
    if (aKey == null)
      {
      CLogger.logWarning(TAG, "getFileTimestamp -- " + "key is null!");
        
      logTimestamp(fxCallback, "<NULL>", 0);
      return (0); // no date
      }

    keyTS = TS_FILE_PREFIX + aKey; // the key associated to the timestamp data

    try
      {
      ts = readData(keyTS);

      if (ts != null)
        rc = Long.parseLong(ts);  
      }
    catch (Exception e)
      { CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "getFileTimestamp -- " + "problem reading timestamp file, or converting its value to a long", e); }
      
    logTimestamp(fxCallback, aKey, rc);
      
    return (rc);
    }

  public static long getTimestamp(final String aKey)
  	{
    return (getFileTimestamp(aKey, "getTimestamp"));
  	}

  private static void initialize()
    {
    resetState();

    boolean containsTimestampFiles = initializeKeysFromFiles();
    
    storageVersion = DATA_FORMAT_V1;
    if (containsTimestampFiles)
      storageVersion = DATA_FORMAT_V2;

    // Forcing version 2 after detecting the format means a directory with no "."-prefixed file is
    // treated as version 1, and every file in it is deleted. If at least one timestamp file
    // exists, the data is kept and only orphans are removed by cleanupStorage().
    setStorageVersion(DATA_FORMAT_V2);

    cleanupStorage();

  	// Start with no unacknowledged additions, whatever the cleanup did.
  	newKeys.clear();
    }

  /**
   * Adds the keys of the data files on disk, and removes temporary files from writing.
   * 
	 * @return true if timestamp files were encountered, else false
	 */
	private static boolean initializeKeysFromFiles()
  	{
  	boolean tmpDataManagerUpgrade = false;
  	String key = null;
    File parentDir = getContext().getFilesDir();
    int numKeys;

    if (parentDir == null)
    	return (false); // not much you can do here!?
    
    if (parentDir.isDirectory())
	    {
	  	File fileList[] = parentDir.listFiles();
	  	
	  	if (fileList != null)
		  	{
				numKeys = fileList.length;
				int cnt = 0;
				
				for (File file : fileList)
					{
					if ((file == null) || !file.isFile()) // not a file
						continue;
					
					key = file.getName();
					
			  	new StringBuilder().append(" ... found this (potential) key: ").append(key);

			  	// Temp files are deleted, and timestamp files only flag version 2; neither counts
			  	// as a key.
			  	if (key.startsWith(TMP_FILE_PREFIX))
				  	{
				  	deleteFile(key);
				  	--numKeys;
				  	
				  	continue;
				  	}
			  	
			  	if (key.startsWith(TS_FILE_PREFIX))
			  	  {
			  	  tmpDataManagerUpgrade = true;
			  	  --numKeys;
			  	  
			  	  continue;
			  	  }
					
				  if (!addKeyIfNew(key))
				  	CLogger.logWarning(TAG, "initializeKeysFromFiles -- this key is not unique: " + key);
				  else
				  	{ // good to go
				  	++cnt;
				  	CLogger.logInfo(TAG, "initializeKeysFromFiles -- file available: " + key);
				  	}
					}
				
				// numKeys starts from all directory entries and drops only temp and timestamp
				// files, so a subdirectory makes this warn.
				if (numKeys != cnt)
					CLogger.logWarning(TAG, "initializeKeysFromFiles -- expected number of files does not match what we found");
				}
	    }
    else
    	CLogger.logError(TAG, "initializeKeysFromFiles -- could not find parent directory");

  	return (tmpDataManagerUpgrade);
  	}
	    
  public static void logElapsedTime(final long enterTS, final String name, final int levelToShowAt,
  		final Object appendable)
    {
  	long exitTS = System.currentTimeMillis();
  	long took = (exitTS - enterTS);
  	
  	// Elapsed times up to and including levelToShowAt are not logged.
  	if (levelToShowAt >= took)
	  	return; // this is fine -- no news...
  	
  	String msg = "time: " + name + " == " + took + " msec " + ((appendable == null) ? "" : appendable.toString()); 

  	CLogger.logUnconditional(TAG, Log.VERBOSE, msg);
    }
  
  public static void logElapsedTimeWarn(final long enterTS, final String name, final Object appendable)
    {
  	final int warnTime = -1; // always logs
  	
  	logElapsedTime(enterTS, name, warnTime, appendable);
    }
  
  private static void logTimestamp(final String fxCallback, final String key, final long ts)
  	{
	  // Timestamp reads from the write check and from PlaceholderTask.TAG callers are not logged.
	  if (SET_WRITE_CHECK.equals(fxCallback))
	  	return; // we don't need to reveal this bit

	  if (PlaceholderTask.TAG.equals(fxCallback))
	  	return; 
  	  	
  	new StringBuilder().append("logTimestamp(").append(fxCallback).append(") -- key: ").append(key).append(" ; ts: ").append(ts);
  	}
  
	/** Marks a notification as pending and notifies the observers. */
  private static void requestNotify()
    {
    // Set before notifyObservers(), which acts only while batchPending is true and clears it under
    // observersLock.
    batchPending = true;
    
    DataManager mgr = DataManager.getInstance();
    
    if (mgr == null)
    	CLogger.logUnconditional(TAG, Log.ERROR, "notifyChangeForObservers -- " + "getSingleton returned null!");
    else
    	mgr.notifyObservers();
    }

  /** 
   * This method will notify registered observers of the modified keys, if a notification is pending.
   * After the notification, the modified list is cleared.
   */
  public void notifyObservers()
    { 
    List<Observer> tempObservers;
    
    synchronized (observersLock) // synch to addition/deletion of observer list
      {
      if (!batchPending)
        return; // nothing to do
      
      // Observers are called on a copy, outside the lock, so update() may add observers without
      // disturbing the iteration.
      tempObservers = new ArrayList<>(observers); // copy the list for safe iteration
      
      batchPending = false;
      }
    
    int numObs = tempObservers.size();
    
    // With no observers the modified keys are not cleared and batchPending is already false, so
    // the keys wait for the next notifyIfChanged().
    if (0 == numObs)
      CLogger.logWarning(TAG, "notifyObservers -- " + "no observers. Nothing to do!");
    else // send the notification as observers exist to receive it
      {
      try
        {
        // One snapshot of the modified keys goes to every observer. The shared list is cleared
        // afterwards by resetBatchState().
        ArrayList<String> mKList = getModifiedKeys();
        
        for (Observer observer : tempObservers)
          {
          final String obName = observer.getName();

  	      // A failing observer is logged, and the remaining observers still receive the update.
  	      try
  	        {
  	        observer.update(SourceType.DATA, mKList);
  	        }
  	      catch (Exception e)
            { CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "notifyObservers -- problem sending update to observer: " + obName, e); }
          }
        }
      catch (Exception e)
        { CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "notifyObservers -- problem sending update to observers; all observers affected", e); }
      
      try
      	{
    	  resetBatchState();
      	}
      catch (Exception e)
      	{
      	CLogger.logUnconditionalInfo(TAG, "notifyObservers -- problem resetting notify lists");
      	}
      
      } // numObs > 0
    }

  @Override
  public void setSubject(Subject aSubject, SourceType aSourceType)
    {
    // Only DATA is accepted; addObserver() always passes DATA.
    if (SourceType.DATA != aSourceType)
      throw new AppConfigException("DataMgr.setSubject only knows about DATA");
    }

  @Override
  public void update(SourceType aSourceType, ArrayList<String> aPreferenceNames)
    {
    if (SourceType.DATA != aSourceType)
      throw new AppConfigException("DataMgr.update -- only know about DATA");
    
    new StringBuilder().append("Update received; [SourceType: ").append(aSourceType).append("] -- ").append(aPreferenceNames);
    }
  
  @Override
  public String getName()
    {
    return (DataManager.class.getSimpleName());
    }

  /**
   * This will add an observer to the static list of observers. 
   * @param aObserver new observer to add
   */
  public void addObserver(Observer aObserver)
    {
    synchronized (observersLock)
      {
      if (!observers.contains(aObserver))
        observers.add(aObserver);
      
      // setSubject() is called even when the observer was already registered.
      aObserver.setSubject(this, SourceType.DATA);
      
      int numObs = observers.size();
      
      // The singleton is itself one observer, so more than two observers triggers a dump of the
      // list.
      if (EXPECTED_OBSERVERS < numObs)
      	{
      	CLogger.logUnconditional(TAG, Log.ERROR, "WARNING: addObserver -- we have more observers than expected. Is this right? Dumping observers:-");
      	
      	int cnt = 0;
      	
      	for (Observer observer : observers)
      		{
      		if (observer == null)
      			continue;
      		
      		CLogger.logUnconditional(TAG, Log.ERROR, String.format(Locale.US, " . Observer #%d == %s", ++cnt, observer.getName()));
      		}
      	}
      }
    }

	private static final Object readLock = new Object();
  private static int readCount = 0;
	private static final Object writeLock = new Object();

  private static class PlaceholderTask extends BackgroundTask<Void, Void, Void>
    {
    public static final String TAG = "DataManager$a";

    protected Void doInBackground(Void params)
      {
      throw new AbstractMethodError();
      }
    }
  }
