package com.evledor.task;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.DataManager;
import com.evledor.mobile.android.setn.PWSettingsSingleton;
import com.evledor.mobile.android.util.AppCheckedException;
import com.evledor.mobile.android.util.AppNetworkException;
import com.evledor.mobile.android.util.AppRuntimeException;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FileUtils;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.mobile.android.util.PWStackTraceException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bulk data request.
 * - Sends key + timestamp pairs to the server.
 * - The server returns the data for those keys, which is handed to the DataManager.
 * 
 * When the server answers with a chunked response, further requests are made for the keys it reported as missing.
 */
public class BulkDataRequest extends ServerRequestAsyncTask {

    /**
     * Used as the log tag and as the prefix of exception and log messages.
     */
    private static final String TAG = "BulkDataRequest";

    private final static int BUF_INITIAL_SIZE = (1024 * 200); // initial hint at response size
    private final static int BUF_EXPAND_SIZE = (1024 * 200); // if response larger than the buffer we expand by this size
    /**
     * Starting size of the read buffer in readStream.
     */
    private final static int BUF_SIZE = (1024 * 200);

    /** number of calls made to the server */
    private int requestCount;

    /** JSON array that contains a list of pairs; key,timestamp,key,timestamp etc.. */
    private JSONArray keyTimestamps;

    /** the complete list of all keys requested */
    private ArrayList<String> requestedKeys;

    /** the complete list of all the data keys that were received from the server */
    private ArrayList<String> responseKeys;

    /** the complete list of responses */
    private ArrayList<BulkRequestResult> responses;

    protected ArrayList<String> getRequestedKeys() {
        return requestedKeys;
    }

    /**
     * Expects a JSONArray of keys with a corresponding JSONArray of timestamps; both must have the same number of items.
     * 
     * @param keys the keys to get data for.
     * @param timestamps the timestamps, matching up 1-1 with the keys arg.
     */
    public BulkDataRequest( JSONArray keys, JSONArray timestamps ) {
        init();
        try {
            int keysLen = keys.length();
            int timestampsLen = timestamps.length();
            if(keysLen != timestampsLen){
                // Only JSONException is caught below, so this escapes the constructor.
                throw new AppRuntimeException( TAG + " -- <ctor> called with improper arguments. keys & timestamps must have the same number of items!" );
            }
            long defaultTimestamp = 0;
            for(int i = 0; i < keysLen; i++){
                String key = keys.getString( i );
                long ts = timestamps.optLong( i, defaultTimestamp ); // use 0 when no timestamp is given
                keyTimestamps.put( key ).put( ts );
                // requestedKeys ignores duplicates, so the request limit counts distinct keys even
                // when keyTimestamps holds a key twice.
                addRequestedKey( key ); // so we can ensure that everything is accounted for
            }

        } catch(JSONException e) {
            // Pairs added before the failing index stay in place; the rest are dropped.
            CLogger.logUnconditionalWithPriority( TAG, Log.ERROR, "Problem in <ctor> [2]", e );
        }
    }

    /**
     * Release the lists, arrays and responses held by this object.
     */
    @Override
    protected void cleanup() {
        try {
            requestCount = 0;
            // Afterwards every list is null. init, called only from the constructor, is the only
            // place they are created.
            JsonUtils.cleanupArray( keyTimestamps );
            keyTimestamps = null;
            if(requestedKeys != null){
                requestedKeys.clear();
                requestedKeys = null;
            }
            if(responseKeys != null){
                responseKeys.clear();
                responseKeys = null;
            }
            int responsesSize = responses != null ? responses.size() : 0;
            // Each result is cleaned up before the list holding it is cleared.
            for(int j = 0; j < responsesSize; j++){
                responses.get( j ).cleanup();
            }
            if(responses != null){
                responses.clear();
                responses = null;
            }
        } catch(Exception e) {
            CLogger.logErrorWithThrowable( TAG, "problem in cleanup", e );
        } finally {
            // Runs even when cleaning the local state fails.
            super.cleanup();
        }
    }

    /**
     * @return the url that we 'post' to, or null on failure
     */
    private String buildPostUrl( boolean isBaseFlagSet ) {
        final String S_PREFIX = TAG + ".encodePOSTUrl -- ";
        String rc = null;
        try {
            rc = AppUtils.buildUrl( "/smartPhone/data/", isBaseFlagSet );
        } catch(Exception e) {
          CLogger.logUnconditionalWithPriority( TAG, Log.ERROR, S_PREFIX + "problem: ", e );
        }
        return rc;
    }

    /** initialize the members of this object */
    private void init() {
        requestCount = 0;
        keyTimestamps = new JSONArray();
        requestedKeys = new ArrayList<String>();
        responseKeys = new ArrayList<String>();
        responses = new ArrayList<BulkRequestResult>();
    }

    /** @return the error response code from any and all responses. Returns 0 if no errors are present from any of the
     * 'nested' results. */
    private int getErrorResponseCode() {
        if(responses == null){
            return 0;
        }

        // Responses are checked in request order, so the first reported error wins.
        final int IDX_MAX = responses.size();
        for(int i = 0; i < IDX_MAX; i++){

            BulkRequestResult bulkResponse = responses.get( i );
            if(bulkResponse.errorReported()){
                return bulkResponse.getResponseCode();
            }
        }

        return 0;
    }

    /**
     * Get the JSON list of key and timestamp pairs to send, for example: [filename1,150123456678,filename2,151232143123]
     * 
     * The first call returns all pairs. Later calls return only the pairs for the keys that the last (chunked) response
     * reported as missing; a leading "delay" entry in that list is skipped.
     * 
     * @return the pairs as a JSON string, or null on failure
     */
    private String nextKeyTimestamps() {
        final String S_PREFIX = TAG + ".getKeyTimestamps -- ";
        String rc = null;

        // If this is the first (initial) request call we send the full list needed to the server
        if(requestCount == 0){
            rc = keyTimestamps.toString();
        } else {
            BulkRequestResult lastResponse = getLastResponse();

            // This check runs before requestCount is incremented. With 3 distinct requested keys,
            // calls with counts 1 to 3 pass and the call with count 4 throws. The first call, with
            // count 0, never reaches this check.
            if(isExhausted()){
                CLogger.logWarning( TAG, S_PREFIX + "we are trying to make more requests than there are keys, something is wrong!" );
                // This is thrown from a method with no throws clause, so it is unchecked. doUpdate
                // passes its own message to updateError instead.
                throw new AppNetworkException( TAG + " -- Attempting to make more requests to server than there are keys!" );
            } else {
                // rc stays null in this case.
                if(lastResponse == null || !lastResponse.isChunked()){
                    CLogger.logUnconditional( TAG, Log.ERROR, S_PREFIX + "called more than once, but lastResponse is null, or not chunked!" );
                } else {
                    try {
                        // only the first "delay" entry is skipped
                        boolean ignoreFirstEntry = false;
                        JSONArray satisfied = new JSONArray();
                        JSONArray missings = lastResponse.getMissingKeys();
                        final int MISSINGS_LEN = missings.length();
                        // Each missing key is looked up against every pair, so a key that was
                        // passed twice to the constructor is sent twice. A missing key that was
                        // never requested adds nothing. For example, missing ["delay5","b"] with
                        // pairs [a,100,b,200] gives [b,200].
                        for(int i = 0; i < MISSINGS_LEN; i++){
                            String key = missings.getString( i );
                            // Only the first entry starting with "delay" is dropped; any later one
                            // is looked up like an ordinary key.
                            if(!ignoreFirstEntry && key.startsWith( "delay" )){
                                ignoreFirstEntry = true;
                            } else {
                                // find the original timestamp for this, store it in satisfied.
                                int keyTimestampsLen = keyTimestamps.length();
                                for(int j = 0; j < keyTimestampsLen; j++){

                                    // keys are at even positions, each followed by its timestamp
                                    if(j % 2 != 0){
                                        continue; // skip odd numbered positions i.e. ts's
                                    }

                                    String keyTest = keyTimestamps.getString( j );
                                    if(keyTest != null && keyTest.equals( key )){
                                        satisfied.put( keyTest ).put( keyTimestamps.optLong( j + 1, 0 ) );
                                    }
                                }
                            }
                        }
                        rc = satisfied.toString();
                    } catch(Exception e) {
                        CLogger.logUnconditionalWithPriority( TAG, Log.ERROR, S_PREFIX + "problem: ", e );
                    }
                }
            }
        }

        // The count rises even when null is returned, so a failed call still moves toward the
        // isExhausted limit.
        requestCount++;
        return rc;
    }

    /**
     * Fetch the last response in the responses list or null.
     * 
     * @return last entry or null, does not throw.
     */
    private BulkRequestResult getLastResponse() {
        int sz = (responses == null) ? 0 : responses.size();

        if(0 == sz){
            return null;
        }

        --sz; // last entry
        BulkRequestResult rc = null;
        if(sz >= 0){
            try {
                rc = responses.get( sz );
            } catch(Exception e) {
                CLogger.logUnconditionalWithPriority( TAG, Log.ERROR, "getLastResponse -- problem with getting index: " + sz, e );
            }
        }
        return rc;
    }

    private String readStream( InputStream inputStream ) {
        final String S_PREFIX = TAG + ".stringFromStream -- ";
        String rc = null;
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream( inputStream );
            byte[] buf = new byte[BUF_SIZE];
            int totalCount = 0;

            while(true){
                // The buffer is grown as soon as it fills, so the requested length is never zero.
                // A zero-length read would return 0 and this loop would never see -1.
                final int read = bis.read( buf, totalCount, buf.length - totalCount );

                // done, total in totalCount.
                if(-1 == read){
                    rc = new String( buf, 0, totalCount ); // platform default charset
                    break; // normal exit
                }

                totalCount += read; // offset into buf

                // For example, a 300 KB reply fills 204800 bytes, the buffer grows to 409600, and
                // the read ends at 307200.
                if(totalCount == buf.length){ // buffer full, grow it
                    final int NEW_SIZE = buf.length + BUF_EXPAND_SIZE; // increase by this much
                    buf = Arrays.copyOf( buf, NEW_SIZE );
                    new StringBuilder().append( S_PREFIX ).append( "expanding buffer, now: " ).append( buf.length );
                }
            }
        } catch(Exception e) {
            CLogger.logUnconditionalWithPriority( TAG, Log.ERROR, S_PREFIX + "problem: ", e );
        } finally {
            if(null != bis){
                try {
                    bis.close();
                } catch(IOException e) {
                    /* ignore, safe */
                }
            }
        }

        // Null when reading failed. The stream is closed either way.
        return rc;
    }

    /** @return true if we bulk requested more times than there are entries to request */
    private boolean isExhausted() {
        return requestCount > requestedKeys.size();
    }

    private void addRequestedKeys( ArrayList<String> list ) {
        if(list == null){
            return;
        }

        final int IDX_MAX = list.size();
        for(int i = 0; i < IDX_MAX; i++){
            addRequestedKey( list.get( i ) );
        }
    }

    private void addRequestedKey( String key ) {
        // A linear contains check, so the list keeps each key once in insertion order.
        if(!requestedKeys.contains( key )){
            new StringBuilder().append( "addKeyToRequestedList -- Adding this key: " ).append( key );
            requestedKeys.add( key );
        }
    }

    private void addResponseKey( String key ) {
        if(!responseKeys.contains( key )){
            new StringBuilder().append( "addKeyToResponseList -- Adding this key: " ).append( key );
            responseKeys.add( key );
        }
    }

    /**
     * Add every key of the received data object to the response key list
     */
    private void updateResponseKeys( JSONObject dataObj ) {
        if(dataObj == null){
            return;
        }

        try {
            @SuppressWarnings("unchecked")
            Iterator<String> keys = dataObj.keys();
            while(keys.hasNext()){
                addResponseKey( keys.next() );
            }
        } catch(Exception e) {
            CLogger.logUnconditionalWithPriority( TAG, Log.ERROR, "problem in updateResponseKeys: ", e );
        }
    }

    /** Send a request to the server with the next list of key/timestamp pairs. @return the result object holding the
     * response code and the processed reply. */
    @Override
    public BulkRequestResult doUpdate() {
        // This calls getClassname before the try, so this method throws unless a subclass
        // overrides getClassname.
        final String S_PREFIX = TAG + ".doUpdate[" + this.getClassname() + "] -- ";
        InputStream inputStream = null;
        BulkRequestResult bulkRequestResult = new BulkRequestResult( false, null );

        HttpURLConnection urlConnection = null;
        try {
            new StringBuilder().append( S_PREFIX ).append( " [" ).append( this.getClassname() ).append( "] -- starting..." );

            // Thread.interrupted() clears the flag, so each check is done once per stage: before
            // connecting, after sending, and after processing.
            if(Thread.interrupted()){
                throw new InterruptedException();
            }

            // Failures that happen before a reply arrives leave the code at -1.
            mResponseCode = -1; // initialize

            PWSettingsSingleton settings = PWSettingsSingleton.getInstance();

            settings.getUserAgent();

            String urlspec = getUrl( settings.isBaseFlagSet() );
            if(null == urlspec || urlspec.length() == 0){
                throw new AppCheckedException( S_PREFIX + "Unable to compute data url" );
            }

            addUserAgent(); //Added User Agent to Http request

            URL url = new URL( urlspec );

            urlConnection = (HttpURLConnection)url.openConnection();

            addReadTimeout( urlConnection );
            addConnectTimeout( urlConnection );

            urlConnection.setUseCaches( false );

            urlConnection.setDoOutput( true );

            urlConnection.setRequestMethod( "POST" );

            addSessionId( urlConnection );
            addAuthorization( urlConnection, S_PREFIX );

            urlConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );

            // Build up the request, sending the key/timestamp list as a 'get' form field in the POST body.
            String json = nextKeyTimestamps();
            bulkRequestResult.setRequestJson( json );

            new StringBuilder().append( S_PREFIX ).append( "json is:\n\t" ).append( json );

            String requestBody = "get=" + URLEncoder.encode( json, "UTF-8" );

            // The body is URL-encoded ASCII, so its byte count matches what PrintWriter writes.
            // Fixed-length mode has to be set before getOutputStream is called.
            urlConnection.setFixedLengthStreamingMode( requestBody.getBytes().length );

            // Write to the stream.
            PrintWriter pw = new PrintWriter( urlConnection.getOutputStream() );
            pw.print( requestBody );

            // Closing flushes the declared number of bytes, and this must happen before
            // getResponseCode reads the reply.
            pw.close();

            if(Thread.interrupted()){
                throw new InterruptedException();
            }

            // The code is stored on the result before the non-200 branch throws, so error results
            // still carry it.
            bulkRequestResult.setResponseCode( mResponseCode = urlConnection.getResponseCode() );
            if(HttpURLConnection.HTTP_OK == mResponseCode){
                CLogger.isLoggingEnabled();

                inputStream = urlConnection.getInputStream();
            } else {
                CLogger.logInfo( TAG, S_PREFIX + "Unexpected result code was: " + mResponseCode );
                throw new PWStackTraceException( "Cannot connect to Northgale." );
            }

            String responseStr = null;
            if(inputStream != null){
                try {
                    long stamp = System.currentTimeMillis();
                    responseStr = readStream( inputStream );
                    stamp = System.currentTimeMillis() - stamp;
                    new StringBuilder().append( S_PREFIX ).append( "reading reply size [" ).append( responseStr.length() )
                        .append( "] took (ms): " ).append( stamp );
                } catch(Throwable t) {
                    CLogger.logInfoWithThrowable( TAG, S_PREFIX + "problem reading reply: ", t );
                }
            } else {
                new StringBuilder().append( S_PREFIX ).append( "input stream was null!" );
            }

            // This is called even when responseStr is null, so processResponse has to accept a
            // null reply.
            processResponse( responseStr, bulkRequestResult );
            if(responseStr == null){
                CLogger.logInfo( TAG, S_PREFIX + "No reply!?!" );
            }

            if(Thread.interrupted()){
                throw new InterruptedException();
            }

        } catch(PWStackTraceException pwste) {
            CLogger.logErrorWithThrowable( TAG, "BadResponseException", pwste );

            updateError( pwste.getMessage() );

        } catch(AppCheckedException pwException) {
            CLogger.logErrorWithThrowable( TAG, "PWException", pwException );

            updateError( pwException.getMessage() );

        } catch(SocketTimeoutException stoe) {
            CLogger.logErrorWithThrowable( TAG, "NetworkTimeout", stoe );

            updateError( stoe.getMessage() );

        } catch(InterruptedException ie) {
            CLogger.logErrorWithThrowable( TAG, "InterruptedException", ie );

            updateError( "InterruptedException" );

            // restore the interrupted status that was cleared when this was thrown
            Thread.currentThread().interrupt();

        } catch(UnknownHostException uhe) {
            // this happens when network is down
            CLogger.logErrorWithThrowable( TAG, "UnknownHostException: (networking down?)", uhe );

            updateError( uhe.getMessage() );

        } catch(IOException ioe) {
            CLogger.logErrorWithThrowable( TAG, ioe.getClass().getSimpleName() + "(IOException)", ioe );

            updateError( ioe.getMessage() );

        } catch(RuntimeException rte) {
            updateError( getClassname() + " -- runtime exception in doUpdate" );

            CLogger.logErrorWithThrowable( TAG, "RuntimeException", rte );

            // This is rethrown after the error is recorded. The finally block still closes the
            // stream and disconnects, and doInBackground catches it and stops looping.
            throw rte;

        } catch(Exception e) {
            CLogger.logErrorWithThrowable( TAG, "Exception", e );

            updateError( e.getMessage() );

        } catch(Throwable t) {
            CLogger.logErrorWithThrowable( TAG, "Throwable", t );

            updateError( t.getMessage() );

        } finally {
            FileUtils.closeQuietly( inputStream );

            if(null != urlConnection){
                urlConnection.disconnect();
            }
        }

        CLogger.logUnconditional( TAG, Log.DEBUG, S_PREFIX + "needs login?: " + bulkRequestResult.getNeedsLogin() );

        // Applied once after all the catch clauses, so every recorded error gets the same prefix.
        String error = getError();
        if(!TextUtils.isEmpty( error )){
            setError( "Data fetch failed: " + error );
        }
        return bulkRequestResult;
    }

    /**
     * Mark this task as complete without notifying listeners.
     * 
     * @param result -- not used in this context
     */
    @Override
    protected void notifyAndComplete( BaseResult result ) {
        // The listener is not told of completion here. reportAnyError only notifies it when some
        // response carried an error code.
        complete(); // we are ignoring the listener for this case.
    }

    /**
     * process this url response after a successful response
     */
    @Override
    protected void processData( ServerRequestResult srr ) {
        final String S_PREFIX = TAG + ".processData -- ";

        if(!(srr instanceof BulkRequestResult)){
            CLogger.logWarning( TAG, S_PREFIX + "Warning: processing a regular ServerRequestResult!" );
            super.processData( srr );
            return;
        }

        BulkRequestResult bulkResult = (BulkRequestResult)srr;
        new StringBuilder().append( S_PREFIX ).append( "processing a BulkRequestResult!" );

        JSONObject dataObject = bulkResult.getDataObject();

        if(null == dataObject){
            new StringBuilder().append( S_PREFIX ).append( getClassname() ).append( " ; dataObj is null. Nothing more to do." );
            return;
        }

        // Keys are recorded before the data is handed to DataManager.
        updateResponseKeys( dataObject );

        JSONObject timestampsAsJSON = bulkResult.getTimestamps();
        // When the reply includes timestamps, they are stored along with the data.
        if(null != timestampsAsJSON){
            DataManager.addDataFromJSONWithTimestamps( dataObject, timestampsAsJSON );
        } else {
            DataManager.addDataFromJSON( dataObject );
        }

    }

    /** report any error we know packed in any of the responses */
    @Override
    protected void reportAnyError() {
        int errCode = getErrorResponseCode();
        if(errCode != 0){
            // Nothing is reported when no listener is connected.
            TaskListener listener = getConnectedListener();
            if(null != listener){
                listener.notifyError( this, getErrorMessageFromResponseCode( errCode ) );
            }
        }
    }

    @Override
    protected String getUrl( boolean isBaseFlagSet ) {
        return buildPostUrl( isBaseFlagSet );
    }

    /** Request repeatedly until the server has answered for all keys or a response is not chunked. */
    @Override
    protected ServerRequestResult doInBackground( Void aVoid ) {
        final String S_PREFIX = TAG + ".doInBackground -- ";
        final int loggingThreshold = Log.DEBUG;
        // getClassname is called outside the try, so an exception from it leaves this method
        // before any request is made.
        CLogger.logUnconditional( TAG, loggingThreshold, S_PREFIX + " [" + this.getClassname() + "] starting..." );

        boolean done = false;
        try {
            while(false == done){
                BulkRequestResult br = doUpdate();

                if(br == null){
                    CLogger.logError( TAG, S_PREFIX + " [" + this.getClassname() + "] -- response was null! Finishing..." );
                    done = true; // done
                } else {
                    // The whole missing list is added to requestedKeys, including any "delay"
                    // entry. Each new name raises the limit that isExhausted checks, so chunked
                    // replies can extend the loop.
                    JSONArray responseList = br.getMissingKeys();
                    if(responseList != null){
                        ArrayList<String> missingKeys = JsonUtils.toStringList( responseList );
                        addRequestedKeys( missingKeys );
                        missingKeys.clear();
                    }

                    // The result must be stored before the next doUpdate, because
                    // nextKeyTimestamps reads the missing keys from the last stored response.
                    responses.add( br );

                    // A false result from postProcess ends the loop. Otherwise the loop ends when
                    // the request limit is reached or the reply was not chunked.
                    done = postProcess( br );
                    if(!done){
                        done = true; // done
                    } else {
                        done = isExhausted();

                        // done when the response was not chunked
                        if(!done){
                            done = !br.isChunked();
                        }
                    }

                    new StringBuilder().append( S_PREFIX ).append( " [" ).append( this.getClassname() ).append( "]... more to do? " )
                            .append( !done );
                }
            }

            new StringBuilder().append( S_PREFIX ).append( " [" ).append( this.getClassname() ).append( "]... Done" );
        } catch(Throwable t) {
            CLogger.logInfoWithThrowable( TAG, S_PREFIX + "problem, caught this", t );
        }
        // Returns null when no response was stored, for example when the first doUpdate threw.
        return getLastResponse(); // so we can processData
    }

    // throws a NullPointerException; subclasses are expected to override this
    @Override
    public String getClassname() {
        // doUpdate and doInBackground both call this while building their log prefixes.
        throw null;
    }

}
