package com.evledor.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.DataManager;
import com.evledor.mobile.android.setn.PWSettingsSingleton;
import com.evledor.mobile.android.util.AppCheckedException;
import com.evledor.mobile.android.util.AppRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWStackTraceException;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.tracker.TrackerApp;
import com.evledor.util.StreamType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Base class for server GET requests made via Http.
 *
 * Override methods with custom behaviour.
 */
public abstract class ServerRequestAsyncTask extends BaseAsyncTask
{
    private static final String TAG = "ServerRequestAsyncTask";

    /** HTTP response code of the last request, or an internal negative code */
    protected int mResponseCode;
    protected String mFullUrl;

    private boolean mLoginRequired;

    protected boolean mCompleteCalled;     // we MUST call complete() at the end

    private ServerRequestResult mResult;

    private TaskType mTaskType;

    /**
     * Constructor
     */
    public ServerRequestAsyncTask()
    {
        init();
    }

    /**
     * Resets the task state.
     */
    private void init()
    {
        // The error starts as an empty string, which handleDoUpdateError treats as no error.
        setError("");
        mLoginRequired = false;

        mCompleteCalled = false;

        setTaskType(TaskType.OTHER);
        mResult = null;
    }

    /**
     * Make sure complete() was called. It is rather easy to make a mistake with the way we chain
     * calls together: a call to super.complete() is needed to make sure the chain works. This
     * helper will throw an exception if a call to preserve the chain was missed.
     *
     * @throws AppRuntimeException
     */
    private void testCompleteChain() throws AppRuntimeException
    {
        if (!mCompleteCalled)
        {
            throw new AppRuntimeException("ServerRequestAsyncTask.complete() [" + getClassname()
                    + "] was not called. Did you forget to call super.complete() or super.notifyAndComplete() ?");
        }
    }


    @Override
    protected void cleanup()
    {
        // The listener reference is dropped so the finished task does not keep it reachable.
        disconnectFromListener(); // keeping reference alive in the task is not good
        setError(null);
        mFullUrl = null;

        mLoginRequired = false;
        // This is reset so a reused instance must call complete() again to pass testCompleteChain.
        mCompleteCalled = false;    // just in case

        mResult = null;

        super.cleanup();
    }

    /**
     * Notify Listener task if completed allowing update to UI.
     */
    protected void complete()
    {
        // The flag is set before any listener work. An exception from the listener still satisfies
        // testCompleteChain, but it propagates out of notifyAndComplete before that check runs.
        mCompleteCalled = true;

        TaskListener listener = getConnectedListener();
        if (listener != null)
        {
            // The order matters here. Errors are reported first, then the listener is updated,
            // then subclass work runs, and completion is signalled last. The task is removed from
            // TrackerApp even if one of these throws, but only when a listener is connected.
            try
            {
                reportAnyError();

                listener.notifyUpdated();

                completeForSubclass();

                listener.notifyUpdatesComplete(this);
            }
            finally
            {
                TrackerApp.removeTask(this);
            }
        }
        else
        {
            // allow our subclasses some latitude for specialized behaviour
            completeForSubclass();
        }
    }

    /**
     * If this was an instance that were able to notify a listener, then
     * the listener would be notified of errors from this method.
     */
    protected abstract void reportAnyError();

    /**
     * Subclass specific completion work; called with or without a connected UpdateListener.
     */
    protected void completeForSubclass()
    {
        // nothing required by default
    }

    /**
     * Called once the connection has been established, before the response code is read.
     */
    protected void notifyRequestInitiated()
    {

    }

    /**
     * Do login processing. This method must be implemented for any task
     * that can request a login.
     *
     * Implementors should use it to process the outcome of a successful login.
     *
     */
    protected void processLogin()
    {
        // nothing by default
    }

    /**
     * Passes the data object of the server result to the DataManager.
     * Subclasses may override to process the data themselves.
     *
     * @param serverResult
     */
    protected void processData(ServerRequestResult serverResult)
    {
        JSONObject dataObj = serverResult.getDataObject();
        if (dataObj != null)
        {
            // When a "dataT" object is present, it is passed as the timestamp source alongside the
            // whole data object.
            JSONObject dataTObj = dataObj.optJSONObject("dataT");
            if (dataTObj == null)
            {
                DataManager.addDataFromJSON(dataObj);

            } else {
                DataManager.addDataFromJSONWithTimestamps(dataObj, dataTObj);
            }

        }
    }

    /**
     * Process the data from the server's response, logging any problem.
     * @param serverResult
     */
    protected void processDataFromResponse(ServerRequestResult serverResult)
    {
        try
        {
            processData(serverResult);
        }
        catch (Exception e)
        {
            CLogger.logErrorWithThrowable(TAG, "processDataFromResponse [" + getClassname() + "] -- Problem processing the data object", e);
        }
    }

    /**
     * Regardless of whether it is used to update a UI component,
     * log any specific information prior to making this request.
     */
    protected void logPostDetails()
    {
        // nothing by default
    }


    @SuppressLint("NewApi")
    public ServerRequestResult doUpdate()
    {
        final String METHOD_LOG = TAG + ".doUpdate[" + getClassname() + "] -- ";
        ServerRequestResult serverResult = null;

        serverResult = makeInitialRequestResult();

        // -1 remains the code if anything fails before a status is read. -2 means a socket
        // timeout, -5 means a recorded error, and getErrorMessageFromResponseCode treats -3 as
        // missing data.
        mResponseCode = -1;       // pessimism at start seems sensible
        String response = null;

        InputStream is = null;
        HttpURLConnection urlConnect = null;

        boolean okCode = false;
        boolean notAuth = false;

        try
        {
            // user interruption ?
            if (Thread.interrupted())

            {
                throw new InterruptedException();
            }

            String urlStr = getUrl(PWSettingsSingleton.getInstance().isBaseFlagSet());
            // An empty URL is rejected here, before any connection is opened. The error path then
            // turns it into a -5 result.
            if(urlStr == null || urlStr.length() == 0){ // make sure we have a good URL...
                throw new AppCheckedException("Unable to compute data url");
            }

            mFullUrl = urlStr; // so we can access the URL string

            addUserAgent();

            URL url = new URL(urlStr);
            urlConnect = (HttpURLConnection) url.openConnection();

            addReadTimeout(urlConnect);
            addConnectTimeout(urlConnect);

            urlConnect.setRequestMethod("GET"); // always a 'get'
            // Caching is disabled so each GET goes to the server.
            urlConnect.setUseCaches(false);

            addSessionId(urlConnect);

            // The boolean returned by addAuthorization is not checked, so the request proceeds
            // either way.
            addAuthorization(urlConnect, METHOD_LOG);

            urlConnect.connect();

            // user interruption ?
            if (Thread.interrupted())
                throw new InterruptedException();

            notifyRequestInitiated();

            setResponseCode(urlConnect.getResponseCode(), serverResult);

            okCode = (HttpURLConnection.HTTP_OK == mResponseCode);
            notAuth = (HttpURLConnection.HTTP_UNAUTHORIZED == mResponseCode);

            // Only 200 and 401 are accepted. Every other status is logged and turned into an error
            // through PWStackTraceException.
            if (!(okCode || notAuth))
            {
                String errMsgStr = METHOD_LOG + "Unexpected result code was: " + mResponseCode;
                CLogger.log(TAG, Log.ERROR, errMsgStr);

                throw new PWStackTraceException("Cannot connect to Skyline Forecasts.");
            }

            // A 401 skips reading the body and leaves response null. processResponse then takes
            // its empty branch and never calls setNeedsLogin, so the result keeps the login flag
            // that makeInitialRequestResult gave it.
            if (notAuth) {
                String errMsgStr = METHOD_LOG + "Not authorized";
                CLogger.log(TAG, Log.ERROR, errMsgStr);
            }
            else
            {
                is = urlConnect.getInputStream();

                StringBuilder sb = new StringBuilder();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8 * 1024);

                String line = null;
                // readLine drops the line terminators, so multi-line bodies are joined without
                // newlines. That is harmless for JSON.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                // This close runs only on a full read. On failure, the finally block closes the
                // raw stream instead.
                reader.close();
                response = sb.toString();
            }

            // process the response from the Server
            processResponse(response, serverResult);
            if (response == null)
            {
                CLogger.logInfo(TAG, "doUpdate -- No reply! (Expected for a LocationUpdateAsyncTask)");
            }

            // user interruption ?
            if (Thread.interrupted())

            {
                throw new InterruptedException();
            }

        } catch (PWStackTraceException ex) {
            CLogger.logErrorWithThrowable(TAG, "BadResponseException", ex);
            updateError(ex.getMessage());
        } catch (SocketTimeoutException ste) {
            CLogger.logErrorWithThrowable(TAG, "NetworkTimeout; are you using a proxy that is requesting permission to use a connection?", ste);
            setResponseCode(-2, serverResult);
        } catch (AppCheckedException ex) {
            CLogger.logErrorWithThrowable(TAG, "EvleDorException", ex);
            updateError(ex.getMessage());
        } catch (IOException ex) {
            String errorTypeStr = ex.getClass().getSimpleName()
                    + "(IOException)";
            CLogger.logErrorWithThrowable(TAG, errorTypeStr, ex);
            updateError(ex.getMessage());
        } catch (InterruptedException ex) {
            updateError("InterruptedException");
        } catch (Exception ex) {
            // unexpected error. Report them..

            CLogger.logErrorWithThrowable(TAG, "Exception", ex);
            updateError(ex.getMessage());

            // everything else that escaped the previous catch stmts. ends here
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    CLogger.logErrorWithThrowable(TAG, "problem closing input stream in ServerRequestAsyncTaskV2.doUpdate", e);
                }
            }
            if (urlConnect != null) {
                urlConnect.disconnect();
            }
        }

        // Any recorded error replaces the response code with -5. For example, a 404 sets the code
        // to 404, throws, records the message and then ends as -5, so the real HTTP status
        // survives only in the log line above.
        handleDoUpdateError(serverResult);
        return serverResult;
    }


    /**
     * Marks the fetch as failed if an error was recorded during the update.
     */
    protected void handleDoUpdateError(ServerRequestResult serverResult)
    {
        String s = getError();
        if (!TextUtils.isEmpty(s))
        {
            // This prefixes whatever message was recorded, for example "Data fetch failed: Read
            // timed out".
            setError("Data fetch failed: " + s);
            setResponseCode(-5, serverResult);
        }
    }

    /**
     * Make the initial server result that is to be returned. Can be used to override which login behaviour is sought for this request.
     * @return ServerRequestResult
     */
    protected ServerRequestResult makeInitialRequestResult()
    {
        return new ServerRequestResult(getLoginRequired(), null);
    }

    /**
     * Return the error string to display in the dialog
     * @param errResCode
     * @return resource string
     */
    protected String getErrorMessageFromResponseCode(int errResCode) {

        String errStr = getErrorString("error_no_error");

        // A good code always yields the no-error string. 500 and -3 get specific messages, and any
        // other bad code gets the general one.
        if (!ResponseCodes.isGoodResponseCode(errResCode))
        {
            errStr = getErrorString("error_general_error");
            if (HttpURLConnection.HTTP_INTERNAL_ERROR == errResCode) {
                errStr = getErrorString("error_500_error");
            } else if(-3 == errResCode){
                errStr = getErrorString("error_missing_data");
            }
        }
        return errStr;
    }

    /**
     * Look up a string resource by its name.
     * @param key resource name
     * @return the resource string, or null for a null key
     */
    protected String getErrorString(String key)
    {
        // A null key returns null without touching the context.
        if (key == null)
        {
            return null;
        }
        return StringUtils.getStringResourceByName(key, getContext());
    }

    /**
     * Update the response (HTTP) code for this task
     * @param npResponseCode
     */
    protected void setResponseCode(int npResponseCode, ServerRequestResult serverResult)
    {
        mResponseCode = npResponseCode;
        // The field is always updated, while the result is updated only when it is non-null.
        if(serverResult != null){
            serverResult.setResponseCode(npResponseCode);
        }
    }

    /**
     * Process the response from server. Checks whether a login is required or not.
     * @param response
     * @param serverResult
     * @return true if the response was empty or parsed successfully
     */
    protected boolean processResponse(String response, ServerRequestResult serverResult)
    {
        boolean retValue = false;

        // This defaults to true and is cleared only when serverResult.parse() succeeds. Malformed
        // JSON, HTML or a failed parse all leave the result asking for a login.
        boolean needsLogin = true;
        // (important) make sure we have what we expected
        if (response == null || response.length() == 0)
        {
            CLogger.logWarning(TAG, "processResponse() -- empty or null response! Hope that is what you were expecting!");
            retValue = true;
        }
        else
        {
            JSONObject jobj = null;
            try
            {
                try
                {
                    jobj = new JSONObject(response);

                    boolean responseNeedsLogin = jobj.optBoolean("needsLogin", false);
                    serverResult.setData(jobj);

                    // this call will parse out this frequently needed info
                    retValue = serverResult.parse();

                    if (retValue)
                    {
                        needsLogin = responseNeedsLogin;
                    }

                }
                catch (Exception e)
                {
                    String errStr = "processResponse - problem parsing JSON";

                    // determine if the response was HTML
                    StreamType detectStreamType = StringUtils.detectStreamType(response);
                    if (StreamType.HTML == detectStreamType)
                    {
                        errStr += " (Got HTML content)";
                    }

                    CLogger.logErrorWithThrowable(TAG, errStr, e);
                }

            }
            finally
            {
                // a login is assumed to be needed unless the response was parsed successfully
                serverResult.setNeedsLogin(needsLogin);
            }
        }

        return (retValue);
    }

    /**
     * @return whether this request requires a login
     */
    protected boolean getLoginRequired()
    {
        return mLoginRequired;
    }

    /**
     * This method is called from onPostExecute(BaseResult) for Server Requests
     *
     * Implement Completion work here for your task. Make sure to call super.notifyAndComplete() from within
     * your override.
     *
     * Your overridden class MUST end with a call to super.notifyAndComplete():
     *
     * @param result
     */
    protected void notifyAndComplete(BaseResult result)
    {
        // A null or non-ServerRequestResult argument leaves mResult unchanged, but complete()
        // still runs.
        if (result == null)
        {
            CLogger.logInfo(TAG, "serverResult was null!");
        }

        if (result instanceof ServerRequestResult)
        {
            mResult = (ServerRequestResult) result;
        }

        complete();

        testCompleteChain();
    }

    /** @return the result handed to notifyAndComplete(), or null */
    protected ServerRequestResult getResult()
    {
        return mResult;
    }

    /**
     * Process post REST call
     *
     * @param serverResult
     * @return boolean success
     */
    protected boolean postProcess(ServerRequestResult serverResult)
    {
        boolean success = false;

        try
        {
            if (serverResult != null)
            {
                logPostDetails();


                            // A login request takes priority over any data in the same response;
                            // processLogin runs and the data is not processed.
                            if (serverResult.serverRequestsLogin(true))
                            {
                                processLogin();
                                success = true;
                            }
                            else
                            {
                                // the response arrived and has useful data
                                if (serverResult.hasData())
                                {
                                    // processDataFromResponse logs and swallows its own
                                    // exceptions, so success is true here even if the data could
                                    // not be applied.
                                    processDataFromResponse(serverResult);
                                    success = true;
                                }
                                else
                                {
                                    CLogger.logError(TAG, "postProcess [" + getClassname() + "] ... no login requested, and no data!");
                                }
                            }


            }
            else
            {
                CLogger.logInfo(TAG, "postProcess [" + getClassname() + "] ... server response was null!");
            }
        }
        catch (Throwable t)
        {
            CLogger.logInfoWithThrowable(TAG, "postProcess -- caught 'throwable'", t);
        }

        // success can only be true when serverResult was non-null, so this call cannot see a null
        // result.
        if (success)
        {
            serverResult.setCompleted(true);
        }

        return success;
    }

    protected Context getContext()
    {
        return TrackerApp.getContext();
    }

    /**
     * Provide access to the enum for this task
     * @param npType
     */
    protected void setTaskType(TaskType npType)
    {
        mTaskType = npType;
    }


    @Override
    protected void onPostExecute(BaseResult result)
    {
        // notifyAndComplete already checks the chain; this second check also catches an override
        // that skips calling super.notifyAndComplete.
        try
        {
            notifyAndComplete(result);
            testCompleteChain();
        }
        catch (Exception e)
        {
            CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "onPostExecute -- Problem with completion [" + getClassname() + "]: ", e);
        }

        // This is a separate try, so the base onPostExecute still runs when completion threw.
        try
        {
            super.onPostExecute(result);
        }
        catch (Exception e)
        {
            CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "onPostExecute -- Problem with cleanup [" + getClassname() + "]: ", e);
        }
    }


    @Override
    protected ServerRequestResult doInBackground(Void params)
    {
        ServerRequestResult result = null;

        // If doUpdate throws, this default result is returned instead. It carries the login flag
        // as true, and postProcess is skipped.
        result = new ServerRequestResult(true, null); // result will indicate login is required...

        try
        {
            result = doUpdate(); // do the work
            postProcess(result); // do post-work
        }
        catch (Throwable ex)
        {
            // unknown throwable
            CLogger.logUnconditionalWithPriority(TAG, Log.ERROR, "problem in doInBackground [" + getClassname() + "]", ex);
        }
        return (result);
    }

    protected abstract String getUrl(boolean useBaseFlag) throws Exception;

    /**
     * Subclasses may override to provide method defined authorization.
     * If authorization is handled through a whole different means, implement this
     * method to return 'true' but have it do nothing with the authorization routine.
     *
     * @param urlConnect
     * @param methodLog - for logging
     * @return true for success
     */
    public boolean addAuthorization(HttpURLConnection urlConnect, String methodLog)
    {
        return false;
    }

    public static enum TaskType {
        UNKNOWN(0),
        OTHER(1),
        FCST_REFRESH(2);

        private int value;

        TaskType(int value) {
            this.value = value;
        }
    }

}
