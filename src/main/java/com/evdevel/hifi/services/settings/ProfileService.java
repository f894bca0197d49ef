package com.evdevel.hifi.services.settings;

import android.app.IntentService;
import android.content.Intent;

// Placeholder so that the build compiles; its issue writes the service.
public class ProfileService extends IntentService {

    public ProfileService() {
        super("ProfileService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
