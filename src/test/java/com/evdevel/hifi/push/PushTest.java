/*
 * Exercises GCMPushReceiverService one push type at a time. Each test creates users and posts on
 * the backend run by BackendRule and opens the screens a push should reach. It then delivers a
 * push through PushHost and runs by hand the services that push starts. Finally it checks
 * notifications, DAO tables, local broadcasts and screen contents. listen records the actions of
 * local broadcasts, and close pauses, stops and destroys every screen opened through open, so
 * their receivers do not hear later tests. Each runNext call has to match the class of the next
 * started service.
 */
package com.evdevel.hifi.push;

import static com.evdevel.hifi.push.PushHost.app;
import static com.evdevel.hifi.push.PushHost.push;
import static com.evdevel.hifi.push.PushHost.runNext;
import static com.evdevel.hifi.push.PushHost.runStarted;
import static com.evdevel.hifi.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import com.evdevel.hifi.BackendRule;
import com.evdevel.hifi.R;
import com.evdevel.hifi.createmessage.CreateMessageActivity;
import com.evdevel.hifi.home.messageforyou.MessageForYouActivity;
import com.evdevel.hifi.home.messageforyou.MessageInterestActivity;
import com.evdevel.hifi.home.messageforyou.MessagePublicActivity;
import com.evdevel.hifi.home.ui.HomeActivity;
import com.evdevel.hifi.home.useractivity.UserActivityFragment;
import com.evdevel.hifi.home.useractivity.adapter.UserActivityAdapter;
import com.evdevel.hifi.model.GeofenceConstants;
import com.evdevel.hifi.persistence.CommentsDAO;
import com.evdevel.hifi.persistence.MessagesForYouDAO;
import com.evdevel.hifi.persistence.NotificationDAO;
import com.evdevel.hifi.persistence.ServerSettingsDAO;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.services.home.HomeMarkerService;
import com.evdevel.hifi.services.home.HomeService;
import com.evdevel.hifi.services.home.UserActivityService;
import com.evdevel.hifi.services.locationupdate.LocationService;
import com.evdevel.hifi.services.settings.SettingsService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

/** Pushes delivered to GCMPushReceiverService as Play services delivers them, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    /**
     * Id of the signed-in user, who receives the posts that send creates from the second user,
     * "d2".
     */
    private String me;
    /**
     * Actions in the order they arrived. Tests count them or check whether one is present.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };
    /**
     * Controllers of the screens opened in the current test, kept for close.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        me = new JSONObject(backend.post("create_user/", "digits_id", "d1", "phone", "15550001", "name", "Ann",
                "username", "ann", "email", "ann@example.com")).getJSONObject("data").getString("userid");
        backend.post("create_user/", "digits_id", "d2", "phone", "15550002", "name", "Bob", "username", "bob", "email", "bob@example.com");
        // Only "d1" is signed in, through its digits id, user id and username.
        SharedPreferenceHelper.setStringText(app(), "DIGITSID", "d1");
        SharedPreferenceHelper.setStringText(app(), "USERID", me);
        SharedPreferenceHelper.setStringText(app(), "USERNAME", "ann");
    }

    private String send(String condition) throws Exception {
        // The condition is passed through as given: the tests pass "1" for posts later pushed as
        // private and "2" for posts pushed as public or comment.
        return new JSONObject(backend.post("create_hifi/", "digits_id", "d2", "condition", condition, "hf_userids", me,
                "post", "Lunch here", "location", "Broadway", "lat", "40.7128", "lng", "-74.0060"))
                .getJSONObject("data").getString("post_id");
    }

    private void listen(String action) {
        // The one listener is registered once per call, so it receives every action that was
        // listened for.
        LocalBroadcastManager.getInstance(app()).registerReceiver(listener, new IntentFilter(action));
    }

    /** Opens the screen as the user would; closed after the test, so its receivers go with it. */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @After
    public void close() {
        // One unregister removes the listener from all of its filters.
        LocalBroadcastManager.getInstance(app()).unregisterReceiver(listener);
        for (ActivityController<?> controller : opened) {
            // pause, stop, destroy is the order a resumed activity must leave in.
            controller.pause().stop().destroy();
        }
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The one notification recorded for the post, after checking what it shows; returns the intent it opens. */
    private static Intent notificationOf(String postId, String message) {
        // NotificationDAO keeps notification ids as strings per post id. Exactly one must exist,
        // and it is parsed back to the int id that NotificationManager knows.
        List<String> ids = new NotificationDAO(app()).getUniqueID(postId);
        assertEquals(1, ids.size());
        Notification n = notifications().getNotification(Integer.parseInt(ids.get(0)));
        assertEquals("Hifi", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(message, n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.getLargeIcon());
        // contentIntent is a PendingIntent; the shadow returns the intent it would fire.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void plainPushShowsNotificationThatHomeCancels() {
        // A push without a type is stored under "101NOTIFY" and opens HomeActivity. Opening Home
        // cancels every notification and deletes that record.
        push("message", "Welcome", "image", "");
        Intent target = notificationOf("101NOTIFY", "Welcome");
        assertEquals(HomeActivity.class.getName(), target.getComponent().getClassName());

        open(HomeActivity.class, target);
        assertEquals(0, notifications().size());
        assertTrue(new NotificationDAO(app()).getUniqueID("101NOTIFY").isEmpty());
    }

    @Test
    public void messagePushesNotifyRefreshTheFeedAndOpenTheMessage() throws Exception {
        String privateId = send("1"), publicId = send("2");
        // The backend's first post was not created by this test; it serves as the post of the
        // business push.
        String dealId = backend.backend().getPosts().get(0).id;
        listen("android.intent.action.homeintent");

        push("type", "private", "message", "A message for you", "post", privateId, "image", "");
        // A private push starts SettingsService first and HomeService second.
        runNext(SettingsService.class);
        runNext(HomeService.class);
        // The acknowledgement is awaited on the backend's delivery record, which the HomeService
        // run updates.
        waitFor(() -> backend.backend().getDeliveries().stream().anyMatch(d -> d.postId.equals(privateId) && d.acknowledged));
        // Exactly one homeintent broadcast arrives, asking open feeds to refresh.
        assertEquals(1, broadcasts.size());
        assertEquals(privateId, new MessagesForYouDAO(app()).getMessage(privateId).getmPostID());
        Intent target = notificationOf(privateId, "A message for you");
        assertEquals(MessageForYouActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(privateId, target.getStringExtra("POSTID"));

        // The public and business pushes start only HomeService, and neither acknowledges its
        // delivery.
        push("type", "public", "message", "Left near you", "post", publicId);
        runNext(HomeService.class);
        assertEquals(MessagePublicActivity.class.getName(), notificationOf(publicId, "Left near you").getComponent().getClassName());
        push("type", "business", "message", "A deal", "post", dealId);
        runNext(HomeService.class);
        assertEquals(MessageInterestActivity.class.getName(), notificationOf(dealId, "A deal").getComponent().getClassName());
        assertFalse(backend.backend().getDeliveries().stream().anyMatch(d -> d.postId.equals(publicId) && d.acknowledged));

        // Opening the private message from its notification drops its record; 3 notifications
        // shrink to 2.
        open(MessageForYouActivity.class, target);
        assertTrue(new NotificationDAO(app()).getUniqueID(privateId).isEmpty());
        assertEquals(2, notifications().size());
    }

    @Test
    public void commentPushNotifiesAndMergesIntoTheOpenMessage() throws Exception {
        String publicId = send("2");
        // The notification.view action with POSTID opens the message as the public-push
        // notification would.
        Intent view = new Intent(app(), MessagePublicActivity.class).setAction("android.intent.action.notification.view").putExtra("POSTID", publicId);
        MessagePublicActivity screen = open(MessagePublicActivity.class, view);
        TextView post = screen.findViewById(R.id.txt_content);
        waitFor(() -> "Lunch here".contentEquals(post.getText()));
        // Screens of other posts leave the pushed comments alone.
        Activity other = open(MessagePublicActivity.class, new Intent(view).putExtra("POSTID", send("2")));
        Activity deal = open(MessageInterestActivity.class, new Intent(view).setClass(app(), MessageInterestActivity.class)
                .putExtra("POSTID", backend.backend().getPosts().get(0).id));
        // The wait ends only after the other screens have loaded their content and comments, so a
        // late load cannot fill their lists after the push.
        for (Activity shown : new Activity[] {other, deal}) {
            waitFor(() -> ((TextView) shown.findViewById(R.id.txt_content)).length() > 0
                    && shown.findViewById(R.id.comments_progressBar).getVisibility() == View.GONE);
        }
        // The comment exists on the backend first, so the fetch the push starts finds it.
        backend.post("comment/post/", "digits_id", "d2", "post_id", publicId, "comment", "Nice spot", "post_type", "public");

        push("type", "public_message_comment", "message", "Bob commented", "post", publicId);
        // The notification is checked before any service runs, so the receiver posts it itself.
        assertEquals(MessagePublicActivity.class.getName(), notificationOf(publicId, "Bob commented").getComponent().getClassName());
        runNext(HomeService.class);
        // The first HomeService run is the one the push started. The second must carry
        // commentsnotificationintent, and that run fills the open screen's list.
        assertEquals("android.intent.action.commentsnotificationintent", runNext(HomeService.class).getAction());
        RecyclerView comments = screen.findViewById(R.id.recyclerView);
        waitFor(() -> comments.getAdapter().getItemCount() == 1);
        assertEquals("Nice spot", new CommentsDAO(app()).getMainList(publicId, "1").get(0).getmMessage());
        // After this flow no notification remains, while only the post's own screen shows the
        // comment.
        assertEquals(0, notifications().size());
        assertEquals(0, ((RecyclerView) other.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals(0, ((RecyclerView) deal.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void activityPushPrependsToTheOpenActivityFeed() throws Exception {
        // The signed-in user's own post, sent without receivers, so the activity feed has 1 entry
        // before the push.
        String mine = new JSONObject(backend.post("create_hifi/", "digits_id", "d1", "condition", "2", "post", "Mine",
                "location", "Broadway", "lat", "40.7128", "lng", "-74.0060")).getJSONObject("data").getString("post_id");
        HomeActivity home = open(HomeActivity.class, null);
        UserActivityFragment feedTab = null;
        // The last UserActivityFragment found is kept; if none exists feedTab stays null and
        // getView throws.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            feedTab = f instanceof UserActivityFragment ? (UserActivityFragment) f : feedTab;
        }
        RecyclerView feed = feedTab.getView().findViewById(R.id.recyclerView);
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() == 1);
        backend.post("comment/post/", "digits_id", "d2", "post_id", mine, "comment", "Nice spot", "post_type", "public");
        // Clearing started services drops what opening Home queued, so runNext meets the push's
        // service first.
        shadowOf(app()).clearStartedServices();

        push("type", "silent", "message", "activity");
        runNext(UserActivityService.class);
        waitFor(() -> feed.getAdapter().getItemCount() == 2);
        // The new entry is expected at position 0, ahead of the one loaded before.
        assertEquals("commented on your message", ((UserActivityAdapter) feed.getAdapter()).getItem(0).getmType());
    }

    @Test
    public void votePushUpdatesTheCountAndRefreshesTheSearchedMap() throws Exception {
        String publicId = send("2");
        // The location permission is granted before Home opens. The simulated fix sets
        // HomeActivity.mSearchedLocation, which the map refresh sends.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open(HomeActivity.class, null);
        waitFor(() -> new MessagesForYouDAO(app()).getMessage(publicId).getmPostID() != null);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7128);
        here.setLongitude(-74.0060);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        waitFor(() -> HomeActivity.mSearchedLocation.getLatitude() == 40.7128);
        backend.post("vote/up/", "digits_id", "d2", "postid", publicId, "vote_flag", "true");
        shadowOf(app()).clearStartedServices();
        listen("android.intent.action.homeintent");
        listen("android.intent.action.mapintent");

        push("type", "silent", "message", "vote", "post", publicId, "count", "1");
        // The vote count is stored during push handling, before any service runs.
        assertEquals("1", new MessagesForYouDAO(app()).getVoteCount(publicId).getmCount());
        Intent map = runNext(HomeMarkerService.class);
        // The coordinates come as text; the longitude reads "-74.006", without the trailing zero
        // of the input.
        assertEquals("40.7128", map.getStringExtra("LAT"));
        assertEquals("-74.006", map.getStringExtra("LNG"));
        waitFor(() -> broadcasts.contains("android.intent.action.mapintent"));
        assertTrue(broadcasts.contains("android.intent.action.homeintent"));
    }

    @Test
    public void tokenMismatchPushAsksToSignInAgain() {
        open(HomeActivity.class, null);
        push("type", "silent", "message", "token_mismatch");
        // No wait is needed: the dialog is already showing when push returns.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.verify).performClick();
        assertEquals("android.intent.action.logoutintent", shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void appSettingsPushUpdatesTheFlagTheCreateScreenShows() {
        // A sticky CONNECTIVITY_ACTION broadcast is in place before the screen opens, so any
        // receiver registered for it gets it at once.
        app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        CreateMessageActivity create = open(CreateMessageActivity.class, null);
        View publicOption = create.findViewById(R.id.rl_public_bottom);
        // Every SettingsService started so far is run; the public option is shown before the push.
        runStarted(SettingsService.class);
        assertEquals(View.VISIBLE, publicOption.getVisibility());
        push("type", "silent", "message", "app_settings", "setting_id", "1", "flag", "false");
        // The flag for setting "1" is stored during push handling; the screen hides the option
        // afterwards.
        assertEquals("false", new ServerSettingsDAO(app()).getFlag("1"));
        waitFor(() -> publicOption.getVisibility() == View.GONE);
    }

    @Test
    public void silentPushWithoutMessageRestartsGeofencing() {
        // A silent push without a message turns the geofences-added flag from true to false and
        // starts LocationService.
        GeofenceConstants.setGeofencesAdded(app(), true);
        push("type", "silent");
        assertFalse(GeofenceConstants.getGeofencesAdded(app()));
        assertEquals(LocationService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pushOfUnknownTypeIsIgnored() throws Exception {
        push("type", "birthday", "message", "Happy birthday", "post", send("2"));
        assertEquals(0, notifications().size());
        // A type the receiver does not know gives no notification and starts no service.
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
