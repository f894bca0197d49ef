/*
 * Reaches each message screen the way the app does and checks what it shows. tapFirstRow builds
 * FeedHost, waits for the feed, taps a view in row 0 and returns the intent that tap started,
 * while byPostId makes the intent a notification would carry. Each test registers three users with
 * users(), seeds messages, votes or comments through backend.post, signs in as the first user,
 * builds the screen from the intent and waits for the backend's answer before asserting.
 */
package com.evdevel.hifi.messages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.hifi.Wait;
import com.evdevel.hifi.BackendRule;
import com.evdevel.hifi.R;
import com.evdevel.hifi.home.messageforyou.MessageForYouActivity;
import com.evdevel.hifi.home.messageforyou.MessageInterestActivity;
import com.evdevel.hifi.home.messageforyou.MessagePublicActivity;
import com.evdevel.hifi.home.ui.HomePublicActivity;
import com.evdevel.hifi.persistence.MessagesForYouDAO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The message screens, opened from a feed row or by post id as a notification or a map marker opens them. */
@RunWith(RobolectricTestRunner.class)
public class MessageScreensTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    /**
     * The first user's userid, set by users(). Tests use it both as a private message's receiver
     * and to sign in.
     */
    private String ann;

    private void users() throws Exception {
        ann = Hifi.user(backend, "d1", "Ann");
        Hifi.user(backend, "d2", "Bob");
        Hifi.user(backend, "d3", "Cid");
    }

    /** Opens the feed as Ann and taps the given view of the first row; returns the screen it started. */
    static Intent tapFirstRow(int rows, int view) {
        // rows is how many feed rows to wait for, so the tap happens only after the feed has
        // loaded.
        FeedHost host = Robolectric.buildActivity(FeedHost.class).setup().get();
        RecyclerView list = host.findViewById(R.id.recyclerView);
        Wait.waitFor(() -> list.getAdapter().getItemCount() == rows);
        // A 4000 px tall layout binds row 0, so its view holder exists to be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(view).performClick();
        // The started activity is only recorded, not launched, so callers build it themselves from
        // this intent.
        return shadowOf(host).getNextStartedActivity();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static Intent byPostId(Class<? extends Activity> screen, String postId) {
        // The intent carries no message fields, only this action and the POSTID extra, so the text
        // the tests wait for cannot come from the intent.
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .setAction("android.intent.action.notification.view").putExtra("POSTID", postId);
    }

    @Test
    public void privateMessageOpensFromItsRowAndByPostId() throws Exception {
        users();
        Hifi.send(backend, "d2", "for ann", ann);
        Hifi.signIn("d1", ann, "Ann");
        Intent row = tapFirstRow(1, R.id.container);
        assertEquals(MessageForYouActivity.class.getName(), row.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(MessageForYouActivity.class, row).setup().get();
        assertEquals("for ann", text(screen, R.id.txt_content));
        assertEquals("Bob", text(screen, R.id.txt_head));

        // This message is sent after the feed has loaded, so it is not in MessagesForYouDAO. The
        // screen opened by its post id has to fetch it, and the final assertion then finds it
        // stored.
        String later = Hifi.send(backend, "d2", "not stored yet", ann);
        Activity pushed = Robolectric.buildActivity(MessageForYouActivity.class, byPostId(MessageForYouActivity.class, later)).setup().get();
        Wait.waitFor(() -> text(pushed, R.id.txt_content).equals("not stored yet"));
        assertEquals(later, new MessagesForYouDAO(pushed).getMessage(later).getmPostID());
    }

    @Test
    public void publicMessageShowsItsVotesAndComments() throws Exception {
        users();
        String post = Hifi.send(backend, "d2", "look up", null);
        // The third user adds a vote and a comment, read back below as a vote count of 1, a
        // comments count of 1 and one comment row.
        backend.post("vote/up/", "digits_id", "d3", "postid", post, "vote_flag", "true");
        backend.post("comment/post/", "digits_id", "d3", "post_id", post, "comment", "nice view", "post_type", "public");
        Hifi.signIn("d1", ann, "Ann");
        Intent comments = tapFirstRow(1, R.id.rl_comment);
        assertEquals("android.intent.commentsbp.view", comments.getAction());
        Activity screen = Robolectric.buildActivity(MessagePublicActivity.class, comments).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        Wait.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("look up", text(screen, R.id.txt_content));
        assertEquals("1", text(screen, R.id.txt_vote_count));
        assertEquals("1", text(screen, R.id.comments_count));

        // A post by the third user that no feed has loaded, opened only by its id.
        String other = Hifi.send(backend, "d3", "from cid", null);
        Activity pushed = Robolectric.buildActivity(MessagePublicActivity.class, byPostId(MessagePublicActivity.class, other)).setup().get();
        Wait.waitFor(() -> text(pushed, R.id.txt_content).equals("from cid"));
        assertEquals("Cid", text(pushed, R.id.txt_head));
    }

    @Test
    public void storeMessageShowsItsCouponAndItsCommentsOnce() throws Exception {
        users();
        backend.post("subscribe/store/", "digits_id", "d1", "store_id", "3", "status", "1");
        // The comment goes to post id "4" as a business post, and the screen opened from the
        // store's feed row is expected to count it.
        backend.post("comment/post/", "digits_id", "d2", "post_id", "4", "comment", "lovely tea", "post_type", "business");
        Hifi.signIn("d1", ann, "Ann");
        Intent row = tapFirstRow(1, R.id.container);
        // The same intent opens the screen twice. The second visit must still show a count of 1
        // and one row, so comments copied in on the first visit are not added again.
        for (int visit = 0; visit < 2; visit++) {
            Activity screen = Robolectric.buildActivity(MessageInterestActivity.class, row).setup().get();
            RecyclerView list = screen.findViewById(R.id.recyclerView);
            Wait.waitFor(() -> text(screen, R.id.comments_count).equals("1"));
            assertEquals(1, list.getAdapter().getItemCount());
            assertEquals("CALM-TEA", text(screen, R.id.txt_coupon));
            ImageView barcode = screen.findViewById(R.id.img_barcode);
            // the stand-in's barcode.png, 240 px wide, loaded from the stand-in
            Wait.waitFor(() -> barcode.getDrawable() != null && barcode.getDrawable().getIntrinsicWidth() == 240);
            assertEquals("A free cup of tea with every massage.", text(screen, R.id.txt_content));
        }
    }

    @Test
    public void storeMessageOffersItsOlderCommentsAgainAfterAFailedPage() throws Exception {
        users();
        // Eleven comments: the first page shows ten, and the eleventh comes only through load more
        // after one failed attempt.
        for (int i = 0; i < 11; i++) {
            backend.post("comment/post/", "digits_id", "d2", "post_id", "4", "comment", "c" + i, "post_type", "business");
        }
        Hifi.signIn("d1", ann, "Ann");
        // Opened straight from post id "4", as a notification would open it, without going through
        // the feed.
        Activity screen = Robolectric.buildActivity(MessageInterestActivity.class, byPostId(MessageInterestActivity.class, "4")).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        Wait.waitFor(() -> list.getAdapter().getItemCount() == 10);
        Hifi.loadMoreAfterAFailedPage(backend, screen, list, 11);
    }

    @Test
    public void mapMarkerOpensAPublicPostWithItsComments() throws Exception {
        users();
        String post = Hifi.send(backend, "d2", "on the map", null);
        backend.post("comment/post/", "digits_id", "d3", "post_id", post, "comment", "seen it", "post_type", "public");
        Hifi.signIn("d1", ann, "Ann");
        // HomePublicActivity gets the same notification-style intent as the other screens. It is
        // expected to show the post's text, its sender's name and its one comment.
        Activity screen = Robolectric.buildActivity(HomePublicActivity.class, byPostId(HomePublicActivity.class, post)).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        Wait.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("on the map", text(screen, R.id.txt_content));
        assertEquals("Bob", text(screen, R.id.txt_head));
    }
}
