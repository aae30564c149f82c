/*
 * Sets up Sentry crash reporting once and enriches each event before it is sent. setupSentry
 * creates a cache directory under the app's files dir, then hands SentryAndroid.init a
 * configurator that sets the cache, DSN, in-app packages and a beforeSend hook. The hook drops
 * DEBUG-level events and passes the rest through addPWExtras. A static flag, set only after a
 * successful init, makes later setup calls no-ops until shutdown clears it.
 */
package app.helpers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evledor.mobile.android.setn.PWSettingsSingleton;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.tracker.TrackerApp;

import io.sentry.SendCachedEnvelopeFireAndForgetIntegration;
import io.sentry.SendFireAndForgetEnvelopeSender;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;

import java.io.File;
import java.net.URLEncoder;

public class SentryHelper
{

    /**
     * Recorded in place of a null friendly name, activity name or user agent, so the extra still
     * appears on the event.
     */
    public static final String PRINTABLE_NULL = "-null-";
    public static final String APP = "app";
    public static final String ACTIVITY = "activity";

    private static final String TAG = "SentryHelper";
    /**
     * Guards setupSentry against a repeated init; shutdown resets it to false.
     */
    private static boolean initialized = false;

    // todo: setup to use a particular DSN per app (and maybe per debug/release?)
    private static String getDsn()
    {
        // Capacity hint only; the builder grows if the joined pieces are longer.
        int initialLength = 100;
        StringBuilder builder = new StringBuilder( initialLength );
        builder.append( "https" );
        builder.append( "://" );
        builder.append( "SENTRY_KEY_PART1" );
        builder.append( "SENTRY_KEY_PART2" );
        builder.append( "@" );
        builder.append( "sentry.example" );
        builder.append( "/" );
        builder.append( "3" );

        // The pieces are joined in order with no separators besides the literal ones, so the two
        // key parts run together.
        return builder.toString();
    }

    /**
     * create the Sentry cache. We won't use it if we can't create or find it.
     *
     * @return the full path of the dir we are using or null on failure.
     */
    @Nullable
    private static String createCacheDir()
    {
        // Stays null unless a directory is found or made, so every failure path returns null.
        String result = null;
        Context context = TrackerApp.getContext();

        if (context == null) {
            CLogger.logUnconditional(TAG, Log.ERROR,"SentryHelper.createSentryCache -- context is null. Yikes.");
        } else {

            File filesDir = context.getFilesDir();

            // A null or missing files dir falls through with result still null and no log entry.
            if (filesDir != null && filesDir.exists()) {
                // we got one.
                File cacheDir = new File(filesDir, "Sentry");

                // mkdirs runs only when the directory does not exist yet, so an existing one is
                // reused; if mkdirs fails the method logs and returns null.
                if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                    CLogger.logUnconditional(TAG, Log.ERROR, "SentryHelper.createSentryCache -- failed to make Sentry's cache dir");
                } else {
                    result = cacheDir.getPath();
                }
            }
        }

        return result;
    }

    /**
     * Adds name/value entries to the <b>tags</b> and <b>extras</b> parts of a
     * Sentry event.
     *
     * @param event The event to add to
     * @return The same SentryEvent, with the tags and extras added.
     */
    @NonNull
    public static SentryEvent addPWExtras(@NonNull SentryEvent event) {
        // Each group of fields has its own try, so a failure in one group is counted and logged
        // while later groups still run; the outer catch covers everything else.
        try {
            // Counts failed groups, not fields: a group that throws on its first setExtra adds 1
            // however many fields it skipped. For example, if the device and user-agent groups
            // both fail, pw-extras-errors is 2.
            int exFieldErrCount = 0;

            try {
                event.setTag( APP, "YachtTracker" );
            } catch ( Exception ex ) {
                ++exFieldErrCount;
                CLogger.logErrorWithThrowable( TAG,
                                "addPWExtras -- " +
                                "problem with app name", ex );
            }

            try {
                // device values may contain anything, so they are URL encoded

                event.setExtra("dev-name", URLEncoder.encode(AppUtils.getDeviceProduct(), "UTF-8"));
                // A failure here skips the remaining device extras, including the friendly name,
                // because they share one try.
                event.setExtra( "dev-model", URLEncoder.encode(AppUtils.getDeviceModel(), "UTF-8"));
                event.setExtra( "dev-mnfr", URLEncoder.encode(AppUtils.getDeviceManufacturer(), "UTF-8"));

                // Null is swapped for the printable marker so encode always gets a string.
                String name = PWSettingsSingleton.getInstance().getDeviceFriendlyName();
                if ( name == null ) {
                    name = PRINTABLE_NULL;
                }
                event.setExtra( "dev-fdly-name", URLEncoder.encode( name, "UTF-8" ) );
            } catch ( Exception ex ) {
                ++exFieldErrCount;
                CLogger.logErrorWithThrowable( TAG,
                                "addPWExtras -- " +
                                "problem with device info: ", ex );
            }

            try {
                // name of the last activity
                String name = TrackerApp.getFrontmostName();
                if ( name == null ) {
                    name = PRINTABLE_NULL;
                }
                // Stored as is, unlike the URL-encoded device extras.
                event.setExtra( "act-lastname", name );
            } catch ( Exception ex ) {
                ++exFieldErrCount;
                CLogger.logErrorWithThrowable( TAG,
                                "addPWExtras -- " +
                                "problem with activity info: ", ex );
            }

            // Fetched outside any inner try; if getInstance throws here, the outer catch logs it,
            // and the user-agent group, the app-info group and the error-count extra are all
            // skipped.
            PWSettingsSingleton instance = PWSettingsSingleton.getInstance();

            try {
                String agent = instance.getUserAgent( false );
                if ( agent == null ) {
                    agent = PRINTABLE_NULL;
                }
                event.setExtra( "ua-std", agent );

            } catch ( Exception ex ) {
                ++exFieldErrCount;
                CLogger.logErrorWithThrowable( TAG,
                                "addPWExtras -- " +
                                "problem with user agents", ex );
            }

            try {
                // A null from detectVmType makes toString throw, which counts as an app-info
                // failure.
                event.setExtra( "v-runtime", AppUtils.detectVmType().toString() );
                event.setExtra( "v-name", AppUtils.getVersionName() );
                event.setExtra( "v-code", AppUtils.getVersionCode() );

            } catch ( Exception ex ) {
                ++exFieldErrCount;
                CLogger.logErrorWithThrowable( TAG,
                                "addPWExtras -- " +
                                "problem with app info: ", ex );
            }

            // Added only when at least one group failed, so an event with no failures carries no
            // such key.
            if ( exFieldErrCount > 0 ) {
                event.setExtra( "pw-extras-errors", exFieldErrCount );
            }
        } catch ( Exception ex ) {
            CLogger.logUnconditionalWithPriority( TAG, Log.ERROR, "addPWExtras -- " + "problem adding extras to event: ", ex );
        }

        // The same event is returned even after failures, so this method never stops it from being
        // sent.
        return event;
    }

    /**
     * Marks Sentry as not set up and optionally closes it.
     *
     * @param shutdownSentry true to also close Sentry
     */
    public static void shutdown( boolean shutdownSentry )
    {
        // Cleared first, so a later setupSentry call runs init again even if Sentry itself was
        // left open.
        initialized = false;

        if ( shutdownSentry ) {
            Sentry.close(  );
        }
    }

    /**
     * Drops debug-level events; adds the extras to all others.
     */
    private static SentryEvent filterEvent( SentryEvent event, Object hint )
    {
        // we only want to pass to Sentry events that are not of level 'debug'
        return ( SentryLevel.DEBUG.equals( event.getLevel(  ) ) )
               ? null
               : addPWExtras( event );
    }

    /**
     * configure Sentry.
     * @param cachePath the cache dir, or null
     * @param options the options to configure
     */
    private static void configureOptions( String cachePath, @NonNull SentryAndroidOptions options )
    {
        // Up to 50 items are kept in the cache; cachePath may be null when setup could not create
        // the directory.
        options.setMaxCacheItems( 50 );
        options.setCacheDirPath( cachePath );

        // Sends previously cached envelopes in the background; the supplier calls createCacheDir
        // again when it is used, so it looks up the directory path without using cachePath.
        options.addIntegration( new SendCachedEnvelopeFireAndForgetIntegration(
                new SendFireAndForgetEnvelopeSender( () -> createCacheDir() ) ) );

        // Sessions are not tracked, but uncaught exceptions are reported.
        options.setEnableAutoSessionTracking( false );
        options.setEnableUncaughtExceptionHandler( true );

        options.setDsn( getDsn() );

        // Stack frames from these package prefixes are marked as in-app.
        options.addInAppInclude( "com.evledor.mobile.android" );
        options.addInAppInclude( "com.evledor.offshore" );
        options.addInAppInclude( "com.evledor.tracker" );

        // Runs for every event before sending; a null result from filterEvent drops the event.
        options.setBeforeSend( ( event, hint ) -> filterEvent( event, hint ) );
    }

    /**
     * Initializes Sentry once.
     *
     * @param context the Context to initialize Sentry with
     */
    public static void setupSentry( Context context )
    {
        // Only a successful init sets the flag, so after a failed attempt a later call tries
        // again.
        if ( initialized ) {
            return;
        }

        try {
            String cacheDir = createCacheDir();
            // A null path is only logged; setup goes on and passes null as the cache path.
            if ( cacheDir == null ) {
                CLogger.logUnconditional( TAG, Log.ERROR, "SentryHelper.setupSentry -- cache path not set; caching => DISABLED" );
            }

            // configureOptions runs inside init and fills the options before Sentry starts; the
            // flag is set only after init returns normally.
            SentryAndroid.init(context, options -> configureOptions(cacheDir, options));
            initialized = true;

            CLogger.logUnconditionalInfo( TAG, "Sentry setup complete for: " + context.getClass().getSimpleName() );
        } catch ( Throwable t ) {
            // Throwable is caught, so even errors during init are only logged, and initialized
            // stays false.
            CLogger.logUnconditionalWithPriority( TAG, Log.ERROR,
                             "SentryHelper.setupSentry -- problem setting up Sentry: ", t );
        }
    }
}
