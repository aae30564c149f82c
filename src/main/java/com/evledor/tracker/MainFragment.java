/*
 * Drives the main tracking screen: a name field, three linked spinners for club, race and
 * division, a tracking switch with its status line, and a general status line with a progress bar.
 * setupFragment binds the views and resets the selection state, and onViewCreated wires the name
 * field and starts with tracking shown as off. onResume attaches the switch listeners, onPause
 * detaches them and drops the spinner adapters, and onShow redraws the tracking box and asks the
 * host to refresh. Spinner content comes from ClubListManager and is rebuilt club first, then
 * race, then division, each step passing its selected index to the next. User choices and tracking
 * changes go out through MainFragmentCallbacks, while view updates are mostly posted to the views
 * so they run on the main thread.
 */
package com.evledor.tracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.FragmentManager;

import com.evledor.mobile.android.setn.PWSettingsSingleton;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.mobile.android.util.MainThreadCheck;
import com.evledor.mobile.android.util.SentryLogger;
import com.evledor.tracker.widget.ExtendedEditText;
import com.evledor.tracker.widget.ExtendedEditTextImeBackListener;
import com.evledor.tracker.widget.SwitchCompatFix;

import app.helpers.ColorHelper;
import app.helpers.LoopingTask;

import base.BaseFragment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends BaseFragment<MainFragment.MainFragmentCallbacks>
        implements View.OnClickListener, AdapterView.OnItemSelectedListener, ExtendedEditTextImeBackListener {

    /**
     * Operations the host must supply; the fragment reaches them through getCallbacks() for name
     * changes, club selection, the sampling rate in milliseconds, tracking on/off, access code
     * checks, showing the track and refresh requests.
     */
    interface MainFragmentCallbacks {
        void updateName(String newName);

        void showTrack();

        void updateTrackingState(String state);

        void changeTrackingEnabled(boolean is_enabled);

        void fragmentOnShow();

        void updateSelectedClub(int clubId);

        void setRate(long newRate);

        void requestSpinnerRefresh();

        void validateAccessCode(String codeToValidate);
    }

    private static final String MAIN_FRAG_BUNDLE = "main.frag.bundle";
    private static final String SPINNERS_INITED = "spinners.inited";
    private static final String CLUB_SPINNER_INDEX = "clubIndex";
    private static final String RACE_SPINNER_INDEX = "raceIndex";
    private static final String DIV_SPINNER_INDEX = "divIndex";
    private static final String NAME = "name";

    private LinearLayout mNavLeftStack;
    private LinearLayout mNavRightStack;

    public static final String TAG = MainFragment.class.getSimpleName();
    /**
     * Static, so every instance of this fragment shares it; it serializes full spinner rebuilds in
     * updateSpinnerAdapters and the posting done in requestClubSpinnerUpdate.
     */
    private static final Object spinnerLock = new Object();
    /**
     * Returned by the id and name lookups and by selectSpinnerItem when it has no spinner; when
     * read as a club id it instead marks an entry that needs the access code dialog.
     */
    private static final int NOT_FOUND_INDEX = -1;
    /**
     * Marks a spinner position not yet set (see resetSelections) and is also what getIdFromIndex
     * returns when it cannot read an id, kept apart from -1 so the two cases can be told apart.
     */
    private static final int INVALID_SPINNER_INDEX = -100;

    /**
     * Assigned in onViewCreated; the adapter builders return NOT_FOUND_INDEX while it is null,
     * since ArrayAdapter needs it as its context.
     */
    private MainActivity activity;
    private TextView mVersionView;
    private ExtendedEditText mNameField;
    /**
     * Mirrors the last value given to setNameFieldFocus, so a tap on the name field in onClick
     * flips focus.
     */
    private boolean nameFieldFocused;
    private AppCompatSpinner mClubSpinner;
    /**
     * Spinner positions last accepted for club, race and division; onItemSelected compares
     * incoming positions against them, and canDisplayMap needs the club and race positions to be
     * set.
     */
    private int clubSelection;
    private AppCompatSpinner mRaceSpinner;
    private int raceSelection;
    private AppCompatSpinner mDivisionSpinner;
    private int divisionSelection;
    private TextView mTrackingText;
    private SwitchCompatFix mTrackingSwitch;
    private TextView mTrackingStatus;
    /**
     * The state last passed to setTrackingTextColor; updateTrackingBox reapplies the color from
     * this value.
     */
    private boolean trackingOn;

    /**
     * Set by the touch listener and consumed by the checked-change listener, so only a change that
     * follows a touch on the switch reaches handleTrackingSwitchChange; programmatic checks from
     * setTrackingOn and applyTrackingOff do not pass while it is false.
     */
    private boolean switchTouched;
    private TextView mStatusView;
    private ProgressBar progressBar;
    /**
     * Counts taps on the version label; onVersionTapped resets it at ten.
     */
    private AtomicInteger knockCount = new AtomicInteger();

    /**
     * Text the next TrackingTextRunnable writes into the tracking status view; setTrackingText
     * replaces null with an empty string before storing it.
     */
    private String trackingStatusText;
    /**
     * Last status text actually written by updateStatusText; onShow takes it, clears it to an
     * empty string and sends it through updateStatusText again. It starts null, which
     * updateStatusText rejects with a warning.
     */
    private String pendingStatus;
    /**
     * Static lock that keeps updateTrackingBox calls from overlapping, across all instances.
     */
    private static final Object trackingBoxLock = new Object();
    private LinearLayout mTrackingRow;
    /**
     * Static pause flag: resetSelections and onPause set it, while onAttach and onShow clear it.
     */
    private static boolean sPaused;


    /**
     * True from resetSelections until updateClubAdapter has replaced a default club id with the id
     * of the personal tracking club.
     */
    private boolean firstUpdate;
    /**
     * Cached delayed task built by createStoppedMessageTask; volatile, so a write made on one
     * thread is seen by the others, including when cancelStoppedMessage stops and clears it.
     */
    private volatile LoopingTask stoppedMessageTask;

    /**
     * Copies trackingStatusText into the status view and skips the write when the view already
     * shows it. It reads the field when it runs rather than when it is posted, so several quick
     * setTrackingText calls all end up showing the last stored text.
     */
    private class TrackingTextRunnable implements Runnable {
        @Override
        public void run() {
            MainThreadCheck.warnCheckDisabled();
            // A detached fragment has no views to update, so a runnable that runs after removal
            // quits here.
            if (!isAdded())
                return;

            try {
                if (trackingStatusText == null) {
                    CLogger.logWarning("R-MainFrag-updateTrackingText", "text can't be null! Skipping...");
                    return;
                }

                if (mTrackingStatus == null) {
                    CLogger.logWarning("R-MainFrag-updateTrackingText", "mTrackingStatus is null! Skipping...");
                    return;
                }

                String trackingText = mTrackingStatus.getText().toString();
                final String compareText = trackingStatusText; // final necessary for access in anon class code

                // Null-safe equality; an update is posted only when the texts differ, so with the
                // view showing "Tracking Started." and the field holding the same text, nothing is
                // posted.
                if (!((trackingText != null) ? trackingText.equals(compareText) : false)) {
                    // must not update UI controls unless in UI thread
                    if (mTrackingStatus != null) {
                        // The text captured above is what gets written, even if trackingStatusText
                        // changes again before this inner runnable runs.
                        mTrackingStatus.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mTrackingStatus == null)
                                    return;

                                mTrackingStatus.setText(compareText);

                                if (false) {
                                    CLogger.logInfo(TAG, "updated text to: " + compareText);
                                }

                                // After the text is set, a separate post refreshes the surrounding
                                // row so it is measured again for the new text.
                                final Runnable trackingRowRefresher = new TrackingRowRefresher();
                                mTrackingStatus.post(trackingRowRefresher);
                            }
                        });
                    } else
                        CLogger.logWarning("R-MainFrag-updateTrackingText", "TrackingTextRunnable -- handler was null!");
                } else {
                    if (false) {
                        CLogger.logInfo(TAG, "TrackingTextRunnable -- text already set to: " + compareText);
                    }
                }
            } catch (Exception e) {
                CLogger.logErrorWithThrowable("R-MainFrag-updateTrackingText", "Problem in TrackingTextRunnables", e);
            }
        }

    }

    /**
     * Invalidates and re-lays out the tracking row, then calls performClick on it, which runs
     * whatever click listener the row has and sends its click accessibility event.
     */
    private class TrackingRowRefresher implements Runnable {
        @Override
        public void run() {
            MainThreadCheck.warnCheckDisabled();
            if (!isAdded())
                return;

            if (mTrackingRow != null) {
                mTrackingRow.invalidate();
                mTrackingRow.requestLayout();
                mTrackingRow.performClick();
            }
        }
    }

    /**
     * Copies the chosen race's start time, end time and rate from ClubListManager into the host
     * and the settings store; handleTrackingSwitchChange calls it just before asking the host to
     * turn tracking on.
     */
    private void applyRaceSettings() {
        long startTime = ClubListManager.getRaceStartTime();
        long endTime = ClubListManager.getRaceEndTime();
        // Multiplying by 1000 turns the rate into milliseconds, so a rate of 5 becomes 5000; the
        // long literal keeps the multiplication in long arithmetic.
        long rate = ClubListManager.getRate() * 1000L; // msec
        getCallbacks().setRate(rate);

        if (false)
            CLogger.logInfo(TAG, "madeRaceSelection -- setting rate(msec); " + rate);

        final PWSettingsSingleton settings = PWSettingsSingleton.getInstance();
        settings.setRaceStartTime(startTime);
        settings.setRaceEndTime(endTime);
        if (false)
            CLogger.logInfo(TAG, "madeRaceSelection -- setting times; start: " + startTime + " ; end: " + endTime);
    }

    /**
     * Used when no stored id is valid, so the spinner shows its first entry.
     */
    private void selectFirstItem(AppCompatSpinner spinnerToUse) {
        // select item zero w/o notifying any listeners
        spinnerToUse.setSelection(0, false);
    }

    /**
     * Selects the spinner entry whose record in theList carries the given id and returns its
     * position. If the lookup reports index 1 for the id, entry 1 is selected and 1 returned; if
     * it reports NOT_FOUND_INDEX, entry 0 is selected and 0 returned; without a spinner the result
     * is NOT_FOUND_INDEX.
     */
    private int selectSpinnerItem(AppCompatSpinner spinnerToUse, JSONArray theList, int recordId) {
        if (null == spinnerToUse)
            return NOT_FOUND_INDEX;

        int resultIndex = getIndexFromId(theList, recordId);

        if (NOT_FOUND_INDEX != resultIndex) {
            // select item using found index w/o notifying any listeners
            spinnerToUse.setSelection(resultIndex, false);
            Object selectedItem = spinnerToUse.getSelectedItem();
            String selectedName = selectedItem.toString();
            if (false) {
                CLogger.logInfo(TAG, "makeSpinnerSelection -- selecting item (index: " + resultIndex + ") with name: " + selectedName + " ; For spinner: " + spinnerToUse);
            }
        } else {
            // select item zero w/o notifying any listeners
            if (false) {
                CLogger.logInfo(TAG, "makeSpinnerSelection -- unable to select previously selected item. Selecting first item ; For spinner: " + spinnerToUse);
            }
            spinnerToUse.setSelection(0, false);
            resultIndex = 0;
        }

        return resultIndex;
    }

    /**
     * Builds the task that resets the status prompt after tracking stops, reusing the cached
     * instance when one exists so repeated calls hand back the same object. applyTrackingOff posts
     * it with a 4 second delay and cancelStoppedMessage stops and drops it.
     */
    private Runnable createStoppedMessageTask() {
        if (stoppedMessageTask != null) {
            return stoppedMessageTask;
        }

        stoppedMessageTask = new LoopingTask() {
            @Override
            public void doWork() {
                try {
                    if (mTrackingStatus == null)
                        return;

                    // Goes through the host's updateTrackingState rather than writing the status
                    // view directly.
                    getCallbacks().updateTrackingState("Tap switch to turn tracking on.");
                } catch (Exception e) {
                    CLogger.logErrorWithThrowable(TAG, "problem in resetStoppedMessage", e);
                }
            }

            @Override
            protected void onRunEnded() {
                // do nothing
            }
        };

        return stoppedMessageTask;
    }

    /**
     * After a resume, waits 500 ms and, if the club spinner has no adapter or an empty one, calls
     * onShow, which redraws the tracking box and asks the host to refresh the spinners. Since
     * onPause sets every adapter to null, this fires unless a new club adapter has been set within
     * that time.
     */
    private void scheduleEmptyCheck() {
        if (null == mClubSpinner)
            return;

        final Runnable showOnEmpty = new Runnable() {
            final String tag = "R-MainFrag-runOnShowAfterOnResume";

            @Override
            public void run() {
                try {
                    if (null != mClubSpinner) {
                        int spinnerCount = 0;
                        final SpinnerAdapter adapter = mClubSpinner.getAdapter();

                        if (null != adapter) {
                            spinnerCount = adapter.getCount();
                        }

                        if (0 == spinnerCount) {
                            onShow(); // manually simulate onShow when the club spinner is still empty
                        }
                    }
                } catch (Exception e) {
                    CLogger.logErrorWithThrowable(tag, "problem checking for empty spinners", e);
                }
            }
        };

        // delay slightly to allow spinner content(s) time to appear before anything is checked
        mClubSpinner.postDelayed(showOnEmpty, 500 /*msec*/);
    }

    /**
     * Records a new club position and reports the club id to the host only when the position
     * differs from the stored one, so re-selecting the same position sends nothing.
     */
    private void storeClubSelection(int selection, int clubId) {
        boolean isDifferent = (clubSelection != selection);

        if (isDifferent) {
            clubSelection = selection;
            getCallbacks().updateSelectedClub(clubId);
        }
    }

    /**
     * Posts to the fragment's handler so the dialog is shown from the main thread; a dialog
     * already registered under its tag is reused instead of creating a second one, and a new
     * dialog is given this fragment.
     */
    private void showAccessDialog() {
        Handler handler = getHandler();

        if (null != handler) {
            handler.post(new Runnable() {
                private static final String RTAG = "R-show-access-dialog";

                @Override
                public void run() {
                    String tag = AccessCodeDialogFragment.TAG;
                    MainThreadCheck.warnCheckDisabled();
                    try {
                        final FragmentManager fm = activity.getSupportFragmentManager();
                        AccessCodeDialogFragment fragment = (AccessCodeDialogFragment) fm.findFragmentByTag(tag);

                        if (fragment == null) {
                            fragment = AccessCodeDialogFragment.newInstance(MainFragment.this);
                        }

                        fragment.show(fm, tag);
                    } catch (Exception e) {
                        CLogger.logErrorWithThrowable(RTAG, "problem showing the access dialog", e);
                    }
                }
            });
        } else {
            CLogger.logWarning(TAG, "handler is null!");
        }
    }

    /**
     * Rebuilds the club spinner from the visible clubs and selects the current club, returning the
     * selected position, or NOT_FOUND_INDEX when there is no activity, spinner or list or the club
     * id is not valid. An empty list shows a single "..." entry, which enableDisableSpinner leaves
     * disabled.
     */
    private int updateClubAdapter() {
        if (null == activity)
            return NOT_FOUND_INDEX;

        if (false)
            CLogger.logInfo(TAG, "updateClubAdapter -- firstUpdate? " + firstUpdate);

        int currentClubIndex = NOT_FOUND_INDEX;
        if (null != mClubSpinner) {
            final JSONArray clubList = ClubListManager.getVisibleClubs();
            final ArrayList<String> tempList = JsonUtils.convertJSONArrayToArrayList(clubList, NAME);

            if (null != tempList) {
                String[] clubArray = JsonUtils.toStringArray(tempList);

                if (0 == clubArray.length)
                    clubArray = new String[]{"..."};

                ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_item, clubArray);

                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mClubSpinner.setAdapter(spinnerAdapter);

                // ensure we make a selection if possible
                int currentClubId = ClubListManager.getClubId();
                // Only on the first pass and only while the stored club is still the default: the
                // club named "Personal Tracking" becomes current if it is found and its id is
                // valid. firstUpdate stays true when no such club exists, so a later list that
                // contains it is tried again.
                if (firstUpdate && (PWSettingsSingleton.PREF_CLUB_ID_DEFAULT == currentClubId)) {
                    currentClubId = findPersonalClubId(clubList);

                    if (PWSettingsSingleton.isClubIdValid(currentClubId)) {
                        ClubListManager.setCurrentClubId(currentClubId);
                        if (false) {
                            CLogger.logInfo(TAG, "updateClubAdapter -- made default selection; clubId is: " + currentClubId);
                        }
                        firstUpdate = false;
                    }
                }

                // A valid id is matched against each record's "id" field, and the resulting
                // position is stored through storeClubSelection, which notifies the host only on a
                // change.
                if (PWSettingsSingleton.isClubIdValid(currentClubId)) {
                    currentClubIndex = selectSpinnerItem(mClubSpinner, clubList, currentClubId);
                    boolean selectionMade = (NOT_FOUND_INDEX != currentClubIndex);
                    if (selectionMade) {
                        storeClubSelection(currentClubIndex, currentClubId);
                    } else {
                        CLogger.logWarning(TAG, "updateClubAdapter -- failed make selection for currentClubId: " + currentClubId);
                    }
                } else {
                    CLogger.logWarning(TAG, "updateClubAdapter -- INVALID currentClubId: " + currentClubId);
                }

                enableDisableSpinner(mClubSpinner, clubArray.length); // only enables if length > 1
            }
        }

        return currentClubIndex;
    }

    /**
     * Rebuilds the division spinner for the race at raceIndex and returns the selected division
     * position. A raceIndex of NOT_FOUND_INDEX, or a missing or empty division list, leaves only
     * the "..." placeholder, so having no race also clears the divisions.
     */
    private int updateDivisionAdapter(int raceIndex) {
        if (null == activity)
            return NOT_FOUND_INDEX;

        if (false) {
            CLogger.logInfo(TAG, "updateDivisionAdapter -- raceIndex: " + raceIndex);
        }

        int divisionIndex = NOT_FOUND_INDEX;
        if (null != mDivisionSpinner) {
            String[] tempArray = null;
            JSONArray divisionList = null;
            boolean spinnerReset = false;

            if (NOT_FOUND_INDEX == raceIndex) {
                spinnerReset = true;
            } else {
                // obtain division content
                divisionList = ClubListManager.getDivisions();
                spinnerReset = (null == divisionList) || (0 == divisionList.length());

                if (!spinnerReset) {
                    final ArrayList<String> tempList = JsonUtils.convertJSONArrayToArrayList(divisionList, NAME);

                    if (tempList.size() > 0) {
                        tempArray = JsonUtils.toStringArray(tempList);

                        spinnerReset = tempArray.length <= 0;
                    } else {
                        spinnerReset = true;
                    }
                }
            }

            // reset spinner if necessary
            if (spinnerReset) {
                tempArray = new String[]{"..."};
            }

            if (null != tempArray) {
                ArrayAdapter<CharSequence> divisionAdapter = new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_item, tempArray
                );
                divisionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mDivisionSpinner.setAdapter(divisionAdapter);

                // With a valid stored division id the matching entry is selected and its position
                // kept in divisionSelection; otherwise the first entry is shown and the method
                // returns NOT_FOUND_INDEX.
                final int currentDivisionId = ClubListManager.getDivId();
                if (PWSettingsSingleton.isDivisionIdValid(currentDivisionId)) {
                    divisionIndex = selectSpinnerItem(mDivisionSpinner, divisionList, currentDivisionId);
                    boolean selectionMade = (NOT_FOUND_INDEX != divisionIndex);
                    if (selectionMade) {
                        divisionSelection = divisionIndex;
                    } else {
                        CLogger.logWarning(TAG, "updateDivisionAdapter -- failed make selection for currentDivId: " + currentDivisionId);
                    }
                } else {
                    selectFirstItem(mDivisionSpinner);
                }

                enableDisableSpinner(mDivisionSpinner, tempArray.length); // only enables if length > 1
            }
        }

        return divisionIndex;
    }

    /**
     * Reads the name field and saves its text through saveName; it returns without saving when the
     * field or its text is null, while an exception during the read leaves name null, which
     * saveName turns into an empty name.
     */
    private void commitNameField() {
        String name = null;

        try {
            // find current name
            if (null == mNameField)
                return;

            final CharSequence text = mNameField.getText();
            if (null == text)
                return;

            name = text.toString();
        } catch (Exception e) {
        }

        saveName(name);
    }

    private void saveName(final String name) {
        // Leading and trailing spaces are dropped before the host sees the name, so "  Boat 7 " is
        // sent as "Boat 7" and null is sent as "".
        String newName = (null != name) ? name.trim() : "";

        // update club tracking name
        getCallbacks().updateName(newName);
    }

    /**
     * Rebuilds the race spinner for the club at clubIndex and returns the selected race position,
     * which updateSpinnerAdapters and onItemSelected pass on to updateDivisionAdapter. No club, a
     * null list, an empty list or a list without names gives a single "..." entry.
     */
    private int updateRaceAdapter(int clubIndex) {
        if (null == activity)
            return NOT_FOUND_INDEX;

        int raceIndex = NOT_FOUND_INDEX;
        if (null != mRaceSpinner) {
            String[] tempArray = null;
            JSONArray raceList = null;
            boolean spinnerReset;

            if (NOT_FOUND_INDEX == clubIndex) {
                spinnerReset = true;
            } else {
                // obtain race contents
                raceList = ClubListManager.getRaces();
                spinnerReset = (null == raceList) || (0 == raceList.length());

                final JSONArray allRaces = raceList;
                if (null != allRaces) {
                    if (0 != allRaces.length()) {
                        final ArrayList<String> tempList = JsonUtils.convertJSONArrayToArrayList(allRaces, NAME);

                        if (tempList.size() > 0) {
                            tempArray = JsonUtils.toStringArray(tempList);
                            spinnerReset = tempArray.length <= 0;
                        } else {
                            spinnerReset = true;
                        }
                    } else {
                        spinnerReset = true;
                    }
                } else {
                    spinnerReset = true;
                    CLogger.logInfo(TAG, "updateRaceAdapter -- Tracker.allRaces() returned null!");
                }
            }

            // reset spinner if necessary
            if (spinnerReset) {
                tempArray = new String[]{"..."};
            }

            if (null != tempArray) {
                ArrayAdapter<CharSequence> race_adapter = new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_item, tempArray
                );
                race_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mRaceSpinner.setAdapter(race_adapter);

                // If the stored race id is not valid, the first entry is shown but raceIndex stays
                // NOT_FOUND_INDEX, so the division spinner built from it falls back to its
                // placeholder.
                final int currentRaceId = ClubListManager.getRaceId();
                if (PWSettingsSingleton.isRaceIdValid(currentRaceId)) {
                    raceIndex = selectSpinnerItem(mRaceSpinner, raceList, currentRaceId);
                    boolean selectionMade = (NOT_FOUND_INDEX != raceIndex);
                    if (selectionMade) {
                        raceSelection = raceIndex;
                    } else {
                        CLogger.logWarning(TAG, "updateRaceAdapter -- failed make selection for currentRaceId: " + currentRaceId);
                    }
                } else {
                    selectFirstItem(mRaceSpinner);
                }

                enableDisableSpinner(mRaceSpinner, tempArray.length); // only enables if length > 1
            }
        }

        return raceIndex;
    }

    /**
     * Rebuilds all three spinners in dependency order under spinnerLock, then reapplies their
     * enabled states; updateSpinnerAdaptersAsync runs it on the main looper.
     */
    private void updateSpinnerAdapters(boolean refreshList, final String calledBy) {
        // ensure only one thread at a time updates the spinners to prevent undesired effects
        synchronized (spinnerLock) {
            MainThreadCheck.warnCheckDisabled();

            if (false) {
                CLogger.logInfo(TAG, "updateSpinnerAdapters -- updating all adapters -- called by: " + calledBy);
            }
            // Each builder returns the position the next one needs, and a NOT_FOUND_INDEX from an
            // earlier step makes the next builder show its placeholder.
            int clubIndex = updateClubAdapter();
            int raceIndex = updateRaceAdapter(clubIndex);
            updateDivisionAdapter(raceIndex);
            updateSpinnerEnabledStates();
        }
    }

    /**
     * Sets the switch and name field from the stored tracking flag: tracking on checks the switch
     * and locks the name field, while tracking off unchecks it with the stopped message and
     * unlocks the name field. Spinner states are refreshed afterwards because enableDisableSpinner
     * reads the same flag.
     */
    private void updateTrackingSwitch() {
        MainThreadCheck.warnCheckDisabled();

        if (mTrackingSwitch != null) {
            final PWSettingsSingleton settings = PWSettingsSingleton.getInstance();
            boolean trackingEnabled = settings.isTrackingEnabled();

            if (trackingEnabled) {
                setTrackingOn();
                setNameFieldEnabled(false);
            } else {
                applyTrackingOff(true);
                setNameFieldEnabled(true);
            }

            updateSpinnerEnabledStates();
        }
    }

    /**
     * Puts the hint on the field only when its text is empty; a field that holds text is left
     * unchanged.
     */
    private void showNameRequiredHint() {
        if (null == mNameField)
            return;

        final CharSequence text = mNameField.getText();
        if (text != null) {
            final String str = text.toString();
            boolean emptyText = TextUtils.isEmpty(str);
            if (emptyText) {
                mNameField.setHint("Name is required");
            }
        }
    }

    /**
     * Asks the pending stopped-message task to stop and clears the cache, so the next
     * createStoppedMessageTask call builds a fresh task.
     */
    private void cancelStoppedMessage() {
        if (stoppedMessageTask != null) {
            stoppedMessageTask.requestStop();
            stoppedMessageTask = null;
        }
    }

    /**
     * On every tenth tap the counter goes back to 0 and a fixed message is logged unconditionally,
     * so taps 10, 20 and 30 each log once.
     */
    private void onVersionTapped() {
        if (null == knockCount)
            return;

        if (knockCount.incrementAndGet() >= 10) {
            knockCount.set(0);
            String message = "Who's knocking on my door?";
            SentryLogger.logUnconditionalInfo(TAG, message);
        }
    }

    /**
     * A spinner is usable only while tracking is off and it has more than one entry; one that
     * holds only the "..." placeholder (size 1) or has no adapter (size 0) stays disabled, and
     * clickable follows enabled.
     */
    private void enableDisableSpinner(AppCompatSpinner spinner, int size) {
        if (spinner == null) {
            CLogger.logWarning(TAG, "enableDisableSpinner -- spinner was null!");
            return;
        }

        PWSettingsSingleton settings = PWSettingsSingleton.getInstance();
        boolean enabled = !settings.isTrackingEnabled() && size > 1;
        spinner.setEnabled(enabled);
        spinner.setClickable(enabled);
    }

    /**
     * Reads the "id" of the record at selectionIndex, returning INVALID_SPINNER_INDEX for a null
     * or empty list and, after logging, when org.json throws, for example for an index past the
     * end or a record without an integer id.
     */
    private int getIdFromIndex(JSONArray allRecords, int selectionIndex) {
        int result = INVALID_SPINNER_INDEX;
        int size = (allRecords != null) ? allRecords.length() : 0;

        if (size > 0) {
            try {
                JSONObject o = allRecords.getJSONObject(selectionIndex);
                result = o.getInt("id");

            } catch (JSONException e) {
                CLogger.logErrorWithThrowable(TAG, "problem in getIdFromIndex", e);
            }
        }

        return result;
    }

    /**
     * Finds the first record whose "id" equals selectionId through JsonUtils.firstIndexForKeys;
     * callers compare the result with NOT_FOUND_INDEX.
     */
    private int getIndexFromId(JSONArray allRecords, int selectionId) {
        final ArrayList<String> lookupKeys = new ArrayList<>();
        lookupKeys.add("id");

        final int resultIndex = JsonUtils.firstIndexForKeys(allRecords, lookupKeys, selectionId);
        lookupKeys.clear();

        return resultIndex;
    }

    /**
     * Same lookup keyed on the "name" field, used to find the personal tracking club by its
     * display name.
     */
    private int getIndexFromName(JSONArray allRecords, String selectionName) {
        final ArrayList<String> lookupKeys = new ArrayList<>();
        lookupKeys.add(NAME);

        final int resultIndex = JsonUtils.firstIndexForKeys(allRecords, lookupKeys, selectionName);
        lookupKeys.clear();

        return resultIndex;
    }

    /**
     * Returns the id of the club named "Personal Tracking", or PREF_CLUB_ID_DEFAULT when that name
     * is not found; if the club's id cannot be read, getIdFromIndex yields INVALID_SPINNER_INDEX,
     * which updateClubAdapter then tests with isClubIdValid.
     */
    private int findPersonalClubId(JSONArray clubList) {
        int result = getIndexFromName(clubList, "Personal Tracking");
        if (NOT_FOUND_INDEX == result) {
            result = PWSettingsSingleton.PREF_CLUB_ID_DEFAULT;
        } else {
            result = getIdFromIndex(clubList, result); // the club's id, as the caller selects by id
        }

        return result;
    }

    /**
     * Acts only on a change of the tracking switch that follows a touch; the flag is cleared
     * first, so each touch lets through at most one change.
     */
    private CompoundButton.OnCheckedChangeListener createCheckedChangeListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (switchTouched) {
                    switchTouched = false;
                    if (R.id.m_tracking_switch == buttonView.getId()) {
                        handleTrackingSwitchChange(isChecked);
                    }
                }
            }
        };
    }

    /**
     * Marks that the user touched the switch; returning false leaves the touch unconsumed, so the
     * switch still toggles as usual.
     */
    private View.OnTouchListener createTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (R.id.m_tracking_switch == v.getId())
                    switchTouched = true;
                return false;
            }
        };
    }

    /**
     * Switching on first copies the race settings, so the host gets the rate and times before
     * tracking is enabled; switching off goes straight to the host.
     */
    private void handleTrackingSwitchChange(boolean isChecked) {
        if (mTrackingSwitch == null)
            return;

        if (!mTrackingSwitch.isUserInitiated()) {
            CLogger.logInfo(TAG, "handleTrackingSwitchChange -- system initiated this...");
        }

        if (false) {
            CLogger.logInfo(TAG, "handleTrackingSwitchChange -- isChecked now: " + isChecked);
        }

        if (isChecked) {
            applyRaceSettings();

        }

        getCallbacks().changeTrackingEnabled(isChecked);
    }

    /**
     * Puts all three stored positions back to INVALID_SPINNER_INDEX and re-arms the first-update
     * default, so the next club rebuild may pick the personal club and the first race and division
     * events read their state from settings.
     */
    private void resetSelections() {
        clubSelection = raceSelection = divisionSelection = INVALID_SPINNER_INDEX;
        firstUpdate = true;
        sPaused = true;
    }

    /**
     * Detaches the switch listeners before dropping the spinner adapters, so nothing reacts to the
     * switch while paused, and the empty club spinner is what scheduleEmptyCheck finds after the
     * next resume.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (false) {
            CLogger.logInfo(TAG, getLogName() + ".onPause ... starting");
        }

        //-- detach listeners before adapters --
        if (null != mTrackingSwitch) {
            mTrackingSwitch.setOnCheckedChangeListener(null);
            mTrackingSwitch.setOnTouchListener(null);
        }

        if (null != mClubSpinner) {
            mClubSpinner.setAdapter(null);
        }

        if (null != mRaceSpinner) {
            mRaceSpinner.setAdapter(null);
        }

        if (null != mDivisionSpinner) {
            mDivisionSpinner.setAdapter(null);
        }

        sPaused = true;

        if (false) {
            CLogger.logInfo(TAG, getLogName() + ".onPause ... DONE");
        }
    }

    /**
     * Hands the code to the host's validateAccessCode without checking it here.
     */
    public void submitAccessCode(String code) {
        getCallbacks().validateAccessCode(code);
    }

    /**
     * Reattaches fresh switch listeners in place of the ones onPause removed, then schedules the
     * delayed empty-spinner check.
     */
    @Override
    public void onResume() {
        if (false) {
            CLogger.logInfo(TAG, getLogName() + ".onResume ... starting");
        }

        super.onResume();

        //--------------------------------------
        // attach listeners after all set
        //--------------------------------------
        if (null != mTrackingSwitch) {
            mTrackingSwitch.setOnCheckedChangeListener(createCheckedChangeListener());
            mTrackingSwitch.setOnTouchListener(createTouchListener());
        }

        // check for empty spinners after short delay
        scheduleEmptyCheck();

        if (false) {
            CLogger.logInfo(TAG, getLogName() + ".onResume ... DONE");
        }
    }

    /**
     * Makes the name field focusable and shows its cursor only while it is focused; when
     * unfocusing, focus moves to the version label so the field gives it up, and the required hint
     * is shown if the field is empty.
     */
    public void setNameFieldFocus(boolean focused) {
        if (mNameField == null) {
            CLogger.logWarning(TAG, "setNameFieldFocus -- mNameField is null!");
            return;
        }

        nameFieldFocused = focused;
        mNameField.setCursorVisible(focused);
        mNameField.setFocusable(focused);
        mNameField.setFocusableInTouchMode(focused);

        if (focused) {
            mNameField.requestFocus();
        } else {
            mVersionView.requestFocus();
        }

        showNameRequiredHint();
    }

    public void setTrackingOff() {
        applyTrackingOff(false);
    }

    /**
     * Unchecks the switch on the main thread by posting to it. With postMessage true it also shows
     * "Tracking Stopped." and, 4 seconds later, runs the task that asks the host for the
     * tap-to-start prompt; setTrackingOff passes false and skips both.
     */
    public void applyTrackingOff(final boolean postMessage) {
        if (mTrackingSwitch == null) {
            CLogger.logWarning(TAG, "setTrackingOff -- mTrackingSwitch is null!");
            return;
        }

        mTrackingSwitch.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mTrackingSwitch == null)
                        return;

                    // The switch offers two setters, and the one used depends on whether it
                    // reports its last change as user-initiated.
                    if (mTrackingSwitch.isUserInitiated()) {
                        mTrackingSwitch.setCheckedSilently(false, false);
                    } else {
                        mTrackingSwitch.setCheckedState(false);
                    }

                    // Invalidating and re-laying out the parent redraws the row around the switch
                    // after its state changes.
                    ViewGroup parent = (ViewGroup) mTrackingSwitch.getParent();
                    parent.invalidate();
                    parent.requestLayout();

                    if (postMessage) {
                        setTrackingText("Tracking Stopped.");
                        // createStoppedMessageTask returns the cached task while one is pending,
                        // so repeated stops post the same task object again.
                        mTrackingSwitch.postDelayed(createStoppedMessageTask(), 4000);
                    }
                } catch (Exception e) {
                    CLogger.logErrorWithThrowable(TAG, "problem in setTrackingOff", e);
                }
            }
        });
    }

    /**
     * Wires focus, Done and back-key handling for the name field, then starts with the switch
     * hidden and disabled, the name field disabled and tracking shown as off; updateTrackingSwitch
     * later enables the name field again and setTrackingSwitchEnabled shows the switch.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String rtag = TAG + ".onViewCreated -- ";

        // Without an activity nothing is wired, and the method returns after the base class work.
        activity = (MainActivity) getActivity();
        if (activity == null)
            return;

        setHasOptionsMenu(false);

        //-- configure the name field
        if (null != mNameField) {
            final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Gaining focus shows the soft keyboard; losing it hides the keyboard and commits the
            // name, so leaving the field by any route saves its text.
            mNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (false) {
                        CLogger.logInfo(TAG, "Focus has changed. Now: " + hasFocus);
                    }

                    if (v == mNameField && null != inputMethodManager) {
                        // allow user to focus and show soft input if necessary
                        if (hasFocus) {
                            inputMethodManager.showSoftInput(mNameField, InputMethodManager.SHOW_FORCED);
                        } else {
                            inputMethodManager.hideSoftInputFromWindow(mNameField.getWindowToken(), 0);
                            commitNameField();
                        }
                    }

                    setNameFieldFocus(hasFocus);
                }
            });

            mNameField.setOnClickListener(this);
            mNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean result = false;

                    // Done hides the keyboard, saves the name and drops focus; returning true
                    // consumes the action, and other actions fall through to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        inputMethodManager.hideSoftInputFromWindow(mNameField.getWindowToken(), 0);
                        commitNameField();
                        setNameFieldFocus(false);
                        result = true;
                    }

                    return result;
                }
            });

            // The back key that closes the keyboard reaches onImeBack, which saves the text it is
            // given.
            mNameField.setOnEditTextImeBackListener(this);
        } else
            CLogger.logInfo(TAG, rtag + "name field was null!");

        // disable switch and edittext for now
        setTrackingSwitchEnabled(false);
        setNameFieldEnabled(false);

        // Passes false so no "Tracking Stopped." message or delayed prompt is posted while the
        // view is first set up.
        setTrackingOff();

        if (false) {
            CLogger.logInfo(TAG, rtag + "DONE.");
        }
    }

    /**
     * Checks the switch on the main thread, cancels any pending stopped-message task so it cannot
     * replace the status afterwards, and shows the stored tracking text, or "Tracking Started."
     * when none is stored.
     */
    public void setTrackingOn() {
        if (mTrackingSwitch == null) {
            CLogger.logWarning(TAG, "setTrackingOn -- mTrackingSwitch is null!");
            return;
        }

        mTrackingSwitch.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mTrackingSwitch == null)
                        return;

                    if (mTrackingSwitch.isUserInitiated()) {
                        mTrackingSwitch.setCheckedSilently(true, false);
                    } else {
                        mTrackingSwitch.setCheckedState(true);
                    }

                    ViewGroup parent = (ViewGroup) mTrackingSwitch.getParent();
                    parent.invalidate();
                    parent.requestLayout();

                    cancelStoppedMessage();

                    String trackingText = PWSettingsSingleton.getInstance().getTrackingText();
                    if (null == trackingText) {
                        trackingText = "Tracking Started.";
                    }

                    setTrackingText(trackingText);
                } catch (Exception e) {
                    CLogger.logErrorWithThrowable(TAG, "problem in setTrackingOn", e);
                }
            }
        });
    }

    /**
     * Redraws the tracking box, replays the last status text and clears the paused flag, then asks
     * the host to refresh the spinners and, once an activity is attached, to run its own show
     * handling.
     */
    @Override
    public void onShow() {
        String rtag = TAG + ".onShow";
        super.onShow();

        updateTrackingBox(rtag);

        // draw any queued up status messages
        final String pendingStatus = this.pendingStatus;
        // Clearing the field first means the replay happens once; updateStatusText sets it again
        // only when it writes a text that differs from what the view shows.
        this.pendingStatus = "";
        updateStatusText(pendingStatus); // always invoke (pendingStatus could be null)

        // ensure spinner changes are not ignored after this
        sPaused = false;

        getCallbacks().requestSpinnerRefresh();
        if (activity != null) {
            getCallbacks().fragmentOnShow();
        } else {
            CLogger.logWarning(TAG, "onShow -- firing before we have a parent activity?");
        }
    }

    /**
     * GONE removes the bar from the layout rather than leaving a blank space where it was.
     */
    public void setProgressVisible(boolean visible) {
        if (progressBar == null)
            return;

        MainThreadCheck.warnCheckDisabled();

        if (visible)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.GONE);
    }

    /**
     * Uses the application context's input method manager and forces the keyboard up for the name
     * field.
     */
    public void showNameKeyboard() {
        if (null == mNameField)
            return;

        InputMethodManager mgr = (InputMethodManager) TrackerApp.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(mNameField, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Called with the inflated view: resets the selection state, binds views and listeners and
     * fills the name field from settings before the base class setup runs.
     */
    @Override
    protected void setupFragment(View fragmentView) {
        resetSelections();

        mVersionView = fragmentView.findViewById(R.id.m_version);
        if (null != mVersionView) {
            mVersionView.setText(AppUtils.getSanitizedVersionName());
            // Each tap on the version label goes to onVersionTapped.
            mVersionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onVersionTapped();
                }
            });
        }

        final PWSettingsSingleton settings = PWSettingsSingleton.getInstance();

        // Name Field is stored in Settings
        mNameField = fragmentView.findViewById(R.id.m_name);
        if (mNameField != null) {
            String name = settings.getName();

            // A stored name fills the field with focus off; an empty stored name shows the
            // required hint instead.
            if (!"".equals(name)) {
                if (false) {
                    CLogger.logInfo(TAG, "setupFragment -- name is: " + name);
                }

                mNameField.setText(name);
                setNameFieldFocus(false);
            } else {
                showNameRequiredHint();
            }
        } else
            CLogger.logInfo(TAG, "setupFragment -- name field was null!");


        // This fragment handles item selection for all three spinners, and onItemSelected tells
        // them apart by view id.
        if (null != (mClubSpinner = fragmentView.findViewById(R.id.m_club_spinner))) {
            mClubSpinner.setOnItemSelectedListener(this);
        }

        if (null != (mRaceSpinner = fragmentView.findViewById(R.id.m_race_spinner))) {
            mRaceSpinner.setOnItemSelectedListener(this);
        }

        if (null != (mDivisionSpinner = fragmentView.findViewById(R.id.m_division_spinner))) {
            mDivisionSpinner.setOnItemSelectedListener(this);
        }

        mTrackingRow = fragmentView.findViewById(R.id.m_trk_row);
        mTrackingText = fragmentView.findViewById(R.id.m_tracking_text);
        mTrackingSwitch = fragmentView.findViewById(R.id.m_tracking_switch);
        mTrackingStatus = fragmentView.findViewById(R.id.m_trk_status);

        mStatusView = fragmentView.findViewById(R.id.m_status);
        progressBar = fragmentView.findViewById(R.id.m_status_progress);

        // Gives the left stack a rounded background and clips its children to that outline so they
        // follow the rounded corners.
        mNavLeftStack = fragmentView.findViewById(R.id.m_nav_left_stack);
        if (null != mNavLeftStack) {
            mNavLeftStack.setBackgroundResource(R.drawable.layout_roundedrect_background);
            mNavLeftStack.setClipToOutline(true);
        }

        // A tap on the right stack goes to onClick, which shows the track only when canDisplayMap
        // allows it.
        mNavRightStack = fragmentView.findViewById(R.id.m_nav_right_stack);
        if (null != mNavRightStack) {
            mNavRightStack.setOnClickListener(this);
        }

        // The base setup runs after all views are bound.
        super.setupFragment(fragmentView);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_main;
    }

    @Override
    protected boolean usesDefaultToolbar() {
        return false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parentView) {
        // no-op
    }

    /**
     * Posts a club-only rebuild to the fragment's handler, leaving the race and division spinners
     * as they are. The lock covers only the posting; the rebuild itself runs when the handler
     * reaches it.
     */
    public void requestClubSpinnerUpdate() {
        MainThreadCheck.warnCheckDisabled();

        if (!isAdded())
            return;

        // ensure only one thread at a time updates the spinners to prevent undesired effects
        synchronized (spinnerLock) {
            try {
                final Handler handler = getHandler();

                if (null != handler) {
                    // Without a handler nothing is posted and only a warning is logged.
                    handler.post(updateClubSpinnerTask);
                } else {
                    CLogger.logWarning(TAG, "updateClubSpinner -- handler is null!");
                }
            } catch (Exception e) {
                CLogger.logErrorWithThrowable(TAG, "problem in updateClubSpinner", e);
            }
        }
    }

    /**
     * One shared runnable serves every club refresh request; exceptions are logged so a failed
     * rebuild does not escape into the handler.
     */
    private Runnable updateClubSpinnerTask = new Runnable() {
        @Override
        public void run() {
            MainThreadCheck.warnCheckDisabled();

            try {
                updateClubAdapter();
            } catch (Exception e) {
                CLogger.logErrorWithThrowable("R-MainFrag-updateClubSpinner", "Problem updating spinner", e);
            }
        }
    };

    /**
     * Reapplies enableDisableSpinner to each spinner using its current adapter count, with 0 for a
     * missing adapter, so a change of tracking state updates all three at once.
     */
    public void updateSpinnerEnabledStates() {
        // ensure proper states are applied to all spinners
        int size = 0;
        if (null != mClubSpinner) {
            SpinnerAdapter adapter = mClubSpinner.getAdapter();
            size = (null != adapter) ? adapter.getCount() : 0;
            enableDisableSpinner(mClubSpinner, size);
        }

        if (null != mRaceSpinner) {
            SpinnerAdapter adapter = mRaceSpinner.getAdapter();
            size = (null != adapter) ? adapter.getCount() : 0;
            enableDisableSpinner(mRaceSpinner, size);
        }

        if (null != mDivisionSpinner) {
            SpinnerAdapter adapter = mDivisionSpinner.getAdapter();
            size = (null != adapter) ? adapter.getCount() : 0;
            enableDisableSpinner(mDivisionSpinner, size);
        }
    }

    /**
     * Creates a one-off handler on the main looper and sends it an empty message, so the full
     * rebuild runs on the main thread after the work already queued there, whichever thread calls
     * this.
     */
    @SuppressLint("HandlerLeak")
    public void updateSpinnerAdaptersAsync(final boolean fromScratch, final String calledBy) {
        final Handler spinnerHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                updateSpinnerAdapters(fromScratch, calledBy);
            }
        };

        spinnerHandler.sendEmptyMessage(0);
    }

    /**
     * Writes a status line by posting to the status view, but only when the fragment is attached,
     * the text is not null, the view exists, the text differs from what is shown and getHandler
     * returns a handler.
     */
    public void updateStatusText(final String text) {
        MainThreadCheck.warnCheckDisabled();

        if (!isAdded())
            return;

        if (null == text) {
            CLogger.logWarning(TAG, "updateState -- text can't be null!");
            return;
        }

        if (mStatusView != null) {
            String statusText = mStatusView.getText().toString();
            boolean isDifferent = (statusText != null) ? !statusText.equals(text) : true;

            if (isDifferent) {
                // only update when a handler is available
                final Handler handler = getHandler();

                if (handler != null) {
                    // post runnable, which refers to text as a final local val
                    mStatusView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Set when the runnable runs, so onShow can replay the last text that
                            // was actually written.
                            pendingStatus = text;

                            if (mStatusView == null)
                                return;

                            mStatusView.setText(text);

                            if (false) {
                                CLogger.logInfo(TAG, "updateState -- updating text to: '" + text + "'");
                            }

                            // Re-laying out the parent lets the status row resize for the new
                            // text.
                            ViewGroup parent = (ViewGroup) mStatusView.getParent();
                            parent.invalidate();
                            parent.requestLayout();
                        }
                    });
                } else {
                    CLogger.logWarning(TAG, "updateState -- handler was null!");
                }
            } else {
                if (false) {
                    CLogger.logInfo(TAG, "updateState -- text already set to: " + text);
                }
            }
        } else {
            CLogger.logWarning(TAG, "updateState -- mStatus is null!");
        }
    }

    /**
     * Refreshes the whole tracking area under trackingBoxLock: text color from the stored state,
     * switch and name field from the tracking flag, then the tracking text from settings.
     */
    public void updateTrackingBox(String calledBy) {
        if (!isAdded())
            return;

        // ensure we can't have overlapping updates happening
        synchronized (trackingBoxLock) {
            MainThreadCheck.warnCheckDisabled();

            try {
                if (false) {
                    CLogger.logInfo(TAG, "updateTrackingBox -- called by: " + calledBy + " ; starting...");
                }

                final PWSettingsSingleton settings = PWSettingsSingleton.getInstance();
                // Passes the field's own value, so the color last applied is reapplied rather than
                // worked out again from settings.
                setTrackingTextColor(trackingOn);
                updateTrackingSwitch();

                String trackingString = settings.getTrackingText();

                // prevent tracking text from showing when inappropriate
                if (trackingOn && "... Please wait ...".equals(trackingString)) {
                    // While the stored color state is on, a stored "... Please wait ..." is
                    // replaced by the tap-to-start prompt.
                    trackingString = "Tap switch to turn tracking on.";
                }

                // setTrackingText overwrites this with the new text; the empty value remains only
                // when setTrackingText returns early because the status view is missing.
                trackingStatusText = ""; // clear the current text before applying the new one
                setTrackingText(trackingString);

                if (false) {
                    CLogger.logInfo(TAG, "updateTrackingBox -- done ; for: " + calledBy);
                }
            } catch (Exception e) {
                CLogger.logErrorWithThrowable(TAG, "prooblem in updateTrackingBox", e);
            }
        }
    }

    /**
     * Stores the text, turning null into an empty string, and posts a TrackingTextRunnable that
     * writes it on the main thread; nothing happens while detached or without a status view.
     */
    public void setTrackingText(String text) {
        if (!isAdded())
            return;

        if (mTrackingStatus == null)
            return;

        trackingStatusText = (null != text) ? text : ""; // null not allowed
        mTrackingStatus.post(new TrackingTextRunnable());
    }

    /**
     * Picks the on or off color resource, resolved against getResourceContext, and records the
     * state in trackingOn; the stored state stays as it was when there is no activity, label or
     * resources.
     */
    public void setTrackingTextColor(boolean trackingOn) {
        MainThreadCheck.warnCheckDisabled();

        if (this.activity == null)
            return;

        if (mTrackingText == null)
            return;

        if (activity.getResources() == null)
            return;

        if (trackingOn) {
            int color = ColorHelper.resolveColor(getResourceContext(), R.color.trk_tracking_text_on);
            mTrackingText.setTextColor(color);
        } else {
            int color = ColorHelper.resolveColor(getResourceContext(), R.color.trk_tracking_text_off);
            mTrackingText.setTextColor(color);
        }

        this.trackingOn = trackingOn;
    }

    /**
     * Saves exactly the string handed over by the edit text when the back key closes the keyboard.
     */
    @Override
    public void onImeBack(ExtendedEditText ctrl, String s) {
        saveName(s);
    }

    /**
     * Clears the paused flag as soon as the fragment is attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (false) {
            CLogger.logInfo(TAG, getLogName() + " -- in onAttach");
        }

        sPaused = false;
    }

    /**
     * The map can be shown only when the stored club and race ids differ from their defaults and
     * both spinner positions have been set since the last reset; for example a valid club with the
     * default race id gives false.
     */
    public boolean canDisplayMap() {
        boolean result;

        final int clubId = ClubListManager.getClubId();
        final int raceId = ClubListManager.getRaceId();

        boolean haveClub = (PWSettingsSingleton.PREF_CLUB_ID_DEFAULT != clubId);
        boolean haveRace = haveClub && (PWSettingsSingleton.PREF_RACE_ID_DEFAULT != raceId);

        boolean haveClubSelection = (clubSelection != INVALID_SPINNER_INDEX);
        boolean haveRaceSelection = (raceSelection != INVALID_SPINNER_INDEX);

        if (CLogger.isDebugEnabled()) {
            String info = "canDisplayMap -- haveClub: " + haveClub + " haveRace: " + haveRace + " haveClubSelection: " + haveClubSelection
                    + " haveRaceSelection: " + haveRaceSelection;
            CLogger.logInfo(TAG, info);
        }

        // must be valid before tracking!
        result = !((!haveClub || !haveRace || !haveClubSelection || !haveRaceSelection));

        return result;
    }

    /**
     * Name field taps toggle its focus; right stack taps open the track view only when
     * canDisplayMap passes.
     */
    @Override
    public void onClick(final View v) {
        final int id = v.getId();

        if (R.id.m_name == id) {
            setNameFieldFocus(!nameFieldFocused);
        } else if (R.id.m_nav_right_stack == id && canDisplayMap()) {
            getCallbacks().showTrack();
        }
    }

    /**
     * Handles a selection from any of the three spinners, told apart by view id, then rebuilds
     * only the spinners below the one that changed: a club change rebuilds races and divisions, a
     * race change rebuilds divisions and a division change rebuilds nothing.
     */
    @Override
    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
        boolean clubSelectionChanged = false;
        boolean raceSelectionChanged = false;
        boolean divSelectionChanged = false;
        final int spinnerViewId = parentView.getId();

        final PWSettingsSingleton settings = PWSettingsSingleton.getInstance();

        // process club selection if necessary
        if (spinnerViewId == R.id.m_club_spinner) {
            // Ignores a repeat of the stored position and any event that comes before the club
            // rebuild has stored a first position.
            if (clubSelection != position && INVALID_SPINNER_INDEX != clubSelection) {
                final JSONArray allClubs = ClubListManager.getVisibleClubs(); // use all!
                // The position maps to the record at the same index in the visible club list, the
                // same list updateClubAdapter filled the spinner from.
                final int newClubId = getIdFromIndex(allClubs, position);

                // INVALID_SPINNER_INDEX means the id could not be read, so the event is dropped.
                if (INVALID_SPINNER_INDEX != newClubId) {
                    // A club whose id is NOT_FOUND_INDEX needs an access code: the dialog is shown
                    // and the stored position stays as it was.
                    boolean needAccessDialog = (NOT_FOUND_INDEX == newClubId);
                    if (!needAccessDialog) {
                        // update current club and ensure club index is updated
                        boolean clubIdChanged = (settings.getClubId() != newClubId);
                        // The current club changes only when the id differs from the one in
                        // settings, while storeClubSelection below still records the new position
                        // and tells the host.
                        if (clubIdChanged) {
                            ClubListManager.setCurrentClubId(newClubId);

                            clubSelectionChanged = true;

                            if (false) {
                                CLogger.logInfo(TAG, getLogName() + ".onItemSelected fired for Club spinner, position now: " + position);
                            }
                        }

                        storeClubSelection(position, newClubId);
                    } else {
                        showAccessDialog();
                    }
                }
            }
        }

        final boolean validClubSelection = (INVALID_SPINNER_INDEX != clubSelection);

        // process race selection if necessary
        if (spinnerViewId == R.id.m_race_spinner && validClubSelection) {
            // Once a race position is known, a new position is mapped to its id and applied only
            // when that id differs from settings; raceSelection is updated only in that case.
            if (raceSelection != INVALID_SPINNER_INDEX) {
                final JSONArray allRaces = ClubListManager.getRaces(); // use all!
                final int newRaceId = getIdFromIndex(allRaces, position);

                if (INVALID_SPINNER_INDEX != newRaceId) {
                    // only consider the change if the local value is out of sync
                    boolean raceIdChanged = (settings.getRaceId() != newRaceId);
                    if (raceIdChanged) {
                        ClubListManager.setCurrentRaceId(newRaceId);

                        if (false) {
                            CLogger.logInfo(TAG, getLogName() + ".onItemSelected fired for Race spinner, position now: " + position);
                        }

                        raceSelectionChanged = true;
                        raceSelection = position;
                    }
                }
            } else {
                // initialize state with data from the saved model
                int raceId = settings.getRaceId();

                // The first race event after a reset adopts the stored race's position when it is
                // found, without counting as a change; otherwise the event's position is taken and
                // counted as a change.
                if (PWSettingsSingleton.isRaceIdValid(raceId)) {
                    final JSONArray raceList = ClubListManager.getRaces();

                    // look for previously selected race
                    int selectedIndex = getIndexFromId(raceList, raceId);
                    if (NOT_FOUND_INDEX != selectedIndex) {
                        raceSelection = selectedIndex;
                    } else {
                        raceSelectionChanged = true;
                        raceSelection = position;
                    }

                } else {
                    raceSelectionChanged = true;
                    raceSelection = position;
                }
            }
        }

        final boolean validRaceSelection = (INVALID_SPINNER_INDEX != raceSelection);

        // process division selection if necessary
        if (spinnerViewId == R.id.m_division_spinner && validClubSelection) {
            // Handled like races, except that divisionSelection takes the event's position even
            // when the id matches settings.
            if (divisionSelection != INVALID_SPINNER_INDEX) {
                final JSONArray allDivisions = ClubListManager.getDivisions(); // use all!
                final int newDivId = getIdFromIndex(allDivisions, position);

                if (INVALID_SPINNER_INDEX != newDivId) {
                    // only consider the change if the local value is out of sync
                    boolean divIdChanged = (settings.getDivisionId() != newDivId);
                    if (divIdChanged) {
                        ClubListManager.setCurrentDivId(newDivId);

                        if (false) {
                            CLogger.logInfo(TAG, getLogName() + ".onItemSelected fired for Div spinner, position: " + position);
                        }

                        divSelectionChanged = true;
                    }
                }

                divisionSelection = position;
            } else {
                // initialize state with data from the saved model
                final int divisionId = settings.getDivisionId();
                // First division event after a reset: as for races, a valid stored division found
                // in the list is adopted without a change, and anything else takes the event's
                // position as a change.
                boolean valid = PWSettingsSingleton.isDivisionIdValid(divisionId);
                if (valid) {
                    final JSONArray divisionList = ClubListManager.getDivisions();

                    // look for previously selected division
                    int selectedIndex = getIndexFromId(divisionList, divisionId);
                    if (NOT_FOUND_INDEX != selectedIndex) {
                        divisionSelection = selectedIndex;
                    } else {
                        divSelectionChanged = true;
                        divisionSelection = position;
                    }
                } else {
                    divSelectionChanged = true;
                    divisionSelection = position;
                }
            }
        }

        //--------------------------------------------
        // handle only the deeper selection
        //--------------------------------------------
        boolean selectionChanged = clubSelectionChanged || raceSelectionChanged || divSelectionChanged;

        // A division change has already been applied through ClubListManager, so only club and
        // race changes need spinners rebuilt.
        if (selectionChanged) {
            if (false) {
                CLogger.logInfo(TAG, "onItemSelected -- selection changed: clubSelectionChanged? " + clubSelectionChanged
                        + " ; raceSelectionChanged? " + raceSelectionChanged
                        + " ; divSelectionChanged? " + divSelectionChanged);
            }

            // Rebuilds from clubSelection, which storeClubSelection has just set to the new
            // position; the race path uses raceSelection as the index for the division rebuild.
            if (clubSelectionChanged && validClubSelection) {
                //-------------------------------
                // only update display state
                //-------------------------------

                updateDivisionAdapter(updateRaceAdapter(clubSelection));
            } else if (raceSelectionChanged && validClubSelection && validRaceSelection) {
                //-------------------------------
                // only update display state
                //-------------------------------

                updateDivisionAdapter(raceSelection);
            }
        }
    }

    /**
     * The name field can be clicked and edited only while enabled; updateTrackingSwitch disables
     * it while tracking is on.
     */
    public void setNameFieldEnabled(boolean switchState) {
        if (null == mNameField)
            return;

        mNameField.setClickable(switchState);
        mNameField.setEnabled(switchState);
    }

    /**
     * Hiding uses INVISIBLE, so the switch keeps its space in the row, and clickable follows
     * enabled.
     */
    public void setTrackingSwitchEnabled(boolean switchState) {
        if (null == mTrackingSwitch)
            return;

        if (switchState) {
            mTrackingSwitch.setVisibility(View.VISIBLE);
        } else {
            mTrackingSwitch.setVisibility(View.INVISIBLE);
        }

        mTrackingSwitch.setClickable(switchState);
        mTrackingSwitch.setEnabled(switchState);
    }
}
