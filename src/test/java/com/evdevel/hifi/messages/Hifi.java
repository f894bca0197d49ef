/*
 * Helpers for the message tests. They seed users and messages on BackendRule's backend and read
 * ids back from its JSON replies, write the preferences a signed-in app holds, run queued
 * HomeService intents by hand, and page comments across a failed request. They keep no state of
 * their own; each reads or writes the backend, the preferences or the activity it is given.
 */
package com.evdevel.hifi.messages;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evdevel.hifi.BackendRule;
import com.evdevel.hifi.R;
import com.evdevel.hifi.Wait;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.services.home.HomeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the tests of messages need around the app: users and messages on the stand-in, waiting, and starting services. */
final class Hifi {

    private Hifi() {
    }

    /** Registers a user on the stand-in and returns its userid. */
    static String user(BackendRule backend, String digitsId, String name) throws IOException {
        // The username is the lowercased name and the phone repeats digitsId. The result is the
        // reply's userid string, or null when the reply has none.
        return field(backend.post("create_user/", "digits_id", digitsId, "name", name, "username", name.toLowerCase(),
                "phone", digitsId), "userid");
    }

    /** Signs the app in as that user, with the preferences sign-in and the user's version leave. */
    static void signIn(String digitsId, String userId, String name) {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferenceHelper.setStringText(app, "DIGITSID", digitsId);
        SharedPreferenceHelper.setStringText(app, "USERID", userId);
        SharedPreferenceHelper.setStringText(app, "USERNAME", name.toLowerCase());
        SharedPreferenceHelper.setStringText(app, "NAME", name);
        SharedPreferenceHelper.setStringText(app, "AVATAR", "");
        SharedPreferenceHelper.setStringText(app, "VERSION", "1");
    }

    /** Leaves a message near Lower Manhattan: public when toUserIds is null. Returns its post id. */
    static String send(BackendRule backend, String digitsId, String text, String toUserIds) throws IOException {
        // Sends condition "2" with an empty hf_userids when toUserIds is null, and otherwise "1"
        // with those ids.
        return field(backend.post("create_hifi/", "digits_id", digitsId, "post", text, "condition", toUserIds == null ? "2" : "1",
                "hf_userids", toUserIds == null ? "" : toUserIds, "location", "Wall St", "lat", "40.7128", "lng", "-74.0060"), "post_id");
    }

    static String field(String json, String name) {
        // Takes the first "name":"value" pair anywhere in the reply, so only quoted string values
        // match: {"userid":"42"} gives 42, while {"userid":42} gives null.
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Starts, as the system would, every HomeService intent the app asked for, and returns their actions.
     * Each is handled on the main thread: Robolectric's ResultReceiver answers on the thread that sends,
     * not through the receiver's Handler, and the comment rows it answers must be touched on the main thread.
     */
    static String startedServices() {
        StringBuilder actions = new StringBuilder();
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop drains the queue;
        // intents for other services are dropped without being run.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(HomeService.class.getName())) {
                // onHandleIntent is called through ReflectionHelpers on a freshly created service
                // instead of starting it, so its work finishes on this thread before the loop goes
                // on.
                ReflectionHelpers.callInstanceMethod(Robolectric.buildService(HomeService.class, intent).create().get(),
                        "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
                // Actions come out space separated with a trailing space, for example "A B ".
                actions.append(intent.getAction()).append(' ');
            }
        }
        return actions.toString();
    }

    /** Asks for the next comments page while the stand-in is down, then again once it is back, until the list holds count rows. */
    static void loadMoreAfterAFailedPage(BackendRule backend, Activity screen, RecyclerView list, int count) throws IOException {
        // Stopping the backend makes the load-more request fail. The progress bar turning GONE
        // marks that the failed request has finished.
        backend.backend().stop();
        try {
            screen.findViewById(R.id.img_loadmore).performClick();
            Wait.waitFor(() -> screen.findViewById(R.id.comments_progressBar).getVisibility() == View.GONE);
        } finally {
            backend.backend().restart();
        }
        // After the failure, the load-more control must still be offered; otherwise the page could
        // not be asked for again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_loadmore).getVisibility());
        screen.findViewById(R.id.img_loadmore).performClick();
        Wait.waitFor(() -> list.getAdapter().getItemCount() == count);
    }
}
