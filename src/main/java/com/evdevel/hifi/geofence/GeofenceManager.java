/*
 * Registers a 150 m circular geofence around a given location with Play Services, and starts or
 * stops LocationService. onCreate must run first, since it sets the context, list and client used
 * by populateGeofenceList and createGeofence. The add request reports to onComplete, which records
 * success in GeofenceConstants or calls GeoSpark.geoRestart on failure. Every method wraps any
 * exception in GeofenceManagerException.
 */
package com.evdevel.hifi.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.evdevel.hifi.model.GeofenceConstants;
import com.evdevel.hifi.services.locationupdate.GeofenceTransitionsService;
import com.evdevel.hifi.services.locationupdate.LocationService;

import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class GeofenceManager implements IGeofence, OnCompleteListener<Void> {

    private Context mContext;
    /**
     * Geofences sent with each add request. populateGeofenceList appends to it, and only
     * removeGeofences clears it.
     */
    private ArrayList<Geofence> mGeofenceList;
    private PendingIntent mGeofencePendingIntent;
    private GeofencingClient mGeofencingClient;

    public void onCreate(Context context) throws GeofenceManagerException {
        try {
            mContext = context;
            mGeofenceList = new ArrayList<>();
            mGeofencePendingIntent = null;
            mGeofencingClient = LocationServices.getGeofencingClient(context);
        } catch (Exception e) {
            throw new GeofenceManagerException(e);
        }
    }

    public void populateGeofenceList(Location location) throws GeofenceManagerException {
        try {
            // Throws, wrapped, if onCreate has not run, because the list is still null.
            mGeofenceList.add(get150MeterGeofence(location));
            createGeofence();
        } catch (Exception e) {
            throw new GeofenceManagerException(e);
        }
    }

    /**
     * Radius is 150 m. Dwell fires after 60000 ms, which is 1 minute inside. The fence expires
     * after 43200000 ms, which is 12 hours. It reports enter, exit and dwell.
     */
    private Geofence get150MeterGeofence(Location location) {
        return new Geofence.Builder()
                // fixed request id, also used by removeGeofences
                .setRequestId("100XXXGEOID")
                .setCircularRegion(location.getLatitude(), location.getLongitude(), 150.0F)
                .setLoiteringDelay(60000)
                .setExpirationDuration(43200000)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }

    @SuppressWarnings("MissingPermission")
    private void createGeofence() throws GeofenceManagerException {
        try {
            int permissionState = ContextCompat.checkSelfPermission(mContext,
                    ACCESS_FINE_LOCATION);
            // Without fine-location permission nothing is added and onComplete never runs, so the
            // added flag stays false.
            if (permissionState == PackageManager.PERMISSION_GRANTED) {
                mGeofencingClient.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())
                        .addOnCompleteListener(this);
            }
        } catch (Exception e) {
            throw new GeofenceManagerException(e);
        }
    }

    private GeofencingRequest getGeofencingRequest() throws GeofenceManagerException {
        try {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            // INITIAL_TRIGGER_ENTER makes Play Services send an enter transition at once if the
            // device is already inside the region.
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
            builder.addGeofences(mGeofenceList);
            return builder.build();
        } catch (Exception e) {
            throw new GeofenceManagerException(e);
        }

    }

    private PendingIntent getGeofencePendingIntent() throws GeofenceManagerException {
        try {

            if (mGeofencePendingIntent != null) {
                return mGeofencePendingIntent;
            }
            // Transitions go to GeofenceTransitionsService. Request code 0 with
            // FLAG_UPDATE_CURRENT yields the same PendingIntent on every call.
            Intent intent = new Intent(mContext, GeofenceTransitionsService.class);
            return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        } catch (Exception e) {
            throw new GeofenceManagerException(e);
        }
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            GeofenceConstants.setGeofencesAdded(mContext, true);
        } else {
            // A failed add is not retried here; GeoSpark.geoRestart stops and restarts the service
            // instead.
            GeoSpark.geoRestart(mContext);
        }
    }

    /**
     * Removes by the fixed request id that get150MeterGeofence uses. The client is rebuilt from
     * the given context, so this works even if onCreate was never called. Without permission
     * nothing is removed. The Task returned by removeGeofences is not checked.
     */
    public void removeGeofences(Context context) throws GeofenceManagerException {
        try {
            if (ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mGeofencingClient = LocationServices.getGeofencingClient(context);
                List<String> mGeofenceIdList = new ArrayList<>();
                mGeofenceIdList.clear();
                mGeofenceIdList.add("100XXXGEOID");
                if (mGeofencingClient != null)
                    mGeofencingClient.removeGeofences(mGeofenceIdList);
                if (mGeofenceList != null)
                    mGeofenceList.clear();
            }
        } catch (Exception e) {
            throw new GeofenceManagerException(e);
        }
    }

    @Override
    public void startLocationService(Context context) throws GeofenceManagerException {
        try {
            context.startService(new Intent(context, LocationService.class));
        } catch (Exception e) {
            throw new GeofenceManagerException(e);
        }
    }

    /**
     * Removes the geofence before stopping the service. stopLocation below stops the service only
     * and leaves the geofence registered.
     */
    @Override
    public void stopLocationService(Context context) throws GeofenceManagerException {
        try {
            removeGeofences(context);
            context.stopService(new Intent(context, LocationService.class));
        } catch (Exception e) {
            throw new GeofenceManagerException(e);
        }
    }

    public void stopLocation(Context context) throws GeofenceManagerException {
        try {
            context.stopService(new Intent(context, LocationService.class));
        } catch (Exception e) {
            throw new GeofenceManagerException(e);
        }
    }

}
