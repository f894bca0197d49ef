/*
 * Logs the user out by clearing notifications, saved preference data, the local database and
 * cached files, then asking nine app services to stop. Data is cleared before the services are
 * stopped.
 */
package com.evdevel.hifi.util;

import android.content.Context;
import android.content.Intent;

import com.evdevel.hifi.persistence.ClearDB;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.services.gcm.RegistrationIntentService;
import com.evdevel.hifi.services.home.HomeMarkerService;
import com.evdevel.hifi.services.home.HomeService;
import com.evdevel.hifi.services.home.UserActivityService;
import com.evdevel.hifi.services.locationupdate.GeofenceTransitionsService;
import com.evdevel.hifi.services.locationupdate.LocationService;
import com.evdevel.hifi.services.settings.ProfilePublicService;
import com.evdevel.hifi.services.settings.ProfileService;
import com.evdevel.hifi.services.settings.SettingsService;

public class Logout {
    /**
     * Every step runs in order on the calling thread with no exception handling, so an exception
     * from any clearing step skips the remaining steps and all of the service stops below.
     */
    public static void clear(Context context) {
        NotificationHelper.clearNotification(context);
        SharedPreferenceHelper.clearHoloInfo(context);
        ClearDB clearDB = new ClearDB(context);
        clearDB.clear();
        ClearCacheHelper.deleteCacheLogout(context);

        //Stop services
        context.stopService(new Intent(context, RegistrationIntentService.class));
        // stopService only reports whether a running service was stopped; the result is ignored
        // here, so calling it for a service that is not running does nothing.
        context.stopService(new Intent(context, HomeMarkerService.class));
        context.stopService(new Intent(context, HomeService.class));
        context.stopService(new Intent(context, UserActivityService.class));
        context.stopService(new Intent(context, GeofenceTransitionsService.class));
        context.stopService(new Intent(context, LocationService.class));
        context.stopService(new Intent(context, ProfileService.class));
        context.stopService(new Intent(context, ProfilePublicService.class));
        context.stopService(new Intent(context, SettingsService.class));
    }

}
