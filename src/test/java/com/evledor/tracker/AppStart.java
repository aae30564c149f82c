/*
 * Starts the stub server, stores its base URL in the app prefs, and builds MainYachtActivity
 * through its lifecycle. It then runs the main looper until the device has an id and the club list
 * has a timestamp, or 20 seconds pass. After that it prints the device id, the version, the name,
 * each spinner with its selection and entries, and the tracking and status texts. Nothing is
 * asserted, and the server is stopped in finally whatever happens.
 */
package com.evledor.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.evledor.mobile.android.pref.mgr.DataManager;
import com.evledor.mobile.android.setn.PWSettingsSingleton;
import com.evledor.stub.TrackerStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under its host, Robolectric (README: mvn test -Dtest=AppStart). Not a test: it starts the
 * stand-in server, points the app at it, launches the launcher activity and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TrackerStubServer server = TrackerStubServer.start(0, "stubs/clubs.json");
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            // Written before the activity is built so that the tasks run at startup already use
            // this server.
            ctx.getSharedPreferences("TrackerPrefsFile", Context.MODE_PRIVATE).edit().putString("server_base", server.baseUrl()).commit();
            System.out.println("Stand-in server at " + server.baseUrl());

            MainYachtActivity activity = Robolectric.buildActivity(MainYachtActivity.class).setup().get();
            long end = System.currentTimeMillis() + 20000;
            // Waits for both registration and the club-list download; on timeout the screen is
            // printed as it stands, since nothing checks it.
            while (System.currentTimeMillis() < end && !(PWSettingsSingleton.hasDeviceId()
                    && DataManager.getTimestamp(ClubListManager.getClubListKey()) > 0)) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // One last idle so the views reflect any completion that arrived during the final
            // sleep.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("==== Main screen ====");
            System.out.println("device id : " + PWSettingsSingleton.getInstance().getDeviceId());
            System.out.println("version   : " + text(activity, R.id.m_version));
            System.out.println("name      : " + text(activity, R.id.m_name));
            spinner(activity, "club      : ", R.id.m_club_spinner);
            spinner(activity, "race      : ", R.id.m_race_spinner);
            spinner(activity, "division  : ", R.id.m_division_spinner);
            System.out.println("tracking  : " + text(activity, R.id.m_trk_status));
            System.out.println("status    : " + text(activity, R.id.m_status));
        } finally {
            server.stop();
        }
    }

    /**
     * A view missing from the layout prints as "-" instead of failing.
     */
    private static String text(MainYachtActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "-" : String.valueOf(view.getText());
    }

    /**
     * Prints the selected item followed by all entries joined with " | ", for example "A   [A |
     * B]"; a missing spinner prints "-".
     */
    private static void spinner(MainYachtActivity activity, String label, int id) {
        Spinner spinner = activity.findViewById(id);
        StringBuilder entries = new StringBuilder();
        // Checking for null in the loop condition skips the loop for a missing spinner, leaving
        // entries empty.
        for (int i = 0; spinner != null && i < spinner.getCount(); i++) {
            entries.append(i == 0 ? "" : " | ").append(spinner.getItemAtPosition(i));
        }
        System.out.println(label + (spinner == null ? "-" : spinner.getSelectedItem() + "   [" + entries + "]"));
    }
}
