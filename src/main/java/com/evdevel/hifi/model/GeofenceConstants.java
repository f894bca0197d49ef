package com.evdevel.hifi.model;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.location.GeofenceStatusCodes;
import com.evdevel.hifi.R;
import com.evdevel.hifi.geofence.GeofenceManager;

/**
 * Shared geofence and map settings, plus the saved flag recording whether geofences were
 * registered.
 */
public class GeofenceConstants {

    public static final float GEOFENCE_RADIUS_IN_METERS_150 = 150;
    private static final   long GEOFENCE_EXPIRATION_IN_HOURS = 12;
    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms. The hours constant is a long, so the product is
     * computed in long.
     */
    public static final  long GEOFENCE_EXPIRATION_IN_MILLISECONDS = GEOFENCE_EXPIRATION_IN_HOURS * 60 * 60 * 1000;
    public static final  String GEOFENCE_ID1 = "100XXXGEOID";
    private static final  String PACKAGE_NAME = "com.google.android.gms.location.Geofence";
    /**
     * The preference key is built from PACKAGE_NAME. Changing either makes getGeofencesAdded
     * return the default false for a flag saved under the old key.
     */
    private static final   String GEOFENCES_ADDED_KEY = PACKAGE_NAME + ".GEOFENCES_ADDED_KEY";
    /**
     * 1000 * 60 = 60,000 ms, one minute.
     */
    public static final int GEOFENCE_LOITERING_DELAY = 1000 * 60;

    public static final int DISCOVER_MAP_ZOOMLEVEL_STORE = 12;
    public static final int DISCOVER_MAP_ZOOMLEVEL = 12;
    public static final int DISCOVER_MAP_CAMERA = 1000;
    public static final int SEARCHZOOMLEVEL = 17;
    public static final int ZOOMLEVEL = 16;
    public static final int CAMERA = 1500;
    public static final String GEOLAT = "GEOLAT";
    public static final String GEOLNG = "GEOLNG";
    public static final String LAT = "LAT";
    public static final String LNG = "LNG";
    public static final String LATLNGBOUNDS = "LATLNGBOUNDS";
    public static final int OTHER_ACTIVITY_MAP_ZOOMLEVEL = 17;
    // interval between two location updates
    public static final int INTERVAL = 5000;
    public static final int FASTINTERVAL = 5000;

    public Location location;

    public GeofenceConstants(){}
    /**
     * Returns a new GeofenceManager on every call, not a shared one.
     */
    public static GeofenceManager getInstance(){
        return new GeofenceManager();
    }

    public Location getLocation(){
        return location;
    }

    public void setLocation(Location location){

        this.location = location;
    }

    // service error message
    public static String getErrorString(Context context, int errorCode){

        // Get a handle to resources, to allow the method to retrieve messages
        Resources mResources = context.getResources();

        // Match the resultCode for the error
        switch (errorCode){

            // Geofence service is not available now
            case GeofenceStatusCodes
                    .GEOFENCE_NOT_AVAILABLE:
                // Get error message from string resources
                return mResources.getString(R.string.geofence_not_available);

            // your app has registered too many geofences
            case GeofenceStatusCodes
                    .GEOFENCE_TOO_MANY_GEOFENCES:
                // Get error message from string resources
                return mResources.getString(R.string.geofence_too_many_geofences);

            // too many pending intents were provided
            case GeofenceStatusCodes
                    .GEOFENCE_TOO_MANY_PENDING_INTENTS:
                // Get error message from string resources
                return mResources.getString(R.string.geofence_too_many_pending_intents);

            // Any code not matched above, including non-error codes, maps to the unknown-error
            // message.
            default:
                // return unknown error message from string resources
                return mResources.getString(R.string.unknown_geofence_error);

        }
    }

    /**
     * Returns false until setGeofencesAdded stores true.
     */
    public static boolean getGeofencesAdded(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(GEOFENCES_ADDED_KEY, false);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    public static void setGeofencesAdded(Context context, boolean added){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(GEOFENCES_ADDED_KEY,added)
                .apply();
    }
}
