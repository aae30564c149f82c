package app.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.tracker.R;

/**
 * This class uses a simple AlertDialog to show a message to the user.  There is an <u>OK</u> button to dismiss
 * the dialog and, optionally, a <u>Cancel</u> button. It implements Runnable so that it can be posted to the
 * UI thread.
 * <p/>
 * It also keeps track of the last dialog that was shown, so that it can be dismissed.
 */
public final class AlertRunnable implements Runnable
{
    /**
     * Prefixed copy of TAG, used both as the log tag and as the thread name while run() executes.
     */
    private static final String TAG = "PWAlerter";
    private static final String RUNNABLE_TAG = "T-" + TAG;

    /**
     * Shared by all instances: the most recent dialog shown, or null once a button or
     * dismissCurrentDialog clears it.
     */
    private static AlertDialog currentDialog = null;

    private DialogCallback positiveCallback = null;
    private DialogCallback negativeCallback = null;

    private boolean positiveOnly = false;

    /**
     * Private, so instances come only from show and showWithNegative, which hand them to
     * runOnUiThread.
     */
    private AlertRunnable( @NonNull Context context,
                           @NonNull String title,
                           @NonNull String message,
                           @Nullable DialogCallback positiveCallback,
                           @Nullable DialogCallback negativeCallback,
                           boolean positiveOnly )
    {
        this.title = title;
        this.message = message;
        this.positiveCallback = positiveCallback;
        this.negativeCallback = negativeCallback;
        this.context = context;
        this.positiveOnly = positiveOnly;
    }

    /**
     * Dismisses the last dialog shown, if it is still showing.
     */
    public static void dismissCurrentDialog()
    {
        // The isShowing check covers a dialog closed by back or an outside tap, since that path
        // leaves currentDialog set.
        if ( currentDialog != null && currentDialog.isShowing() ) {
            currentDialog.dismiss();
        }
        currentDialog = null;
    }

    /**
     * Show an AlertDialog on the UI thread with an OK button and, unless positiveOnly is set, a Cancel button
     * without a callback.
     *
     * @param context          The Activity to show the dialog in
     * @param title            Title of the AlertDialog
     * @param message          Message of the dialog
     * @param positiveOnly     true to show only the OK button
     * @param positiveCallback Callback used when the user taps the OK Button
     */
    public static void showWithNegative( @NonNull final Activity context,
                                         @NonNull final String title,
                                         @NonNull final String message,
                                         boolean positiveOnly,
                                         @Nullable final DialogCallback positiveCallback )
    {
        // No negative callback is passed, so this dialog is never cancelable; a Cancel button, if
        // shown, only dismisses. runOnUiThread runs it at once when already on the UI thread.
        context.runOnUiThread( new AlertRunnable( context, title, message, positiveCallback, null, positiveOnly  ) );
    }

    /**
     * Show an AlertDialog on the UI thread with a positive and negative button. This shows an OK button as well as a
     * Cancel.
     *
     * @param context          A valid Context.
     * @param title            Title of the AlertDialog
     * @param message          Message of the dialog
     * @param positiveCallback Callback used when the user taps the OK Button
     * @param negativeCallback Callback used when the user taps the Cancel Button
     */
    public static void show( @NonNull final Activity context,
                             @NonNull final String title,
                             @NonNull final String message,
                             @Nullable final DialogCallback positiveCallback,
                             @Nullable final DialogCallback negativeCallback )
    {
        context.runOnUiThread( new AlertRunnable( context, title, message, positiveCallback, negativeCallback, false ) );
    }

    // the Context we are getting
    public Context context;

    // fields set in the constructor of the object
    public String title;
    public String message;

    /**
     * Here is where the actual work is done.
     */
    @Override
    public void run()
    {
        // run() executes on the UI thread, so that thread is renamed only for this call and
        // restored in finally.
        final String originalName = Thread.currentThread().getName();
        try {
            Thread thread = Thread.currentThread();
            thread.setName( RUNNABLE_TAG );

            // always close the dialog that was shown last!
            dismissCurrentDialog();

            // show the alert dialog as directed
            AlertDialog.Builder builder = new AlertDialog.Builder( context );

            // this allows you to make some last minute changes to the style before applying it
            Resources.Theme contextTheme = builder.getContext().getTheme();

            // force=true lets this style override attributes the theme already sets.
            contextTheme.applyStyle( R.style.Custom_PrefDialog_NoMinWidth, true );
            builder.setTitle( title );
            builder.setMessage( message );
            builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick( DialogInterface dialog, int which )
                {
                    dialog.dismiss();
                    // Cleared before the callback runs: a callback that shows another alert runs
                    // it at once on this thread, and clearing afterwards would lose the new
                    // dialog.
                    currentDialog = null;

                    if ( positiveCallback != null ) {
                        positiveCallback.onResult();
                    }
                }
            } );
            if ( !positiveOnly ) {
                builder.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        dialog.dismiss();
                        // Cleared before the callback for the same reason as the OK button.
                        currentDialog = null;

                        if ( negativeCallback != null ) {
                            negativeCallback.onResult();
                        }
                    }
                } );
            }
            // Back and outside taps can close the dialog only when a negative callback exists.
            // Such a cancel calls neither callback.
            builder.setCancelable( ( negativeCallback == null ) ? false : true );
            currentDialog = builder.create();
            currentDialog.show();
        } catch ( Exception ex ) {
            // Any failure building or showing the dialog is logged here, never rethrown onto the
            // UI thread.
            CLogger.logErrorWithThrowable( RUNNABLE_TAG, "There was a problem", ex );
        } finally {
            Thread.currentThread().setName( originalName );
        }
    }
}
