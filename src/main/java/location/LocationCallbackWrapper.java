package location;

import com.google.android.gms.location.LocationResult;

/**
 * Receives the fixes a FusedClient delivers.
 */
public abstract class LocationCallbackWrapper {

    public void onLocationResult(LocationResult locationResult) {
    }
}
