/*
 * Drives the signed-in sender's profile screens end to end under Robolectric. Messages are created
 * through the backend that BackendRule runs, then the activities are built and their RecyclerViews
 * are polled. The assertions cover on-screen text, the ProfileMessageDAO and
 * ProfilePublicMessageDAO tables, SharedPreferenceHelper keys, and the backend's own post and
 * delivery records. Services never run on their own: run takes the matching intent off the
 * application's started-service queue and handles it, so a screen must have started the service
 * before run is called. waitFor moves the main looper forward in 20 ms steps so that network
 * replies and layout can land, and every test shares the three users made in signIn.
 */
package com.evdevel.hifi.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.hifi.BackendRule;
import com.evdevel.hifi.R;
import com.evdevel.hifi.backend.Backend;
import com.evdevel.hifi.model.Profile;
import com.evdevel.hifi.model.ProfilePublic;
import com.evdevel.hifi.persistence.ProfileMessageDAO;
import com.evdevel.hifi.persistence.ProfilePublicMessageDAO;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.services.settings.ProfilePublicService;
import com.evdevel.hifi.services.settings.ProfileService;
import com.evdevel.hifi.services.settings.SettingsService;
import com.evdevel.hifi.settings.MyMessageActivity;
import com.evdevel.hifi.settings.MyMessagePublicActivity;
import com.evdevel.hifi.settings.MyPublicActivity;
import com.evdevel.hifi.settings.ProfileActivity;
import com.evdevel.hifi.settings.ProfileMyMessageActivity;
import com.evdevel.hifi.settings.ProfileMyPublicActivity;
import com.evdevel.hifi.settings.SettingsActivity;
import com.evdevel.hifi.settings.SettingsContactsSyncActivity;
import com.evdevel.hifi.settings.adapter.ProfileMyMessageCreatedOnAdapter;
import com.evdevel.hifi.settings.adapter.ProfileMyMessageReceivedOnAdapter;
import com.evdevel.hifi.settings.adapter.ProfileMyPublicCreatedOnAdapter;
import com.evdevel.hifi.settings.adapter.ProfileMyPublicReceivedOnAdapter;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** Ann's profile and the messages she sent to Bob and Carl or to everyone, from her side. */
@RunWith(RobolectricTestRunner.class)
public class SentMessagesTest {

    /**
     * Gives every test a running backend. post takes an endpoint path followed by alternating keys
     * and values and returns the reply text, which is parsed here as JSON; backend() exposes the
     * server itself for stopping, restarting and reading its posts and deliveries.
     */
    @Rule
    public final BackendRule backend = new BackendRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * User ids returned by create_user for the two receivers; signIn sets them again before each
     * test.
     */
    private String bob, carl;

    @Before
    public void signIn() throws Exception {
        // Only the first user becomes the device's user. Its digits id "dA" must equal the one
        // hard-coded in send, or the sent messages would belong to someone else.
        String ann = user("dA", "Ann", "ann", "15550001");
        bob = user("dB", "Bob", "bob", "15550002");
        carl = user("dC", "Carl", "carl", "15550003");
        SharedPreferenceHelper.setStringText(app, "DIGITSID", "dA");
        SharedPreferenceHelper.setStringText(app, "USERID", ann);
    }

    /**
     * Fills each profile counter with exactly one item, then checks the counters and where every
     * row leads.
     */
    @Test
    public void profileShowsNameAndCountsAndOpensItsRows() throws Exception {
        // One private message, one public message voted up by the digits id "dB", and one synced
        // contact whose phone belongs to bob: each of these gives a count of 1.
        send("for bob", bob);
        backend.post("vote/up/", "digits_id", "dB", "postid", send("for all"), "vote_flag", "true");
        backend.post("contact_sync/", "digits_id", "dA", "contact", "15550002");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // run fails the test unless the screen started SettingsService with this action; handling
        // the service comes before the wait for the counters.
        run(SettingsService.class, "android.intent.action.settingsversionintent");
        // Only the sent-message counter is waited for; the other counters are asserted straight
        // after it with no wait of their own.
        waitFor(() -> text(profile, R.id.txt_mymessage).equals("1"));
        assertEquals("@ann", text(profile, R.id.txt_usrname));
        assertEquals("Ann", text(profile, R.id.txt_name));
        assertEquals("1", text(profile, R.id.txt_upvote_count));
        assertEquals("1", text(profile, R.id.txt_public_message));
        assertEquals("1", text(profile, R.id.txt_myfriends));
        // The same count is also kept under MYMESSAGES.
        assertEquals("1", SharedPreferenceHelper.getStringText(app, "MYMESSAGES"));
        // rows and screens are parallel arrays: clicking rows[i] must start screens[i].
        // getNextStartedActivity consumes each intent, so each pass of the loop sees only the
        // intent from its own click.
        int[] rows = {R.id.rl_settings, R.id.rl_mymessage, R.id.rl_public, R.id.rl_friends};
        Class<?>[] screens = {SettingsActivity.class, ProfileMyMessageActivity.class, ProfileMyPublicActivity.class,
                SettingsContactsSyncActivity.class};
        for (int i = 0; i < rows.length; i++) {
            profile.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        }
        profile.findViewById(R.id.rl_invite).performClick();
        // The started intent carries the share intent under EXTRA_INTENT, so action and text are
        // read from the inner intent.
        Intent share = shadowOf(profile).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.txt_contact_sms), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void myMessagesShowReceiversLoadMoreAndRefresh() throws Exception {
        // Only bob fetches his home feed (new_home/, page 1). That marks him as having received
        // the message, while carl stays in the not-yet list on the detail screen.
        String toBoth = send("for bob and carl", bob, carl);
        backend.post("new_home/", "digits_id", "dB", "page", "1");
        // Counting toBoth, "public 0" and "public 1" to "public 9", eleven messages are sent. The
        // first page shows ten of them, newest first, so toBoth, the oldest, only comes with page
        // 2.
        backend.post("vote/up/", "digits_id", "dB", "postid", send("public 0"), "vote_flag", "true");
        for (int i = 1; i < 10; i++) {
            send("public " + i);
        }
        ProfileMyMessageActivity list = Robolectric.buildActivity(ProfileMyMessageActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getAdapter().getItemCount() == 10);
        // After the first page PROFILEPAGE holds "2"; with nothing sent it holds "0" (see
        // nothingSentShowsTheEmptyList).
        assertEquals("2", SharedPreferenceHelper.getStringText(app, "PROFILEPAGE"));
        assertEquals(10, new ProfileMessageDAO(app).getProfileList().size());
        // Row 0 is the newest message, "public 9", so it is labelled public and opens
        // MyMessagePublicActivity.
        View row = row(rows, 0);
        assertEquals(app.getString(R.string.txt_home_public_message), text(row, R.id.txt_type));
        row.findViewById(R.id.container).performClick();
        assertEquals(MyMessagePublicActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // Bringing the last loaded row into view makes the list ask for page 2. Until that page
        // arrives, position 10 holds a row of another view type, which is why the wait also
        // compares view types.
        rows.scrollToPosition(9);
        // 11 rows once page 2 replaced the progress row
        waitFor(() -> rows.getAdapter().getItemCount() == 11
                && rows.getAdapter().getItemViewType(10) == rows.getAdapter().getItemViewType(0));
        // Row 9 is "public 0", the only message that was voted up.
        assertEquals("1", text(row(rows, 9), R.id.txt_vote_count));
        rows.scrollToPosition(10);
        waitFor(() -> rows.findViewHolderForAdapterPosition(10) != null);
        row = row(rows, 10);
        // The label is the first receiver's name followed by the number of other receivers,
        // trailing space included. Private rows hide the vote block.
        assertEquals("To Bob & 1 Others ", text(row, R.id.txt_name));
        assertEquals(View.GONE, row.findViewById(R.id.rl_vote).getVisibility());
        row.findViewById(R.id.container).performClick();
        // The detail screen is built from the intent the click started, so it gets the post's
        // extras as it would when the app opens it.
        MyMessageActivity detail = Robolectric.buildActivity(MyMessageActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        RecyclerView received = detail.findViewById(R.id.receivedon_recyclerview), notYet = detail.findViewById(R.id.createdon_recyclerview);
        // The received_on list has one row for bob and the created_on list has one row for carl,
        // who never fetched.
        waitFor(() -> received.getChildCount() == 1 && notYet.getChildCount() == 1);
        assertEquals("for bob and carl", text(detail, R.id.txt_content));
        assertEquals("Bob", text(received.getChildAt(0), R.id.received_on_txt_name));
        // The date shown is the delivery's received time as the backend recorded it. Formatting it
        // with the same pattern, in the default locale and time zone, avoids hard-coding text that
        // depends on the machine.
        assertEquals(new SimpleDateFormat("MMMM dd, yyyy hh:mm aa").format(new Date(delivery(toBoth, bob).received)),
                text(received.getChildAt(0), R.id.received_on_txt_date));
        assertEquals("Carl", text(notYet.getChildAt(0), R.id.created_on_txt_name));
        // The table keeps list order, newest first, so index 10 is the oldest message, toBoth.
        assertEquals(toBoth, new ProfileMessageDAO(app).getProfileList().get(10).getmPostID());

        // onRefresh is called directly in place of a pull gesture. The list then holds 12 rows (11
        // + 1), and the new message comes first.
        send("newest", bob);
        list.onRefresh();
        waitFor(() -> rows.getAdapter().getItemCount() == 12);
        assertEquals("newest", new ProfileMessageDAO(app).getProfileList().get(0).getmPost());
    }

    @Test
    public void publicMessagesShowVotesAndOpen() throws Exception {
        // Of the two messages, only the one sent without receivers shows on the public list, so
        // the count is 1 even though two were sent.
        send("for bob", bob);
        backend.post("vote/up/", "digits_id", "dB", "postid", send("for all"), "vote_flag", "true");
        ProfileMyPublicActivity list = Robolectric.buildActivity(ProfileMyPublicActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // The child count is also waited for because row(rows, 0) needs a bound view holder.
        waitFor(() -> rows.getAdapter().getItemCount() == 1 && rows.getChildCount() == 1);
        assertEquals(1, new ProfilePublicMessageDAO(app).getProfileList().size());
        assertEquals("for all", text(row(rows, 0), R.id.txt_content));
        assertEquals("1", text(row(rows, 0), R.id.txt_vote_count));
        row(rows, 0).findViewById(R.id.container).performClick();
        MyPublicActivity detail = Robolectric.buildActivity(MyPublicActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("for all", text(detail, R.id.txt_content));
        assertEquals("1", text(detail, R.id.txt_vote_count));
    }

    /**
     * A screen opened later first shows what its table holds; new messages only arrive when the
     * matching service merges them.
     */
    @Test
    public void servicesMergeNewMessagesIntoStoredLists() throws Exception {
        // The sent list also includes public messages, so the first load gives 2 rows there and 1
        // on the public list, and both tables are filled.
        send("first", bob);
        send("first public");
        RecyclerView mine = Robolectric.buildActivity(ProfileMyMessageActivity.class).setup().get().findViewById(R.id.recyclerView);
        RecyclerView open = Robolectric.buildActivity(ProfileMyPublicActivity.class).setup().get().findViewById(R.id.recyclerView);
        waitFor(() -> mine.getAdapter().getItemCount() == 2 && open.getAdapter().getItemCount() == 1);
        // These are sent after the first load, so the tables do not hold them yet.
        send("second", bob);
        send("second public");

        RecyclerView stored = Robolectric.buildActivity(ProfileMyMessageActivity.class).setup().get().findViewById(R.id.recyclerView);
        // The fresh screen shows only the 2 stored rows and waits for ProfileService.
        assertEquals(2, stored.getAdapter().getItemCount());
        run(ProfileService.class, "android.intent.action.profileintent");
        waitFor(() -> stored.getAdapter().getItemCount() == 4);
        // After the merge the 4 rows are newest first: "second public" at 0 and "first" at 3.
        assertEquals("second public", new ProfileMessageDAO(app).getProfileList().get(0).getmPost());
        assertEquals("first", new ProfileMessageDAO(app).getProfileList().get(3).getmPost());

        RecyclerView storedPublic = Robolectric.buildActivity(ProfileMyPublicActivity.class).setup().get().findViewById(R.id.recyclerView);
        assertEquals(1, storedPublic.getAdapter().getItemCount());
        // The public list merges through ProfilePublicService, with the same action, in the same
        // way: 1 stored row grows to 2.
        run(ProfilePublicService.class, "android.intent.action.profileintent");
        waitFor(() -> storedPublic.getAdapter().getItemCount() == 2);
        assertEquals("second public", new ProfilePublicMessageDAO(app).getProfileList().get(0).getmPost());
    }

    @Test
    public void deletedMessagesLeaveTheListsAndTheServer() throws Exception {
        // Newest first, row 0 of the sent list is "to delete", and the only public row is
        // gonePublic.
        String gonePublic = send("public to delete");
        send("to keep", bob);
        String gone = send("to delete", bob);
        ProfileMyMessageActivity list = Robolectric.buildActivity(ProfileMyMessageActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getAdapter().getItemCount() == 3 && rows.getChildCount() > 0);
        // The row leaves the adapter at once, with no wait, and the post id is queued in the DAO's
        // delete list to be sent later.
        delete(row(rows, 0));
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.txt_msg_delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList(gone), new ProfileMessageDAO(app).getDeleteMessageList());
        // The deletehomeintent run sends the queued ids. Afterwards the queue is empty, the post
        // is gone from the table (checkPostID returns null), 2 messages remain, and the backend
        // marks the post deleted.
        run(ProfileService.class, "android.intent.action.deletehomeintent");
        waitFor(() -> new ProfileMessageDAO(app).getDeleteMessageList().isEmpty());
        assertNull(new ProfileMessageDAO(app).checkPostID(gone));
        assertEquals(2, new ProfileMessageDAO(app).getProfileList().size());
        assertTrue(post(gone).deleted);

        // The public list shows only the one public message, so its row 0 is gonePublic.
        ProfileMyPublicActivity publicList = Robolectric.buildActivity(ProfileMyPublicActivity.class).setup().get();
        RecyclerView publicRows = publicList.findViewById(R.id.recyclerView);
        waitFor(() -> publicRows.getChildCount() == 1);
        delete(row(publicRows, 0));
        // Public deletes are sent by ProfilePublicService and end in the same state: the backend
        // marks the post deleted and the public queue is empty.
        run(ProfilePublicService.class, "android.intent.action.deletehomeintent");
        waitFor(() -> post(gonePublic).deleted && new ProfilePublicMessageDAO(app).getDeleteMessageList().isEmpty());
        assertNull(new ProfilePublicMessageDAO(app).checkPostID(gonePublic));
    }

    @Test
    public void messageDeletedOfflineIsDeletedWhenTheNetworkReturns() throws Exception {
        send("to keep", bob);
        String gone = send("to delete", bob);
        ProfileMyMessageActivity list = Robolectric.buildActivity(ProfileMyMessageActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getAdapter().getItemCount() == 2 && rows.getChildCount() > 0);
        // With the server stopped, the delete still removes the row and queues the id, but the
        // service cannot send it. restart sits in finally so the server comes back whatever the
        // block throws.
        backend.backend().stop();
        try {
            delete(row(rows, 0));
            run(ProfileService.class, "android.intent.action.deletehomeintent");
        } finally {
            backend.backend().restart();
        }
        // The failed send leaves the id queued.
        assertEquals(Collections.singletonList(gone), new ProfileMessageDAO(app).getDeleteMessageList());

        RecyclerView again = Robolectric.buildActivity(ProfileMyMessageActivity.class).setup().get().findViewById(R.id.recyclerView);
        // A later profileintent run, with the network back, also sends the queued delete.
        // waitFor(() -> true) idles the looper once so replies posted to the main thread are
        // applied. The backend then marks the post deleted and the new screen shows the 1
        // remaining row.
        run(ProfileService.class, "android.intent.action.profileintent");
        waitFor(() -> true);
        assertTrue(post(gone).deleted);
        assertNull(new ProfileMessageDAO(app).checkPostID(gone));
        assertEquals(1, again.getAdapter().getItemCount());
    }

    @Test
    public void placeOpensInAMapsApp() throws Exception {
        // send always posts at the same latitude and longitude, so the maps intent built below
        // carries those coordinates.
        send("here", bob);
        ProfileMyMessageActivity list = Robolectric.buildActivity(ProfileMyMessageActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getChildCount() == 1);
        row(rows, 0).findViewById(R.id.container).performClick();
        MyMessageActivity detail = Robolectric.buildActivity(MyMessageActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        detail.findViewById(R.id.img_address).performClick();
        // No activity resolves the maps intent yet, so the click only shows the not-installed
        // toast.
        assertEquals(app.getString(R.string.txt_home_app_notinstalled), ShadowToast.getTextOfLatestToast());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=40.7128,-74.0060"))
                .setPackage("com.google.android.apps.maps");
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "Maps";
        // A ResolveInfo registered for exactly this intent (action, data and package) makes the
        // package manager report the maps package as present. The second click must then start
        // ACTION_VIEW with the same data.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, maps);
        detail.findViewById(R.id.img_address).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(view.getData(), started.getData());
    }

    @Test
    public void nothingSentShowsTheEmptyList() {
        ProfileMyMessageActivity list = Robolectric.buildActivity(ProfileMyMessageActivity.class).setup().get();
        // With nothing sent, the first load ends with PROFILEPAGE at "0"; the empty view shows and
        // the retry view stays hidden.
        waitFor(() -> "0".equals(SharedPreferenceHelper.getStringText(app, "PROFILEPAGE")));
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.rl_nodata).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.rl_retry).getVisibility());
        assertTrue(new ProfileMessageDAO(app).getProfileList().isEmpty());
    }

    // ---- the adapters of the sent-message screens

    @Test
    public void loadedPageIsAnnouncedAsInserted() throws Exception {
        // Eleven public messages make a first page of 10 and a second page of 1.
        for (int i = 0; i < 11; i++) {
            send("public " + i);
        }
        ProfileMyMessageActivity list = Robolectric.buildActivity(ProfileMyMessageActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getAdapter().getItemCount() == 10);
        // announced starts at the 10 rows already shown and follows the insert and remove
        // notifications. It is a one-element array so the anonymous observer can change it.
        int[] announced = {10};
        rows.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                announced[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                announced[0] -= count;
            }
        });
        rows.scrollToPosition(9);
        waitFor(() -> rows.getAdapter().getItemCount() == 11
                && rows.getAdapter().getItemViewType(10) == rows.getAdapter().getItemViewType(0));
        // The progress row added and then removed cancels out, and the eleventh row adds 1, so the
        // total must reach 11. A plain notifyDataSetChanged reaches only onChanged, which this
        // observer leaves at its default, so the count would stay at 10.
        assertEquals(11, announced[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void receiverRowWithoutAvatarKeepsTheDefaultWhenAnEarlierLoadEnds() {
        // A bare Activity serves as the context, so each adapter is tested outside its screen.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        String photo = backend.backend().getUrl() + "images/barcode.png", at = "2020-01-01T10:00:00.000Z";
        // Each adapter gets two entries: position 0 with the photo served by the backend and
        // position 1 with an empty photo. The second value of each first entry runs "1" to "4".
        RecyclerView.Adapter[] adapters = {
                new ProfileMyMessageCreatedOnAdapter(screen, Arrays.asList(new Profile("Bob", "1", photo, at), new Profile("Carl", "1", "", at))),
                new ProfileMyMessageReceivedOnAdapter(screen, Arrays.asList(new Profile("Bob", "2", photo, at), new Profile("Carl", "1", "", at))),
                new ProfileMyPublicCreatedOnAdapter(screen, Arrays.asList(new ProfilePublic("Bob", "3", photo, at), new ProfilePublic("Carl", "1", "", at))),
                new ProfileMyPublicReceivedOnAdapter(screen, Arrays.asList(new ProfilePublic("Bob", "4", photo, at), new ProfilePublic("Carl", "1", "", at)))};
        for (int i = 0; i < adapters.length; i++) {
            // The FrameLayout is only the parent the layout is inflated against; view type 0 is
            // used for every adapter.
            RecyclerView.ViewHolder row = adapters[i].onCreateViewHolder(new FrameLayout(screen), 0);
            adapters[i].onBindViewHolder(row, 0);
            // Binding position 1 into the same holder, as recycling does, while position 0's photo
            // is still loading.
            adapters[i].onBindViewHolder(row, 1);
            // The adapters alternate between created-on and received-on in the array, so even
            // indexes use the created_on ids and odd ones the received_on ids.
            ImageView avatar = (ImageView) row.itemView.findViewById(i % 2 == 0 ? R.id.created_on_img_profile_photo : R.id.received_on_img_profile_photo);
            Drawable shown = avatar.getDrawable();
            // The same photo loaded elsewhere ends when the row's earlier load would.
            ImageView other = new ImageView(screen);
            // The stable key i + 1 equals the second value of that adapter's first entry.
            Picasso.with(screen).load(photo).stableKey(String.valueOf(i + 1)).resize(50, 50).into(other);
            waitFor(() -> other.getDrawable() != null);
            // assertSame compares the drawable object, so any image set later fails, even an equal
            // one.
            assertSame(shown, avatar.getDrawable());
        }
    }

    @Test
    public void aPageThatFailedIsAskedForOnTheNextScroll() throws Exception {
        // Eleven public messages give both lists a full first page and a one-row second page.
        for (int i = 0; i < 11; i++) {
            send("public " + i);
        }
        RecyclerView mine = Robolectric.buildActivity(ProfileMyMessageActivity.class).setup().get().findViewById(R.id.recyclerView);
        RecyclerView open = Robolectric.buildActivity(ProfileMyPublicActivity.class).setup().get().findViewById(R.id.recyclerView);
        waitFor(() -> mine.getAdapter().getItemCount() == 10 && open.getAdapter().getItemCount() == 10);
        // With the server down, each page-2 request fails: it shows a toast, 2 in all, and the
        // list drops back to 10 rows.
        backend.backend().stop();
        try {
            mine.scrollToPosition(9);
            open.scrollToPosition(9);
            // both pages failed and took their progress rows away
            waitFor(() -> ShadowToast.shownToastCount() == 2 && mine.getAdapter().getItemCount() == 10
                    && open.getAdapter().getItemCount() == 10);
        } finally {
            backend.backend().restart();
        }
        // Scrolling to the top and idling once, and then back to the end, must ask for page 2
        // again now that the server is up. A list that kept the failed page as loaded would stay
        // at 10 rows and time out.
        for (RecyclerView rows : new RecyclerView[]{mine, open}) {
            rows.scrollToPosition(0);
            waitFor(() -> true);
            rows.scrollToPosition(9);
            waitFor(() -> rows.getAdapter().getItemCount() == 11
                    && rows.getAdapter().getItemViewType(10) == rows.getAdapter().getItemViewType(0));
        }
    }

    @Test
    public void pullingListsWhoseFirstLoadFailedLoadsThem() throws Exception {
        // A message without receivers appears on both the sent list and the public list.
        send("for all");
        ProfileMyMessageActivity mine;
        ProfileMyPublicActivity open;
        backend.backend().stop();
        try {
            mine = Robolectric.buildActivity(ProfileMyMessageActivity.class).setup().get();
            open = Robolectric.buildActivity(ProfileMyPublicActivity.class).setup().get();
            // Both first loads fail while the server is down, and each screen shows its retry
            // view.
            waitFor(() -> mine.findViewById(R.id.rl_retry).getVisibility() == View.VISIBLE
                    && open.findViewById(R.id.rl_retry).getVisibility() == View.VISIBLE);
        } finally {
            backend.backend().restart();
        }
        // onRefresh after the restart must load both lists, hide the retry view and fill the
        // public table.
        mine.onRefresh();
        open.onRefresh();
        RecyclerView mineRows = mine.findViewById(R.id.recyclerView), openRows = open.findViewById(R.id.recyclerView);
        waitFor(() -> mineRows.getAdapter().getItemCount() == 1 && openRows.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, open.findViewById(R.id.rl_retry).getVisibility());
        assertEquals("for all", new ProfilePublicMessageDAO(app).getProfileList().get(0).getmPost());
    }

    // ---- the host's side

    private String user(String digitsId, String name, String username, String phone) throws Exception {
        // The reply holds the new user's id under data.userid.
        String json = backend.post("create_user/", "digits_id", digitsId, "name", name, "username", username, "phone", phone);
        return new JSONObject(json).getJSONObject("data").getString("userid");
    }

    /** Ann leaves a message at a place for the users named, or for everyone when none is, and returns its post id. */
    private String send(String text, String... to) throws Exception {
        // String.join gives an empty hf_userids when no receiver is named; in that case condition
        // is "2", otherwise "0". The place, coordinates and repeat value never change.
        String json = backend.post("create_hifi/", "digits_id", "dA", "post", text, "lat", "40.7128", "lng", "-74.0060",
                "location", "Broadway", "hf_userids", String.join(",", to), "condition", to.length == 0 ? "2" : "0", "repeat", "0");
        return new JSONObject(json).getJSONObject("data").getString("post_id");
    }

    /**
     * Looks a post up in the backend's own records. The AssertionError carries the id so a missing
     * post fails the test by name.
     */
    private Backend.Post post(String id) {
        for (Backend.Post p : backend.backend().getPosts()) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        throw new AssertionError(id);
    }

    /**
     * Matches on both post id and user id, because one post has a delivery per receiver.
     */
    private Backend.Delivery delivery(String postId, String userId) {
        for (Backend.Delivery d : backend.backend().getDeliveries()) {
            if (d.postId.equals(postId) && d.userId.equals(userId)) {
                return d;
            }
        }
        throw new AssertionError(postId);
    }

    /** Runs the service the app started with that action, as the system would, to its end. */
    private void run(Class<? extends IntentService> type, String action) {
        // getNextStartedService consumes each intent, so intents skipped before the match are
        // dropped, and running the same action again needs a new start.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent().getClassName().equals(type.getName()) && action.equals(i.getAction())) {
                // handleIntent does the service's work on the test thread, so it is finished when
                // run returns; only what it posts to the main looper still needs waitFor.
                Robolectric.buildIntentService(type, i).create().handleIntent();
                return;
            }
        }
        fail(type.getSimpleName() + " was not started with " + action);
    }

    /** The row's menu, its delete entry, then yes. */
    private static void delete(View row) {
        row.findViewById(R.id.img_menu).performClick();
        // Each click opens a new dialog, so the latest dialog is first the row menu and then the
        // confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.home_dialog_yes).performClick();
    }

    private static View row(RecyclerView rows, int position) {
        // Only laid-out positions have a holder. For any other position this throws
        // NullPointerException, which is why the tests wait for children or scroll before reading
        // a row.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Lets the main looper and the frames run until the condition holds, for at most 10 s. */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
