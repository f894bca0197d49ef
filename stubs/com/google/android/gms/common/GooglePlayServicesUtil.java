// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesUtil): whether the
// Play services host program is present. Here its stand-ins are compiled into the app, so it is.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        // Every code but SUCCESS counts as recoverable here; the real method accepts only a few,
        // such as SERVICE_MISSING.
        return errorCode != ConnectionResult.SUCCESS;
    }

    /** There is no Play services app to install or update here, so there is nothing to offer. */
    public static void showErrorNotification(int errorCode, Context context) {
    }
}
