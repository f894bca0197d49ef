/*
 * Fetches page 1 of the current user's activity from the server whenever the service is started,
 * whatever the intent's action. The raw JSON is rebroadcast in-process under the activity action
 * in the "JSON" extra. The request runs in an AsyncTask whose get() blocks the worker thread until
 * a response or null returns, and a null result sends no broadcast.
 */
package com.evdevel.hifi.services.home;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.util.HTTPClientHelper;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class UserActivityService extends IntentService {

    public UserActivityService() {
        // The name passed to super names the IntentService's worker thread.
        super("ACTIVITERVICES");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            //  Call AsyncTask to get User Activity Details from Server.
            String jsonData = getUsrDetails();
            if(jsonData != null)
            {
                //  Broadcast the User Activity Details
                Intent intentUpdate = new Intent();
                intentUpdate.setAction("android.intent.action.activityintent");
                intentUpdate.putExtra("JSON",jsonData);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentUpdate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Get User Activity from Server
    private String getUsrDetails() throws ExecutionException, InterruptedException {
        CheckingBackgroundAsyncTask checkingBackgroundAsyncTask = new CheckingBackgroundAsyncTask();
        // execute() uses AsyncTask's default serial executor, and get() blocks until the request
        // ends. ExecutionException or InterruptedException reaches the catch in onHandleIntent.
        return checkingBackgroundAsyncTask.execute().get();
    }

    private class CheckingBackgroundAsyncTask extends AsyncTask<String,Void,String>
    {
        @Override
        protected String doInBackground(String... params) {
            String namePairResponse = null;
            // Exceptions here are swallowed and leave null, so the caller skips the broadcast.
            try {
                List<NameValuePair> nvps = new ArrayList<>();
                String digits_id = SharedPreferenceHelper.getStringText(getApplicationContext(),"DIGITSID");
                nvps.add(new BasicNameValuePair("digits_id",digits_id));
                nvps.add(new BasicNameValuePair("page","1"));
                namePairResponse = HTTPClientHelper.getNamePairResponse(Constants.ACTIVITY_NEW_LINK, nvps);
            }catch (Exception e)
            {

            }
            return namePairResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
