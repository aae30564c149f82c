/*
 * Sets up Sentry through SentryHelper, takes the before-send filter it installed and calls that
 * filter directly with two events. A DEBUG event must come back null, which means it is dropped.
 * An ERROR event must come back as the same object, tagged with the app and carrying device,
 * activity, user-agent and version extras. The JVM version property is swapped only around that
 * second call.
 */
package app.helpers;

import static org.junit.Assert.*;

import com.evledor.mobile.android.util.AppUtils;

import io.sentry.Hint;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The event filter that SentryHelper configures drops DEBUG events and adds the app's extras to others. */
@RunWith(RobolectricTestRunner.class)
public class SentryHelperTest {

    @Test
    public void configuredFilterDropsDebugAndAddsExtras() {
        SentryHelper.setupSentry(RuntimeEnvironment.getApplication());
        assertTrue(Sentry.isEnabled());
        // Reading the filter from the current hub's options checks what setupSentry actually
        // installed, not a copy built in the test.
        SentryOptions.BeforeSendCallback filter = Sentry.getCurrentHub().getOptions().getBeforeSend();

        SentryEvent debug = new SentryEvent();
        debug.setLevel(SentryLevel.DEBUG);
        assertNull(filter.execute(debug, new Hint()));

        SentryEvent error = new SentryEvent();
        error.setLevel(SentryLevel.ERROR);
        // the host JVM's version ("17.0.21+9...") is no number; ART reports "2.1.0"
        String vmVersion = System.setProperty("java.vm.version", "2.1.0");
        SentryEvent sent;
        // setProperty returned the previous value, and the finally block puts it back even if
        // execute throws, so later tests see the host's value.
        try {
            sent = filter.execute(error, new Hint());
        } finally {
            System.setProperty("java.vm.version", vmVersion);
        }
        // assertSame: the filter edits the incoming event and returns it, not a new event.
        assertSame(error, sent);
        assertEquals("YachtTracker", sent.getTag(SentryHelper.APP));
        // Only presence is checked for these keys; the runtime and version name get exact checks
        // below.
        for (String key : new String[] {"dev-name", "dev-model", "dev-mnfr", "dev-fdly-name", "act-lastname",
                                        "ua-std", "v-runtime", "v-name", "v-code"}) {
            assertNotNull(key, sent.getExtra(key));
        }
        // The runtime extra is checked while the ART-style version set above is in force.
        assertEquals("ART", sent.getExtra("v-runtime"));
        assertEquals(AppUtils.getVersionName(), sent.getExtra("v-name"));
        assertNull(sent.getExtra("pw-extras-errors"));
    }
}
