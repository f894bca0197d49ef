/*
 * Drives the home feed inside FeedHost against the backend that BackendRule provides. Each test
 * seeds users and messages through backend.post, signs the app in, builds the host, and waits on
 * the RecyclerView adapter or on what MessagesForYouDAO stored before asserting. The tests cover
 * the three message kinds sharing one feed, the retry and empty panels, and loading the next page
 * when the list is scrolled to its end, including pages that fail or come back empty.
 */
package com.evdevel.hifi.messages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evdevel.hifi.Wait;
import com.evdevel.hifi.BackendRule;
import com.evdevel.hifi.R;
import com.evdevel.hifi.home.messageforyou.MessagePublicActivity;
import com.evdevel.hifi.model.MessageForYou;
import com.evdevel.hifi.persistence.MessagesForYouDAO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Test
    public void feedShowsPrivatePublicAndBusinessMessages() throws Exception {
        String ann = Hifi.user(backend, "d1", "Ann");
        Hifi.user(backend, "d2", "Bob");
        // Subscribing the signed-in user to a store is what gives the feed its third row, the
        // business one, checked below by its type and coupon; only two messages are sent.
        backend.post("subscribe/store/", "digits_id", "d1", "store_id", "3", "status", "1");
        Hifi.send(backend, "d2", "hello all", null);
        Hifi.send(backend, "d2", "for ann", ann);
        Hifi.signIn("d1", ann, "Ann");

        FeedHost host = Robolectric.buildActivity(FeedHost.class).setup().get();
        RecyclerView list = host.findViewById(R.id.recyclerView);
        Wait.waitFor(() -> list.getAdapter().getItemCount() == 3);
        // 8000 px is tall enough for all three rows to be bound. text() reads a row only through
        // its view holder, which exists only for laid-out rows.
        layout(list, 8000);

        assertEquals("for ann", text(list, 0, R.id.txt_content));
        assertEquals("Bob", text(list, 0, R.id.txt_name));
        assertEquals("hello all", text(list, 1, R.id.txt_content));
        assertEquals("Public message", text(list, 1, R.id.txt_type));
        assertEquals("Spas & Salons", text(list, 2, R.id.txt_type));
        assertEquals("CALM-TEA", text(list, 2, R.id.txt_coupon));
        List<MessageForYou> stored = new MessagesForYouDAO(host).getMessageList();
        // MessagesForYouDAO keeps the same order as the screen: private first, then public, then
        // business.
        assertEquals("private public business", stored.get(0).getmType() + " " + stored.get(1).getmType() + " " + stored.get(2).getmType());
    }

    @Test
    public void feedShowsRetryThenEmpty() throws Exception {
        // No user is registered on the backend yet, so the first load is expected to end on the
        // retry panel.
        Hifi.signIn("d1", "1", "Ann");
        FeedHost host = Robolectric.buildActivity(FeedHost.class).setup().get();
        Wait.waitFor(() -> host.findViewById(R.id.rl_retry).getVisibility() == View.VISIBLE);

        // Registering the user and tapping retry makes a second request that succeeds with no
        // messages, so the empty panel shows and the retry panel hides.
        Hifi.user(backend, "d1", "Ann");
        host.findViewById(R.id.rl_retry).performClick();
        Wait.waitFor(() -> host.findViewById(R.id.rl_nodata).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, host.findViewById(R.id.rl_retry).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        String ann = Hifi.user(backend, "d1", "Ann");
        Hifi.user(backend, "d2", "Bob");
        // The backend holds twelve public notes, newest first. The first page holds ten of them,
        // notes 12 down to 3.
        for (int i = 1; i <= 12; i++) {
            Hifi.send(backend, "d2", "note " + i, null);
        }
        Hifi.signIn("d1", ann, "Ann");
        FeedHost host = Robolectric.buildActivity(FeedHost.class).setup().get();
        RecyclerView list = host.findViewById(R.id.recyclerView);
        Wait.waitFor(() -> list.getAdapter().getItemCount() == 10);
        layout(list, 2000);
        // A comments screen opened meanwhile pages on its own: here the post is gone and its comments fail.
        backend.post("delete_sent_hifi/", "digits_id", "d2", "hifi_id", new MessagesForYouDAO(host).getMessageList().get(0).getmPostID());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_comment).performClick();
        Activity comments = Robolectric.buildActivity(MessagePublicActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        Wait.waitFor(() -> comments.findViewById(R.id.rl_retry_comments).getVisibility() == View.VISIBLE);

        // Scrolling far past the end asks for page two. With note 12 deleted, the server's eleven
        // notes leave only note 1 on that page, so the stored list grows from 10 to 11.
        list.scrollBy(0, 100000);
        // The wait is on the stored list, and the list is laid out again before its adapter count
        // is read.
        Wait.waitFor(() -> new MessagesForYouDAO(host).getMessageList().size() == 11);
        layout(list, 2000);
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals("note 1", new MessagesForYouDAO(host).getMessageList().get(10).getmPost());
    }

    @Test
    public void aPageThatFailedOrCameEmptyIsAskedForOnTheNextScroll() throws Exception {
        String ann = Hifi.user(backend, "d1", "Ann");
        Hifi.user(backend, "d2", "Bob");
        String[] notes = new String[12];
        for (int i = 0; i < 12; i++) {
            notes[i] = Hifi.send(backend, "d2", "note " + (i + 1), null);
        }
        Hifi.signIn("d1", ann, "Ann");
        FeedHost host = Robolectric.buildActivity(FeedHost.class).setup().get();
        RecyclerView list = host.findViewById(R.id.recyclerView);
        Wait.waitFor(() -> list.getAdapter().getItemCount() == 10);
        layout(list, 2000);

        // With the backend stopped, the page-two request fails. The finally restarts the backend
        // even when the wait throws, so the rest of the test still has one.
        backend.backend().stop();
        try {
            scrollToTheEnd(list);
        } finally {
            backend.backend().restart();
        }
        // Bob takes back his two newest notes: page 2 comes empty.
        backend.post("delete_sent_hifi/", "digits_id", "d2", "hifi_id", notes[11]);
        backend.post("delete_sent_hifi/", "digits_id", "d2", "hifi_id", notes[10]);
        // Deleting notes 12 and 11 leaves ten notes on the server, so page two is empty and the
        // list settles back at ten rows.
        scrollToTheEnd(list);

        // Note 13 puts eleven notes back on the server, with note 1 in eleventh place. If the
        // failed or empty page had moved the feed past page two, this scroll would not bring note
        // 1.
        Hifi.send(backend, "d2", "note 13", null);
        list.scrollBy(0, -500);
        list.scrollBy(0, 100000);
        Wait.waitFor(() -> new MessagesForYouDAO(host).getMessageList().size() == 11);
        assertEquals("note 1", new MessagesForYouDAO(host).getMessageList().get(10).getmPost());
    }

    /** Scrolls to the end and waits until the page asked for is answered and its footer gone. */
    private static void scrollToTheEnd(RecyclerView list) {
        // Scrolling up first makes sure the next scroll really moves the list, since a
        // RecyclerView already at its end consumes no scroll and reports none.
        list.scrollBy(0, -500);
        list.scrollBy(0, 100000);
        Wait.waitFor(() -> list.getAdapter().getItemCount() == 10);
    }

    private static void layout(RecyclerView list, int height) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, height);
    }

    private static String text(RecyclerView list, int row, int id) {
        // This throws a NullPointerException when the row has no view holder, so callers first lay
        // the list out tall enough.
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }
}
