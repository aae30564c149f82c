package tasks;

/**
 * Told once an AsyncResult has completed.
 */
public interface CompletionListener<T> {

    void onComplete(AsyncResult<T> result);
}
