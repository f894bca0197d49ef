/*
 * Provides the shared setup for the settings tests: before each test it registers a user through
 * the backend rule, stores the preferences a signed-in app reads, and installs the host contacts.
 * Subclasses then navigate with openProfile or openSettings, which build activities under
 * Robolectric. runStartedServices drains the application's queue of started services and runs
 * SettingsService intents on the test thread. The views and texts helpers walk a view tree
 * depth-first, so assertions can compare plain lists in layout order.
 */
package com.evdevel.hifi.settings;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdevel.hifi.BackendRule;
import com.evdevel.hifi.HostContacts;
import com.evdevel.hifi.R;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.services.settings.SettingsService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the settings tests share: a user signed in on the backend stand-in, the way to the settings
 * screen from the profile, and the host's parts (the phone's address book, running started services,
 * waiting for the app's background requests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SettingsHost {

    @Rule
    public final BackendRule backend = new BackendRule();

    protected Application app;
    /**
     * The same number is passed to createUser as the phone, so the backend keys this user by it
     * and tests look the user up with getUsers().get(digitsId).
     */
    protected String digitsId = "15550100001";
    /**
     * Filled from the create_user reply in signIn; the phone-change test checks that this id
     * survives a new number.
     */
    protected String userid;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The username is empty, so the settings screen shows its username row with only the "@"
        // prefix.
        userid = createUser(digitsId, "Ann Lee", "");
        // What sign-in and the push registration leave behind.
        SharedPreferenceHelper.setStringText(app, "DIGITSID", digitsId);
        SharedPreferenceHelper.setStringText(app, "USERID", userid);
        SharedPreferenceHelper.setStringText(app, "GCMTOKEN", "token-1");
        HostContacts.install();
    }

    /** Registers a user on the stand-in (phone = digits id) and returns its userid. */
    protected String createUser(String digits, String name, String username) throws Exception {
        // Fields go as alternating key and value arguments, and data.userid is read from the JSON
        // reply; a reply without those keys throws JSONException and fails the test.
        return new JSONObject(backend.post("create_user/", "digits_id", digits, "name", name, "username", username,
                "phone", digits, "email", "", "token", "t", "device_type", "android"))
                .getJSONObject("data").getString("userid");
    }

    /** The profile screen, with the profile refresh it starts run. */
    protected ProfileActivity openProfile() {
        // setup() takes the activity through create, start and resume so its views exist; services
        // it starts are only recorded until runStartedServices runs them.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        runStartedServices();
        return profile;
    }

    /** The profile's settings row, then the settings screen it opens. */
    protected SettingsActivity openSettings() {
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.rl_settings).performClick();
        return start(profile, SettingsActivity.class);
    }

    /** Starts the activity the screen asked for, checking its class. */
    protected <T extends Activity> T start(Activity from, Class<T> type) {
        // Takes the oldest started intent not yet consumed, so an earlier unconsumed start would
        // be checked instead of the newest one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The intent's text is the failure message, which shows what was started when the class
        // does not match.
        assertTrue(String.valueOf(intent), intent != null && type.getName().equals(intent.getComponent().getClassName()));
        // Built from the started intent, so the new activity sees the same action and extras.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs every SettingsService intent the app has started, as the system would. */
    protected void runStartedServices() {
        Intent intent;
        // Loops until the queue is empty, so services started while handling an intent are run
        // too; intents for other services are consumed and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SettingsService.class.getName())) {
                // create() then handleIntent() runs the service's work synchronously on the test
                // thread.
                Robolectric.buildIntentService(SettingsService.class, intent).create().handleIntent();
            }
        }
    }

    protected String pref(String key) {
        return SharedPreferenceHelper.getStringText(app, key);
    }

    /** The shown views with this id under the view, in layout order. */
    protected static List<View> views(View view, int id) {
        List<View> found = new ArrayList<>();
        // A hidden or gone view is not returned, but its children are still searched below.
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child index order, which gives the on-screen order of a list's rows.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    /** The texts of the shown TextViews with this id under the view, in layout order. */
    protected static List<String> texts(View view, int id) {
        List<String> found = new ArrayList<>();
        for (View v : views(view, id)) {
            // Each match is cast, so a view with this id that is not a TextView throws
            // ClassCastException.
            found.add(((TextView) v).getText().toString());
        }
        return found;
    }

}
