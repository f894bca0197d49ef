/*
 * Handles settings requests on the IntentService worker thread, where each incoming intent action
 * selects one private handler. Some handlers start a network task and return at once. Others wait
 * on the task with get() and then store the server's JSON locally, in SharedPreferenceHelper keys
 * or in the PhoneContactsDAO and ServerSettingsDAO tables. Listeners learn of updates through
 * local broadcasts that reuse the request's action string. Most requests send the stored
 * "DIGITSID" preference as digits_id, and getUserDetails is the handler that writes that key from
 * the server's digits_id field.
 */
package com.evdevel.hifi.services.settings;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.Contact;
import com.evdevel.hifi.model.ProfileSettings;
import com.evdevel.hifi.persistence.PhoneContactsDAO;
import com.evdevel.hifi.persistence.ServerSettingsDAO;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.util.HTTPClientHelper;
import com.evdevel.hifi.util.JSONHelper;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Intents are queued and handled one at a time on a single worker thread, so a handler that blocks
 * on an AsyncTask's get() delays every later intent until its request finishes.
 */
public class SettingsService extends IntentService {

    public SettingsService() {
        // IntentService uses this string as the name of its worker thread.
        super("SettingIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Actions are compared by exact string match. An action that matches none of the branches
        // is silently ignored.
        if (intent.getAction().equals("android.intent.action.settingsackintent")) {
            String postID = intent.getStringExtra("POSTID");
            ackUpload(postID);
        } else if (intent.getAction().equals("android.intent.action.settingsversionintent")) {
            // The USERID extra is sent to the server as hf_user_id, not as digits_id.
            String data = intent.getStringExtra("USERID");
            getUserDetails(data);
        } else if (intent.getAction().equals("android.intent.action.settingssubsribeintent")) {
            // STOREID and FOLLOWED are passed through unchanged as the store_id and status request
            // parameters.
            String data = intent.getStringExtra("STOREID");
            String status = intent.getStringExtra("FOLLOWED");
            subscribeStore(data, status);
        } else if (intent.getAction().equals("android.intent.action.settingssyncintent")) {
            syncContacts();
        } else if (intent.getAction().equals("android.intent.action.settingsinterestintent")) {
            interestDetails(intent);
        } else if (intent.getAction().equals("android.intent.action.settingsintent")) {
            serverSettings();
        }else if (intent.getAction().equals("android.intent.action.settingsaddressintent")) {
            getAddress(intent);
        } else if (intent.getAction().equals("android.intent.action.settingslogoutintent")) {
            logout();
        }
    }

    //ACKNOWLEDGE A NOTIFICATION WITH THE SERVER

    private void ackUpload(String postID) {
        // The task is started without waiting, so the service does not see the server's reply and
        // the reply is discarded.
        new AcknowledgeAsyncTask().execute(postID);
    }


    private void interestDetails(Intent intent) {
        String subscribeID = intent.getStringExtra("SUBCRIBEID");
        String status = intent.getStringExtra("STATUS");
        try {
            // SUBCRIBEID goes to the server as interest_id and STATUS as status. This catch only
            // covers starting the task, because failures inside doInBackground are swallowed
            // there.
            new InterestDetailsAsyncTask().execute(subscribeID, status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void subscribeStore(String data, String status) {
        try {
            // get() blocks this worker thread until the request completes, which keeps
            // subscriptions in order with later intents. The response is discarded.
            new SubscribeStoreAsyncTask().execute(data, status).get();
        } catch (InterruptedException e) {
            e.printStackTrace();

        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    //SYNCHING GLOBAL CONTACT

    private void syncContacts() {
        String JResponse = "";
        JSONObject JHIFIObject;
        JSONArray JHIFIArray;
        JSONObject JContactObject;
        try {
            // LoadingContactsTask returns null, without making any request, when no new phone
            // contacts are stored or the request throws.
            JResponse = new LoadingContactsTask().execute().get();
            boolean isData = JSONHelper.convertJSONToBoolean(JResponse);
            if (isData) {
                JHIFIObject = new JSONObject(JResponse);
                JHIFIArray = JHIFIObject.getJSONArray("data");
                int length = JHIFIArray.length();
                // An empty data array leaves the stored contacts untouched. Only a non-empty array
                // clears the table and replaces its contents.
                if (length != 0) {
                    PhoneContactsDAO phoneContactsDAO = new PhoneContactsDAO(getApplicationContext());
                    phoneContactsDAO.clearContact();
                    for (int i = 0; i < length; i++) {
                        JContactObject = JHIFIArray.getJSONObject(i);
                        // Every contact from the server is stored with the fixed status "JOINED".
                        // A missing field makes getString throw, ending the loop in the outer
                        // catch with only the contacts before it inserted.
                        phoneContactsDAO.insertContacts(new Contact(JContactObject.getString("version"), JContactObject.getString("name"), JContactObject.getString("userid"),
                                JContactObject.getString("phone"), JContactObject.getString("avatar"), JContactObject.getString("digits_id"), "JOINED"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //SYNCHING APP SETTINGS DETAILS

    private void serverSettings() {

        String JResponse = "";
        try {
            // Waits for the GET request; a null response means the request threw.
            JResponse = new ServerSettingsAsyncTask().execute().get();
            if (JResponse != null) {
                ServerSettingsDAO serverSettingsDAO = new ServerSettingsDAO(getApplicationContext());
                List<ProfileSettings> information = ProfileSettings.jsonToList(JResponse);
                ProfileSettings profileSettings;
                // An empty settings list keeps the previous rows and sends no broadcast.
                if (information.size() > 0) {
                    serverSettingsDAO.clearSettings();
                    for (int i = 0; i < information.size(); i++) {
                        profileSettings = information.get(i);
                        serverSettingsDAO.createSettings(profileSettings);
                    }
                    // The broadcast is sent only after every row is written, so receivers that
                    // read ServerSettingsDAO see the full new set.
                    sendBroadcast();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    //FETCH THE USER PROFILE

    private void getUserDetails(String hfUserId) {
        String serverJSONResponse = "";
        JSONObject JHIFIObject;
        JSONObject JDataObject;
        try {
            serverJSONResponse = new VerifyUserBackgroundAsyncTask().execute(hfUserId).get();
            // Null here means the request threw inside the task.
            if (serverJSONResponse != null) {
                boolean isJSONData = JSONHelper.convertJSONToBoolean(serverJSONResponse);
                if (isJSONData) {
                    JHIFIObject = new JSONObject(serverJSONResponse);
                    JDataObject = JHIFIObject.getJSONObject("data");
                    // Each server field is copied to its own preference key in order. A missing
                    // field throws, which leaves the earlier keys written, skips the rest and
                    // sends no broadcast.
                    SharedPreferenceHelper.setStringText(getApplicationContext(), "USERNAME", JDataObject.getString("username"));
                    SharedPreferenceHelper.setStringText(getApplicationContext(), "NAME", JDataObject.getString("name"));
                    SharedPreferenceHelper.setStringText(getApplicationContext(), "EMAILVERIFIED", JDataObject.getString("email_verified"));
                    SharedPreferenceHelper.setStringText(getApplicationContext(), "USERID", JDataObject.getString("userid"));
                    SharedPreferenceHelper.setStringText(getApplicationContext(), "AVATAR", JDataObject.getString("avatar"));
                    SharedPreferenceHelper.setStringText(getApplicationContext(), "VERSION", JDataObject.getString("version"));
                    SharedPreferenceHelper.setStringText(getApplicationContext(), "DIGITSID", JDataObject.getString("digits_id"));
                    SharedPreferenceHelper.setStringText(getApplicationContext(), "EMAIL", JDataObject.getString("email"));
                    SharedPreferenceHelper.setStringText(getApplicationContext(), "PHONENUMBER", JDataObject.getString("phone"));
                    SharedPreferenceHelper.setStringText(getApplicationContext(), "PUBLICUPVOTE", JDataObject.getString("public_upvote_count"));
                    SharedPreferenceHelper.setStringText(getApplicationContext(), "MYMESSAGES", JDataObject.getString("private_msg_count"));
                    SharedPreferenceHelper.setStringText(getApplicationContext(), "PUBLICMESSAGE", JDataObject.getString("public_msg_count"));
                    SharedPreferenceHelper.setStringText(getApplicationContext(), "MYFRIENDS", JDataObject.getString("friends_count"));
                    // Reaching this line means all 13 keys were saved, so receivers of this action
                    // can read the complete profile.
                    Intent intentUpdate = new Intent();
                    intentUpdate.setAction("android.intent.action.settingsversionintent");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentUpdate);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    private void uploadLocation() {
    }

    //CONVERT LAT,LONG TO ADDRESS

    private void getAddress(Intent intent) {
        try {
            String lat = intent.getStringExtra("LAT");
            String lng = intent.getStringExtra("LNG");
            // Double.valueOf throws on a null or non-numeric extra, for example a missing LNG. The
            // catch then skips the broadcast entirely, so receivers get nothing. A value such as
            // "12.5" parses normally.
            String strAddress = getCompleteAddressString(Double.valueOf(lat), Double.valueOf(lng));
            Intent intentUpdate = new Intent();
            intentUpdate.setAction("android.intent.action.settingsaddressintent");
            // ADDRESSRECEIVER carries null when the geocoder finds no address or fails.
            intentUpdate.putExtra("ADDRESSRECEIVER", strAddress);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentUpdate);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //USER LOGOUT

    private void logout() {

        try {
            // Local logout info is cleared only when JSONHelper judges the server's response to
            // carry data. Otherwise the stored login stays as it was.
            String serverResponse = new LogoutAsyncTask().execute().get();
            boolean isData = JSONHelper.convertJSONToBoolean(serverResponse);
            if (isData) {
                SharedPreferenceHelper.clearLogoutInfo(getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Returns one comma-joined address string for the coordinates. It returns null when there is
     * no match, the address has no lines, or the lookup throws.
     */
    private String getCompleteAddressString(double LATITUDE, double LONGITUDE) {
        String strAdd = null;
        // The default locale sets the language of the returned address lines.
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // maxResults of 1 asks the geocoder for at most one address.
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);

            if (addresses != null && addresses.size() != 0) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                // getMaxAddressLineIndex() is the index of the last line, so it is included
                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    // For lines "1 Main St" and "Springfield" this builds "1 Main St, Springfield,
                    // ". When getMaxAddressLineIndex is -1 the loop does not run, the builder
                    // stays empty and strAdd remains null.
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append(", ");
                }
                if (strReturnedAddress.length() != 0) {
                    // Drops the trailing ", " that the loop appends after the last line.
                    strAdd = strReturnedAddress.substring(0, strReturnedAddress.length() - 2);
                }
            } else {
                strAdd = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            strAdd = null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            strAdd = null;
        } catch (Exception e) {
            e.printStackTrace();
            strAdd = null;
        }
        return strAdd;
    }


    /**********************
     * BROADCAST MESSAGES
     ******************************/

    private void sendBroadcast() {
        // The broadcast carries no extras, so receivers must reload the settings themselves from
        // ServerSettingsDAO.
        Intent intentUpdate = new Intent();
        intentUpdate.setAction("android.intent.action.settingsintent");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentUpdate);
    }

    /*********************
     * ASYNC TASKS
     ****************************/

    private class LogoutAsyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // Stays null if anything in the request throws, and callers treat that null as no
            // response.
            String serverResponse = null;
            try {
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                // The identifier comes from getLogoutString rather than getStringText, which the
                // other tasks use. The status value "3" is always sent unchanged.
                nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getLogoutString(getApplicationContext(), "DIGITSID")));
                nvps.add(new BasicNameValuePair("status", "3"));
                serverResponse = HTTPClientHelper.getNamePairResponse(Constants.SETTINGS_LOGOUT, nvps);
            } catch (Exception e) {

            }
            return serverResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }
    }

    /**
     * Expects strings[0] as the interest id and strings[1] as the status. Any server response or
     * exception is dropped.
     */
    private class InterestDetailsAsyncTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            try {
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(getApplicationContext(), "DIGITSID")));
                nvps.add(new BasicNameValuePair("interest_id", strings[0]));
                nvps.add(new BasicNameValuePair("status", strings[1]));
                HTTPClientHelper.getNamePairResponse(Constants.SETTINGS_INTEREST_LINK, nvps);

            } catch (Exception exception) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

        }
    }

    /**
     * Sends a GET with no parameters, so any arguments passed to execute are ignored.
     */
    private class ServerSettingsAsyncTask extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... strings) {
            String serverResponse = null;
            try {
                serverResponse = HTTPClientHelper.getGetResponse(Constants.SETTINGS_APP_SETTINGS);
            } catch (Exception e) {

            }
            return serverResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }
    }

    private class LoadingContactsTask extends AsyncTask<String, Void, String> {

        /**
         * Both fields are created when the task object is constructed in syncContacts, before
         * execute runs.
         */
        PhoneContactsDAO mPhoneContactsDAO = new PhoneContactsDAO(getApplicationContext());
        Contact contact = new Contact();

        @Override
        protected String doInBackground(String... strings) {
            String serverResponse = null;
            // The placeholder Contact is replaced by whatever readContacts returns, which may be
            // null.
            contact = mPhoneContactsDAO.readContacts();
            try {
                // The request is made only when readContacts returns a Contact whose new-contact
                // list is larger than Constants.ITEM_ZERO. Otherwise null is returned with no
                // request sent.
                if (contact != null && contact.getmNewContactList().size() > Constants.ITEM_ZERO) {
                    // All phone numbers travel in a single contact parameter, as the one string
                    // that getmPhoneNumber returns.
                    String phonenumbers = contact.getmPhoneNumber();
                    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                    nvps.add(new BasicNameValuePair("contact", phonenumbers));
                    nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(getApplicationContext(), "DIGITSID")));
                    serverResponse = HTTPClientHelper.getNamePairResponse(Constants.CONTACT_SYNC_LINK, nvps);
                }

            } catch (Exception e) {

            }
            return serverResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }
    }

    /**
     * Expects strings[0] as the store id and strings[1] as the follow status, both forwarded
     * unchanged.
     */
    private class SubscribeStoreAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String serverResponse = null;
            try {
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(getApplicationContext(), "DIGITSID")));
                nvps.add(new BasicNameValuePair("store_id", strings[0]));
                nvps.add(new BasicNameValuePair("status", strings[1]));
                serverResponse = HTTPClientHelper.getNamePairResponse(Constants.SUBSCRIBE_STORE_LINK, nvps);
            } catch (Exception e) {

            }
            return serverResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }
    }


    /**
     * Identifies the user only by hf_user_id. The digits_id that the other requests send is one of
     * the fields stored from this task's response.
     */
    private class VerifyUserBackgroundAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String serverJSONResponse = null;
            try {
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("hf_user_id", strings[0]));
                serverJSONResponse = HTTPClientHelper.getNamePairResponse(Constants.USERVERSION_LINK, nvps);
            } catch (Exception e) {

            }
            return serverJSONResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }
    }

    /**
     * Unlike the other tasks, this one prints its exception. It has no onPostExecute override.
     */
    private class AcknowledgeAsyncTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            try{
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("digits_id",SharedPreferenceHelper.getStringText(getApplicationContext(),"DIGITSID")));
                nvps.add(new BasicNameValuePair("post_id",strings[0]));
                // The server's reply is not read, so a failed acknowledgement goes unnoticed.
                HTTPClientHelper.getNamePairResponse(Constants.ACKNOWLEDGE,nvps);
            }catch (Exception exception){
                exception.printStackTrace();
            }
            return null;
        }
    }
}
