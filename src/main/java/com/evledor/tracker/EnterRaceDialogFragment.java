/*
 * Shows an enter-race dialog built from a layout with three buttons, and passes each press to the
 * hosting activity through EnterRaceListener. onAttach binds the activity; it must be an Activity
 * that implements the interface, or an exception is thrown. The attached flag keeps it from being
 * rebound until onDetach clears the flag. onCreateDialog casts the stored listener back to an
 * Activity to get the inflater and resources, so it relies on onAttach having run. The layout
 * buttons, onClick and onCancel all go through the same do* methods, and each of those logs any
 * exception instead of passing it on.
 */
package com.evledor.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.evledor.mobile.android.util.CLogger;

import java.security.InvalidParameterException;

/**
 * Enter tracking 'race' dialog fragment.
 * 
 */
public class EnterRaceDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    protected static final String FRAG_NAME = "frag_name";
    protected static final String FRAG_TITLE = "frag_title";

    public static final String TAG = EnterRaceDialogFragment.class.getSimpleName();

    
    /**
     * Standard AlertDialog button ids matched in onClick.
     */
    private static final int ENTER_RACE = AlertDialog.BUTTON_POSITIVE;
    private static final int CANCEL = AlertDialog.BUTTON_NEGATIVE;
    private static final int PRIVACY = AlertDialog.BUTTON_NEUTRAL;

    /**
     * The hosting activity cast to the interface; onCreateDialog also uses it as the Activity.
     */
    private EnterRaceListener listener;
    /**
     * True from a successful attachActivity until onDetach.
     */
    private boolean attached;
    

    /**
     * Interface used to alert caller of the result of EnterRace.
     */

    public static interface EnterRaceListener {
        /**
         * Called from Dialog to attempt tracking.
         */
        public void onAttemptTracking(DialogFragment dialog);

        /**
         * Cancel the tracking dialog.
         */
        public void onCancelTracking(DialogFragment dialog);

        /**
         * Called from Dialog to show the privacy policy.
         */
        public void onPrivacyPolicy(DialogFragment dialog);
    }

    /**
     * Only an Activity context is accepted; any other context (null included) is logged and
     * rejected with InvalidParameterException. An activity that lacks the interface triggers a
     * ClassCastException naming it, and attached is set only after the cast succeeds.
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
                listener = (EnterRaceListener) activity;
                attached = true;
            } catch (final ClassCastException e) {
                // The activity doesn't implement the interface, throw exception
                throw new ClassCastException(activity + " must implement EnterRaceListener");
            }
        }
    }

    /**
     * Invoke EnterRaceDialog provided OnCancel tracking action.
     */

    private void doCancelAction() {
        try {
            // If the listener throws, or is null and causes a NullPointerException, the error is
            // logged rather than thrown out of the click handler.
            listener.onCancelTracking(this);
        } catch (Exception e) {
            CLogger.logErrorWithThrowable(TAG, "problem in doCancelAction: ", e);
        }
    }

    /**
     * Invoke EnterRaceDialog provided Enter Race action.
     */

    private void doEnterAction() {
        try {
            listener.onAttemptTracking(this);
        } catch (Exception e) {
            CLogger.logErrorWithThrowable(TAG, "problem in doEnterAction: ", e);
        }
    }

    /**
     * Invoke EnterRaceDialog provided Privacy Policy action.
     */

    private void doPrivacyAction() {
        try {
            listener.onPrivacyPolicy(this);
        } catch (Exception e) {
            CLogger.logErrorWithThrowable(TAG, "problem in doPrivacyAction: ", e);
        }
    }

    private boolean isAttached() {
        return (attached);
    }

    /**
     * Factory method for new instance creation. The hosting Activity must
     * implement EnterRaceListener.
     */

    public static EnterRaceDialogFragment newInstance() {
        EnterRaceDialogFragment dialog = new EnterRaceDialogFragment();
        // Capacity hint matching the two entries put below.
        Bundle bundle = new Bundle(2); // 2 == size

        bundle.putString(FRAG_NAME, TAG);
        // Stores the tracker title as an argument; onCreateDialog takes its title from a string
        // resource instead.
        bundle.putString(FRAG_TITLE, ClubListManager.getTrackerTitle());
        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * Inflates Enter Race Dialog Layout and use it in the dialog.
     */

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Valid only after onAttach has stored the activity; before that, listener is null.
        final Activity activity = (Activity) listener;
        LayoutInflater li = activity.getLayoutInflater();

        Resources resources = activity.getResources();
        String title = resources.getString(R.string.dialog_enter_race__title);

        View dialogView = li.inflate(R.layout.dialog_enter_race, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
               .setView(dialogView);
        // The actions come from buttons inside the inflated layout, not from builder buttons; each
        // button's click listener calls the matching do* method.
        Button enterBtn = dialogView.findViewById(R.id.er_enter_race);

        Button privacyBtn = dialogView.findViewById(R.id.er_privacy_policy);
        Button cancelBtn = dialogView.findViewById(R.id.er_cancel);

        enterBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doEnterAction();
            }
        });

        privacyBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doPrivacyAction();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doCancelAction();
            }
        });

        // Pressing a layout button does not close the dialog by itself. The listener receives this
        // fragment and can dismiss it.
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // After onDetach clears the flag, attaching to a new activity binds that activity as the
        // listener.
        if (!isAttached()) {
            attachActivity(context);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back press and outside touch give the same cancel callback as the Cancel button.
        super.onCancel(dialog);
        doCancelAction();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Ids other than these three are ignored.
        switch (which) {
        case ENTER_RACE:
            doEnterAction();
            break;

        case CANCEL:
            doCancelAction();
            break;

        case PRIVACY:
            doPrivacyAction();
            break;

        } // switch
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the next onAttach binds the listener again.
        attached = false;
    }
}
