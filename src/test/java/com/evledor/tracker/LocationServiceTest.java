/*
 * Drives ForegroundLocationService under Robolectric with local broadcasts and simulated
 * LocationManager fixes. It checks what reaches a TrackerStubServer, what the service writes to
 * the tracker preferences and what it broadcasts back. Each test starts the server on a free port
 * and points the "server_base" preference at it. It then creates and connects the service,
 * registers a boat for race 101 over HTTP, and sends race times and tracking requests. The
 * receiver records every callback and tracking-change broadcast in got, in arrival order, so
 * assertions on got depend on the order of sends. The main looper is idled after each broadcast
 * and fix so that work the service posted has run before the checks.
 */
package com.evledor.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evledor.mobile.android.util.FileUtils;
import com.evledor.stub.TrackerStubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** ForegroundLocationService end to end: platform fixes in, positions out to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    /**
     * Race id used both in the registration set string and in the get query of points(), so the
     * registered boat is found under the same race.
     */
    private static final String RACE = "101";

    private Application app;
    private TrackerStubServer server;
    private SharedPreferences prefs;
    private LocationManager lm;
    private ServiceController<ForegroundLocationService> controller;
    private ForegroundLocationService service;
    /**
     * Wall-clock time taken in setUp. Race times are built from it in seconds and fix times in
     * milliseconds; for example, now/1000 - 60 puts the race start one minute earlier.
     */
    private long now;
    /**
     * Count of fixes built so far; fix() uses it to give each new fix an elapsed realtime 61
     * seconds later than the one before.
     */
    private int fixes;
    /**
     * Each broadcast the receiver saw, as text: "name json" for callbacks, "tracking true" or
     * "tracking false" for tracking changes.
     */
    private final List<String> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than the callback must be the tracking-change one, since the filter
            // registers only these two. Name and json are joined by one space, so an empty json
            // extra leaves a trailing space, as in "trackingDisabled ".
            got.add(TrackerConfig.ACTION_CALLBACK.equals(intent.getAction())
                    ? intent.getStringExtra("name") + " " + intent.getStringExtra("json")
                    : "tracking " + intent.getBooleanExtra(TrackerConstants.ACTION_EXTRA_TRACKSTATE, false));
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before any service is created, so tracking can be requested at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Port 0 lets the system pick a free port; the server answers from the clubs.json stub
        // data.
        server = TrackerStubServer.start(0, "stubs/clubs.json");
        prefs = app.getSharedPreferences("TrackerPrefsFile", Context.MODE_PRIVATE);
        // Clears whatever an earlier test saved and points the service at this run's server.
        // commit() writes synchronously, so the value is in place before the service reads it.
        prefs.edit().clear().putString("server_base", server.baseUrl()).commit();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        IntentFilter filter = new IntentFilter(TrackerConfig.ACTION_CALLBACK);
        filter.addAction(TrackerConfig.ACTION_TRACKING_CHANGE);
        // Registered before any service starts, so even the first tracking-change broadcast lands
        // in got.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        now = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        // Unregistered so the process-wide LocalBroadcastManager stops delivering to this test's
        // list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Null when a test fails before the service is built.
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
    }

    /**
     * Builds and creates the service, then connects. The service is neither started nor bound
     * here.
     */
    private void start() {
        controller = Robolectric.buildService(ForegroundLocationService.class).create();
        connect();
    }

    /** As the app does once it has bound the service: it is told the service's findings from then on. */
    private void connect() {
        service = controller.get();
        // Marks the app as connected. After a disconnect the service stops broadcasting
        // rejections, as goodFixesReachTheServerAndPoorOnesAreRefused shows.
        send(new Intent(TrackerConfig.ACTION_SET_CONNECTED).putExtra("setConnected.connectionState", true));
    }

    private void send(Intent intent) {
        // sendBroadcastSync delivers to the receivers before returning. The idle then runs
        // anything they posted to the main looper, so the effects are visible to the next
        // assertion.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void track(String trackingId, boolean enabled) {
        // The deviceId is the same for every call. With enabled false the trackingId may be empty,
        // as the disabling step shows.
        send(new Intent(TrackerConfig.ACTION_SET_TRACKING_ENABLED).putExtra("trackingId", trackingId)
                .putExtra("deviceId", "pwid1").putExtra("trackingEnabled", enabled));
    }

    private void raceTimes(long startSecs, long endSecs) {
        // Race start and end are epoch seconds, not milliseconds.
        send(new Intent(TrackerConfig.ACTION_SET_RACE_TIMES).putExtra("setRaceTimes.start", startSecs)
                .putExtra("setRaceTimes.end", endSecs));
    }

    /**
     * Builds a GPS fix at longitude -1.25. An accuracy of 0 or less leaves the location with no
     * accuracy, which the service refuses with "no accuracy given.".
     */
    private Location fix(double lat, float accuracy, long timeMillis) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(-1.25);
        if (accuracy > 0) {
            location.setAccuracy(accuracy);
        }
        location.setTime(timeMillis);
        // Elapsed realtime is 61 s for the first fix, 122 s for the second, and so on. Successive
        // fixes therefore lie a minute apart in elapsed time, whatever wall-clock time they carry.
        location.setElapsedRealtimeNanos(++fixes * 61_000_000_000L);
        return location;
    }

    private void simulate(Location location) {
        // Delivers the fix to the listeners registered with the shadow LocationManager; the idle
        // runs whatever they posted.
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String get(String path) throws Exception {
        try (Scanner in = new Scanner(new URL(server.baseUrl() + path).openStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // response body as one token.
            return in.useDelimiter("\\A").next();
        }
    }

    /** A boat registered with the stand-in's start-tracking endpoint: its tracking id. */
    private String register() throws Exception {
        // The set value is URL-encoded because it contains ':' and ','. It names RACE and division
        // 1011.
        String set = URLEncoder.encode("new:1," + RACE + ",1011:Boat", "UTF-8");
        return new JSONObject(get("/tracking/raceTracker?set=" + set)).getJSONObject("data").getString("trackingId");
    }

    private JSONArray points(String trackingId) throws Exception {
        // Looks up the race's boats and returns the points of the boat with this tracking id. As
        // the assertions read them, each point is [time in seconds, latitude, longitude]. Returns
        // null when no boat matches.
        JSONArray boats = new JSONObject(get("/tracking/raceTracker?get=" + RACE)).getJSONObject("data").getJSONArray("boats");
        for (int i = 0; i < boats.length(); i++) {
            if (boats.getJSONObject(i).getString("trackingId").equals(trackingId)) {
                return boats.getJSONObject(i).getJSONArray("points");
            }
        }
        return null;
    }

    /** Lines in the one samples file; 0 when there is none. */
    private int sampleLines() throws Exception {
        File[] files = FileUtils.internalFile("samples").listFiles();
        // Queued samples must sit in at most one file under samples; a second file fails the test
        // here.
        assertTrue(files == null || files.length <= 1);
        // A missing directory and an empty one both count as nothing queued.
        return (files == null || files.length == 0) ? 0 : Files.readAllLines(files[0].toPath()).size();
    }

    @Test
    public void enablingTrackingStartsLocationUpdatesAndDisablingRemovesThem() throws Exception {
        start();
        // The race runs from a minute ago to an hour ahead, so tracking is allowed now.
        raceTimes(now / 1000 - 60, now / 1000 + 3600);
        track(register(), true);
        assertTrue(prefs.getBoolean("tracking_requested", false));
        assertTrue(prefs.getBoolean("tracking_enabled", false));
        // Enabling adds exactly one location listener.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());

        // Disabling needs no tracking id. got then holds only the two tracking changes, so no
        // callback was broadcast.
        track("", false);
        assertFalse(prefs.getBoolean("tracking_requested", true));
        assertFalse(prefs.getBoolean("tracking_enabled", true));
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertEquals(Arrays.asList("tracking true", "tracking false"), got);
    }

    @Test
    public void trackingWithoutRaceTimesEndsWithTheServiceAndResumesWhenItIsCreatedAgain() throws Exception {
        start();
        track(register(), true); // before any race times reach the service
        assertTrue(prefs.getBoolean("tracking_enabled", false));
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());

        // Destroying the service removes its listener, though tracking stays saved as enabled.
        controller.destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        start(); // as the system restarts a sticky service: tracking as saved
        assertTrue(prefs.getBoolean("tracking_enabled", false));
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
    }

    @Test
    public void goodFixesReachTheServerAndPoorOnesAreRefused() throws Exception {
        // The last known fix has no accuracy and is five seconds old; the service reports it as
        // rejected once the app connects.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(50.5, 0, now - 5000));
        controller = Robolectric.buildService(ForegroundLocationService.class);
        controller.get().onCreate(); // as create(), but the last fix is looked at once the app has connected
        connect();
        // This rejection is the first broadcast, ahead of any tracking change.
        assertEquals(Arrays.asList("gpsRejected { \"reject\": \"no accuracy given.\" }"), got);
        String id = register();
        raceTimes(now / 1000 - 60, now / 1000 + 3600);
        track(id, true);
        // Drops the tracking-change entry, so got holds only the callbacks for the fixes below.
        got.clear();

        simulate(fix(50.12345, 10f, now));
        // Fixes are queued rather than sent at once. sendQueuedSamples uploads them, and the idle
        // lets the upload's callback run.
        service.sendQueuedSamples();
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray points = points(id);
        assertEquals(1, points.length());
        // The point's time is the fix time in seconds, now/1000.
        assertEquals(now / 1000, points.getJSONArray(0).getLong(0));
        assertEquals(50.12345, points.getJSONArray(0).getDouble(1), 1e-6);
        assertEquals(-1.25, points.getJSONArray(0).getDouble(2), 1e-6);
        assertEquals(1, got.size());
        // One success callback whose count of 1 matches the single uploaded point.
        assertTrue(got.get(0), got.get(0).startsWith("gpsSuccess {") && got.get(0).contains("\"count\":1"));

        // An accuracy of 80 m is refused, with the value in the reason; 10 m passed above.
        simulate(fix(50.2, 80f, now + 61000));
        assertEquals("gpsRejected { \"reject\": \"insufficient accuracy. (80.0m)\" }", got.get(1));
        simulate(fix(50.3, 30f, now)); // no better than the last fix taken: dropped without a word
        send(new Intent(TrackerConfig.ACTION_SET_CONNECTED).putExtra("setConnected.connectionState", false));
        simulate(fix(50.4, 90f, now + 200000)); // refused, but the app is not told while disconnected
        service.sendQueuedSamples();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the success and the 80 m rejection were broadcast. The server still holds one
        // point, so neither the dropped fix nor the refused one was uploaded.
        assertEquals(2, got.size());
        assertEquals(1, points(id).length());
    }

    @Test
    public void unsentSamplesWaitOnFileUntilTheServerAnswers() throws Exception {
        start();
        String id = register();
        raceTimes(now / 1000 - 60, now / 1000 + 3600);
        track("t999", true); // an id the server refuses (HTTP 404)
        simulate(fix(50.1, 10f, now));
        service.sendQueuedSamples();
        // A sample the server refuses stays queued on file.
        assertEquals(1, sampleLines());

        // Binds a free port and closes it at once, so nothing listens there and connections to it
        // fail.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        prefs.edit().putString("server_base", "http://127.0.0.1:" + closed.getLocalPort()).commit(); // unreachable
        track(id, true);
        simulate(fix(50.2, 10f, now + 61000));
        service.sendQueuedSamples();
        // The failed send keeps both samples queued, and the registered boat has no points yet.
        assertEquals(2, sampleLines());
        assertEquals(0, points(id).length());

        prefs.edit().putString("server_base", server.baseUrl()).commit();
        // With the real server back, one send empties the file. Both queued samples, including the
        // one first taken under t999, appear for id, with the later fix last.
        service.sendQueuedSamples();
        assertEquals(0, sampleLines());
        JSONArray points = points(id);
        assertEquals(2, points.length());
        assertEquals(50.2, points.getJSONArray(1).getDouble(1), 1e-6);
    }

    @Test
    public void raceEndStopsTrackingAndRateHasAFloor() throws Exception {
        start();
        long secs = now / 1000;
        String id = register();
        raceTimes(secs - 3600, secs + 3600);
        track(id, true);
        // Moving the end one minute into the past does not stop tracking by itself.
        raceTimes(secs - 3600, secs - 60);
        assertTrue(prefs.getBoolean("tracking_enabled", false));
        // The next fix after the race end turns tracking off. It broadcasts the change and a
        // trackingDisabled callback, and removes the listener.
        simulate(fix(50.1, 10f, now));
        assertEquals(Arrays.asList("tracking true", "tracking false", "trackingDisabled "), got);
        assertFalse(prefs.getBoolean("tracking_enabled", true));
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        raceTimes(secs - 3600, secs - 60);
        track(id, true); // refused: that race is over
        assertEquals("trackingDisabled ", got.get(got.size() - 1));
        assertFalse(prefs.getBoolean("tracking_enabled", true));
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // A 1 s rate is raised to the 15 s floor.
        send(new Intent(TrackerConfig.ACTION_SET_RATE).putExtra("updateRateMillis", 1000L));
        assertEquals(15000L, prefs.getLong("tracking_rate", 0));
        // A rate above the floor, here 20 s, is kept as given.
        send(new Intent(TrackerConfig.ACTION_SET_RATE).putExtra("updateRateMillis", 20000L));
        assertEquals(20000L, prefs.getLong("tracking_rate", 0));
    }

    @Test
    public void unbindingWhileTrackingPutsTheServiceInTheForeground() throws Exception {
        start();
        controller.bind().unbind();
        assertNull(shadowOf(service).getLastForegroundNotification()); // not tracking: stays in the background

        raceTimes(now / 1000 - 60, now / 1000 + 3600);
        track(register(), true);
        // rebind() is used because the service has been bound before. Unbinding with tracking on
        // moves the service into the foreground.
        controller.rebind().unbind();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertFalse(shadowOf(service).isForegroundStopped());
        // The first action's title is the launch text formatted with the tracker title.
        assertEquals(app.getString(R.string.launch_action_title, ClubListManager.getTrackerTitle()),
                notification.actions[0].title.toString());
        Intent open = shadowOf(notification.actions[0].actionIntent).getSavedIntent(); // the action opens the app
        assertEquals(MainYachtActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        // The title only has to start with the location_updated text formatted with an empty
        // argument, so any suffix is allowed.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
                .startsWith(app.getString(R.string.location_updated, "")));

        simulate(fix(50.1, 10f, now)); // each fix updates the notification
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification text is the latitude and longitude in parentheses.
        assertEquals("(50.1, -1.25)", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Binding again takes the service out of the foreground.
        controller.rebind();
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
