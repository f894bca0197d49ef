/*
 * Fetches nearby home locations for the coordinates passed in the "LAT" and "LNG" extras and
 * broadcasts the server's JSON inside the app. onHandleIntent runs a background task that posts
 * the coordinates, with the stored "DIGITSID" value, to Constants.HOME_MAP_LINK. It then waits for
 * the response and reduces it to a status through JSONHelper. Only a true status sends a local
 * broadcast.
 */
package com.evdevel.hifi.services.home;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.util.HTTPClientHelper;
import com.evdevel.hifi.util.JSONHelper;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class HomeMarkerService extends IntentService {

    public HomeMarkerService() {
        // IntentService uses this name for its worker thread.
        super("HOMEMAPSERVICES");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {

            String jsonData = getHomeLocations(intent);

            // Any exception thrown by the request or this conversion is caught below, so nothing
            // is broadcast.
            boolean status = JSONHelper.convertJSONToBoolean(jsonData);

            if(status){

                //On a positive status "true", we update the Map View. Act on the received JSON
                Intent intentUpdate = new Intent();
                intentUpdate.setAction("android.intent.action.mapintent");
                // Receivers of this action get the whole response body, not only the status.
                intentUpdate.putExtra("JSON",jsonData);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentUpdate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Start AsynchTask to retrieve home locations. It is in synch
    private String getHomeLocations(Intent intent) throws ExecutionException, InterruptedException {

        // get() waits for the task's result, so onHandleIntent goes on only after the request
        // ends; absent extras are sent as null.
        return new GetHomeLocationsAsyncTask().execute(
                new String[]{intent.getStringExtra("LAT"),intent.getStringExtra("LNG")}).get();
    }


    //Async Task to Nearby Homes
    private class GetHomeLocationsAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = null;

            try {
                   List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                   nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(getApplicationContext(),"DIGITSID")));
                   // params[0] is latitude and params[1] longitude, matching the array order in
                   // getHomeLocations.
                   nvps.add(new BasicNameValuePair("lat", params[0]));//Lat
                   nvps.add(new BasicNameValuePair("lng", params[1]));//Lng

                   result = HTTPClientHelper.getNamePairResponse(Constants.HOME_MAP_LINK,nvps);
               } catch (Exception ex) {
                   // A failed request yields null rather than an exception.
                   result = null;
               }
               return result;
        }

        @Override
        protected void onPostExecute(String result) {
        // The result is read through get(), so nothing more happens here.
        super.onPostExecute(result);
        }
    }




}
