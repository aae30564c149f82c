package com.evledor.task;

/**
 * Receives the outcome of a background task: errors, updates and completion (called on the main thread).
 */
public interface TaskListener {

    void notifyError(BackgroundTask task, String errMsg);

    /**
     * Carries no task, unlike the error and completion callbacks.
     */
    void notifyUpdated();

    void notifyUpdatesComplete(BackgroundTask task);
}
