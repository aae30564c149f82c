/*
 * Runs MainYachtActivity under Robolectric against a TrackerStubServer and a created
 * ForegroundLocationService, whose binder is handed to the activity's bindService. setUp resets
 * the static PWSettingsSingleton and clears the club list on file, so each start of the activity
 * downloads clubs from the server. It then waits until the club and division spinners are filled
 * and the tracking switch is enabled. Tests act as a user would, through spinner picks, name
 * entry, switch taps and dialog buttons. They check the saved ids, the preferences the service
 * writes and the status texts. Some of the work finishes on other threads, so waitUntil polls,
 * idling the main looper, instead of asserting at once.
 */
package com.evledor.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evledor.mobile.android.pref.mgr.DataManager;
import com.evledor.mobile.android.setn.PWSettingsSingleton;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.web.PWChildWebviewActivity;
import com.evledor.stub.TrackerStubServer;
import com.evledor.tracker.widget.SwitchCompatFix;

import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** MainYachtActivity, the app's start, against the stand-in server and the real ForegroundLocationService. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private TrackerStubServer server;
    private Application app;
    private ActivityController<MainYachtActivity> controller;
    private ServiceController<ForegroundLocationService> service;
    private MainYachtActivity activity;
    /**
     * A process-wide singleton whose values outlive each test, so setUp resets them.
     */
    private final PWSettingsSingleton settings = PWSettingsSingleton.getInstance();

    @Before
    public void setUp() throws Exception {
        server = TrackerStubServer.start(0, "stubs/clubs.json");
        app = RuntimeEnvironment.getApplication();
        // Only server_base is written here; other preferences are not cleared.
        prefs().edit().putString("server_base", server.baseUrl()).commit();
        // settings are static: start each test with nothing chosen
        settings.setName("");
        settings.setClubId(-2);
        settings.setRaceId(-1);
        settings.setDivisionId(-1);
        settings.setTrackingEnabled(false);
        // "new" is also what a failed start leaves, as aFailedTrackingStartPutsTheSwitchBackOff
        // checks.
        settings.setTrackingId("new");
        // nor club data on file: each test's start downloads the club list
        DataManager.addDataFromJSONWithNotify(new JSONObject().put(ClubListManager.getClubListKey(), JSONObject.NULL), false);

        // the real service, handed to the activity's bindService
        service = Robolectric.buildService(ForegroundLocationService.class).create();
        // Robolectric returns this binder to any bindService for the service's component. The
        // activity therefore talks to the same service instance that tearDown destroys.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ForegroundLocationService.class),
                service.get().onBind(new Intent(app, ForegroundLocationService.class)));

        // setup() runs the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(MainYachtActivity.class).setup();
        activity = controller.get();
        // Four club entries are three public clubs plus the private entry. The switch becomes
        // enabled once the club download has ended.
        waitUntil(() -> spinner(R.id.m_club_spinner).getCount() == 4 && spinner(R.id.m_division_spinner).getCount() == 2
                && switchView().isEnabled());
    }

    @After
    public void tearDown() {
        // The activity is destroyed before the service it binds to.
        controller.pause().stop().destroy();
        service.destroy();
        server.stop();
    }

    @Test
    public void spinnersFollowTheServersClubsAndTheUsersPicks() {
        // the public clubs, then the private entry; the first club, its current race and first division chosen
        assertEquals("Harbour Yacht Club", spinner(R.id.m_club_spinner).getItemAtPosition(0).toString());
        // The private entry comes last, at position 3.
        assertEquals(ClubListManager.getPrivateTitle(), spinner(R.id.m_club_spinner).getItemAtPosition(3).toString());
        assertEquals("Wednesday Evening Series", spinner(R.id.m_race_spinner).getSelectedItem().toString());
        // The first club gives club 1, race 101, division 1011.
        assertIds(1, 101, 1011);

        // Picking another club chooses that club's current race and its first division.
        pick(R.id.m_club_spinner, 1);
        assertIds(2, 201, 2011);
        assertEquals("Round the Island Race", spinner(R.id.m_race_spinner).getSelectedItem().toString());
        assertEquals("Monohull", spinner(R.id.m_division_spinner).getItemAtPosition(1).toString());

        pick(R.id.m_race_spinner, 1);
        // Picking another race resets the division to that race's first; this race has only one.
        assertIds(2, 202, 2021);
        assertEquals(1, spinner(R.id.m_division_spinner).getCount());

        pick(R.id.m_race_spinner, 0);
        pick(R.id.m_division_spinner, 1);
        assertIds(2, 201, 2012);
    }

    @Test
    public void nameIsSavedAndTheAccessCodeOpensThePrivateClub() {
        // After the Done action the name is saved both in the settings and in the "name"
        // preference.
        typeName("Sea Breeze");
        assertEquals("Sea Breeze", settings.getName());
        assertEquals("Sea Breeze", prefs().getString("name", null));

        // Picking the private entry opens the access-code dialog.
        pick(R.id.m_club_spinner, 3);
        enterAccessCode("WRONG");
        // A wrong code leaves club 1 chosen, the list at four entries and a refusal in the status.
        assertEquals(1, settings.getClubId());
        assertEquals(4, spinner(R.id.m_club_spinner).getCount());
        assertEquals("Access code not accepted.", text(R.id.m_status));

        pick(R.id.m_club_spinner, 3);
        controller.recreate(); // the device is turned while the dialog is open
        activity = controller.get();
        // The dialog survives the recreation and is found again by its tag on the new activity.
        enterAccessCode("ANCHOR42");
        // The accepted code adds the club, selects it and sets ids 7, 701, 7011; the wait covers
        // the refresh of the list.
        waitUntil(() -> "Commodore's Squadron".equals(String.valueOf(spinner(R.id.m_club_spinner).getSelectedItem())));
        assertIds(7, 701, 7011);
    }

    @Test
    public void trackingIsRefusedWithoutAName() {
        // Without a name the tap is refused: the status says so, the switch stays off and no Enter
        // race dialog opens.
        tapSwitch();
        assertEquals(TrackerConstants.TRACKING_NAME_NOT_SET, text(R.id.m_trk_status));
        assertFalse(switchView().isChecked());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(EnterRaceDialogFragment.TAG) == null);
    }

    @Test
    public void enterRaceStartsAndTheSwitchStopsTheServiceTracking() {
        enterRace();

        // Waits for the service to mark tracking enabled; by then the settings hold a tracking id
        // of "t" followed by digits.
        waitUntil(() -> prefs().getBoolean("tracking_enabled", false));
        assertTrue(settings.getTrackingId().matches("t\\d+"));
        waitUntil(() -> switchView().isChecked() && text(R.id.m_status).contains("Tracking toggled"));
        assertEquals(TrackerConstants.TRACKING_STARTED, text(R.id.m_trk_status));
        // This race's update rate is saved as 30000 ms.
        assertEquals(30000L, prefs().getLong("tracking_rate", 0));

        // Tapping the switch again stops the service's tracking and clears the settings flag.
        tapSwitch();
        waitUntil(() -> !prefs().getBoolean("tracking_enabled", true) && !settings.isTrackingEnabled());
        waitUntil(() -> TrackerConstants.TRACKING_STOPPED.equals(text(R.id.m_trk_status)) && !switchView().isChecked());
    }

    @Test
    public void aFailedTrackingStartPutsTheSwitchBackOff() {
        // Permission is granted so that the failure comes from the server, not from permissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        typeName("Sea Breeze");
        tapSwitch();
        assertTrue(switchView().isChecked());
        // The server is stopped after the dialog has opened, so the start request fails.
        server.stop();
        dialogOf(EnterRaceDialogFragment.TAG).findViewById(R.id.er_enter_race).performClick();

        waitUntil(() -> !switchView().isChecked());
        assertEquals(TrackerConstants.ERROR_GENERAL_ERROR, text(R.id.m_status));
        // The tracking id stays "new", and the service never enables tracking.
        assertEquals("new", settings.getTrackingId());
        assertFalse(prefs().getBoolean("tracking_enabled", false));
    }

    @Test
    public void refusedPermissionShowsTheDialogAndOpenSettingsStartsTheSettingsPage() {
        // Both fine and coarse location are denied, so Enter race leads the activity to request
        // permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        typeName("Sea Breeze");
        tapSwitch();
        dialogOf(EnterRaceDialogFragment.TAG).findViewById(R.id.er_enter_race).performClick();
        idle();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        // Robolectric does not answer permission requests, so two denials are delivered here, as
        // if the user refused both.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();

        // The refusal shows the permissions dialog. Its Open settings button starts the app's
        // details page in system settings, addressed by a package URI.
        dialogOf(LocationPermissionsDialogFragment.TAG).findViewById(R.id.lp_open_settings).performClick();
        idle();
        Intent settingsPage = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settingsPage.getAction());
        assertEquals("package:" + app.getPackageName(), settingsPage.getDataString());
        // After the refusal the switch stays off and the service does not track.
        assertFalse(switchView().isChecked());
        assertFalse(prefs().getBoolean("tracking_enabled", false));
    }

    @Test
    public void privacyPolicyOpensThePrivacyPage() {
        typeName("Sea Breeze");
        tapSwitch();
        // The privacy link starts the child web view with the URL from resources.
        dialogOf(EnterRaceDialogFragment.TAG).findViewById(R.id.er_privacy_policy).performClick();

        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(PWChildWebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(activity.getString(R.string.privacy_policy_url), page.getStringExtra(TrackerConstants.EXTRA_URL));

        // The web view stays open when given a URL and finishes at once without one.
        assertFalse(Robolectric.buildActivity(PWChildWebviewActivity.class, page).setup().get().isFinishing());
        Intent noUrl = new Intent(app, PWChildWebviewActivity.class);
        assertTrue(Robolectric.buildActivity(PWChildWebviewActivity.class, noUrl).setup().get().isFinishing());
    }

    @Test
    public void clubDataOnFileAndSavedPicksAreShownAtTheNextStart() {
        pick(R.id.m_club_spinner, 1);
        pick(R.id.m_division_spinner, 1);

        restart(); // the server has nothing newer than the data on file
        assertPicks("Bay Sailing Club", "Round the Island Race", "Monohull");
        // With the server down, the restart still shows the club data on file and the saved picks.
        server.stop();
        restart();
        assertPicks("Bay Sailing Club", "Round the Island Race", "Monohull");
        assertIds(2, 201, 2012);
    }

    @Test
    public void aClubOpensOnItsCurrentRace() throws Exception {
        // A private club listed first, then a public club whose currentRaceId points to its second
        // race.
        JSONArray clubs = new JSONArray("[{\"id\":8,\"name\":\"Members Club\",\"private\":true,\"accessCode\":\"KEEL\","
                + "\"races\":[{\"id\":801,\"name\":\"Members Race\",\"rate\":30,\"divs\":[{\"id\":8011,\"name\":\"Open\"}]}]},"
                + "{\"id\":9,\"name\":\"Estuary Club\",\"private\":false,\"currentRaceId\":902,"
                + "\"races\":[{\"id\":901,\"name\":\"Spring Race\",\"rate\":30,\"divs\":[{\"id\":9011,\"name\":\"Open\"}]},"
                + "{\"id\":902,\"name\":\"Summer Race\",\"rate\":30,\"divs\":[{\"id\":9021,\"name\":\"Open\"}]}]}]");
        String list = ClubListManager.getClubListKey();
        // Written straight into DataManager with a timestamp of now in seconds, so the restart
        // reads it as the data on file.
        DataManager.addDataFromJSONWithTimestamps(new JSONObject().put(list, clubs),
                new JSONObject().put(list, System.currentTimeMillis() / 1000)); // newer than the server's

        restart(); // the first club listed is private and not unlocked: never chosen
        assertPicks("Estuary Club", "Summer Race", "Open");
        // The current race, 902, is chosen over the first race listed, 901.
        assertIds(9, 902, 9021);
        settings.setClubId(8); // nor kept when it is the one saved
        restart();
        assertIds(9, 902, 9021);
    }

    @Test
    public void theMapOpensOnlyWithAClubAndARaceChosen() throws Exception {
        // With a club and a race chosen, tapping the right navigation stack opens the map
        // fragment.
        activity.findViewById(R.id.m_nav_right_stack).performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MapFragment.TAG));
        activity.hideMap();
        idle();

        // a first start with no server: no club data, nothing chosen
        DataManager.addDataFromJSONWithNotify(new JSONObject().put(ClubListManager.getClubListKey(), JSONObject.NULL), false);
        settings.setClubId(-2);
        settings.setRaceId(-1);
        server.stop();
        // With the server stopped and nothing on file, the restart has no clubs to choose from, so
        // the tap below adds no map.
        restart();
        activity.findViewById(R.id.m_nav_right_stack).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(MapFragment.TAG) == null);
    }

    @Test
    public void theSwitchGoesOffWhenTheServiceRefusesARaceThatIsOver() {
        pick(R.id.m_race_spinner, 1);
        assertIds(1, 102, 1021); // Winter Regatta 2020
        enterRace();

        // The service refuses tracking for this past race and the switch goes back off, even
        // though the server issued a tracking id.
        waitUntil(() -> !switchView().isChecked() && TrackerConstants.TRACKING_STOPPED.equals(text(R.id.m_trk_status)));
        assertTrue(settings.getTrackingId().matches("t\\d+"));
        assertFalse(prefs().getBoolean("tracking_enabled", false));
    }

    @Test
    public void theMapPagesTrackingOnAfterOffTracksAgain() throws Exception {
        enterRace();
        waitUntil(() -> prefs().getBoolean("tracking_enabled", false));

        activity.showTrack();
        idle();
        MapFragment map = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag(MapFragment.TAG);
        // The map's web view exposes an interface named pwAndroid. appCall is called on it the way
        // the page calls it, with "gps", "on" or "off", and the tracking id.
        MapFragment.JsBridge bridge = (MapFragment.JsBridge) shadowOf(map.getWebView()).getJavascriptInterface("pwAndroid");
        bridge.appCall(new String[]{"gps", "off", settings.getTrackingId()});
        waitUntil(() -> !prefs().getBoolean("tracking_enabled", true));
        bridge.appCall(new String[]{"gps", "on", settings.getTrackingId()});
        waitUntil(() -> prefs().getBoolean("tracking_enabled", false));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.12345);
        fix.setLongitude(-1.25);
        fix.setAccuracy(10f);
        fix.setTime(System.currentTimeMillis());
        // Elapsed realtime is taken from the clock, so the fix carries the current time.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        // Uploads the queued fix; the race's data on the server then contains its latitude.
        service.get().sendQueuedSamples();
        try (Scanner race = new Scanner(new URL(server.baseUrl() + "/tracking/raceTracker?get=101").openStream(), "UTF-8")) {
            assertTrue(race.useDelimiter("\\A").next().contains("50.12345"));
        }
    }

    // ---- helpers ----

    /** Ends the app's process (its memory; the settings and the data on file stay) and starts it again. */
    private void restart() {
        controller.pause().stop().destroy();
        // Empties ClubListManager's static club lists and reloads the saved settings, as a new
        // process would start.
        ReflectionHelpers.setStaticField(ClubListManager.class, "allClubs", new JSONArray());
        ReflectionHelpers.setStaticField(ClubListManager.class, "visibleClubs", new JSONArray());
        PWSharedSettings.loadPrefs();
        controller = Robolectric.buildActivity(MainYachtActivity.class).setup();
        activity = controller.get();
        waitUntil(() -> switchView().isEnabled()); // the club download has ended
    }

    /** With location permission: a name, the switch on, then Enter race. */
    private void enterRace() {
        // Both location permissions are granted, so Enter race goes straight to the service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        typeName("Sea Breeze");
        tapSwitch();
        dialogOf(EnterRaceDialogFragment.TAG).findViewById(R.id.er_enter_race).performClick();
    }

    private void assertPicks(String club, String race, String division) {
        assertEquals(club, String.valueOf(spinner(R.id.m_club_spinner).getSelectedItem()));
        assertEquals(race, String.valueOf(spinner(R.id.m_race_spinner).getSelectedItem()));
        assertEquals(division, String.valueOf(spinner(R.id.m_division_spinner).getSelectedItem()));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("TrackerPrefsFile", Context.MODE_PRIVATE);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitUntil(BooleanSupplier condition) {
        // Polls for up to 15 s of wall-clock time. Between checks it idles the main looper and
        // sleeps 20 ms, so work on other threads, such as HTTP calls, can finish.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Fails the test once the deadline has passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being ignored.
                throw new AssertionError(e);
            }
        }
        // A last idle runs work posted when the condition became true.
        idle();
    }

    private Spinner spinner(int id) {
        return activity.findViewById(id);
    }

    private SwitchCompatFix switchView() {
        return activity.findViewById(R.id.m_tracking_switch);
    }

    private String text(int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private void assertIds(int club, int race, int div) {
        assertEquals(club, settings.getClubId());
        assertEquals(race, settings.getRaceId());
        assertEquals(div, settings.getDivisionId());
    }

    /** as the spinner's popup picks; setSelection(int) under Robolectric would also tell the listener directly */
    private void pick(int spinnerId, int position) {
        spinner(spinnerId).setSelection(position, false);
        // The idle runs the work the selection change posted.
        idle();
    }

    private void typeName(String name) {
        EditText field = activity.findViewById(R.id.m_name);
        field.setText(name);
        // The keyboard's Done action is sent after the text is set, as a user would finish typing.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** the user's touch, then the click, as the fragment's listeners see them */
    private void tapSwitch() {
        SwitchCompatFix view = switchView();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.performClick();
        idle();
    }

    private Dialog dialogOf(String tag) {
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Fails with the tag as the message when no fragment with that tag is shown.
        assertNotNull(tag, fragment);
        return fragment.getDialog();
    }

    private void enterAccessCode(String code) {
        Dialog dialog = dialogOf(AccessCodeDialogFragment.TAG);
        ((EditText) dialog.findViewById(R.id.dialog_access_code__value)).setText(code);
        ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The idle runs the work the positive button posted.
        idle();
    }
}
