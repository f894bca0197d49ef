/*
 * Checked exception that wraps any failure from the geofence and location-service calls.
 */
package com.evdevel.hifi.geofence;

public class GeofenceManagerException extends Exception {
    public GeofenceManagerException(Throwable th) {
        super(th);
    }
}
