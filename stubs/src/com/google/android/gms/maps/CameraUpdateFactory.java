/*
 * Stand-in for Google Play services Maps' CameraUpdateFactory (the maps renderer can't run here):
 * makes the camera moves the app calls. Written from the app's callers.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Works at any time in this stub, while the real factory throws until the Maps library has been
 * initialized, for example before the map is ready.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Centres on a point at a zoom level. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate("zoom", latLng, zoom, null, 0, 0, 0);
    }

    /** Fits the bounds into the view, leaving padding pixels free at each edge. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate("bounds", null, 0, bounds, padding, 0, 0);
    }

    /** Moves the camera by screen pixels. */
    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate("scroll", null, 0, null, 0, xPixel, yPixel);
    }
}
