/*
 * Two yes-or-no checks an activity makes before it uses location: whether Google Play services can
 * be used, and whether fine location permission is granted.
 */
package com.evdevel.hifi.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class PermissionHelper {

    public static boolean checkPlayServices(Activity activity) {
        // Any other status, such as missing, out of date or disabled, gives false.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    public static boolean checkPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
}
