/*
 * Drives the home screen's activity tab under Robolectric against the backend held by the
 * BackendRule. annAndBob seeds two users, public and private messages, a like and a comment
 * through backend posts, then signs in d1, starts HomeActivity and waits for the tab's
 * RecyclerView to fill. Rows are read through show as one "type: name, address" string, and tap
 * finds a row by that string, so assertions compare text rather than positions. The field hello
 * carries the first public message's id from the seeding into rowsOpenWhatTheyReferTo. Each test
 * seeds or signs in before it touches the list.
 */
package com.evdevel.hifi.deals;

import static com.evdevel.hifi.deals.Home.LAT;
import static com.evdevel.hifi.deals.Home.LNG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evdevel.hifi.BackendRule;
import com.evdevel.hifi.R;
import com.evdevel.hifi.home.messageforyou.MessageForYouActivity;
import com.evdevel.hifi.home.messageforyou.MessagePublicActivity;
import com.evdevel.hifi.home.ui.HomeActivity;
import com.evdevel.hifi.home.useractivity.OtherUserActivity;
import com.evdevel.hifi.home.useractivity.UserActivityFragment;
import com.evdevel.hifi.home.useractivity.adapter.UserActivityAdapter;
import com.evdevel.hifi.model.UserActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The home screen's activity tab: what happened to and around the user's messages. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFeedTest {

    /**
     * A new backend per test, so users and messages seeded by one test never reach another.
     */
    @Rule
    public final BackendRule backend = new BackendRule();

    /**
     * Set only by annAndBob; it stays null in a test that does not seed.
     */
    private String hello;

    /** A message left at the place by digitsId: condition "2" public, else private to the userid to. */
    private String post(String digitsId, String condition, String text, String to) throws Exception {
        // The text is sent again as the location with " Street" appended, so "Hello" gives the
        // address "Hello Street" seen in rows. The post id is read from data.post_id of the JSON
        // reply, and a reply without it throws.
        return new JSONObject(backend.post("create_hifi/", "digits_id", digitsId, "condition", condition, "post", text,
                "location", text + " Street", "lat", String.valueOf(LAT), "lng", String.valueOf(LNG), "hf_userids", to))
                .getJSONObject("data").getString("post_id");
    }

    /** Ann left a public and a private message, Bob received the private one and left his own public one near Ann. */
    private RecyclerView annAndBob(int moreNotes) throws Exception {
        // Bob's id from Home.user becomes the hf_userids of the private message below, so he must
        // be created before it is posted.
        Home.user(backend, "d1", "Ann");
        String bob = Home.user(backend, "d2", "Bob");
        // Puts d1 at the same LAT/LNG that every seeded message uses, so Bob's later public
        // message is left near her.
        backend.post("update_user_location/", "digits_id", "d1", "lat", String.valueOf(LAT), "lng", String.valueOf(LNG));
        hello = post("d1", "2", "Hello", "");
        // The like and the comment both come from d2 on d1's public message, which gives the
        // "liked" and "commented" rows.
        backend.post("post/like/", "digits_id", "d2", "post_id", hello, "like_flag", "1");
        backend.post("comment/post/", "digits_id", "d2", "post_id", hello, "comment", "Nice one", "post_type", "public");
        post("d1", "1", "For Bob", bob);
        backend.post("new_home/", "digits_id", "d2", "page", "1");
        post("d2", "2", "Pearl", "");
        // Each extra note adds one "you left a message" row. With 5 notes the feed holds 11 rows:
        // like, comment, received, others, Hello, For Bob and Note 0 to 4.
        for (int i = 0; i < moreNotes; i++) {
            post("d1", "2", "Note " + i, "");
        }
        // Sign-in comes only after all seeding, so the tab's first load sees every row.
        Home.signIn("d1", "Ann");
        HomeActivity home = Home.start();
        // Tab index 1 is the activity tab.
        RecyclerView list = Home.tab(home, 1, UserActivityFragment.class).findViewById(R.id.recyclerView);
        // Returns only once the first page is in, so callers can read rows at once.
        Home.waitFor(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    /**
     * For example "liked your message: Bob, Hello Street". On a comment row the address field
     * holds the comment text, as in "commented on your message: Bob, Nice one".
     */
    private static String show(View row) {
        return Home.text(row, R.id.txt_type) + ": " + Home.text(row, R.id.txt_name) + ", " + Home.text(row, R.id.txt_address);
    }

    /** The row showing the text, tapped. */
    private static void tap(RecyclerView list, String shown) {
        // Binds each row in order through Home.row and taps the first one whose text matches
        // exactly.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = Home.row(list, i);
            if (show(row).equals(shown)) {
                // The click goes to R.id.container, the view that carries the row's listener, not
                // to the row root.
                row.findViewById(R.id.container).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + shown);
    }

    @Test
    public void rowsByTypeAndMorePages() throws Exception {
        // With 5 notes, the first page shows 10 of the 11 rows, and the 11th must come with the
        // next page.
        RecyclerView list = annAndBob(5);
        UserActivityAdapter adapter = (UserActivityAdapter) list.getAdapter();
        assertEquals(10, adapter.getItemCount());
        // Records the adapter's notifications from here on, so the next page's kind of update can
        // be checked.
        List<String> told = Home.told(list);

        // Scrolling to the last row asks for the next page. The wait also requires item 10 to be
        // non-null, not only a count of 11.
        list.scrollToPosition(9);
        Home.waitFor(() -> adapter.getItemCount() == 11 && adapter.getItem(10) != null);
        // The next page must arrive as insertions, never as a change notification for the whole
        // list.
        assertFalse(told.toString(), told.toString().contains("changed"));
        StringBuilder rows = new StringBuilder();
        // All 11 rows go into one string, so a failing assertion prints the whole feed.
        for (int i = 0; i < 11; i++) {
            rows.append(show(Home.row(list, i))).append('\n');
        }
        assertTrue(rows.toString(), rows.toString().contains("liked your message: Bob, Hello Street\n"));
        assertTrue(rows.toString(), rows.toString().contains("commented on your message: Bob, Nice one\n"));
        assertTrue(rows.toString(), rows.toString().contains("received your message: Bob, For Bob Street\n"));
        assertTrue(rows.toString(), rows.toString().contains("others left a message: Bob, Pearl Street\n"));
        assertTrue(rows.toString(), rows.toString().contains("you left a message: Ann, For Bob\n"));
        assertTrue(rows.toString(), rows.toString().contains("you left a message: Ann, Note 0\n"));

        // a push brings Ann's newest message, inserted at the top
        post("d1", "2", "Later", "");
        // Simulates a push: the broadcast's JSON extra is page 1 of new_activity. The count must
        // go from 11 to 12, and the last notification must be one row inserted at position 0.
        LocalBroadcastManager.getInstance(Home.app()).sendBroadcast(new Intent("android.intent.action.activityintent")
                .putExtra("JSON", backend.post("new_activity/", "digits_id", "d1", "page", "1")));
        Home.idle();
        assertEquals(12, adapter.getItemCount());
        assertEquals("inserted 0+1", told.get(told.size() - 1));
        assertEquals("you left a message: Ann, Later", show(Home.row(list, 0)));
    }

    /** A row that showed Bob's avatar, bound again to Ann's row, shows no avatar of Bob's. */
    @Test
    public void recycledRowDropsTheFormerAvatar() throws Exception {
        RecyclerView list = annAndBob(0);
        // The avatar is set on d2 only after the seeding, so only the refetch below carries it.
        String avatar = backend.backend().getUrl() + "images/barcode.png";
        backend.backend().getUsers().get("d2").avatar = avatar;
        UserActivityAdapter adapter = (UserActivityAdapter) list.getAdapter();
        // Page 1 is fetched again and added through jsonToNewList, giving rows that carry the new
        // avatar URL.
        adapter.addAllItem(UserActivity.jsonToNewList(Home.app(), backend.post("new_activity/", "digits_id", "d1", "page", "1"), new ArrayList<>()));
        // Bob's row is rebound to Ann's newest row, as the list does when it recycles rows
        int bob = 0, ann = 0;
        // Keeps the last position of each name; both stay 0 if a name is missing.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            bob = adapter.getItem(i).getmName().equals("Bob") ? i : bob;
            ann = adapter.getItem(i).getmName().equals("Ann") ? i : ann;
        }
        // Binding the row through Home.row makes its view holder exist for the lookup below.
        Home.row(list, bob);
        SimpleDraweeView photo = list.findViewHolderForAdapterPosition(bob).itemView.findViewById(R.id.img_profile_photo);
        // The controller's string form contains the image URL, which shows that the avatar was
        // requested for Bob's row.
        assertTrue(String.valueOf(photo.getController()).contains(avatar));
        // Rebinding the same holder to Ann's position must replace that controller.
        adapter.onBindViewHolder(list.findViewHolderForAdapterPosition(bob), ann);
        assertFalse(String.valueOf(photo.getController()).contains(avatar));
    }

    @Test
    public void emptyAndRetry() throws Exception {
        // d9 has no backend user yet, so the tab's first load fails and shows the retry view.
        Home.signIn("d9", "Cid");
        HomeActivity home = Home.start();
        View tab = Home.tab(home, 1, UserActivityFragment.class);
        View retry = tab.findViewById(R.id.rl_retry), empty = tab.findViewById(R.id.rl_nodata);
        // Requiring a width above 0 makes sure the views are laid out before their bounds are
        // compared.
        Home.waitFor(() -> retry.getVisibility() == View.VISIBLE && retry.getWidth() > 0);
        // The empty view shows too; the retry view covers it, so the retry text reads.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(retry.getBackground() != null && retry.getLeft() <= empty.getLeft() && retry.getRight() >= empty.getRight()
                && retry.getTop() <= empty.getTop() && retry.getBottom() >= empty.getBottom());

        // The backend user is created before the retry, so the reload succeeds with no rows: the
        // no-data view shows and the retry view goes GONE.
        Home.user(backend, "d9", "Cid");
        tab.findViewById(R.id.rl_retry).performClick();
        Home.waitFor(() -> tab.findViewById(R.id.rl_nodata).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tab.findViewById(R.id.rl_retry).getVisibility());
    }

    @Test
    public void rowsOpenWhatTheyReferTo() throws Exception {
        RecyclerView list = annAndBob(0);

        // Tapping one's own message opens MessagePublicActivity with POSTID set to the id saved in
        // hello.
        tap(list, "you left a message: Ann, Hello");
        assertEquals(hello, Home.started(MessagePublicActivity.class).getStringExtra("POSTID"));
        tap(list, "received your message: Bob, For Bob Street");
        Intent forBob = Home.started(MessageForYouActivity.class);
        assertEquals("android.intent.action.notification.view", forBob.getAction());

        tap(list, "others left a message: Bob, Pearl Street");
        // The activity is built from the intent that the tap started, so it reads that intent's
        // extras.
        OtherUserActivity other = Robolectric.buildActivity(OtherUserActivity.class, Home.started(OtherUserActivity.class)).setup().get();
        View screen = other.getWindow().getDecorView();
        assertEquals("Bob", Home.text(screen, R.id.txt_head));
        assertEquals("Pearl Street", Home.text(screen, R.id.txt_address));
        assertTrue(Home.text(screen, R.id.txt_createdon).length() > 0);
        other.findViewById(R.id.img_back).performClick();
        assertTrue(other.isFinishing());
    }
}
