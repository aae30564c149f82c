package app.helpers;

/**
 * Called when the user taps a button of an AlertRunnable dialog.
 */
public interface DialogCallback
{
    /**
     * Takes no arguments and returns nothing, so the callback carries its own context.
     */
    void onResult();
}
