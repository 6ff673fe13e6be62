/*
 * Stand-in for Google Play services Maps' Marker (the maps renderer can't run here): a marker
 * added to a GoogleMap, keeping the options it was added with so they can be read back.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    /** Stand-in only: the icon the marker was added with. */
    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }
}
