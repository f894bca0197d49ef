/*
 * Helpers that play the device, its user and Android around the app under Robolectric. They seed a
 * signed-in user in the preferences through the backend rule, launch the manifest's launcher
 * activity, feed GPS fixes, reach the map and its markers, and drive the activities and services
 * the app started. Almost every step ends by draining the main looper through idle, so work the
 * app posted has run before a test asserts. signIn depends on signUp, and map expects an activity
 * that holds the map fragment.
 */
package com.evdevel.hifi.home;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.evdevel.hifi.BackendRule;
import com.evdevel.hifi.R;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** What the tests do as the host: the device, its user and Android around the app. */
final class Host {

    /**
     * Robolectric's application for the current test; every helper goes through it, so preferences
     * and system services are those of the app under test.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs the user up at the backend stand-in and returns the userid. */
    static String signUp(BackendRule backend, String digitsId, String phone, String username) throws Exception {
        // Posts create_user/ with an empty email and reads data.userid from the JSON reply; a
        // reply without those keys throws JSONException, which fails the test.
        return new JSONObject(backend.post("create_user/", "digits_id", digitsId, "phone", phone, "name", username,
                "username", username, "email", "")).getJSONObject("data").getString("userid");
    }

    /** A signed-in user as sign-in leaves the preferences, with the GPS on. */
    static void signIn(BackendRule backend, String digitsId, String username) throws Exception {
        // Uses a fixed phone number, and only USERID, DIGITSID and USERNAME are written, so any
        // other key a screen reads stays unset.
        SharedPreferenceHelper.setStringText(app(), "USERID", signUp(backend, digitsId, "+15550100", username));
        SharedPreferenceHelper.setStringText(app(), "DIGITSID", digitsId);
        SharedPreferenceHelper.setStringText(app(), "USERNAME", username);
        // Turns the GPS provider on in the shadow LocationManager, so the app sees GPS as enabled.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Starts the launcher activity named in the manifest. */
    @SuppressWarnings("unchecked")
    static Activity launch() throws Exception {
        // The package manager resolves the activity carrying the launcher filter in the manifest;
        // null means there is none, which assertNotNull reports.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull(intent);
        // Loads the class by name and runs create, start and resume through setup with that same
        // intent, so the activity gets what a launcher tap would send.
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().get();
        // Drains work the activity posted while starting, before the caller inspects it.
        idle();
        return activity;
    }

    /** The device's location provider reports a fix. */
    static void setLocation(double lat, double lng) {
        // The fix is stamped with the current wall-clock time so it reads as fresh, then handed to
        // the shadow to deliver.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    static GoogleMap map(Activity home) {
        // getMapAsync hands the map to a callback, and the one-slot array lets the lambda store
        // it; if the callback has not run by the end of idle, null is returned.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) home.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** The markers the map shows now. */
    @SuppressWarnings("unchecked")
    static List<Marker> markers(GoogleMap map) {
        try {
            // Reads the map's private markers field by reflection; Field.get returns the list
            // object itself, not a snapshot.
            Field markers = GoogleMap.class.getDeclaredField("markers");
            markers.setAccessible(true);
            return (List<Marker>) markers.get(map);
        } catch (ReflectiveOperationException e) {
            // A missing field or refused access fails the test as an assertion rather than as a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    /** The last intent the activity started for the class. */
    static Intent started(Activity activity, Class<?> target) {
        Intent intent;
        // Takes started intents off the activity's queue in order and returns the first match;
        // intents for other classes are dropped for good, so a later call will not see them.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) {
                return intent;
            }
        }
        // Reached only when the queue runs dry without a match.
        throw new AssertionError(target.getSimpleName() + " not started");
    }

    /** Runs the services the app started, in order, as Android would; started services stay running. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws Exception {
        Intent intent;
        // Services started while an earlier one runs join the same queue, so this loop handles
        // them too.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // IntentService subclasses are created, given the intent once and destroyed; other
            // services are created, receive onStartCommand with flags 0 and start id 1, and are
            // left running.
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService((Class<Service>) service, intent).create().startCommand(0, 1);
            }
            // Idles after each service so its posted main-thread work runs before the next intent
            // is taken.
            idle();
        }
    }

    /** The display draws frames for a second, so animations run to their end. */
    static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Draws into an off-screen ARGB bitmap sized to the decor view; a zero width or height
        // makes createBitmap throw, so the window must already be laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 steps of 16 ms move the looper clock 960 ms ahead, about a second at 60 frames per
        // second, with a draw after each step so animations advance.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    static void idle() {
        // Runs the tasks on the main looper that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
