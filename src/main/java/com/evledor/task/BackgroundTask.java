/*
 * Runs a subclass's doInBackground on a shared pool of daemon threads and then passes its result
 * to onPostExecute on the main looper. doInBackground always receives null, because execute takes
 * no parameters.
 */
package com.evledor.task;

import android.os.Handler;
import android.os.Looper;

import com.evledor.mobile.android.util.CLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground off the main thread, then onPostExecute with its result on the main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    private static final String TAG = "BackgroundTask";

    /**
     * A cached pool reuses idle threads and creates new ones on demand; daemon threads do not keep
     * the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    public void execute() {
        // The handler is bound to the main looper, so onPostExecute runs on the main thread
        // whichever thread calls execute.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            Result result = null;
            try {
                result = doInBackground(null);
            } catch (Exception ex) {
                CLogger.logErrorWithThrowable(TAG, "execute -- problem in doInBackground", ex);
            }
            final Result postResult = result;
            mainHandler.post(() -> onPostExecute(postResult));
        });
    }

    protected abstract Result doInBackground(Params params);

    protected void onPostExecute(Result result) {
        // nothing by default
    }
}
