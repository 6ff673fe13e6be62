/*
 * Wraps a LocationManager, which may be null, in a Client. The Client's fetchLocation asks every
 * enabled provider for its last known fix, keeps the newest one, and posts it, or null, to the
 * activity's UI thread.
 */
package location;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;

/**
 * Gives the device's last known position through the platform LocationManager.
 */
public class LocationProvider {

    public interface LocationCallback {
        /**
         * Gets null when there is no fix yet or location access is not granted.
         */
        void onLocation(Location location);
    }

    public static class Client {
        private final LocationManager manager;

        Client(LocationManager manager) {
            this.manager = manager;
        }

        /**
         * Delivers the newest last-known fix of all providers to the callback on the activity's
         * main thread.
         */
        public void fetchLocation(Activity activity, LocationCallback callback) {
            Location best = null;
            if (manager != null) {
                // getProviders(true) lists only enabled providers, so a disabled provider is never
                // asked.
                for (String provider : manager.getProviders(true)) {
                    Location location;
                    try {
                        location = manager.getLastKnownLocation(provider);
                    } catch (SecurityException e) {
                        // A missing location permission counts as a provider with no fix, so one
                        // provider cannot abort the whole scan.
                        location = null;
                    }
                    // The newest fix wins by its time; when two times are equal, the provider seen
                    // first is kept.
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                }
            }
            // Copied into an effectively final local so the lambda can capture it.
            Location result = best;
            activity.runOnUiThread(() -> callback.onLocation(result));
        }
    }

    private final Client client;

    LocationProvider(LocationManager manager) {
        client = new Client(manager);
    }

    public Client getClient() {
        return client;
    }
}
