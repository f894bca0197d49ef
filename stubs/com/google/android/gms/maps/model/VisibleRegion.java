// Stand-in for Google Play services maps (com.google.android.gms.maps.model.VisibleRegion): the corners
// of the map's view on the earth; "near" is the bottom edge of the view.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLng nearLeft;
    public final LatLng nearRight;

    /**
     * The real VisibleRegion also has farLeft, farRight and latLngBounds.
     */
    public VisibleRegion(LatLng nearLeft, LatLng nearRight) {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
    }
}
