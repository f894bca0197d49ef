package com.evdevel.hifi.services.locationupdate;

import android.app.IntentService;
import android.content.Intent;

// Placeholder so that the build compiles; its issue writes the service.
public class LocationService extends IntentService {

    public LocationService() {
        super("LocationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
