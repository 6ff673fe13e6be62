/*
 * Stand-in for Google Play services Maps' BitmapDescriptor (the maps renderer can't run here): a
 * marker icon, here only the hue of the default marker, which can be read back.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /** Stand-in only: the hue (0-360) the icon was made with. */
    public float getHue() {
        return hue;
    }
}
