/*
 * Builds a LocationProvider from the activity's location system service; a null manager is passed
 * through, and the Client then reports no fix.
 */
package location;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

public final class LocationProviders {

    private LocationProviders() {
    }

    public static LocationProvider create(Activity activity) {
        return new LocationProvider(
                (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }
}
