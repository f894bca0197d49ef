package com.evdevel.hifi.services.locationupdate;

import android.app.IntentService;
import android.content.Intent;

// Placeholder so that the build compiles; its issue writes the service.
public class GeofenceTransitionsService extends IntentService {

    public GeofenceTransitionsService() {
        super("GeofenceTransitionsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
