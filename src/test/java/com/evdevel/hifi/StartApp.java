/*
 * Runs the app end to end under Robolectric as one JUnit method. It optionally registers a user
 * with the backend and writes the sign-in preferences. It then builds the launcher activity and
 * follows each activity started on top until one starts none. Between launches settle() runs the
 * services the app queued and pumps the main looper so network replies arrive. Finally it prints
 * the backend URL, the last activity's class and the text of every visible TextView.
 */
package com.evdevel.hifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdevel.hifi.persistence.SharedPreferenceHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, not a test (its name keeps it out of "mvn test"): starts the backend stand-in on
 * 127.0.0.1 and the launcher activity under Robolectric, and prints the activity shown and its
 * visible texts. Run: {@code mvn -B -q test -Dtest=StartApp}; with {@code -Dhifi.user=NAME} the
 * user NAME is signed up at the stand-in and stored in the app as sign-in stores it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With the property unset no user is created, and the app starts with whatever preferences
        // it already holds.
        String user = System.getProperty("hifi.user");
        if (user != null) {
            // Built outside JUnit's rule handling, so before() never runs and the backend is not
            // reset; post() still starts the backend if needed.
            BackendRule backend = new BackendRule();
            // The digits id is derived from the name, e.g. -Dhifi.user=ann gives digits-ann; the
            // reply's data object carries the ids the server assigned, which are copied into
            // preferences below.
            JSONObject data = new JSONObject(backend.post("create_user/", "digits_id", "digits-" + user, "phone", "+15550100",
                    "name", user, "username", user, "email", "")).getJSONObject("data");
            SharedPreferenceHelper.setStringText(app, "DIGITSID", data.getString("digits_id"));
            SharedPreferenceHelper.setStringText(app, "USERID", data.getString("userid"));
            SharedPreferenceHelper.setStringText(app, "USERNAME", data.getString("username"));
            SharedPreferenceHelper.setStringText(app, "NAME", data.getString("name"));
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        // the launcher, then whatever each activity starts on top of itself
        while (intent != null) {
            // The intent is passed through so its extras reach the activity, and setup() drives it
            // through create, start and resume to visible.
            shown = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
            settle(app);
            // Cleared so the outer loop ends unless this activity started another.
            intent = null;
            Intent next;
            // The whole started-activity queue is drained so no entry leaks into the next round.
            // Only the first intent with an explicit component is followed; implicit ones have no
            // class to build and are skipped.
            while ((next = shadowOf(shown).getNextStartedActivity()) != null) {
                intent = intent == null && next.getComponent() != null ? next : intent;
            }
        }
        System.out.println("Backend stand-in: " + BackendRule.start().getUrl());
        System.out.println("Activity shown: " + shown.getClass().getName());
        System.out.println("Visible texts:");
        printTexts(shown.getWindow().getDecorView());
    }

    /** Runs the services the app started and lets the answers of the stand-in arrive, for 3 s. */
    @SuppressWarnings("unchecked")
    private static void settle(Application app) throws Exception {
        // This is a fixed 3 s window, not a condition, so settle() always takes the full time and
        // still catches services started late.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                Class<?> type = Class.forName(service.getComponent().getClassName());
                // An IntentService has onHandleIntent run synchronously and is then destroyed;
                // other services are only created and sent one start command (flags 0, start id 1)
                // and stay alive.
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class<IntentService>) type, service).create().handleIntent().destroy();
                } else {
                    Robolectric.buildService((Class<Service>) type, service).create().startCommand(0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The short real sleep gives the threads that talk to the backend time to post their
            // results before the next idle().
            Thread.sleep(50);
        }
    }

    private static void printTexts(View view) {
        // isShown() is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their text prints; empty texts are left
        // out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
