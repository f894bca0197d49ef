// Stand-in for Google Play services (com.google.android.gms.location.GeofencingClient): registers
// geofences with the Play services host program. Here it keeps them, by request id, for the life of
// the process, as the host program keeps them for the app.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingClient {

    private static final Map<String, Geofence> geofences = new LinkedHashMap<>();

    GeofencingClient() {
    }

    /**
     * The PendingIntent is dropped, so no transition ever reaches the app, unlike the real client.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (geofences) {
            for (Geofence fence : request.geofences) {
                geofences.put(fence.getRequestId(), fence);
            }
        }
        return new Task<>(true);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (geofences) {
            geofences.keySet().removeAll(requestIds);
        }
        return new Task<>(true);
    }
}
