package com.evledor.task;

/**
 * Result of a background task.
 */
public class BaseResult {

    /**
     * False until setCompleted is called.
     */
    private boolean mCompleted;

    public void setCompleted(boolean completed) {
        mCompleted = completed;
    }
}
