package tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * The outcome of a call that completes apart from its caller; listeners are told on the main looper.
 */
public class AsyncResult<T> {

    private final boolean mSuccessful;
    private final T mResult;

    public AsyncResult(boolean successful, T result) {
        mSuccessful = successful;
        mResult = result;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }

    public T getResult() {
        return mResult;
    }

    public void addCompletionListener(final CompletionListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(AsyncResult.this);
            }
        });
    }
}
