/*
 * Shows a dialog for a location-permission problem, with open-settings and cancel buttons that
 * report back to the hosting activity through LocationPermissionsListener. onAttach binds the
 * activity once, requiring an Activity that implements the interface, and onDetach clears the
 * binding. onCreateDialog uses that activity for the inflater, resources and package manager. It
 * fills the second message line with text that depends on the platform version. The layout
 * buttons, onClick and onCancel all lead to doSettingsAction or doCancelAction, and both of those
 * log exceptions instead of passing them on.
 */
package com.evledor.tracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evledor.mobile.android.util.CLogger;

import java.security.InvalidParameterException;

/**
 * Location Permission problem dialog fragment.
 * 
 */
public class LocationPermissionsDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    protected static final String FRAG_NAME = "frag_name";
    protected static final String FRAG_TITLE = "frag_title";

    public static final String TAG = LocationPermissionsDialogFragment.class.getSimpleName();

    
    private static final int CANCEL = AlertDialog.BUTTON_NEGATIVE;
    /**
     * Standard AlertDialog button ids matched in onClick.
     */
    private static final int OPEN_APP_SETTINGS = AlertDialog.BUTTON_POSITIVE;


    /**
     * The hosting activity, which also serves as the Activity in onCreateDialog; set by
     * attachActivity.
     */
    private LocationPermissionsListener listener;
    /**
     * True from a successful attachActivity until onDetach, so onAttach doesn't rebind.
     */
    private boolean attached;


    /**
     * Interface used to alert caller of the result of selection.
     */

    public static interface LocationPermissionsListener {
        /**
         * Called from Dialog to cancel tracking.
         */
        public void onCancelTracking(DialogFragment dialog);

        /**
         * Called from Dialog to perform OnOpenAppSettings action.
         */
        public void onOpenAppSettings(DialogFragment dialog);
    }

    /**
     * A non-Activity or null context is logged and rejected with InvalidParameterException. An
     * activity without the interface gets a ClassCastException, and attached is set only once the
     * cast succeeds.
     */
    private void attachActivity(Context context) {
        Activity activity = null;

        if (context instanceof Activity) {
            activity = (Activity) context;
        }

        if (activity == null) {
            CLogger.logUnconditional(TAG, Log.ERROR, "doAttach -- 'activity' was null!");
            throw new InvalidParameterException("onAttach -- 'activity' cannot be null!"); 
        } else {
            try {
                listener = (LocationPermissionsListener) activity;
                attached = true;
            } catch (final ClassCastException e) {
                // The activity doesn't implement the interface, throw exception
                throw new ClassCastException(activity + " must implement LocationPermissionsFragment");
            }
        }
    }

    /**
     * Invoke LocationPermissions provided OnCancel tracking action.
     */

    private void doCancelAction() {
        try {
            // Listener exceptions, including a NullPointerException when no listener is bound, are
            // logged and not rethrown.
            listener.onCancelTracking(this);
        } catch (Exception e) {
            CLogger.logErrorWithThrowable(TAG, "problem in doCancelAction: ", e);
        }
    }

    /**
     * Invoke LocationPermissions provided Open App Settings action.
     */

    private void doSettingsAction() {
        try {
            listener.onOpenAppSettings(this);
        } catch (Exception e) {
            CLogger.logErrorWithThrowable(TAG, "problem in doSettingsAction: ", e);
        }
    }

    private boolean isAttached() {
        return (attached);
    }

    /**
     * Factory method for new instance creation. The hosting Activity must
     * implement LocationPermissionsListener.
     */

    public static LocationPermissionsDialogFragment newInstance() {
        LocationPermissionsDialogFragment dialog = new LocationPermissionsDialogFragment();
        Bundle bundle = new Bundle(2); // 2 == size

        bundle.putString(FRAG_NAME, TAG);
        // Stores the tracker title as an argument; the dialog's title comes from a string
        // resource.
        bundle.putString(FRAG_TITLE, ClubListManager.getTrackerTitle());
        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * Inflates Location Permissions Dialog Layout and use it in the dialog. 
     * It includes a TextView whose message is adjusted for Android 11+
     * (API level 30+).
     */

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Depends on onAttach having stored the activity.
        final Activity activity = (Activity) listener;
        LayoutInflater li = activity.getLayoutInflater();

        Resources resources = activity.getResources();
        String title = resources.getString(R.string.dialog_location_permissions__title);

        View dialogView = li.inflate(R.layout.dialog_location_permissions, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
               .setView(dialogView);
        Button settingsBtn = dialogView.findViewById(R.id.lp_open_settings);

        Button cancelBtn = dialogView.findViewById(R.id.lp_cancel);

        // The message line is optional; if the layout lacks it, the dialog shows without that
        // text.
        TextView messageView = dialogView.findViewById(R.id.lp_message_2);
        if (messageView != null) { 
            String msg2 = resources.getString(R.string.dialog_location_permissions__message_2);
            String msg2b = resources.getString(R.string.dialog_location_permissions__message_2b);
            String msg2_new = msg2;

            // Before Android 11 (API 30), the fixed resource text msg2b is appended. From API 30
            // on, a line is added telling the user to pick the option shown under the label from
            // getBackgroundPermissionOptionLabel, which exists only on API 30 and later. The
            // result is msg2 + " \n- choose \"" + label + "\".".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                msg2_new = msg2 + msg2b;
            } else {
                msg2_new = msg2 + " \n- choose \"" +  activity.getPackageManager().getBackgroundPermissionOptionLabel() + "\".";
            }
            messageView.setText(msg2_new);
        }




        // Layout buttons drive the actions and don't close the dialog themselves; the listener
        // gets this fragment so it can dismiss it.
        settingsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doSettingsAction();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doCancelAction();
            }
        });

        return builder.create();
    }

    /**
     * TargetApi only affects lint checks; it doesn't limit when onAttach runs.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!isAttached()) {
            attachActivity(context);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back press and outside touch report onCancelTracking, the same as the Cancel button.
        doCancelAction();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Ids other than these two are ignored.
        switch (which) {
        case OPEN_APP_SETTINGS:
            doSettingsAction();
            break;

        case CANCEL:
            doCancelAction();
            break;

        } // switch
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the next onAttach binds the listener again.
        attached = false;
    }
}
