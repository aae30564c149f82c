package com.evledor.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.evledor.mobile.android.setn.PWSettingsSingleton;
import com.evledor.stub.TrackerStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;

/** The map page's native side: MainYachtActivity shows the map, and the bridge is called as index.html does. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    private TrackerStubServer server;
    private ForegroundLocationService service;
    private ActivityController<MainYachtActivity> controller;
    private MainYachtActivity activity;
    private MapFragment map;
    private WebView webView;
    private MapFragment.JsBridge bridge;

    @Before
    public void showMap() throws Exception {
        server = TrackerStubServer.start(0, "stubs/clubs.json");
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis() / 1000;
        app.getSharedPreferences("TrackerPrefsFile", Context.MODE_PRIVATE).edit().putString("server_base", server.baseUrl())
                .putLong("race_start", now - 3600).putLong("race_end", now + 3600).commit(); // a race under way

        // the service the activity binds to, so that its broadcasts have a receiver
        service = Robolectric.setupService(ForegroundLocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ForegroundLocationService.class),
                service.onBind(new Intent(app, ForegroundLocationService.class)));

        controller = Robolectric.buildActivity(MainYachtActivity.class).setup();
        activity = controller.get();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !(PWSettingsSingleton.hasDeviceId()
                && String.valueOf(ClubListManager.getVisibleClubsJson()).contains("Harbour Yacht Club"))) {
            idle();
            Thread.sleep(20);
        }

        activity.showTrack();
        idle();
        map = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag(MapFragment.TAG);
        webView = map.getWebView();
        bridge = (MapFragment.JsBridge) shadowOf(webView).getJavascriptInterface("pwAndroid");
    }

    @After
    public void stopServer() {
        controller.pause().stop().destroy(); // its cleanup ends its pending action bar refresh
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String call(String... args) {
        String result = bridge.appCall(args);
        idle();
        return result;
    }

    private String lastJs() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void mapLoadsThePageAndItsCallsReachTheHost() throws Exception {
        assertTrue(map.isResumed());
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("index.html")) {
            String html = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
            assertTrue(html.contains("pwAndroid.appCall") && html.contains("initialiseTrackerComplete"));
        }

        // without location permission the host asks the page for its settings button
        call("initialiseTrackerComplete");
        assertTrue(lastJs(), lastJs().contains("showLocationSettingsButton()"));

        // five seconds after the map shows, the page hears it is viewing the track
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(lastJs(), lastJs().contains("viewingTrack()"));
    }

    @Test
    public void getDataAndKeyValues() {
        assertEquals(ClubListManager.getVisibleClubsJson(), call("getData"));
        assertTrue(call("getData").contains("Bay Sailing Club"));
        assertEquals("Yacht", call("clubType"));

        PWSettingsSingleton settings = PWSettingsSingleton.getInstance();
        assertNull(call("setKeyValue", "boatName", "Sea Fox"));
        assertEquals("Sea Fox", settings.getName());
        assertEquals("Sea Fox", call("getKeyValue", "boatName"));
        call("setKeyValue", "clubId", "2");
        call("setKeyValue", "raceId", "201");
        assertEquals(2, settings.getClubId());
        assertEquals("201", call("getKeyValue", "raceId"));
        call("setKeyValue", "trackingText", "Ready");
        assertEquals("Ready", settings.getTrackingText());

        // unknown keys: refused, reported to the page, nothing changed
        assertNull(call("getKeyValue", "password"));
        assertTrue(lastJs(), lastJs().contains("unknown key: password"));
        assertNull(call("setKeyValue", "password", "x"));
        assertTrue(lastJs(), lastJs().contains("attempting to set unknown setting: password"));
    }

    @Test
    public void requestHandsTheParsedReplyToTheSuccessCallback() throws Exception {
        String url = server.baseUrl() + "/tracking/raceTracker?get=101";
        call("request", URLEncoder.encode(url, "UTF-8"), "racePositions", "raceFailed");
        String js = lastJs();
        assertTrue(js, js.contains("racePositions(JSON.parse(\""));
        assertTrue(js, js.contains("\\u0022status\\u0022:\\u0022OK\\u0022"));
    }

    @Test
    public void dialogsOpenAndPromptsAnswerTheirCallback() {
        call("alert", "Race", "Started");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Started", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        call("getKeyValue", "password"); // its report to the page leaves the alert open
        assertTrue(alert.isShowing());

        call("confirm", "Leave", "Leave the race?", "Leave", "leaveRace");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(alert.isShowing());
        assertNull(findEditText(confirm.getWindow().getDecorView()));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("void(leaveRace)", lastJs());

        call("promptText", "Name", "Boat name?", "Save", "saveName");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(prompt.getWindow().getDecorView()).setText("Bob's \\boat\n50%");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("void(saveName('Bob\\'s \\\\boat\\n50%'))", lastJs()); // as typed, not URL-decoded

        call("promptPassword", "Code", "Access code?", "Enter", "enterCode");
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText code = findEditText(password.getWindow().getDecorView());
        assertTrue(code.getTransformationMethod() instanceof PasswordTransformationMethod);
        code.setText("s3cret");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("void(enterCode('s3cret'))", lastJs());
    }

    private boolean upShown() {
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void gpsAndRateReachTheService() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        long now = System.currentTimeMillis() / 1000;
        PWSettingsSingleton.getInstance().setRaceStartTime(now - 3600); // as Enter race leaves them
        PWSettingsSingleton.getInstance().setRaceEndTime(now + 3600);
        call("gps", "on", "t7");
        assertEquals("t7", ReflectionHelpers.getField(service, "trackingId"));
        assertTrue((Boolean) ReflectionHelpers.getField(service, "trackingEnabled"));
        call("setRate", "30");
        assertEquals(30000L, (long) ReflectionHelpers.getField(service, "mUpdateRateMillis"));
        call("gps", "off", "t7");
        assertFalse((Boolean) ReflectionHelpers.getField(service, "trackingEnabled"));
    }

    @Test
    public void homeAndExitLeaveTheMapAndItsWebViewIsCleanedUp() {
        ShadowWebView shadowWebView = shadowOf(webView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the action bar is refreshed
        assertTrue(upShown());
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(MapFragment.TAG));
        assertNotNull(activity.findViewById(R.id.m_version));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(upShown());

        // the closed map's WebView: blanked, detached, then destroyed after the zoom controls' timeout
        assertNull(map.getWebView());
        assertNull(webView.getParent());
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowWebView.wasDestroyCalled());

        // the page's exit button ends the activity
        activity.showTrack();
        idle();
        map = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag(MapFragment.TAG);
        bridge = (MapFragment.JsBridge) shadowOf(map.getWebView()).getJavascriptInterface("pwAndroid");
        call("exit");
        assertTrue(activity.isFinishing());
    }
}
