package com.evdevel.hifi.services.settings;

import android.app.IntentService;
import android.content.Intent;

// Placeholder so that the build compiles; its issue writes the service.
public class ProfilePublicService extends IntentService {

    public ProfilePublicService() {
        super("ProfilePublicService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
