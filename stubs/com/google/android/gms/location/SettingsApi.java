// Stand-in for Google Play services (com.google.android.gms.location.SettingsApi): checks whether the
// device's location settings serve the requests, from whether Android's provider for each is enabled.
// When one is off, the resolution is Android's location settings screen.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        for (LocationRequest r : request.requests) {
            if (!manager.isProviderEnabled(r.provider())) {
                // Android's settings screen gives back no RESULT_OK even when a provider is turned
                // on; the real dialog returns RESULT_OK on consent.
                return new PendingResult<>(new LocationSettingsResult(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))));
            }
        }
        return new PendingResult<>(new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SUCCESS, null)));
    }
}
