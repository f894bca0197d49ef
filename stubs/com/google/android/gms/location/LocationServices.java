// Stand-in for Google Play services (com.google.android.gms.location.LocationServices): the entry to
// fused location, location settings and geofencing of the Play services host program.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    /**
     * The context is ignored here; the real method builds the client on it.
     */
    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient();
    }
}
