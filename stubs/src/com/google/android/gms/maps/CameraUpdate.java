/*
 * Stand-in for Google Play services Maps' CameraUpdate (the maps renderer can't run here): one
 * camera move, kept as its kind and values so a test can read back what the app asked for.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    /** Stand-in only: "zoom" (target, zoom), "bounds" (bounds, padding) or "scroll" (x, y). */
    public final String kind;
    public final LatLng target;
    public final float zoom;
    public final LatLngBounds bounds;
    public final int padding;
    public final float xPixel;
    public final float yPixel;

    CameraUpdate(String kind, LatLng target, float zoom, LatLngBounds bounds, int padding,
            float xPixel, float yPixel) {
        this.kind = kind;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
        this.xPixel = xPixel;
        this.yPixel = yPixel;
    }
}
