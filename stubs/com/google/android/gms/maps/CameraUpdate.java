// Stand-in for Google Play services maps (com.google.android.gms.maps.CameraUpdate): a change of the
// map's camera: a new target and/or zoom, or the bounds to fit into the view with a padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    /** A null target or NaN zoom keeps the camera's own. */
    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
