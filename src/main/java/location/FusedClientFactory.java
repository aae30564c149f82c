/*
 * Builds a FusedClient over the context's platform location service.
 */
package location;

import android.content.Context;
import android.location.LocationManager;

public class FusedClientFactory {

    public static FusedClient create(Context context) {
        return new FusedClient((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }
}
