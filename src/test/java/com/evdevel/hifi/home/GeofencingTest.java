/*
 * A test of the geofence cycle, driven through the Host helpers. Ann's fix is reported to the
 * backend and a fence is registered. Sending the app's PendingIntent for
 * GeofenceTransitionsService then plays the geofencing service: an exit event clears the
 * fences-added flag, and a new fix reports and fences again. An error event ends up in the log
 * under the GeofenceTransitions tag. runStartedServices must follow each send, because the
 * services the app starts run only when it is called.
 */
package com.evdevel.hifi.home;

import static com.evdevel.hifi.home.Host.app;
import static com.evdevel.hifi.home.Host.launch;
import static com.evdevel.hifi.home.Host.runStartedServices;
import static com.evdevel.hifi.home.Host.setLocation;
import static com.evdevel.hifi.home.Host.signIn;
import static com.evdevel.hifi.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;

import com.evdevel.hifi.BackendRule;
import com.evdevel.hifi.R;
import com.evdevel.hifi.backend.Backend;
import com.evdevel.hifi.model.GeofenceConstants;
import com.evdevel.hifi.services.locationupdate.GeofenceTransitionsService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * A single test walks the whole cycle in order, since each step needs the state the one before
 * left.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Test
    public void locationIsFencedAndReportedAndLeavingTheFenceTracksAgain() throws Exception {
        signIn(backend, "d1", "ann");
        // The permission is granted before launch, so the app can ask for fixes from the start.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        // The services started during launch run before the first fix arrives.
        runStartedServices();
        setLocation(40.7131, -74.0052);
        Backend.User ann = backend.backend().getUsers().get("d1");
        // The wait ends only when the backend holds the fix's latitude as the string "40.7131" and
        // the app has set its fences-added flag.
        waitFor(() -> "40.7131".equals(ann.lat) && GeofenceConstants.getGeofencesAdded(app()));
        assertEquals("-74.0052", ann.lng);

        // the geofencing service fires the app's PendingIntent on leaving the fence
        PendingIntent fence = PendingIntent.getService(app(), 0, new Intent(app(), GeofenceTransitionsService.class), PendingIntent.FLAG_NO_CREATE);
        // FLAG_NO_CREATE returns null unless the app already created a PendingIntent with the same
        // request code 0 and the same target, so a non-null result shows the fence was registered.
        assertNotNull(fence);
        // The extras in the fill-in intent are merged into the app's intent, so the service sees
        // an exit transition.
        fence.send(app(), 0, new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT));
        runStartedServices();
        assertFalse(GeofenceConstants.getGeofencesAdded(app()));
        // The second fix lies about 2 km from the first; the wait needs the new latitude on the
        // backend and the flag set again.
        setLocation(40.7306, -73.9866);
        waitFor(() -> "40.7306".equals(ann.lat) && GeofenceConstants.getGeofencesAdded(app()));

        // An error code instead of a transition must be logged as the geofence_not_available text.
        fence.send(app(), 0, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        runStartedServices();
        String error = app().getString(R.string.geofence_not_available);
        assertTrue(ShadowLog.getLogsForTag("GeofenceTransitions").stream().anyMatch(log -> log.msg.equals(error)));
    }
}
