package com.evdevel.hifi.deals;

import static com.evdevel.hifi.deals.Home.LAT;
import static com.evdevel.hifi.deals.Home.LNG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evdevel.hifi.BackendRule;
import com.evdevel.hifi.R;
import com.evdevel.hifi.home.deals.DealsFragment;
import com.evdevel.hifi.home.ui.HomeActivity;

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
        for (int pass = 0; pass < 2; pass++) {
            Home.waitFor(() -> {
                int n = 0;
                for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                    n += list.getAdapter().getItemViewType(i);
                }
                return n == rows && list.getAdapter().getItemCount() == rows && !list.isLayoutRequested() && !list.hasPendingAdapterUpdates();
            });
            list.scrollToPosition(rows - 1);
        }
    }

    @Test
    public void dealsNearYouWithTabs() throws Exception {
        View tab = deals(LAT, LNG);
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        rowsShown(list, 4);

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
        assertEquals(4, new HashSet<>(rows(list)).size());
    }

    @Test
    public void noDealsFarAway() throws Exception {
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

        ((TabLayout) tab.findViewById(R.id.discover_tabLayout)).getTabAt(1).select();
        rowsShown(list, 3);
        assertEquals(List.of("Harbor Bean Cafe", "Harbor Bean Cafe", "Battery Calm Spa"),
                List.of(rows(list).get(0).split(",")[0], rows(list).get(1).split(",")[0], rows(list).get(2).split(",")[0]));
    }

    /** Past the last page the stand-in answers status false: the list keeps its rows and asks no more. */
    @Test
    public void pagePastTheLast() throws Exception {
        View tab = deals(LAT, LNG);
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        rowsShown(list, 4);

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

        View button = Home.row(list, 0).findViewById(R.id.discover_txt_follow);
        assertEquals("Notify me", Home.text(button, R.id.discover_txt_follow));
        button.performClick();
        assertEquals("Notified", Home.text(button, R.id.discover_txt_follow));
        Home.runSubscribe();
        assertEquals(List.of("1"), new ArrayList<>(backend.backend().getUsers().get("d1").stores));
    }
}
