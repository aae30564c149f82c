/*
 * Hosts the tracker's main screen and links its fragments and dialogs to the location service. The
 * service is bound from onStart to onStop. Commands go out to it as local broadcasts, and the
 * receiver turns its tracking, status, alert and callback broadcasts into settings changes,
 * fragment updates and map callbacks. Starting tracking runs in stages: changeTrackingEnabled
 * checks the name, club, race and division, then the enter-race dialog and the location permission
 * follow, then requestTrackingStart is called. Only when a TrackingStartTask completes without
 * error and with a valid tracking id does startServiceTracking send the race times, rate and
 * enable command. Tracking state is kept in PWSettingsSingleton.
 */
package com.evledor.tracker;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.helpers.AlertRunnable;
import app.helpers.DialogCallback;

import com.evledor.mobile.android.menu.DataChangeListeningActivity;
import com.evledor.mobile.android.setn.PWSettingsSingleton;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.web.PWChildWebviewActivity;
import com.evledor.task.BackgroundTask;

import e2.ClubDownloadTask;
import e2.TrackingStartTask;

/**
 * The main screen: hosts MainFragment (and MapFragment in its place), talks to ForegroundLocationService
 * and runs the server tasks for the fragments and dialogs.
 */
public class MainActivity extends DataChangeListeningActivity implements MainFragment.MainFragmentCallbacks,
        MapFragment.MapHost, EnterRaceDialogFragment.EnterRaceListener,
        LocationPermissionsDialogFragment.LocationPermissionsListener {

    private static final String TAG = "MainActivity";
    /**
     * This request code is passed to requestPermissions and matched in onRequestPermissionsResult;
     * results carrying any other code are ignored there.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;

    /**
     * Set from bindService's return value and cleared on unbind or service disconnect; onStop only
     * announces the disconnect and unbinds while it is true.
     */
    private boolean mBound;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Once the binding is live, the service is told synchronously that the activity is
            // connected.
            mBound = true;
            setServiceConnected(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; unlike onStop, no disconnected broadcast is sent.
            mBound = false;
        }
    };

    /**
     * Registered only between onStart and onStop, so service broadcasts sent while the activity is
     * stopped are not handled here.
     */
    private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TrackerConfig.ACTION_TRACKING_CHANGE.equals(action)) {
                boolean enabled = intent.getBooleanExtra(TrackerConstants.ACTION_EXTRA_TRACKSTATE, false);
                PWSettingsSingleton settings = PWSettingsSingleton.getInstance();
                // The settings are updated whether or not MainFragment exists; only the on-screen
                // tracking box needs the fragment.
                settings.setTrackingEnabled(enabled);
                settings.setTrackingText(enabled ? TrackerConstants.TRACKING_STARTED : TrackerConstants.TRACKING_STOPPED);
                MainFragment fragment = getMainFragment();
                if (fragment != null) {
                    fragment.updateTrackingBox("trackingChange");
                }
            } else if (TrackerConfig.ACTION_STATUS_MESSAGE.equals(action)) {
                MainFragment fragment = getMainFragment();
                if (fragment != null) {
                    fragment.updateStatusText(intent.getStringExtra(TrackerConstants.ACTION_EXTRA_STATUS));
                }
            } else if (TrackerConfig.ACTION_ALERT.equals(action)) {
                // When the alert names a callback, OK forwards that name to the map with an empty
                // JSON string; without one, onOk stays null.
                final String callback = intent.getStringExtra("callback");
                DialogCallback onOk = null;
                if (callback != null) {
                    onOk = new DialogCallback() {
                        @Override
                        public void onResult() {
                            mapCallback(callback, "");
                        }
                    };
                }
                AlertRunnable.showWithNegative(MainActivity.this, intent.getStringExtra("title"),
                        intent.getStringExtra("message"), true, onOk);
            } else if (TrackerConfig.ACTION_CALLBACK.equals(action)) {
                // A tracking-disabled callback also resets the stored state text and the switch,
                // and is then forwarded to the map like any other callback.
                if (TrackerConstants.CALLBACK_TRACKING_DISABLED.equals(intent.getStringExtra("name"))) {
                    updateTrackingState(TrackerConstants.TRACKING_STOPPED);
                    setTrackingSwitchOff();
                }
                mapCallback(intent.getStringExtra("name"), intent.getStringExtra("json"));
            } else if (TrackerConfig.ACTION_CONNECTION_CHANGE.equals(action)) {
                // Connection and race-state changes are only logged.
                CLogger.logInfo(TAG, "service connection now: "
                        + intent.getBooleanExtra(TrackerConstants.ACTION_EXTRA_CONNECTIONSTATE, false)
                        + " ; race in progress: " + intent.getBooleanExtra(TrackerConstants.ACTION_EXTRA_RACESTATE, false));
            }
        }
    };

    /**
     * Returns null when MainFragment is not in the fragment manager, so every caller checks for
     * null.
     */
    private MainFragment getMainFragment() {
        return (MainFragment) getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
    }

    private void mapCallback(String name, String json) {
        // The map fragment is present only while showTrack's transaction is on the back stack;
        // callbacks that arrive at other times are dropped.
        MapFragment map = (MapFragment) getSupportFragmentManager().findFragmentByTag(MapFragment.TAG);
        if (map != null && map.isAdded()) {
            map.callback(name, json);
        }
    }

    private void sendToService(Intent intent) {
        // Commands to the service are sent as asynchronous local broadcasts.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void setServiceConnected(boolean connected) {
        Intent intent = new Intent(TrackerConfig.ACTION_SET_CONNECTED);
        intent.putExtra(TrackerConstants.ACTION_EXTRA_CONNSTATE, connected);
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent); // delivered before any unbind
    }

    private void sendTrackingEnabled(boolean enabled, String trackingId) {
        Intent intent = new Intent(TrackerConfig.ACTION_SET_TRACKING_ENABLED);
        intent.putExtra("trackingEnabled", enabled);
        intent.putExtra("trackingId", trackingId);
        // The device id is read from the settings each time this is sent, so it reflects the
        // latest registration.
        intent.putExtra("deviceId", PWSettingsSingleton.getInstance().getDeviceId());
        sendToService(intent);
    }

    /** The service tracks from the race times and rate in the settings. */
    private void startServiceTracking(String trackingId) {
        PWSettingsSingleton settings = PWSettingsSingleton.getInstance();

        // Race times and rate go out before the enable command. The start time is in epoch
        // seconds, as javascriptInitDone compares it with the current time divided by 1000.
        Intent times = new Intent(TrackerConfig.ACTION_SET_RACE_TIMES);
        times.putExtra(TrackerConstants.ACTION_EXTRA_STARTTIME, settings.getRaceStartTime());
        times.putExtra(TrackerConstants.ACTION_EXTRA_ENDTIME, settings.getRaceEndTime());
        sendToService(times);

        applyRateChange();
        sendTrackingEnabled(true, trackingId);
    }

    private void setTrackingSwitchOff() {
        MainFragment fragment = getMainFragment();
        if (fragment != null) {
            fragment.setTrackingOff();
        }
    }

    /**
     * Only fine location is checked, although onAttemptTracking requests both fine and coarse.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void showLocationPermissionsDialog() {
        LocationPermissionsDialogFragment.newInstance().show(getSupportFragmentManager(), LocationPermissionsDialogFragment.TAG);
    }

    @Override
    protected void loadLayout() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void setup() {
        super.setup();
        ClubListManager.rebuildClubsFromKey(false, ClubListManager.refreshClubKey()); // the club data on file
        getSupportFragmentManager().addOnBackStackChangedListener(this::refreshActionBar); // the map shown or left
        // This registration is undone in cleanup, before the superclass cleanup, mirroring setup's
        // order.
        TrackerApp.setDataChangeListeningActivity(this);
    }

    @Override
    protected void cleanup() {
        TrackerApp.setDataChangeListeningActivity(null);
        super.cleanup();
    }

    @Override
    protected boolean canGoBack() {
        // Up navigation is offered only while MapFragment is present, that is, while the map has
        // replaced MainFragment.
        return getSupportFragmentManager().findFragmentByTag(MapFragment.TAG) != null;
    }

    @Override
    protected void addFragments() {
        FragmentManager fm = getSupportFragmentManager();
        // The add is skipped when MainFragment already exists, as when the fragment manager
        // restores it; adding it again would create a second copy.
        if (fm.findFragmentByTag(MainFragment.TAG) == null) {
            fm.beginTransaction().add(R.id.main_container, new MainFragment(), MainFragment.TAG).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction(TrackerConfig.ACTION_TRACKING_CHANGE);
        filter.addAction(TrackerConfig.ACTION_STATUS_MESSAGE);
        filter.addAction(TrackerConfig.ACTION_ALERT);
        filter.addAction(TrackerConfig.ACTION_CALLBACK);
        filter.addAction(TrackerConfig.ACTION_CONNECTION_CHANGE);
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReceiver, filter);

        // mBound is set from bindService's return value at once, before onServiceConnected runs;
        // if binding fails, onStop skips the disconnect and the unbind.
        mBound = bindService(new Intent(this, TrackerConfig.getServiceClass()), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        if (mBound) {
            // The disconnect is announced before unbinding, and mBound is reset so a later onStop
            // does not unbind twice.
            setServiceConnected(false);
            unbindService(mServiceConnection);
            mBound = false;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReceiver);

        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (LOCATION_PERMISSION_REQUEST != requestCode) {
            return;
        }

        // The permission is rechecked instead of reading grantResults. If fine location is still
        // missing, the explanation dialog is shown, from which the user can open app settings or
        // cancel.
        if (hasLocationPermission()) {
            requestTrackingStart();
        } else {
            showLocationPermissionsDialog();
        }
    }

    // TaskListener implementation
    @Override
    public void notifyError(BackgroundTask task, String errMsg) {
        super.notifyError(task, errMsg);

        MainFragment fragment = getMainFragment();
        // A null message leaves the status text unchanged.
        if (fragment != null && errMsg != null) {
            fragment.updateStatusText(errMsg);
        }
    }

    // TaskListener implementation
    @Override
    public void notifyUpdatesComplete(BackgroundTask task) {
        super.notifyUpdatesComplete(task);
        // failed comes from the superclass's errorOccurred and is used only for TrackingStartTask.
        boolean failed = errorOccurred();

        if (task instanceof TrackingStartTask) {
            // Both conditions are needed: TrackingStartTask restores the previous id when the
            // server's id is invalid, so a valid id alone does not prove that this request
            // succeeded. Either failing turns the switch back off.
            if (!failed && PWSettingsSingleton.isTrackingIdValid()) {
                startServiceTracking(PWSettingsSingleton.getInstance().getTrackingId());
            } else {
                setTrackingSwitchOff();
            }
            return;
        }

        MainFragment fragment = getMainFragment();
        // After a club download the spinners are refreshed and the switch is re-enabled. The name
        // field stays locked while tracking is enabled.
        if (fragment != null && task instanceof ClubDownloadTask) {
            fragment.updateSpinnerAdaptersAsync(true, "notifyUpdatesComplete");
            fragment.setTrackingSwitchEnabled(true);
            fragment.setNameFieldEnabled(!PWSettingsSingleton.getInstance().isTrackingEnabled());
        }
    }

    @Override
    public void applyRateChange() {
        Intent intent = new Intent(TrackerConfig.ACTION_SET_RATE);
        // The rate is read from the settings, so callers must store a new rate before calling
        // this.
        intent.putExtra("updateRateMillis", PWSettingsSingleton.getInstance().getTrackingRate());
        sendToService(intent);
    }

    // MainFragmentCallbacks and MapHost
    @Override
    public void setRate(long newRate) {
        // The rate is stored first because applyRateChange reads it back from the settings.
        PWSettingsSingleton.getInstance().setTrackingRate(newRate);
        applyRateChange();
    }

    // MainFragmentCallbacks
    @Override
    public void updateName(String newName) {
        PWSettingsSingleton.getInstance().setName(newName);
        // The new name is written to the preferences immediately, not only kept in memory.
        PWSharedSettings.savePrefs();
    }

    @Override
    public void showTrack() {
        // The map replaces MainFragment on the back stack, so back or hideMap's popBackStack
        // restores it, and the back-stack listener from setup refreshes the action bar.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, new MapFragment(), MapFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void updateTrackingState(String state) {
        PWSettingsSingleton.getInstance().setTrackingText(state);

        MainFragment fragment = getMainFragment();
        if (fragment != null) {
            fragment.setTrackingText(state);
        }
    }

    @Override
    public void changeTrackingEnabled(boolean is_enabled) {
        PWSettingsSingleton settings = PWSettingsSingleton.getInstance();

        // Disabling skips every check and only tells the service, keeping the stored tracking id.
        if (!is_enabled) {
            sendTrackingEnabled(false, settings.getTrackingId());
            return;
        }

        // The checks run in the order name, club, race, division, and only the first missing item
        // is reported. For example, with no name and no club, only the name-not-set text is shown,
        // and the switch goes back off.
        String notSet = null;
        if (TextUtils.isEmpty(settings.getName())) {
            notSet = TrackerConstants.TRACKING_NAME_NOT_SET;
        } else if (!PWSettingsSingleton.hasClubId()) {
            notSet = TrackerConstants.TRACKING_CLUB_NOT_SET;
        } else if (!PWSettingsSingleton.hasRaceId()) {
            notSet = TrackerConstants.TRACKING_RACE_NOT_SET;
        } else if (!PWSettingsSingleton.hasDivisionId()) {
            notSet = TrackerConstants.TRACKING_DIVISON_NOT_SET;
        }

        if (notSet != null) {
            updateTrackingState(notSet);
            setTrackingSwitchOff();
            return;
        }

        // With all four set, the enter-race dialog continues the flow through onAttemptTracking or
        // onCancelTracking.
        EnterRaceDialogFragment.newInstance().show(getSupportFragmentManager(), EnterRaceDialogFragment.TAG);
    }

    @Override
    public void fragmentOnShow() {
        // Club list data is requested each time MainFragment reports being shown.
        requestClubListData();
    }

    @Override
    public void updateSelectedClub(int clubId) {
        requestSingleClubData(clubId);
    }

    @Override
    public void requestSpinnerRefresh() {
        MainFragment fragment = getMainFragment();
        if (fragment != null) {
            fragment.updateSpinnerAdaptersAsync(false, "requestSpinnerRefresh");
        }
    }

    @Override
    public void validateAccessCode(String codeToValidate) {
        // A rejected code changes nothing but the status line.
        if (ClubListManager.authorizeAccessCode(codeToValidate)) {
            // the club's data rebuilds the club list with the club now authorized, then refreshes the spinners
            requestSingleClubData(ClubListManager.getClubId());
        } else {
            MainFragment fragment = getMainFragment();
            if (fragment != null) {
                fragment.updateStatusText("Access code not accepted.");
            }
        }
    }

    // MapHost
    @Override
    public void hideMap() {
        // Pops the transaction added by showTrack, bringing MainFragment back.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void javascriptInitDone() {
        PWSettingsSingleton settings = PWSettingsSingleton.getInstance();

        // Without location permission, the map is told to show the location-settings prompt.
        // Otherwise, the map is told tracking is waiting only if tracking is on and the race has
        // not started. For example, a start time of 1000 s with the clock at 900000 ms gives 900 <
        // 1000, so the waiting callback is sent.
        if (!hasLocationPermission()) {
            mapCallback(TrackerConstants.CALLBACK_LOCN_SETTINGS, "");
        } else if (settings.isTrackingEnabled() && (System.currentTimeMillis() / 1000) < settings.getRaceStartTime()) {
            mapCallback(TrackerConstants.CALLBACK_TRACKING_WAITING, "");
        }
    }

    @Override
    public void showLocationSettings() {
        showLocationPermissionsDialog();
    }

    @Override
    public void setTrackingEnabled(boolean on, String trackingId) {
        // Turning on resends the race times and rate before enabling; turning off sends only the
        // disable command.
        if (on) {
            startServiceTracking(trackingId);
        } else {
            sendTrackingEnabled(false, trackingId);
        }
    }

    // EnterRaceListener
    @Override
    public void onAttemptTracking(DialogFragment dialog) {
        // The dialog is dismissed before either path, so the permission request appears over the
        // activity itself.
        dialog.dismiss();

        if (hasLocationPermission()) {
            requestTrackingStart();
        } else {
            // Fine and coarse location are requested together; the answer returns through
            // onRequestPermissionsResult with LOCATION_PERMISSION_REQUEST.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        }
    }

    // EnterRaceListener and LocationPermissionsListener
    @Override
    public void onCancelTracking(DialogFragment dialog) {
        dialog.dismiss();
        // Cancelling from either dialog returns the switch to off, since it was turned on to start
        // this flow.
        setTrackingSwitchOff();
    }

    @Override
    public void onPrivacyPolicy(DialogFragment dialog) {
        // Opens the privacy policy in a child web view; unlike the other dialog actions, the
        // dialog is not dismissed.
        Intent intent = new Intent(this, PWChildWebviewActivity.class);
        intent.putExtra(TrackerConstants.EXTRA_URL, getString(R.string.privacy_policy_url));
        startActivity(intent);
    }

    // LocationPermissionsListener
    @Override
    public void onOpenAppSettings(DialogFragment dialog) {
        dialog.dismiss();
        // The switch goes off because tracking can restart only after the user grants permission
        // and turns it on again.
        setTrackingSwitchOff();

        // The package: URI is built from this app's own package name, so the system opens this
        // app's details page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }
}
