/*
 * Syncs the user's public sent messages with the server. The "profileintent" action sends the
 * pending deletes and then refreshes page 1; "deletehomeintent" only sends the deletes. Each
 * AsyncTask is waited on with get, so the work stays in order on this worker thread. The refresh
 * merges through the TEMP table: it keeps the server rows that are not flagged for deletion, drops
 * the stored copies those rows replace, appends the remaining stored rows after them and writes
 * the result back. It then broadcasts the same action locally so screens can reload.
 */
package com.evdevel.hifi.services.settings;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.ProfilePublic;
import com.evdevel.hifi.persistence.ProfilePublicMessageDAO;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.util.HTTPClientHelper;
import com.evdevel.hifi.util.JSONHelper;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the user's public sent messages (PROFILEPUBLIC/RECEIVERPUBLIC) in step with the server:
 * refreshes page 1 and sends the deletes marked in the table. Requests run one at a time on the
 * IntentService worker thread.
 */
public class ProfilePublicService extends IntentService {

    public ProfilePublicService() {
        super("PROFILEPUBLICERVICES");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action do nothing.
        if (intent != null) {
            if (intent.getAction().equals("android.intent.action.profileintent")) {
                // Pending deletes go first, so the refresh does not bring their messages back.
                updateDelete();
                updateProfile();
            } else if (intent.getAction().equals("android.intent.action.deletehomeintent")) {
                updateDelete();
            }
        }
    }

    /**
     * Fetches page 1 and merges it as ProfileMyPublicActivity's refresh does: fresh rows first,
     * then the stored rows they do not repeat. Rows still flagged for deletion are kept as they
     * are. Observers are notified only when rows were parsed.
     */
    private void updateProfile() {
        try {
            // get blocks this worker thread until the request finishes, and the task returns null
            // on failure.
            String jsonData = new ProfileAsyncTask().execute().get();
            List<ProfilePublic> newList = ProfilePublic.jsonToList(getApplicationContext(), jsonData, null);
            // An empty list, whether from a failed request or a page with no messages, leaves both
            // tables untouched and sends no broadcast.
            if (newList.size() > 0) {
                ProfilePublicMessageDAO profilePublicMessageDAO = new ProfilePublicMessageDAO(getApplicationContext());
                // A flagged row whose delete has not reached the server yet is not replaced by the
                // server's copy, so the delete is sent again on the next run.
                List<String> deleteList = profilePublicMessageDAO.getDeleteMessageList();
                // The temp table is cleared before the merge so that rows left by an interrupted
                // run do not mix in.
                profilePublicMessageDAO.clearTempTable();
                for (ProfilePublic profile : newList) {
                    if (!deleteList.contains(profile.getmPostID())) {
                        profilePublicMessageDAO.createProfileTemp(profile);
                    }
                }
                // When checkPostID gives back the same id, the stored copy is deleted so the fresh
                // row takes its place. Example: server rows A and B with stored rows A and C leave
                // temp as A, B and the main table as C alone.
                for (ProfilePublic profile : profilePublicMessageDAO.getProfileTempList()) {
                    if (profile.getmPostID().equals(profilePublicMessageDAO.checkPostID(profile.getmPostID()))) {
                        profilePublicMessageDAO.deleteMessage(profile.getmPostID());
                    }
                }
                // Each remaining stored row is moved behind the fresh ones, so in the example temp
                // becomes A, B, C and the main table empties.
                for (ProfilePublic profile : profilePublicMessageDAO.getProfileList()) {
                    profilePublicMessageDAO.createProfileTemp(profile);
                    profilePublicMessageDAO.deleteMessage(profile.getmPostID());
                }
                // Writes temp back into the main table in merged order, then clears temp for the
                // next run.
                profilePublicMessageDAO.createProfile(profilePublicMessageDAO.getProfileTempList());
                profilePublicMessageDAO.clearTempTable();
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("android.intent.action.profileintent"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateDelete() {
        try {
            // Blocks until every delete request has been tried, so a refresh that follows sees the
            // updated flags.
            new DeleteMessageAsyncTask().execute().get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class ProfileAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String namePairResponse = null;
            try {
                List<NameValuePair> nvps = new ArrayList<>();
                nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(getApplicationContext(), "DIGITSID")));
                // Only the first page of public messages is fetched; later pages are not merged
                // here.
                nvps.add(new BasicNameValuePair("page", "1"));
                nvps.add(new BasicNameValuePair("filter", "public"));
                namePairResponse = HTTPClientHelper.getNamePairResponse(Constants.PROFILE_LINK, nvps);
            } catch (Exception e) {
            }
            return namePairResponse;
        }
    }

    /**
     * Sends each post marked DELETE. The local row is removed only after the server confirms, so
     * an unconfirmed one is sent again on the next run.
     */
    private class DeleteMessageAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            ProfilePublicMessageDAO profilePublicMessageDAO = new ProfilePublicMessageDAO(getApplicationContext());
            try {
                // If a request throws, the loop ends there, and the remaining posts keep their
                // flag until the next run.
                for (String postID : profilePublicMessageDAO.getDeleteMessageList()) {
                    List<NameValuePair> nvps = new ArrayList<>();
                    nvps.add(new BasicNameValuePair("hifi_id", postID));
                    nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(getApplicationContext(), "DIGITSID")));
                    // The local row is removed only on a true success flag from the server's
                    // reply.
                    if (JSONHelper.convertJSONToBoolean(HTTPClientHelper.getNamePairResponse(Constants.PROFILE_DELETEHIFI_LINK, nvps))) {
                        profilePublicMessageDAO.deleteMessage(postID);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The return value is unused; the caller only waits for the task to finish.
            return null;
        }
    }
}
