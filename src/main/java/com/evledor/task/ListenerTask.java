package com.evledor.task;

/**
 * A task that reports to a connected TaskListener.
 */
public interface ListenerTask {

    void connectToListener(TaskListener listener);

    void disconnectFromListener();

    /**
     * The name shown in log lines, as in BaseAsyncTask.onPostExecute.
     */
    String getClassname();
}
