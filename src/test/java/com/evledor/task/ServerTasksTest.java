/*
 * Runs the app's background server tasks against a TrackerStubServer started on port 0 with
 * stubs/clubs.json, through a bare DataChangeListeningActivity subclass that counts completions
 * and records error texts. setUp points the app's prefs at the server, resets the club, race and
 * division selection, and clears the stored club data, so each test starts from nothing. Tasks
 * report back through the main looper, so awaitCompleted keeps idling that looper until the
 * expected count is reached. Failure cases point the app at a server that was started and then
 * stopped.
 */
package com.evledor.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.evledor.mobile.android.menu.DataChangeListeningActivity;
import com.evledor.mobile.android.pref.mgr.DataManager;
import com.evledor.mobile.android.setn.PWSettingsSingleton;
import com.evledor.mobile.android.setn.PWSettingsSingleton.DeviceIdState;
import com.evledor.stub.TrackerStubServer;
import com.evledor.tracker.ClubListManager;
import com.evledor.tracker.R;
import com.evledor.tracker.TrackerApp;

import e2.ClubDownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server tasks against the stand-in server, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class ServerTasksTest {

    /** The activity side of the tasks, recording what reaches it. */
    public static class Listening extends DataChangeListeningActivity {
        /**
         * Error texts in arrival order; the tests compare the whole list.
         */
        final List<String> errors = new ArrayList<>();
        /**
         * Incremented only when the main looper runs a completion, and awaitCompleted drives that
         * looper from the test thread.
         */
        int completed;

        /**
         * Left empty so the activity needs no layout; it is only constructed with new, never
         * started, and used for its task methods.
         */
        @Override
        protected void loadLayout() {
        }

        @Override
        public void notifyError(BackgroundTask task, String errMsg) {
            // The base handling still runs, so the test sees the activity's normal reaction as
            // well as the recording.
            super.notifyError(task, errMsg);
            errors.add(errMsg);
        }

        @Override
        public void notifyUpdatesComplete(BackgroundTask task) {
            super.notifyUpdatesComplete(task);
            completed++;
        }
    }

    /**
     * DataManager key under which the club list and its timestamp are stored.
     */
    private static final String LIST = "YachtClubList";

    private TrackerStubServer server;
    private Context ctx;
    private PWSettingsSingleton settings;
    private Listening activity;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, serving the club fixture file.
        server = TrackerStubServer.start(0, "stubs/clubs.json");
        ctx = RuntimeEnvironment.getApplication();
        pointAt(server);
        settings = PWSettingsSingleton.getInstance();
        // Resets the selection so that a club-list download has to choose the club, race and
        // division itself.
        settings.setClubId(-2);
        settings.setRaceId(-1);
        settings.setDivisionId(-1);
        ClubListManager.setAutoSelect(false);
        JSONObject clear = new JSONObject();
        // Writing JSON null under every key the tests fill clears them, including the keys that
        // authorizeAccessCode results are checked against.
        for (String key : new String[] {LIST, "Club-1", "Club-2", "Club-7", "YachtPrivateClubs", "AuthorisedClubs"}) {
            clear.put(key, JSONObject.NULL);
        }
        // Goes through the notifying call so that DataManager's observers also see the keys
        // cleared.
        DataManager.addDataFromJSONWithNotify(clear, false);
        activity = new Listening();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void pointAt(TrackerStubServer s) {
        // commit writes synchronously, so the next task already reads the new base URL.
        ctx.getSharedPreferences("TrackerPrefsFile", Context.MODE_PRIVATE).edit().putString("server_base", s.baseUrl()).commit();
    }

    /**
     * Starts a server only to get a real base URL, then stops it, so requests to that URL fail to
     * connect.
     */
    private void pointAtDeadServer() throws Exception {
        TrackerStubServer dead = TrackerStubServer.start(0, "stubs/clubs.json");
        dead.stop();
        pointAt(dead);
    }

    /** Waits (bounded) until the activity has seen this many task completions, running the main looper. */
    private void awaitCompleted(int count) throws InterruptedException {
        // The 20 second bound makes a lost completion fail the assert below instead of hanging the
        // run.
        long end = System.currentTimeMillis() + 20000;
        while (activity.completed < count && System.currentTimeMillis() < end) {
            // Completions only run when the main looper is idled; the sleep gives the task's
            // thread time to post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // An equality check, so an extra completion fails as well as a missing one.
        assertEquals(count, activity.completed);
    }

    private static List<Integer> visibleClubIds() throws Exception {
        List<Integer> ids = new ArrayList<>();
        // Ids are kept in the order getVisibleClubs returns them, which the list comparisons
        // depend on.
        JSONArray clubs = ClubListManager.getVisibleClubs();
        for (int i = 0; i < clubs.length(); i++) {
            ids.add(clubs.getJSONObject(i).getInt("id"));
        }
        return ids;
    }

    @Test
    public void registerDevice_storesDeviceId_orErrorWhenUnreachable() throws Exception {
        // Starts unregistered, so registerDevice sends a request and returns true.
        settings.setDeviceId("new");
        settings.setDeviceIdState(DeviceIdState.INVALID);

        // Drains work already queued, so the isIdle wait below only ends on work this request
        // posts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.registerDevice());
        // the reply is read on the task's thread; the settings take the id only when the main looper runs the completion
        long end = System.currentTimeMillis() + 20000;
        // Ends as soon as something is queued on the main looper and before it runs, which is why
        // the id can still read "new" on the next line.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("new", settings.getDeviceId());
        awaitCompleted(1);

        String deviceId = settings.getDeviceId();
        // The stub server issues ids that begin with pwid.
        assertTrue(deviceId, deviceId.startsWith("pwid"));
        assertEquals(DeviceIdState.REGISTERED, settings.getDeviceIdState());
        SharedPreferences prefs = ctx.getSharedPreferences("TrackerPrefsFile", Context.MODE_PRIVATE);
        assertEquals(deviceId, prefs.getString("device_id", null));
        assertEquals(DeviceIdState.REGISTERED.mCode, prefs.getInt("device_id_state", -1));
        // The registered id is also carried in the user agent as deviceuid=<id>.
        assertTrue(settings.getUserAgent(), settings.getUserAgent().contains("deviceuid=" + deviceId));
        assertTrue(activity.errors.isEmpty());

        // registered: no second request
        assertFalse(activity.registerDevice());

        // Forced back to INVALID so that registerDevice tries again, this time against a server
        // that is down.
        settings.setDeviceIdState(DeviceIdState.INVALID);
        pointAtDeadServer();
        assertTrue(activity.registerDevice());
        awaitCompleted(2);
        // A failed registration leaves the state at ERROR, both in settings and as the stored
        // device_id_state code.
        assertEquals(DeviceIdState.ERROR, settings.getDeviceIdState());
        assertEquals(DeviceIdState.ERROR.mCode, prefs.getInt("device_id_state", -1));
        // A connection failure reaches the activity as the general error text, once.
        assertEquals(List.of(ctx.getString(R.string.error_general_error)), activity.errors);
    }

    @Test
    public void requestClubListData_storesListAndChoosesSelection() throws Exception {
        activity.requestClubListData();
        awaitCompleted(1);

        assertTrue(activity.errors.isEmpty());
        // The stored timestamp is the fixture file's modification time in whole seconds; for
        // example, 1700000000123 ms is stored as 1700000000.
        assertEquals(new File("stubs/clubs.json").lastModified() / 1000, DataManager.getTimestamp(LIST));
        // Four clubs are stored, and four entries are visible, with the private one shown as -1
        // instead of club 7.
        assertEquals(4, DataManager.getDataAsJSONArray(LIST).length());
        // the private club 7 is hidden behind the "Private Yacht Club" entry
        assertEquals(List.of(1, 2, 3, -1), visibleClubIds());
        JSONArray visible = ClubListManager.getVisibleClubs();
        assertEquals("Private Yacht Club", visible.getJSONObject(3).getString("name"));
        // a valid club, its current race and the race's first division
        assertEquals(1, settings.getClubId());
        assertEquals(101, settings.getRaceId());
        assertEquals(1011, settings.getDivisionId());
        assertEquals(30, ClubListManager.getRate());

        // asked again with the stored timestamp, the server sends nothing: a local edit stays
        long ts = DataManager.getTimestamp(LIST);
        // Replaces the stored list with its first club only and keeps the same timestamp, so an
        // empty reply shows up as this one-club list surviving.
        JSONArray one = new JSONArray().put(DataManager.getDataAsJSONArray(LIST).getJSONObject(0));
        DataManager.addDataFromJSONWithTimestamps(new JSONObject().put(LIST, one), new JSONObject().put(LIST, ts));
        activity.requestClubListData();
        awaitCompleted(2);
        // Still one club, which shows that nothing from the server overwrote the local edit.
        assertEquals(1, DataManager.getDataAsJSONArray(LIST).length());
        assertEquals(ts, DataManager.getTimestamp(LIST));
        assertTrue(activity.errors.isEmpty());
    }

    @Test
    public void chunkedReply_isFollowedByRequestsForRemainingKeys() throws Exception {
        // With one key allowed per reply, the task has to ask again for each key still missing.
        server.setMaxKeysPerReply(1);
        JSONArray keys = new JSONArray().put(LIST).put("Club-1").put("Club-2");
        // One timestamp per key, in the same order as the keys.
        TrackerApp.addTask(new ClubDownloadTask(keys, new JSONArray().put(0).put(0).put(0)), activity);
        awaitCompleted(1);

        // Three keys at one per reply take exactly three requests, 1 + 1 + 1.
        assertEquals(3, server.getRequestCount());
        assertEquals(4, DataManager.getDataAsJSONArray(LIST).length());
        assertEquals("Harbour Yacht Club", DataManager.getDataAsJSONObject("Club-1").getString("name"));
        assertEquals("Bay Sailing Club", DataManager.getDataAsJSONObject("Club-2").getString("name"));
        assertTrue(activity.errors.isEmpty());
    }

    @Test
    public void requestSingleClubData_savesPrivateClubsForAccessCode() throws Exception {
        activity.requestClubListData();
        awaitCompleted(1);
        // Club 7 is fetched on its own after the list, because the list only shows it behind the
        // private entry.
        activity.requestSingleClubData(7);
        awaitCompleted(2);

        assertTrue(activity.errors.isEmpty());
        assertEquals(7, DataManager.getDataAsJSONObject("Club-7").getInt("id"));
        // Downloading a single club does not change the selection made by the list download.
        assertEquals(1, settings.getClubId());

        // A wrong code changes nothing: the selection stays on club 1 and no club is authorised.
        assertFalse(ClubListManager.authorizeAccessCode("WRONG"));
        assertEquals(1, settings.getClubId());
        assertEquals(0, ClubListManager.getAuthorizedClubs().length());

        // The right code selects club 7 with its current race and that race's first division, and
        // records 7 as authorised.
        assertTrue(ClubListManager.authorizeAccessCode("ANCHOR42"));
        assertEquals(7, settings.getClubId());
        assertEquals(701, settings.getRaceId());
        assertEquals(7011, settings.getDivisionId());
        assertEquals(7, ClubListManager.getAuthorizedClubs().getInt(0));
    }

    @Test
    public void requestTrackingStart_storesTrackingId_orServerReason() throws Exception {
        // Starts from "new", which the task replaces with a server id that begins with t.
        settings.setTrackingId("new");
        settings.setName("Seabird");
        settings.setClubId(1);
        settings.setRaceId(101);
        settings.setDivisionId(1012);

        activity.requestTrackingStart();
        awaitCompleted(1);
        String trackingId = settings.getTrackingId();
        assertTrue(trackingId, trackingId.startsWith("t"));
        assertTrue(PWSettingsSingleton.isTrackingIdValid());
        assertEquals(trackingId, ctx.getSharedPreferences("TrackerPrefsFile", Context.MODE_PRIVATE).getString("tracking_id", null));
        assertTrue(activity.errors.isEmpty());

        // A division the race does not have makes the server refuse; its reason text reaches
        // notifyError as sent, and the earlier tracking id is kept.
        settings.setDivisionId(9999);
        activity.requestTrackingStart();
        awaitCompleted(2);
        assertEquals(List.of("unknown division 9999 in race 101"), activity.errors);
        assertEquals(trackingId, settings.getTrackingId());
    }

    @Test
    public void serverErrors_giveErrorTexts() throws Exception {
        // A server whose fixture file is missing answers with an error that the app reports as the
        // 500 error text.
        TrackerStubServer broken = TrackerStubServer.start(0, "stubs/no-such-file.json");
        try {
            pointAt(broken);
            activity.requestClubListData();
            awaitCompleted(1);
        } finally {
            broken.stop();
        }
        // Then a server that is down gives the general error, and the two texts must arrive in
        // that order.
        pointAtDeadServer();
        activity.requestClubListData();
        awaitCompleted(2);

        assertEquals(List.of(ctx.getString(R.string.error_500_error), ctx.getString(R.string.error_general_error)),
                activity.errors);
        // Neither failure stored a timestamp for the list that setUp cleared.
        assertEquals(0, DataManager.getTimestamp(LIST));
    }
}
