/*
 * Tests a public message's comment list. open seeds three users, a public post from Bob and a
 * chosen number of comments, signs Ann in, opens the message screen and waits for the first page,
 * which holds at most 10 rows. send types a comment, taps send and returns the last row's text;
 * row lays the list out before it reads a holder; stored reads the backend's comments in posting
 * order. Posting, deleting and reporting show locally first and reach the backend when
 * Hifi.startedServices runs.
 */
package com.evdevel.hifi.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Filterable;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.evdevel.hifi.Wait;
import com.evdevel.hifi.BackendRule;
import com.evdevel.hifi.R;
import com.evdevel.hifi.backend.Backend;
import com.evdevel.hifi.home.messageforyou.MessagePublicActivity;
import com.evdevel.hifi.persistence.CommentsDAO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Comments of a public message: pages, posting through HomeService, reply, delete and report. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private String post;
    private Activity screen;
    private RecyclerView list;

    /**
     * comments counts Bob's "first" too; Cid writes the rest as c1, c2 and so on, so open(11)
     * makes first plus c1 to c10.
     */
    private void open(int comments) throws Exception {
        String ann = Hifi.user(backend, "d1", "Ann");
        Hifi.user(backend, "d2", "Bob");
        Hifi.user(backend, "d3", "Cid");
        post = Hifi.send(backend, "d2", "say something", null);
        backend.post("comment/post/", "digits_id", "d2", "post_id", post, "comment", "first", "post_type", "public");
        for (int i = 1; i < comments; i++) {
            backend.post("comment/post/", "digits_id", "d3", "post_id", post, "comment", "c" + i, "post_type", "public");
        }
        Hifi.signIn("d1", ann, "Ann");
        screen = Robolectric.buildActivity(MessagePublicActivity.class, MessageScreensTest.byPostId(MessagePublicActivity.class, post)).setup().get();
        list = screen.findViewById(R.id.recyclerView);
        // Only the first page loads at once, so 11 comments show as 10 rows until more are loaded.
        Wait.waitFor(() -> list.getAdapter().getItemCount() == Math.min(comments, 10));
        Hifi.startedServices();
    }

    private View row(int position, int id) {
        // A tall exact layout binds the rows a test reads; a position without a holder makes this
        // throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 8000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private String send(String text) {
        MultiAutoCompleteTextView input = screen.findViewById(R.id.multiAutoCompleteTextView);
        input.setText(text);
        screen.findViewById(R.id.txt_send).performClick();
        // A new comment is added at the end of the list, so the last row holds it.
        return ((TextView) row(list.getAdapter().getItemCount() - 1, R.id.txt_message)).getText().toString();
    }

    private List<Backend.Comment> stored() {
        return backend.backend().getComments();
    }

    @Test
    public void commentsPageMentionPostReplyDeleteAndReport() throws Exception {
        open(11);
        // Brings the list up to all 11 comments, so Ann's new one lands at position 11.
        Hifi.loadMoreAfterAFailedPage(backend, screen, list, 11);
        assertEquals("first", ((TextView) row(0, R.id.txt_message)).getText().toString());

        MultiAutoCompleteTextView input = screen.findViewById(R.id.multiAutoCompleteTextView);
        input.getText().insert(0, "hi @ci");
        // Waits until the mention adapter has suggestions for "ci".
        Wait.waitFor(() -> input.getAdapter().getCount() > 0);
        // Picking the suggestion, as a tap on the drop-down does (Robolectric's window stays GONE, so it is not drawn).
        ReflectionHelpers.callInstanceMethod(input, "replaceText",
                ReflectionHelpers.ClassParameter.from(CharSequence.class, ((Filterable) input.getAdapter()).getFilter().convertResultToString(input.getAdapter().getItem(0))));
        // replaceText puts the suggestion in place of the typed token and adds a trailing space.
        assertEquals("hi @cid ", input.getText().toString());

        assertEquals("hi @cid", send("hi @cid"));
        // The new comment shows its posting marker until it is sent.
        assertEquals(View.VISIBLE, row(11, R.id.txt_posting).getVisibility());
        Hifi.startedServices();
        Wait.waitFor(() -> row(11, R.id.txt_posting).getVisibility() == View.GONE);
        // stored follows posting order, so index 11 is the 12th comment, Ann's.
        assertEquals("hi @cid", stored().get(11).text);
        assertTrue(new CommentsDAO(screen).getUploadPendingList().isEmpty());

        row(1, R.id.txt_replay).performClick();
        // Replying on Cid's c1 row replaces the input with a mention of Cid.
        assertEquals(" @cid ", input.getText().toString());

        row(11, R.id.container).performLongClick();
        ActionsTest.choose(R.id.txt_delete);
        row(1, R.id.container).performLongClick();
        ActionsTest.choose(R.id.txt_report);
        // Delete takes Ann's comment off the list, 12 rows back to 11; the report leaves c1
        // listed.
        assertEquals(11, list.getAdapter().getItemCount());
        Hifi.startedServices();
        // The backend keeps the deleted comment, only marked deleted.
        Wait.waitFor(() -> stored().get(11).deleted && stored().stream().anyMatch(c -> !c.reportedBy.isEmpty()));
    }

    @Test
    public void pendingCommentIsPostedOnceWhenItsRowIsBoundAgain() throws Exception {
        open(1);
        send("one");
        send("two");
        Hifi.startedServices();
        // Both pending rows finish, and the backend holds exactly three comments, so neither was
        // posted twice.
        Wait.waitFor(() -> row(1, R.id.txt_posting).getVisibility() == View.GONE && row(2, R.id.txt_posting).getVisibility() == View.GONE);
        assertEquals(3, stored().size());
    }

    @Test
    public void refusedCommentStaysQueued() throws Exception {
        open(1);
        // Bob deletes the post before Ann comments, so the backend refuses her comment.
        backend.post("delete_sent_hifi/", "digits_id", "d2", "hifi_id", post);
        send("too late");
        Hifi.startedServices();
        // The posting marker clears even though nothing was stored, and the comment stays in the
        // upload queue.
        Wait.waitFor(() -> row(1, R.id.txt_posting).getVisibility() == View.GONE);
        assertEquals(1, stored().size());
        assertEquals("too late", new CommentsDAO(screen).getUploadPendingList().get(0).getmMessage());
    }

    @Test
    public void offlineCommentIsSentWhenTheNetworkReturns() throws Exception {
        open(1);
        backend.backend().stop();
        try {
            send("sent later");
            Hifi.startedServices();
            Wait.waitFor(() -> row(1, R.id.txt_posting).getVisibility() == View.GONE);
        } finally {
            backend.backend().restart();
        }
        // The connectivity broadcast lets the app retry the queued comment on the next service
        // run.
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Wait.waitFor(() -> true);
        Hifi.startedServices();
        Wait.waitFor(() -> new CommentsDAO(screen).getUploadPendingList().isEmpty());
        // Index 1 is the comment right after first.
        assertTrue(stored().get(1).text.equals("sent later"));
    }
}
