/*
 * Checks that feed and message-screen actions show at once and are recorded locally as unsynced,
 * then reach the backend once the started services run. feed seeds two users and two posts from
 * Bob, one to Ann and one with no recipient, signs Ann in and waits for both rows. row and layout
 * give the rows views to tap. The static choose and drawable helpers are also used by
 * CommentsTest. delivery matches on ann, so feed must run first.
 */
package com.evdevel.hifi.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.hifi.Wait;
import com.evdevel.hifi.BackendRule;
import com.evdevel.hifi.R;
import com.evdevel.hifi.backend.Backend;
import com.evdevel.hifi.home.messageforyou.MessageForYouActivity;
import com.evdevel.hifi.home.messageforyou.MessagePublicActivity;
import com.evdevel.hifi.home.ui.HomeActivity;
import com.evdevel.hifi.persistence.MessagesForYouDAO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Like, vote, report, block and delete: marked at once in HOME, then sent by HomeService. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    /**
     * Set by feed: ann and bob are backend user ids, and the posts are post ids.
     */
    private String ann, bob, privatePost, publicPost;
    private RecyclerView list;
    private MessagesForYouDAO dao;

    private void feed() throws Exception {
        ann = Hifi.user(backend, "d1", "Ann");
        bob = Hifi.user(backend, "d2", "Bob");
        privatePost = Hifi.send(backend, "d2", "for ann", ann);
        // The post sent with a null recipient is the one the tests treat as public.
        publicPost = Hifi.send(backend, "d2", "for all", null);
        Hifi.signIn("d1", ann, "Ann");
        FeedHost host = Robolectric.buildActivity(FeedHost.class).setup().get();
        dao = new MessagesForYouDAO(host);
        list = host.findViewById(R.id.recyclerView);
        // Both deliveries must be in the adapter before the rows are laid out.
        Wait.waitFor(() -> list.getAdapter().getItemCount() == 2);
        layout();
    }

    private void layout() {
        // An exact 1000 by 4000 layout binds view holders for both rows; without it row finds no
        // holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
    }

    private View row(int position, int id) {
        // Throws NullPointerException if no holder is bound at that position.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Picks an option in the menu the app just showed, then says yes. */
    static void choose(int option) {
        // The newest dialog is looked up again after the option click, so the yes button is found
        // on whichever dialog is on top by then.
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.home_dialog_yes).performClick();
    }

    static int drawable(View image) {
        // The resource the drawable came from, so icon state is compared by resource id rather
        // than by pixels.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private Backend.Post post(String id) {
        for (Backend.Post p : backend.backend().getPosts()) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Matches only Ann's delivery of the post; null when it is absent.
     */
    private Backend.Delivery delivery(String postId) {
        for (Backend.Delivery d : backend.backend().getDeliveries()) {
            if (d.postId.equals(postId) && d.userId.equals(ann)) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void feedRowActionsAreMarkedAndSent() throws Exception {
        feed();
        // Local message ids differ from post ids; they key the local block state and the removal
        // checks below.
        String privateMsg = delivery(privatePost).msgId, publicMsg = delivery(publicPost).msgId;

        // In this feed, position 1 holds the private post and position 0 the public one.
        row(1, R.id.img_like).performClick();
        assertEquals(R.drawable.ic_message_like_color, drawable(row(1, R.id.img_like)));
        // The like is stored as unsynced before any service runs.
        assertEquals(1, dao.getNotSyncLikeList().size());
        Hifi.startedServices();
        Wait.waitFor(() -> dao.getNotSyncLikeList().isEmpty());
        assertTrue(post(privatePost).likes.containsKey(ann));

        row(0, R.id.img_up_vote).performClick();
        // An up vote on the public post raises the shown count to 1 at once.
        assertEquals("1", ((TextView) row(0, R.id.txt_vote_count)).getText().toString());
        Hifi.startedServices();
        Wait.waitFor(() -> post(publicPost).votes.containsKey(ann) && dao.getNotSyncVoteList("1").isEmpty());
        // A second tap withdraws the vote: the icon returns to plain, and after syncing the
        // backend holds no votes.
        row(0, R.id.img_up_vote).performClick();
        assertEquals(R.drawable.ic_message_upvote, drawable(row(0, R.id.img_up_vote)));
        Hifi.startedServices();
        Wait.waitFor(() -> post(publicPost).votes.isEmpty() && dao.getNotSyncVoteList("1").isEmpty());

        row(1, R.id.img_menu).performClick();
        choose(R.id.txt_report);
        row(0, R.id.img_menu).performClick();
        choose(R.id.txt_block);
        // Blocking from the public row also marks the private message blocked, since both posts
        // come from Bob.
        assertEquals("true", dao.getBlock(privateMsg));
        Hifi.startedServices();
        // One run of the services sends the report and the block.
        Wait.waitFor(() -> delivery(privatePost).reported && dao.getNotSyncReportList().isEmpty() && dao.getBlockedList().isEmpty());
        assertTrue(backend.backend().getUsers().get("d1").blocked.contains(bob));

        row(0, R.id.img_menu).performClick();
        choose(R.id.txt_unblock);
        row(0, R.id.img_menu).performClick();
        choose(R.id.txt_delete);
        // Delete takes the row off the list at once.
        assertEquals(1, list.getAdapter().getItemCount());
        Hifi.startedServices();
        // The delete reaches the backend and the local table, and the unblock removes Bob from
        // Ann's block list and sets the private message's flag back to "false".
        Wait.waitFor(() -> delivery(publicPost).deleted && dao.checkMsgID(publicMsg) == null && dao.getBlockedList().isEmpty());
        assertFalse(backend.backend().getUsers().get("d1").blocked.contains(bob));
        assertEquals("false", dao.getBlock(privateMsg));
    }

    @Test
    public void messageScreenActionsAreMarkedAndSent() throws Exception {
        feed();
        // Opens the public message screen by post id.
        Activity screen = Robolectric.buildActivity(MessagePublicActivity.class, MessageScreensTest.byPostId(MessagePublicActivity.class, publicPost)).setup().get();
        screen.findViewById(R.id.img_down_vote).performClick();
        assertEquals(R.drawable.ic_message_downvote_color, drawable(screen.findViewById(R.id.img_down_vote)));
        Activity message = Robolectric.buildActivity(MessageForYouActivity.class, MessageScreensTest.byPostId(MessageForYouActivity.class, privatePost)).setup().get();
        message.findViewById(R.id.rl_like).performClick();
        message.findViewById(R.id.img_menu).performClick();
        choose(R.id.txt_delete);
        // Deleting from the message screen closes it.
        assertTrue(message.isFinishing());
        Hifi.startedServices();
        // One run of the services sends all three: the down vote as -1, the like and the delete.
        Wait.waitFor(() -> dao.checkMsgID(delivery(privatePost).msgId) == null && post(publicPost).votes.getOrDefault(ann, 0) == -1
                && post(privatePost).likes.containsKey(ann));
        assertTrue(delivery(privatePost).deleted);
    }

    @Test
    public void queuedLikeIsSentWhenTheNetworkReturns() throws Exception {
        feed();
        // With the backend stopped, the like cannot be sent.
        backend.backend().stop();
        try {
            row(1, R.id.img_like).performClick();
            Hifi.startedServices();
            // Gives the failed send time to finish before the queue is checked.
            Thread.sleep(500);
            Wait.waitFor(() -> true);
            // The like stays queued after the failure.
            assertEquals(1, dao.getNotSyncLikeList().size());
        } finally {
            // Restarted in finally, so a failing assertion still leaves the backend running.
            backend.backend().restart();
        }
        // Opening home again starts the service run that sends the pending like.
        Robolectric.buildActivity(HomeActivity.class).setup();
        Hifi.startedServices();
        Wait.waitFor(() -> dao.getNotSyncLikeList().isEmpty());
        assertTrue(post(privatePost).likes.containsKey(ann));
    }
}
