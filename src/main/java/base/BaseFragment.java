package base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evledor.mobile.android.util.CLogger;

/**
 * Common parent of the app's fragments: inflates the fragment's layout, sets it up once created,
 * tells the fragment when it is shown and cleans it up when its view goes.
 *
 * @param <C> the callbacks interface the host activity implements
 */
public abstract class BaseFragment<C> extends Fragment {

    private static final String TAG = "BaseFragment";

    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread, whichever thread
     * posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /* Derived class returns the layout to inflate. */
    protected abstract int getLayoutResId();

    protected boolean usesDefaultToolbar() {
        return false;
    }

    protected void setupFragment(View view) {
        CLogger.logInfo(TAG, getLogName() + ".setupFragment");
    }

    protected void cleanupFragment() {
        CLogger.logInfo(TAG, getLogName() + ".cleanupFragment");
    }

    public void onShow() {
        CLogger.logInfo(TAG, getLogName() + ".onShow");
    }

    public Handler getHandler() {
        return handler;
    }

    @SuppressWarnings("unchecked")
    protected C getCallbacks() {
        // Unchecked cast: the host activity must implement C, or a ClassCastException comes where
        // the result is used. Before attach this is null.
        return (C) getActivity();
    }

    protected String getLogName() {
        return getClass().getSimpleName();
    }

    protected Context getResourceContext() {
        return getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        View view = inflater.inflate(getLayoutResId(), container, false);
        setupFragment(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fragment resumed while hidden gets no onShow.
        if (!isHidden()) {
            onShow();
        }
    }

    @Override
    public void onDestroyView() {
        // Runs before super, so the subclass can still reach its views while cleaning up.
        cleanupFragment();
        super.onDestroyView();
    }
}
