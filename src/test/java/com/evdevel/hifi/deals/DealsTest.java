/*
 * Exercises the deals tab: deals() starts HomeActivity, swipes to page 2, gives the device a
 * location fix, waits until HomeActivity.mSearchedLocation has that latitude and then expands the
 * DealsFragment panel. rowsShown drives paging by scrolling to the last row and waiting for a
 * settled list of exactly the expected rows; rows turns each row into text for comparison. Tests
 * then switch interest tabs, stop and restart the backend, rebind view holders by hand and check
 * that a follow reaches the backend through Home.runSubscribe. The @Before creates and signs in d1
 * before every test.
 */
package com.evdevel.hifi.deals;

import static com.evdevel.hifi.deals.Home.LAT;
import static com.evdevel.hifi.deals.Home.LNG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.evdevel.hifi.BackendRule;
import com.evdevel.hifi.R;
import com.evdevel.hifi.home.deals.DealsFragment;
import com.evdevel.hifi.home.deals.adapter.DealsAdapter;
import com.evdevel.hifi.home.ui.HomeActivity;
import com.evdevel.hifi.model.DiscoversInterests;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The home screen's deals tab: deals of the stores near the user, two a page, nearest first. */
@RunWith(RobolectricTestRunner.class)
public class DealsTest {

    /**
     * A new backend per test, so one test's followed stores and pages never reach another.
     */
    @Rule
    public final BackendRule backend = new BackendRule();

    @Before
    public void signIn() throws Exception {
        Home.user(backend, "d1", "Ann");
        Home.signIn("d1", "Ann");
    }

    /** Ann swipes to the deals tab while the device looks for a fix, and opens the panel once the map searched around it. */
    private static View deals(double lat, double lng) throws Exception {
        HomeActivity home = Home.start();
        Home.swipe(home, 2);
        Home.fix(lat, lng);
        // Exact double equality holds because the same value is passed along. Only the latitude is
        // compared, and noDealsFarAway changes only the latitude.
        Home.waitFor(() -> HomeActivity.mSearchedLocation.getLatitude() == lat);
        return Home.expand(home, DealsFragment.class);
    }

    /** Each row as "store, distance: message". */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = Home.row(list, i);
            rows.add(Home.text(row, R.id.store_name) + ", " + Home.text(row, R.id.store_km) + ": " + Home.text(row, R.id.store_description));
        }
        return rows;
    }

    /** Scrolls to the end of the list, where it asks for the next page, until the requests are done and it shows, laid out, rows only. */
    private static void rowsShown(RecyclerView list, int rows) throws Exception {
        // The first pass waits for the expected rows. The second waits again after scrolling to
        // the last row, so a page asked for by that scroll must finish without changing the count;
        // an extra row would make the wait time out.
        for (int pass = 0; pass < 2; pass++) {
            Home.waitFor(() -> {
                int n = 0;
                for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                    // Together with the count check, the sum of view types equals rows when every
                    // item has view type 1; for example, 4 items of type 1 sum to 4.
                    n += list.getAdapter().getItemViewType(i);
                }
                // Layout and pending adapter updates must also be done, so that Home.row reads
                // bound views afterwards.
                return n == rows && list.getAdapter().getItemCount() == rows && !list.isLayoutRequested() && !list.hasPendingAdapterUpdates();
            });
            list.scrollToPosition(rows - 1);
        }
    }

    @Test
    public void dealsNearYouWithTabs() throws Exception {
        View tab = deals(LAT, LNG);
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        // 4 deals at two a page means two pages must load.
        rowsShown(list, 4);

        // Rows are ordered by distance: 0.07, 1.01, then 1.09 km.
        assertEquals(List.of("Harbor Bean Cafe, 0.07 km: Any pastry free with a large coffee before 10 am.",
                "Harbor Bean Cafe, 0.07 km: Two sandwiches for the price of one on Fridays.",
                "Stone Street Threads, 1.01 km: 20% off every jacket this week.",
                "Battery Calm Spa, 1.09 km: A free cup of tea with every massage."), rows(list));
        TabLayout tabs = tab.findViewById(R.id.discover_tabLayout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(Home.text(tabs.getTabAt(i).getCustomView(), R.id.tab));
        }
        assertEquals(List.of("All", "Food & Drinks", "Clothing", "Spas & Salons"), names);
        assertEquals(View.VISIBLE, tabs.getVisibility());
    }

    /** The usual order: the map finds Ann first, then she swipes to the deals, which load once and page on. */
    @Test
    public void dealsOpenedAfterTheMapFoundYou() throws Exception {
        HomeActivity home = Home.start(LAT, LNG);
        Home.swipe(home, 2);
        RecyclerView list = Home.expand(home, DealsFragment.class).findViewById(R.id.recyclerView);
        rowsShown(list, 4);
        // Four distinct strings in the set show that no page was added twice.
        assertEquals(4, new HashSet<>(rows(list)).size());
    }

    @Test
    public void noDealsFarAway() throws Exception {
        // One degree of latitude north, roughly 111 km, is past every store, so the list stays
        // empty and the no-data text shows.
        View tab = deals(LAT + 1, LNG);
        Home.waitFor(() -> tab.findViewById(R.id.txt_nodata).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) tab.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void interestTabAndItsNextPage() throws Exception {
        View tab = deals(LAT, LNG);
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        rowsShown(list, 4);

        ((TabLayout) tab.findViewById(R.id.discover_tabLayout)).getTabAt(3).select();
        rowsShown(list, 1);
        assertEquals(List.of("Battery Calm Spa, 1.09 km: A free cup of tea with every massage."), rows(list));

        // Notifications are recorded from here on, before the paging of the next tab.
        List<String> told = Home.told(list);
        ((TabLayout) tab.findViewById(R.id.discover_tabLayout)).getTabAt(1).select();
        // "Food & Drinks" gives three rows over two pages: two of the café's deals, then the spa's
        // deal on the next page. Only store names are compared, taken from the text before the
        // first comma.
        rowsShown(list, 3);
        assertEquals(List.of("Harbor Bean Cafe", "Harbor Bean Cafe", "Battery Calm Spa"),
                List.of(rows(list).get(0).split(",")[0], rows(list).get(1).split(",")[0], rows(list).get(2).split(",")[0]));
        // the next page's deal came as an inserted row
        assertFalse(told.toString(), told.toString().contains("changed"));

        // Ann picks Spas & Salons and, before its deals came, Food & Drinks again: only the latter's pages show
        ((TabLayout) tab.findViewById(R.id.discover_tabLayout)).getTabAt(3).select();
        ((TabLayout) tab.findViewById(R.id.discover_tabLayout)).getTabAt(1).select();
        // Expecting exactly 3 rows fails if the abandoned tab-3 request adds its row late.
        rowsShown(list, 3);
        assertEquals(List.of("Harbor Bean Cafe", "Harbor Bean Cafe", "Battery Calm Spa"),
                List.of(rows(list).get(0).split(",")[0], rows(list).get(1).split(",")[0], rows(list).get(2).split(",")[0]));

        // the map searches again and Ann comes back to the deals: all of them, on every page
        HomeActivity home = (HomeActivity) tab.getContext();
        // Search-here sets DealsFragment.refreshDeals. Swiping away to page 0 and back then makes
        // the tab load "All" again.
        home.findViewById(R.id.txt_search_here).performClick();
        Home.waitFor(() -> DealsFragment.refreshDeals);
        Home.swipe(home, 0);
        Home.swipe(home, 2);
        rowsShown(list, 4);
        assertEquals(4, new HashSet<>(rows(list)).size());
    }

    /** The backend is away when Ann picks an interest; her retry loads all the deals, on every page. */
    @Test
    public void retryAfterAFailedInterestTab() throws Exception {
        View tab = deals(LAT, LNG);
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        rowsShown(list, 4);
        // The restart sits in finally, so the retry below reaches a running backend even if the
        // wait fails.
        backend.backend().stop();
        try {
            ((TabLayout) tab.findViewById(R.id.discover_tabLayout)).getTabAt(3).select();
            Home.waitFor(() -> tab.findViewById(R.id.rl_retry).getVisibility() == View.VISIBLE);
        } finally {
            backend.backend().restart();
        }
        // The retry must load all 4 deals, not only those of the tab whose request failed.
        tab.findViewById(R.id.rl_retry).performClick();
        rowsShown(list, 4);
        assertEquals(4, new HashSet<>(rows(list)).size());
    }

    /** A row that showed a store's avatar while it loaded, and then a store without one, keeps the latter's logo. */
    @Test
    public void recycledRowKeepsItsOwnStoreAvatar() throws Exception {
        RecyclerView list = deals(LAT, LNG).findViewById(R.id.recyclerView);
        rowsShown(list, 4);
        DealsAdapter adapter = (DealsAdapter) list.getAdapter();
        // Two entries built by hand: the first has an image URL and the second has an empty one.
        adapter.addAllItem(List.of(
                new DiscoversInterests(null, null, "3", "9", "1090", "Tea", "Battery Calm Spa", "", backend.backend().getUrl() + "images/barcode.png",
                        "7 Battery Place", "false", String.valueOf(LAT), String.valueOf(LNG)),
                new DiscoversInterests(null, null, "2", "8", "1010", "Jackets", "Stone Street Threads", "", "",
                        "9 Stone Street", "false", String.valueOf(LAT), String.valueOf(LNG))));
        Home.row(list, 1);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        // The same holder is bound at position 0 and then at position 1, while the first image
        // request may still be in flight.
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        // the avatar, 240 px wide, would have come by now
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Home.idle();
        }
        Drawable shown = ((ImageView) row.itemView.findViewById(R.id.store_image)).getDrawable();
        // The check also passes when the row shows no drawable at all.
        assertFalse(shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 240);
    }

    /** Past the last page the stand-in answers status false: the list keeps its rows and asks no more. */
    @Test
    public void pagePastTheLast() throws Exception {
        View tab = deals(LAT, LNG);
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        rowsShown(list, 4);

        // Scrolling to the last row, index 3, asks for the page after the last one; the count must
        // stay 4.
        list.scrollToPosition(3);
        rowsShown(list, 4);
        assertEquals(View.GONE, tab.findViewById(R.id.txt_nodata).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.rl_retry).getVisibility());
    }

    @Test
    public void notifyMeFollowsTheStore() throws Exception {
        View tab = deals(LAT, LNG);
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        rowsShown(list, 4);

        // The button's label is read from the button view itself.
        View button = Home.row(list, 0).findViewById(R.id.discover_txt_follow);
        assertEquals("Notify me", Home.text(button, R.id.discover_txt_follow));
        button.performClick();
        assertEquals("Notified", Home.text(button, R.id.discover_txt_follow));
        // Runs the subscribe work, after which d1's followed stores on the backend must be exactly
        // store "1".
        Home.runSubscribe();
        assertEquals(List.of("1"), new ArrayList<>(backend.backend().getUsers().get("d1").stores));
    }
}
