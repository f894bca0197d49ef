/*
 * Helpers shared by the deals tests, run under Robolectric. They create users through a
 * BackendRule, write the signed-in user into shared preferences, and feed GPS fixes to the shadow
 * LocationManager. They also start HomeActivity, drive its pager and sliding panel, and idle the
 * main looper until the AsyncTask pool is empty. A test calls signIn before start, because start
 * resets HomeActivity's and DealsFragment's static fields and then launches the screen, which
 * reads the preferences. Other helpers read back the activities and services the app started, the
 * rows a RecyclerView binds, the change events its adapter sends, and the text that views show.
 */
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
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdevel.hifi.BackendRule;
import com.evdevel.hifi.R;
import com.evdevel.hifi.home.deals.DealsFragment;
import com.evdevel.hifi.home.ui.HomeActivity;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.services.settings.SettingsService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** The host's side of the deals, Discover and activity tests: the signed-in user, the device's fix, started activities and services. */
final class Home {

    /** The place of the stand-in's data file. */
    static final double LAT = 40.7128, LNG = -74.0060;

    /**
     * Only static helpers; the class is never instantiated.
     */
    private Home() {
    }

    /**
     * Every helper goes through this one Application, so preferences, permissions and the location
     * shadow all act on the same context within a test.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Makes a user on the stand-in and returns its userid. */
    static String user(BackendRule backend, String digitsId, String name) throws Exception {
        // The username is the lowercased name, and the phone is "+1" followed by the id: ("d1",
        // "Ann") sends username "ann" and phone "+1d1". The reply's data.userid is returned, and a
        // JSONException is thrown if it is missing.
        return new JSONObject(backend.post("create_user/", "digits_id", digitsId, "name", name, "username", name.toLowerCase(),
                "phone", "+1" + digitsId)).getJSONObject("data").getString("userid");
    }

    /** The user the app is signed in as. */
    static void signIn(String digitsId, String name) {
        // The username is lowercased here as in user(), so both helpers store the same username
        // for a given name.
        SharedPreferenceHelper.setStringText(app(), "DIGITSID", digitsId);
        SharedPreferenceHelper.setStringText(app(), "USERNAME", name.toLowerCase());
        // With the permission granted and the GPS provider enabled, the app's GPS requests can
        // receive the fixes that fix() simulates.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The device reports a fix. */
    static void fix(double lat, double lng) {
        // The fix is stamped with both the wall clock and the elapsed-realtime clock, so it reads
        // as just taken. simulateLocation hands it to the location listeners registered with the
        // shadow LocationManager.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** Starts the home screen as in a fresh process, where no fix and no map search came yet. */
    static HomeActivity start() throws InterruptedException {
        // the requests of an earlier test's screens end first, as they set the same static fields
        waitFor(() -> true);
        // These statics outlive an activity, so a value left by an earlier test would look like a
        // fix or a pending refresh that already came.
        HomeActivity.mLatitude = null;
        HomeActivity.mLongitude = null;
        DealsFragment.refreshDeals = false;
        // setup() runs the activity through its create, start and resume steps, and the frame that
        // follows runs the work those steps posted.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    /** Starts the home screen with a fix and waits until its map search around the fix came back. */
    static HomeActivity start(double lat, double lng) throws Exception {
        HomeActivity home = start();
        fix(lat, lng);
        // The latitudes are compared with exact double equality, so this holds only once the
        // searched location carries the fix's latitude unchanged.
        waitFor(() -> HomeActivity.mSearchedLocation.getLatitude() == lat);
        return home;
    }

    /** Swipes the home panel to a tab, taps its header to open the panel, and returns the tab's view. */
    static View tab(HomeActivity home, int index, Class<? extends Fragment> type) {
        swipe(home, index);
        return expand(home, type);
    }

    /**
     * Moves the pager to the page, then idles one frame so the work posted by the page change
     * runs.
     */
    static void swipe(HomeActivity home, int index) {
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(index);
        idle();
    }

    /** Taps the shown tab's header to open the panel and returns the tab's view. */
    static View expand(HomeActivity home, Class<? extends Fragment> type) {
        // A fragment of this type must be attached and have a view; otherwise fragment() throws or
        // getView() is null.
        View view = fragment(home, type).getView();
        view.findViewById(R.id.txt_header).performClick();
        // the screen draws frames until the panel's slide settles
        SlidingUpPanelLayout panel = home.findViewById(R.id.sliding_layout);
        View screen = home.getWindow().getDecorView();
        // The off-screen bitmap takes the decor view's size, so the window must already be laid
        // out. With a width or height of 0, createBitmap throws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // The loop stops after 100 frames (1.6 s of looper time) even if the panel never expands,
        // and the helper returns without an error.
        for (int i = 0; i < 100 && panel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED; i++) {
            idle();
            screen.draw(canvas);
        }
        // One more frame runs the work posted once the panel settles.
        idle();
        return view;
    }

    /**
     * Returns the first fragment of the type in the support manager's list, or throws an
     * AssertionError that names the class.
     */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** A frame's time passes on the main thread, running what is due. */
    static void idle() {
        // Moves the paused main looper's clock on by 16 ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Idles the main looper until no background task of the app runs and the condition holds; at most 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 s of wall-clock time; the looper's clock does not count toward it.
        long end = System.currentTimeMillis() + 10000;
        // a task posts its result before it ends, so once none runs, idling delivers every result;
        // the condition must then hold for a few frames, in which the views may start new work
        for (int held = 0; held < 3; ) {
            // The pool is checked before and after the frame, because the frame can start new
            // tasks. A round counts only if both checks find the pool empty and the condition
            // holds. Three such rounds in a row end the wait, and any failed round resets the
            // count to 0.
            boolean quiet = quiet();
            idle();
            held = quiet && quiet() && condition.getAsBoolean() ? held + 1 : 0;
            // The time-out fires only while the count is below three, so a wait that just
            // completed is never reported as timed out.
            if (held < 3 && System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Sleeping 20 ms between failed rounds gives the background threads wall time to
            // progress. Once rounds start counting, the loop runs them back to back.
            Thread.sleep(held > 0 ? 0 : 20);
        }
    }

    private static boolean quiet() {
        // A task counts as running both while a thread works on it and while it waits in the
        // queue.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
    }

    /** The next activity the app started, asserted to be of the class. */
    static Intent started(Class<? extends Activity> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call checks
        // the next start. With nothing started it returns null, and the helper throws.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("not started: " + type.getSimpleName() + ", but " + intent);
        }
        return intent;
    }

    /** Runs SettingsService, as Android would, with the follow request the app last started it with. */
    static void runSubscribe() {
        Intent intent;
        // Skips every earlier service start until the one with this action. If no such start
        // exists, getNextStartedService returns null and getAction throws a NullPointerException.
        do {
            intent = shadowOf(app()).getNextStartedService();
        } while (!"android.intent.action.settingssubsribeintent".equals(intent.getAction()));
        // handleIntent runs the service's work on the test thread, so its effects are done when
        // this returns.
        Robolectric.buildIntentService(SettingsService.class, intent).handleIntent();
    }

    /** The list's row at the position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        // After the scroll, up to 10 frames let the list lay out and bind the row. If it is still
        // unbound, reading itemView throws a NullPointerException.
        list.scrollToPosition(position);
        for (int frame = 0; frame < 10 && list.findViewHolderForAdapterPosition(position) == null; frame++) {
            idle();
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** What the list's adapter tells the list from now on, e.g. "inserted 3+1" or "changed 0+4". */
    static List<String> told(RecyclerView list) {
        // The observer is registered now, so earlier notifications are missed. Only changed and
        // inserted ranges are recorded; removals, moves and whole-set changes are not. A payload
        // change comes through as a plain changed range.
        List<String> told = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                told.add("changed " + start + "+" + count);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                told.add("inserted " + start + "+" + count);
            }
        });
        return told;
    }

    /**
     * Throws a ClassCastException if the view is not a TextView, and a NullPointerException if no
     * view has the id.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The descendant TextView showing the text, or null. */
    static TextView text(View root, String text) {
        // Searches depth-first with the root first and children in order, returning the first
        // match. contentEquals compares characters, so spans on the shown text do not matter.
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
