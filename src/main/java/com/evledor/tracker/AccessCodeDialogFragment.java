/*
 * Shows a dialog where the user types an access code, then reports the outcome to the main
 * fragment that opened it. On OK, doOkAction reads the text, asks the listener to refresh its club
 * spinner, and submits the code only if it is non-empty. Cancel reaches doCancelAction, which only
 * asks for the spinner refresh; the Cancel button gets there through onClick, and back or
 * outside-touch gets there through onCancel. The listener is set by newInstance; after the
 * fragment is recreated, onCreateDialog looks it up again by tag. The title is the club list's
 * private title, or a string resource when that is unset.
 */
package com.evledor.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.evledor.mobile.android.util.CLogger;

/**
 * Access code Dialog Fragment, for accessing private clubs.
 */

public class AccessCodeDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Argument keys; newInstance stores this class's TAG under FRAG_NAME and the private title
     * under FRAG_TITLE.
     */
    protected static final String FRAG_NAME = "frag_name";
    protected static final String FRAG_TITLE = "frag_title";

    public static final String TAG = AccessCodeDialogFragment.class.getSimpleName();
    /**
     * AlertDialog button ids given names so onClick can switch on them.
     */
    private static final int CANCEL = AlertDialog.BUTTON_NEGATIVE;
    private static final int OK = AlertDialog.BUTTON_POSITIVE;

    /**
     * Set in onCreateDialog and read by doOkAction, so OK handling depends on the dialog having
     * been created first.
     */
    private View dialogView = null;
    /**
     * Held only as a field and not in the arguments, so it is null after recreation until
     * onCreateDialog restores it.
     */
    private MainFragment listener;

    private String title = null;
    /**
     * The last text read from the edit field; it stays null if the field can't be found.
     */
    private String accessCode = null;

    /**
     * Request a club spinner update on cancel.
     */

    private void doCancelAction() {
        // Exceptions from the listener are logged and dropped, so a failure in the main fragment
        // doesn't escape the dialog callback.
        try {
            if (listener != null) {
                listener.requestClubSpinnerUpdate();
            }  
        } catch (Exception e) {
            CLogger.logErrorWithThrowable(TAG, "problem in doPositiveAction",
                                          e);
        }
    }

    /**
     * Read the entered access code, request a club spinner update and submit
     * the code, if one was entered.
     */

    private void doOkAction() {
        try {
            EditText et =
                dialogView.findViewById(R.id.dialog_access_code__value);

            if (et != null) {
                // An empty field gives "", which the length check below filters out.
                accessCode = et.getText().toString();
            }

            if (listener != null) {
                // The refresh comes before the submit and happens even with no code, so OK on an
                // empty field refreshes the spinner and nothing more.
                listener.requestClubSpinnerUpdate();
                if ((accessCode != null) && (accessCode.length() > 0)) {
                    listener.submitAccessCode(accessCode);
                }
            } 
        } catch (Exception e) {
            CLogger.logErrorWithThrowable(TAG, "problem in doPositiveAction",
                                          e);
        }
    }

    /**
     * Factory method for new instance creation.
     * 
     * @param listening  the fragment notified of the dialog's result
     * 
     */

    public static AccessCodeDialogFragment newInstance(MainFragment listening) {
        AccessCodeDialogFragment dialog = new AccessCodeDialogFragment();
        Bundle bundle = new Bundle(2); // 2 == size

        // A fragment reference can't be stored in a Bundle, so it is set directly on the instance.
        dialog.listener = listening;
        bundle.putString(FRAG_NAME, TAG);
        bundle.putString(FRAG_TITLE, ClubListManager.getPrivateTitle());
        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * Inflates Access Code's Dialog Layout and use it in the dialog.
     */

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        LayoutInflater li = activity.getLayoutInflater();

        if (listener == null) { // recreated with its activity: listen to the restored main fragment
            listener = (MainFragment) getParentFragmentManager().findFragmentByTag(MainFragment.TAG);
        }

        Resources resources = activity.getResources();

        dialogView = li.inflate(R.layout.dialog_access_code, null);

        String defTitle =
            resources.getString(R.string.dialog_access_code__title);

        // Read fresh from ClubListManager on every creation rather than from the FRAG_TITLE
        // argument.
        String title = ClubListManager.getPrivateTitle();

        if ((title == null) || (title.length() == 0)) {
            title = defTitle; // use the default, if no "private title" set
        }

        EditText access_code_et =
            dialogView.findViewById(R.id.dialog_access_code__value);

        // This fragment handles both buttons, so clicks reach onClick with which equal to OK or
        // CANCEL.
        AlertDialog.Builder ad =
            new AlertDialog.Builder(activity).setTitle(title).
                                            setView(dialogView).
                                            setPositiveButton(android.R.string.ok,
                                                              this).
                                            setNegativeButton(android.R.string.cancel,
                                                              this);

        Dialog dialog = ad.create();

        // Asks for the soft keyboard to be shown when the window appears, so typing can start
        // right away.
        dialog.getWindow().setSoftInputMode(LayoutParams.
                                            SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back press and outside touch cancel the dialog without going through onClick, so the
        // cancel action is run here as well.
        super.onCancel(dialog);
        doCancelAction();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case OK:
            doOkAction();
            break;

        case CANCEL:
            doCancelAction();
            break;

        default:
            // Any other id is only logged.
            CLogger.logError(TAG, "onClick -- unexpected value for 'which': " + which);
            break;
        } // switch
    }
}
