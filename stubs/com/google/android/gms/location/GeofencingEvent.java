// Stand-in for Google Play services (com.google.android.gms.location.GeofencingEvent): the geofence
// transition or error that the geofencing service puts into the Intent of the app's PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;

/**
 * Lacks getTriggeringGeofences and getTriggeringLocation, which the real event offers, so the app
 * cannot tell which fence fired.
 */
public final class GeofencingEvent {

    /** The extras of a geofence Intent: the transition (Geofence.GEOFENCE_TRANSITION_*) or an error code. */
    public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    public static final String EXTRA_ERROR_CODE = "gms_error_code";

    private final int transition;
    private final int errorCode;

    private GeofencingEvent(int transition, int errorCode) {
        this.transition = transition;
        this.errorCode = errorCode;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), intent.getIntExtra(EXTRA_ERROR_CODE, -1));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }
}
