package com.evledor.task;

/**
 * A running task and the listener it was added with.
 */
public class TaskHolder {

    /**
     * Raw types, so the holder takes any task whatever its type parameters.
     */
    public final BackgroundTask task;
    public final TaskListener listener;

    public TaskHolder(BackgroundTask task, TaskListener listener) {
        this.task = task;
        this.listener = listener;
    }
}
