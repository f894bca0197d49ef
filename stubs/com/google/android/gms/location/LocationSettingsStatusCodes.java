// Stand-in for Google Play services (com.google.android.gms.location.LocationSettingsStatusCodes): the
// status codes of a location settings check (the real values).
package com.google.android.gms.location;

/**
 * The real class also defines SETTINGS_CHANGE_UNAVAILABLE, which this stub never reports.
 */
public final class LocationSettingsStatusCodes {

    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
}
