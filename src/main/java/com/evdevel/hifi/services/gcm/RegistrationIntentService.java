package com.evdevel.hifi.services.gcm;

import android.app.IntentService;
import android.content.Intent;

// Placeholder so that the build compiles; its issue writes the service.
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
