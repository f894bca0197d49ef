/*
 * Tests for StoreActivity opened with a STOREID extra, run against a BackendRule backend. Before
 * each test, two users are created, Bob follows store 1, and Ann is signed in on the device, so
 * store 1 starts with one follower who is not Ann. store() opens the page and waits until its
 * deals list has rows. The tests check the store's details and deal rows, the retry view for an
 * unknown id, and that a follow made on the page holds when the page is opened again.
 */
package com.evdevel.hifi.deals;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evdevel.hifi.BackendRule;
import com.evdevel.hifi.R;
import com.evdevel.hifi.home.ui.StoreActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A store's page, as a Discover card or a map marker opens it with STOREID. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Before
    public void signIn() throws Exception {
        // Both users exist before Bob's follow request names d2.
        Home.user(backend, "d1", "Ann");
        Home.user(backend, "d2", "Bob");
        // This follow is why store 1 shows "1 followers" and "Follow" for Ann.
        backend.post("subscribe/store/", "digits_id", "d2", "store_id", "1", "status", "1");
        Home.signIn("d1", "Ann");
    }

    /**
     * Returns the decor view rather than the activity, so text lookups search the whole window.
     * The wait ends only once the list's adapter reports at least one row.
     */
    private static View store(String id) throws Exception {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, new Intent(Home.app(), StoreActivity.class).putExtra("STOREID", id)).setup().get();
        View screen = store.getWindow().getDecorView();
        Home.waitFor(() -> ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0);
        return screen;
    }

    @Test
    public void storeAndItsDeals() throws Exception {
        View screen = store("1");

        assertEquals("Harbor Bean Cafe", Home.text(screen, R.id.txt_name));
        assertEquals("1 followers", Home.text(screen, R.id.txt_followers_count));
        assertEquals("Follow", Home.text(screen, R.id.txt_follow));
        assertEquals("Espresso, pastries and sandwiches by the water.", Home.text(screen, R.id.txt_content));
        assertEquals("12 Water Street, New York, NY 10004", Home.text(screen, R.id.txt_address));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_deals).getVisibility());
        RecyclerView deals = screen.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        // Each row is fetched through Home.row, so it is scrolled into view and bound before its
        // texts are read.
        for (int i = 0; i < deals.getAdapter().getItemCount(); i++) {
            View row = Home.row(deals, i);
            rows.add(Home.text(row, R.id.store_name) + ", " + Home.text(row, R.id.store_km));
        }
        // Store 1 is expected to list two deals, both showing the store's own name and "0 km".
        assertEquals(List.of("Harbor Bean Cafe, 0 km", "Harbor Bean Cafe, 0 km"), rows);
    }

    /** A store the backend no longer knows: its details fail, and the page offers a retry. */
    @Test
    public void unknownStoreOffersRetry() throws Exception {
        // The list is not waited on here, because it stays empty; the wait ends only once the
        // retry layout is visible.
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, new Intent(Home.app(), StoreActivity.class).putExtra("STOREID", "99")).setup().get();
        Home.waitFor(() -> store.findViewById(R.id.rl_retry).getVisibility() == View.VISIBLE);
    }

    @Test
    public void followFromThePage() throws Exception {
        View screen = store("1");
        // The label and count change right after the click, before the service runs. runSubscribe
        // then handles the follow request, and a fresh page must read back "Following" and 2
        // followers.
        screen.findViewById(R.id.txt_follow).performClick();
        assertEquals("Following", Home.text(screen, R.id.txt_follow));
        assertEquals("2 followers", Home.text(screen, R.id.txt_followers_count));
        Home.runSubscribe();

        View again = store("1");
        assertEquals("Following", Home.text(again, R.id.txt_follow));
        assertEquals("2 followers", Home.text(again, R.id.txt_followers_count));
    }
}
