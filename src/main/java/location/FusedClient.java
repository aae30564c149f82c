/*
 * Adapts the Play services location calls onto the platform LocationManager's GPS provider. Each
 * caller's LocationCallback is paired in a map with the platform LocationListener created for it,
 * so that removal can find and unregister that listener. Asking again with the same callback first
 * removes its old pairing, so one callback never holds two platform listeners. The last known fix
 * is returned as an already completed Task.
 */
package location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.evledor.mobile.android.util.CLogger;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' fused location client, which this host lacks:
 * fixes come from the platform LocationManager's GPS provider.
 */
public class FusedClient {

    private static final String TAG = "FusedClient";

    private final LocationManager mLocationManager;
    /**
     * Keyed by the caller's callback, so the same callback object must be passed to
     * removeLocationUpdates.
     */
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

    FusedClient(LocationManager locationManager) {
        mLocationManager = locationManager;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        // Re-requesting replaces the earlier registration instead of adding a second GPS listener
        // for the same callback.
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Each platform fix reaches the callback as a one-element LocationResult.
                callback.onLocationResult(LocationResult.create(Arrays.asList(location)));
            }
        };
        // Only the request's interval is passed on; a minimum distance of 0 means no fix is held
        // back for being too close, and fixes arrive on the given looper.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getIntervalMillis(), 0f, listener, looper);
        mListeners.put(callback, listener);
        CLogger.logInfo(TAG, "requestLocationUpdates -- every " + request.getIntervalMillis() + " ms");
    }

    public void removeLocationUpdates(LocationCallback callback) {
        // A callback that was never registered or was already removed yields null here, so the
        // call then does nothing.
        LocationListener listener = mListeners.remove(callback);
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
            CLogger.logInfo(TAG, "removeLocationUpdates -- stopped");
        }
    }

    public Task<Location> getLastLocation() {
        // The Task is complete at once; its result is null when the GPS provider has no last fix.
        return Tasks.forResult(mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }
}
