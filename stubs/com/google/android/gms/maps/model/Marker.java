// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Marker): a marker on a map,
// with the app's tag and an info window, of which the map shows one at a time.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.List;

public final class Marker {

    private final List<Marker> markers;
    private final LatLng position;
    private final Bitmap icon;
    private Object tag;
    private boolean infoWindowShown;

    /** A marker made from options on the map whose markers are listed in markers. */
    public Marker(MarkerOptions options, List<Marker> markers) {
        this.markers = markers;
        position = options.position;
        // Options without an icon throw NullPointerException here; the real map draws its default
        // marker.
        icon = options.icon.bitmap;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void remove() {
        markers.remove(this);
    }

    public void showInfoWindow() {
        for (Marker m : markers) {
            m.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** Whether a tap (dx, dy) pixels from the marker's point falls on its icon, which stands centred above the point. */
    public boolean iconContains(float dx, float dy) {
        return Math.abs(dx) <= icon.getWidth() / 2f && dy <= 0 && dy >= -icon.getHeight();
    }
}
