/*
 * Starts and stops the location service. GeoSpark calls it through
 * GeofenceConstants.getInstance(), and GeofenceManager implements it.
 */
package com.evdevel.hifi.geofence;

import android.content.Context;

public interface IGeofence {
    void startLocationService(Context context) throws GeofenceManagerException;

    void stopLocationService(Context context) throws GeofenceManagerException;
}
