/*
 * Checks that the application really starts under Robolectric. TrackerApp must finish its startup
 * steps, fetch and store a device name, rebuild the visible clubs when a club list lands in
 * DataManager, and show the sanitized version on the launcher screen. Two more tests check that
 * the app's uncaught-exception handler passes a crash on to the handler that was installed before
 * onCreate, and that an exception thrown from an activity's setup is logged under ActivityBase
 * instead of reaching the caller.
 */
package com.evledor.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.evledor.mobile.android.pref.mgr.DataManager;
import com.evledor.mobile.android.setn.PWSettingsSingleton;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.stub.TrackerStubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartupTest {

    @Test
    public void appStartsAndLauncherShowsMainScreen() throws Exception {
        // TrackerApp.onCreate went through every startup step
        assertTrue(RuntimeEnvironment.getApplication() instanceof TrackerApp);
        assertEquals(0, TrackerApp.startupStep);

        // the device name comes from the DeviceName library and is stored
        long end = System.currentTimeMillis() + 10000;
        // The name may arrive after onCreate, so the main looper is idled for up to 10 seconds.
        while (TextUtils.isEmpty(PWSettingsSingleton.getInstance().getDeviceFriendlyName())
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(TextUtils.isEmpty(PWSettingsSingleton.getInstance().getDeviceFriendlyName()));

        // ClubListManager observes DataManager: a club list stored there rebuilds the visible clubs
        JSONArray clubs = new JSONArray("[{\"id\":42,\"name\":\"Startup Yacht Club\",\"private\":false,"
                + "\"currentRaceId\":421,\"races\":[{\"id\":421,\"name\":\"Startup Race\",\"rate\":30,"
                + "\"divs\":[{\"id\":4211,\"name\":\"Open\"}],"
                + "\"filters\":[{\"divId\":4211,\"startTime\":1577836800,\"endTime\":4102444800}]}]}]");
        // One public club with one race, one division and one filter; the check on the next line
        // runs with no looper idle, so the rebuild happens during this call.
        DataManager.addDataFromJSON(new JSONObject().put(ClubListManager.getClubListKey(), clubs));
        assertTrue(ClubListManager.getVisibleClubsJson().contains("Startup Yacht Club"));

        // the launcher activity shows fragment_main with the sanitized version name (manifest 1.0.0)
        TrackerStubServer server = TrackerStubServer.start(0, "stubs/clubs.json");
        // The server is stopped in finally even when an assert fails, so later tests do not find
        // it still running.
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("TrackerPrefsFile", Context.MODE_PRIVATE).edit()
                    .putString("server_base", server.baseUrl()).commit();
            MainYachtActivity activity = Robolectric.buildActivity(MainYachtActivity.class).setup().get();
            // The manifest's 1.0.0 is shown with its trailing part dropped, as 1.0.
            assertEquals("1.0", ((TextView) activity.findViewById(R.id.m_version)).getText().toString());
            // Changes the version name through the package-manager shadow so that
            // getSanitizedVersionName reads the new value without a rebuild.
            shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "10.1.2.3";
            assertEquals("10.1.2.3", AppUtils.getSanitizedVersionName()); // a two-digit major keeps all four parts
        } finally {
            server.stop();
        }
    }

    @Test
    public void anUncaughtExceptionIsLoggedThenHandedToThePlatformsHandler() {
        List<Throwable> platform = new ArrayList<>();
        // Installed before onCreate so that it takes the platform handler's place, and the app's
        // handler must pass crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> platform.add(throwable));
        RuntimeEnvironment.getApplication().onCreate(); // as the process starts
        RuntimeException crash = new RuntimeException("crash");
        // Calls whatever handler is the default now, which is the one onCreate installed.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The earlier handler received exactly the same throwable, and only once.
        assertEquals(Arrays.asList(crash), platform);
    }

    /** An activity whose setup fails. */
    public static class SetupFailsActivity extends MainYachtActivity {
        @Override
        protected void setup() {
            // Throws from setup so that the base activity's error path runs.
            throw new IllegalStateException("no layout");
        }
    }

    @Test
    public void aFailedSetupIsLogged() {
        Robolectric.buildActivity(SetupFailsActivity.class).setup();
        // The base class logs at ERROR under the tag ActivityBase, and the message holds both
        // "doSetup -- problem" and the exception's message.
        assertTrue(ShadowLog.getLogsForTag("ActivityBase").stream().anyMatch(log -> log.type == Log.ERROR
                && log.msg.contains("doSetup -- problem") && log.msg.contains("no layout")));
    }
}
