/*
 * Fetches this install's push token for the sender id in the app's resources and stores it under
 * "GCMTOKEN". The work runs once per start, on the IntentService worker thread.
 */
package com.evdevel.hifi.services.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.evdevel.hifi.R;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Gets the push token for the app's sender and stores it under "GCMTOKEN", which the sign-in and
 * the settings forms send to the server.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on the network, which is allowed here because onHandleIntent runs
            // off the main thread.
            String token = instanceID.getToken(getString(R.string.gcm_sender_id), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            // On an IOException this line is skipped, so any token stored earlier stays in place.
            SharedPreferenceHelper.setStringText(this, "GCMTOKEN", token);
        } catch (IOException e) {
            //do nothing
        }
    }
}
