/*
 * Stand-in for Google Play services Maps' BitmapDescriptorFactory (the maps renderer can't run
 * here): makes default marker icons of a hue. Written from the app's callers.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * The default pin tinted with a hue from 0 up to (not including) 360.
     */
    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0 || hue >= 360) {
            throw new IllegalArgumentException("hue must be in [0, 360): " + hue);
        }
        return new BitmapDescriptor(hue);
    }
}
