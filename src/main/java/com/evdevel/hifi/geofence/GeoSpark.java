/*
 * Static entry points that start, stop or restart the location service through the IGeofence
 * instance from GeofenceConstants. start and restart clear the "geofences added" flag before
 * starting. Exceptions from the manager are printed and swallowed, so callers never see a failure.
 */
package com.evdevel.hifi.geofence;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.evdevel.hifi.model.GeofenceConstants;
import com.evdevel.hifi.util.PermissionHelper;

public class GeoSpark {

    private static final String TAG = "GeoSpark";
    private static IGeofence iGeofence = GeofenceConstants.getInstance();

    /**
     * Checks Play Services, then location permission, logging and returning if either is missing.
     * Otherwise it does the same as start.
     */
    public static void autoIntegrate(Activity context) {
        if (!PermissionHelper.checkPlayServices(context)) {
            Log.d(TAG, "Update or Install Google play service");
            return;
        }

        if (!PermissionHelper.checkPermission(context)) {
            Log.d(TAG, "Enable ACCESS_FINE_LOCATION permission.!");
            return;
        }

        try {
            GeofenceConstants.setGeofencesAdded(context, false);
            iGeofence.startLocationService(context);
        } catch (GeofenceManagerException e) {
            e.printStackTrace();
        }
    }

    public static void start(Context context) {
        try {
            GeofenceConstants.setGeofencesAdded(context, false);
            iGeofence.startLocationService(context);
        } catch (GeofenceManagerException e) {
            e.printStackTrace();
        }
    }

    public static void stop(Context context) {
        try {
            iGeofence.stopLocationService(context);
        } catch (GeofenceManagerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the flag, stops, then starts again. Both calls share one try, so if
     * stopLocationService throws, the start is skipped. GeofenceManager.onComplete calls this when
     * adding geofences fails.
     */
    public static void geoRestart(Context context) {
        try {
            GeofenceConstants.setGeofencesAdded(context, false);
            iGeofence.stopLocationService(context);
            iGeofence.startLocationService(context);
        } catch (GeofenceManagerException e) {
            e.printStackTrace();
        }
    }

}
