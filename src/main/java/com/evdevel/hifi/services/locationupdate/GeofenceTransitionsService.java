/*
 * Handles geofence events on the IntentService worker thread. Errors are only logged, and an exit
 * from the fence restarts location tracking through GeoSpark. Any other transition is ignored.
 */
package com.evdevel.hifi.services.locationupdate;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.evdevel.hifi.geofence.GeoSpark;
import com.evdevel.hifi.model.GeofenceConstants;

/**
 * Target of the geofence PendingIntent. Leaving the fence around the last location starts the
 * location service again, which puts a new fence around the new location.
 */
public class GeofenceTransitionsService extends IntentService {

    private static final String TAG = "GeofenceTransitions";

    public GeofenceTransitionsService() {
        super("GeofenceTransitionsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // When there is an error, the numeric code is turned into readable text by
        // GeofenceConstants.getErrorString for the log, and no transition is read.
        if (geofencingEvent.hasError()) {
            Log.e(TAG, GeofenceConstants.getErrorString(this, geofencingEvent.getErrorCode()));
        } else if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
            // The application context is passed because this service stops as soon as
            // onHandleIntent returns.
            GeoSpark.geoRestart(getApplicationContext());
        }
    }
}
