/*
 * Runs one tracking cycle. onStartCommand builds and connects the client, and onConnected asks for
 * high-accuracy updates if fine location is granted. The first fix in onLocationChanged cancels
 * the updates, rebuilds the geofence around that point and posts the coordinates to the server.
 * The post's onPostExecute then stops the service, and onDestroy cancels any updates still
 * requested and disconnects the client.
 */
package com.evdevel.hifi.services.locationupdate;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.evdevel.hifi.geofence.GeofenceManager;
import com.evdevel.hifi.geofence.GeofenceManagerException;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.GeofenceConstants;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.util.HTTPClientHelper;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Started by GeoSpark. Takes one location fix, puts a geofence around it and tells the server
 * where the user is, then stops. Leaving the fence (GeofenceTransitionsService) starts it again.
 */
public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks, LocationListener {

    /**
     * Built only once per service instance, so a second start while the service is alive does not
     * reconnect or request again.
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();
        }
        // If the system kills the service, it is not recreated; the next cycle needs a new
        // explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(GeofenceConstants.INTERVAL);
        locationRequest.setFastestInterval(GeofenceConstants.FASTINTERVAL);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Without the grant no request is made, so onLocationChanged never runs and the service
        // does not stop itself.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates are cancelled first so that this single fix drives the whole cycle.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        try {
            GeofenceManager geofenceManager = GeofenceConstants.getInstance();
            // A GeofenceManagerException is only printed, and the location is still sent to the
            // server below.
            geofenceManager.onCreate(this);
            geofenceManager.populateGeofenceList(location);
        } catch (GeofenceManagerException e) {
            e.printStackTrace();
        }
        // Coordinates go as strings, for example 48.137 and 11.575, which the task sends as the
        // "lat" and "lng" fields.
        new UpdateLocationAsyncTask().execute(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGoogleApiClient != null) {
            // Cancelling again covers a service destroyed before its first fix arrived.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class UpdateLocationAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String serverResponse = null;
            try {
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                // DIGITSID is read from preferences at send time and is null when no user is
                // stored.
                nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(getApplicationContext(), "DIGITSID")));
                nvps.add(new BasicNameValuePair("lat", strings[0]));
                nvps.add(new BasicNameValuePair("lng", strings[1]));
                serverResponse = HTTPClientHelper.getNamePairResponse(Constants.UPDATE_USERLOCATION_LINK, nvps);
            } catch (Exception e) {

            }
            return serverResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The service stops once the request finishes, whether it succeeded or not; the reply
            // is not read.
            stopSelf();
        }
    }
}
