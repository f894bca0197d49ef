package com.evdevel.hifi.deals;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdevel.hifi.BackendRule;
import com.evdevel.hifi.R;
import com.evdevel.hifi.home.ui.HomeActivity;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.services.settings.SettingsService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The host's side of the deals, Discover and activity tests: the signed-in user, the device's fix, started activities and services. */
final class Home {

    /** The place of the stand-in's data file. */
    static final double LAT = 40.7128, LNG = -74.0060;

    private Home() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Makes a user on the stand-in and returns its userid. */
    static String user(BackendRule backend, String digitsId, String name) throws Exception {
        return new JSONObject(backend.post("create_user/", "digits_id", digitsId, "name", name, "username", name.toLowerCase(),
                "phone", "+1" + digitsId)).getJSONObject("data").getString("userid");
    }

    /** The user the app is signed in as. */
    static void signIn(String digitsId, String name) {
        SharedPreferenceHelper.setStringText(app(), "DIGITSID", digitsId);
        SharedPreferenceHelper.setStringText(app(), "USERNAME", name.toLowerCase());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The device reports a fix at the data file's place. */
    static void fix() {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT);
        l.setLongitude(LNG);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** Starts the home screen; with a fix, waits until its map search around the fix came back. */
    static HomeActivity start(boolean fix) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        if (fix) {
            fix();
            waitFor(() -> HomeActivity.mSearchedLocation.getLatitude() == LAT);
        }
        return home;
    }

    /** Swipes the home panel to a tab, taps its header to open the panel, and returns the tab's view. */
    static View tab(HomeActivity home, int index, Class<? extends Fragment> type) throws Exception {
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(index);
        idle();
        View view = fragment(home, type).getView();
        view.findViewById(R.id.txt_header).performClick();
        // the screen draws frames until the panel's slide settles
        SlidingUpPanelLayout panel = home.findViewById(R.id.sliding_layout);
        View screen = home.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 100 && panel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
        idle();
        return view;
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while the app's requests run; at most 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (idle(); !condition.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The next activity the app started, asserted to be of the class. */
    static Intent started(Class<? extends Activity> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("not started: " + type.getSimpleName() + ", but " + intent);
        }
        return intent;
    }

    /** Runs SettingsService, as Android would, with the follow request the app last started it with. */
    static void runSubscribe() {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedService();
        } while (!"android.intent.action.settingssubsribeintent".equals(intent.getAction()));
        Robolectric.buildIntentService(SettingsService.class, intent).handleIntent();
    }

    /** The descendant TextView showing the text, or null. */
    static TextView text(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
