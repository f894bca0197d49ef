/*
 * Map tests for HomeActivity, with Geocoder shadowed by DeviceGeocoder, which answers only the
 * places a test puts in its map. bobPosts puts Bob's message near STORE on the backend, and
 * homeAtStore signs Ann in with location allowed and gives a fix at STORE. The tests cover the
 * markers around the fix and the search-here button. They also cover what tapping markers opens,
 * the timer count after panning, the address search and its result, and the message-creation and
 * profile buttons. Helpers record started activities through the Robolectric shadows, and some
 * tests hand results back to the home screen themselves.
 */
package com.evdevel.hifi.home;

import static com.evdevel.hifi.home.Host.app;
import static com.evdevel.hifi.home.Host.idle;
import static com.evdevel.hifi.home.Host.launch;
import static com.evdevel.hifi.home.Host.map;
import static com.evdevel.hifi.home.Host.markers;
import static com.evdevel.hifi.home.Host.runStartedServices;
import static com.evdevel.hifi.home.Host.setLocation;
import static com.evdevel.hifi.home.Host.signIn;
import static com.evdevel.hifi.home.Host.signUp;
import static com.evdevel.hifi.home.Host.started;
import static com.evdevel.hifi.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevel.hifi.BackendRule;
import com.evdevel.hifi.R;
import com.evdevel.hifi.createmessage.CreateMessageActivity;
import com.evdevel.hifi.home.ui.HomeActivity;
import com.evdevel.hifi.home.ui.HomePublicActivity;
import com.evdevel.hifi.home.ui.SearchAddressActivity;
import com.evdevel.hifi.home.ui.StoreActivity;
import com.evdevel.hifi.model.MapMarker;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.settings.ProfileActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * DeviceGeocoder replaces Geocoder for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeMapTest.DeviceGeocoder.class)
public class HomeMapTest {

    /** The first store of the stand-in's data file, and a public message some 600 m from it. */
    private static final LatLng STORE = new LatLng(40.7131, -74.0052);
    private static final LatLng POST = new LatLng(40.7160, -73.9990);

    @Rule
    public final BackendRule backend = new BackendRule();

    @Test
    public void mapShowsMessagesAndStoresAroundAndSearchesAgainFarAway() throws Exception {
        String postId = bobPosts();
        signIn(backend, "d1", "ann");
        Activity home = launch();
        // The test expects launch to request permissions with request code 102. It then answers
        // the recorded request itself by calling the callback.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(102, asked.requestCode);
        // Ann first denies it and taps my-location, which has nothing to locate with yet
        home.onRequestPermissionsResult(102, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        home.findViewById(R.id.mylocation).performClick();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted in the shadow before the granted result is delivered, so a
        // check the activity makes then finds it held.
        home.onRequestPermissionsResult(102, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        setLocation(STORE.latitude, STORE.longitude);
        GoogleMap map = map(home);
        // Four markers are expected: Bob's message and three stores.
        waitFor(() -> markers(map).size() == 4);
        Set<String> shown = new HashSet<>();
        for (Marker marker : markers(map)) {
            MapMarker m = (MapMarker) marker.getTag();
            // Each marker's tag carries a MapMarker. Messages are labelled with their post id and
            // upvote count, and stores with their store id and interest type.
            shown.add(m.getmPostID() != null ? "post " + m.getmPostID() + " " + m.getmUpVoteCount() : "store " + m.getmStoreID() + " " + m.getmInterestType());
        }
        assertEquals(Set.of("post " + postId + " 0", "store 1 Food & Drinks", "store 2 Clothing", "store 3 Spas & Salons"), shown);
        // The camera is centred on the fix, to within 1e-9 degrees.
        assertEquals(STORE.latitude, map.getCameraPosition().target.latitude, 1e-9);

        // The new centre is about 10.8 km from the store: roughly 9.7 km north (0.0869 degrees of
        // latitude) and 4.7 km east (0.0552 degrees of longitude at this latitude). After one
        // frame the search-here button is expected to be visible.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.80, -73.95), 16));
        idle();
        View searchHere = home.findViewById(R.id.txt_search_here);
        assertEquals(View.VISIBLE, searchHere.getVisibility());
        searchHere.performClick();
        // A search there is expected to find no markers and hide the button again, with the
        // searched location moved to 40.80.
        waitFor(() -> markers(map).isEmpty() && searchHere.getVisibility() == View.GONE);
        assertEquals(40.80, HomeActivity.mSearchedLocation.getLatitude(), 1e-9);
    }

    @Test
    public void markersOpenTheirStoreAndMessage() throws Exception {
        String postId = bobPosts();
        Activity home = homeAtStore();
        GoogleMap map = map(home);
        // The camera still rests on store 1, so a tap at the centre opens StoreActivity with
        // STOREID "1".
        waitFor(() -> markers(map).size() == 4);
        tapMapCentre(home);
        assertEquals("1", started(home, StoreActivity.class).getStringExtra("STOREID"));

        // Centring the camera on the message puts its marker under the next tap.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(POST, 16));
        idle();
        tapMapCentre(home);
        Intent post = started(home, HomePublicActivity.class);
        assertEquals("android.intent.action.notification.view", post.getAction());
        assertEquals(postId, post.getStringExtra("POSTID"));

        // Ann opens the message and upvotes it
        Activity screen = Robolectric.buildActivity(HomePublicActivity.class, post).setup().get();
        TextView votes = screen.findViewById(R.id.txt_vote_count);
        waitFor(() -> votes.getText().toString().equals("0"));
        screen.findViewById(R.id.img_up_vote).performClick();
        assertEquals("1", votes.getText().toString());
        runStartedServices();
        String ann = SharedPreferenceHelper.getStringText(app(), "USERID");
        waitFor(() -> backend.backend().getPosts().stream().anyMatch(p -> p.id.equals(postId) && p.votes.getOrDefault(ann, 0) == 1));
    }

    /** Each time the map comes to rest one timer puts the prompt back, not one more each time. */
    @Test
    public void panningKeepsOneMessageTimer() throws Exception {
        // Bob posts nothing here, so the fix's search shows only the three stores.
        GoogleMap map = map(homeAtStore());
        // the search around the fix came back, and the map came to rest once
        waitFor(() -> markers(map).size() == 3);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(STORE, 16));
        idle();
        long before = timers();
        // Five pans of 0.001 degrees of latitude each, about 111 m apart, each followed by one
        // frame.
        for (int i = 1; i <= 5; i++) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(STORE.latitude + i * 0.001, STORE.longitude), 16));
            idle();
        }
        // The count of timer threads must fall back to no more than it was before the pans.
        waitFor(() -> timers() <= before);
    }

    /**
     * Counts live threads whose names start with "Timer-", the default name of a java.util.Timer
     * thread.
     */
    private static long timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void searchedAddressMovesTheMap() throws Exception {
        Address park = new Address(Locale.US);
        park.setLatitude(40.7829);
        park.setLongitude(-73.9654);
        // The geocoder answers this exact name with the park's address.
        DeviceGeocoder.places.put("Central Park", park);
        Activity home = homeAtStore();
        Activity search = searchAddress(home, "Central Park");
        assertTrue(search.isFinishing());

        ShadowActivity shadow = shadowOf(search);
        assertEquals(0, shadow.getResultCode());
        // searchAddress only peeked at the request, so it is still queued and is taken here.
        // receiveResult hands the search screen's recorded result code and intent back to the home
        // screen, as a returning activity would.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
        LatLng target = map(home).getCameraPosition().target;
        // The camera and the stored latitude string must match the park to within 1e-4 degrees.
        assertEquals(40.7829, target.latitude, 1e-4);
        assertEquals(-73.9654, target.longitude, 1e-4);
        assertEquals(40.7829, Double.parseDouble(HomeActivity.mLatitude), 1e-4);
        assertEquals(View.VISIBLE, home.findViewById(R.id.txt_search_here).getVisibility());
    }

    @Test
    public void addressWithNoMatchSaysSoAndStays() throws Exception {
        Activity home = homeAtStore();
        // A name the geocoder does not hold gets an empty list, so the search screen stays open
        // and shows the no-match toast.
        Activity search = searchAddress(home, "Nowhere Street 99");
        assertFalse(search.isFinishing());
        assertEquals(search.getString(R.string.txt_search_address_nomatch), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startMessageHereAndOpenProfile() throws Exception {
        Activity home = homeAtStore();
        // The button is expected to start CreateMessageActivity for result with request code 601.
        // LAT and LNG are the fix as String.valueOf gives it, for example "40.7131".
        home.findViewById(R.id.img_profile).performClick();
        ShadowActivity.IntentForResult create = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CreateMessageActivity.class.getName(), create.intent.getComponent().getClassName());
        assertEquals(601, create.requestCode);
        assertEquals(String.valueOf(STORE.latitude), create.intent.getStringExtra("LAT"));
        assertEquals(String.valueOf(STORE.longitude), create.intent.getStringExtra("LNG"));
        assertEquals(View.GONE, home.findViewById(R.id.fab_search_address).getVisibility());

        home.findViewById(R.id.img_profile_setting).performClick();
        started(home, ProfileActivity.class);
    }

    // ---- the host's part

    private String bobPosts() throws Exception {
        // Bob must exist on the backend before his message can be posted; the reply's data.post_id
        // is returned.
        signUp(backend, "d2", "+15550102", "bob");
        return new JSONObject(backend.post("create_hifi/", "digits_id", "d2", "condition", "2", "post", "Hello from the pier",
                "location", "Pier", "lat", String.valueOf(POST.latitude), "lng", String.valueOf(POST.longitude)))
                .getJSONObject("data").getString("post_id");
    }

    /** Ann, signed in, allows the location and stands at the first store. */
    private Activity homeAtStore() throws Exception {
        // The permission is granted before launch, so the screen starts with location allowed. One
        // frame after the fix runs the work the fix posted.
        signIn(backend, "d1", "ann");
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity home = launch();
        setLocation(STORE.latitude, STORE.longitude);
        idle();
        return home;
    }

    private static void tapMapCentre(Activity home) {
        // The map is looked up through the platform fragment manager, not the support one.
        View view = home.getFragmentManager().findFragmentById(R.id.map).getView();
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP is sent one pixel above the centre of the map view, followed by a frame
        // for the tap's effects.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f - 1, 0));
        idle();
    }

    private static Activity searchAddress(Activity home, String address) {
        home.findViewById(R.id.fab_search_address).performClick();
        // Peeking leaves the start in the shadow's queue, so a later test step can still take it.
        // The search is expected to use request code 0.
        ShadowActivity.IntentForResult started = shadowOf(home).peekNextStartedActivityForResult();
        assertEquals(SearchAddressActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(0, started.requestCode);
        // The search screen is built from the exact intent the home screen sent; then the address
        // is typed, search is tapped, and one frame runs.
        Activity search = Robolectric.buildActivity(SearchAddressActivity.class, started.intent).setup().get();
        ((EditText) search.findViewById(R.id.edt_address)).setText(address);
        search.findViewById(R.id.txt_search).performClick();
        idle();
        return search;
    }

    /** The device's geocoder, which knows the places a test gives it. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Places are looked up by their exact name, and the map is static, so one test's entries
         * stay in it for later tests.
         */
        static final Map<String, Address> places = new HashMap<>();

        @Implementation
        protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
            // The listener is called at once on the calling thread: with the one matching address,
            // or with an empty list on a miss.
            Address found = places.get(name);
            listener.onGeocode(found == null ? Collections.emptyList() : Collections.singletonList(found));
        }
    }
}
