// Stand-in for Google Play services (com.google.android.gms.location.FusedLocationProviderApi): the
// fused location of the Play services host program, backed here by Android's own LocationManager, so
// a location set on this machine's host reaches the app. Fixes stop with the client's connection.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> updates = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Returns nothing and does not check that the client is connected; the real call returns a
     * PendingResult<Status> and throws IllegalStateException on a client not yet connected.
     */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        android.location.LocationListener update = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    manager.removeUpdates(this);
                    updates.remove(listener);
                }
            }
        };
        updates.put(listener, update);
        manager.requestLocationUpdates(request.provider(),
                new android.location.LocationRequest.Builder(request.interval)
                        .setMinUpdateIntervalMillis(request.fastestInterval)
                        .setQuality(request.priority)
                        .build(),
                client.getContext().getMainExecutor(), update);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener update = updates.remove(listener);
        if (update != null) {
            ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(update);
        }
    }
}
