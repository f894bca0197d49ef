/*
 * Tests DiscoverActivity, opened from the deals tab's map icon. discover() clicks img_map, builds
 * the activity from the captured intent, idles and then gives a fix at LAT/LNG. Cards are read
 * from the views of ViewPagerDiscoverAdapter's items, and waitForCards polls the adapter's count.
 * Besides the UI, the tests check the DiscoverStoreDAO cache that a load fills, cached cards while
 * the device is offline, the map's search-here flow, and follow and unfollow reaching the backend
 * through Home.runSubscribe.
 */
package com.evdevel.hifi.deals;

import static com.evdevel.hifi.deals.Home.LAT;
import static com.evdevel.hifi.deals.Home.LNG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.evdevel.hifi.BackendRule;
import com.evdevel.hifi.R;
import com.evdevel.hifi.home.deals.DiscoverActivity;
import com.evdevel.hifi.home.deals.adapter.ViewPagerDiscoverAdapter;
import com.evdevel.hifi.home.ui.HomeActivity;
import com.evdevel.hifi.home.ui.StoreActivity;
import com.evdevel.hifi.model.DiscoversInterests;
import com.evdevel.hifi.persistence.DiscoverStoreDAO;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** Discover: the stores near the user by interest, on a map and in a pager of cards. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    /**
     * A new backend per test, so stores followed in one test never show up in another.
     */
    @Rule
    public final BackendRule backend = new BackendRule();

    @Before
    public void signIn() throws Exception {
        Home.user(backend, "d1", "Ann");
        Home.signIn("d1", "Ann");
    }

    /** Ann opens Discover from the deals tab and the device finds her at the place. */
    private static DiscoverActivity discover() throws Exception {
        HomeActivity home = Home.start();
        Home.swipe(home, 2);
        home.findViewById(R.id.img_map).performClick();
        // Building the activity from the intent the click started runs it with that intent's
        // extras.
        DiscoverActivity discover = Robolectric.buildActivity(DiscoverActivity.class, Home.started(DiscoverActivity.class)).setup().get();
        Home.idle();
        Home.fix(LAT, LNG);
        return discover;
    }

    /** The names on the pager's store cards. */
    private static List<String> cards(DiscoverActivity discover) {
        ViewPagerDiscoverAdapter cards = (ViewPagerDiscoverAdapter) ((ViewPager) discover.findViewById(R.id.discover_viewpager)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < cards.getCount(); i++) {
            names.add(Home.text(cards.getItem(i).getView(), R.id.discover_txt_name));
        }
        return names;
    }

    private static View card(DiscoverActivity discover, int position) {
        return ((ViewPagerDiscoverAdapter) ((ViewPager) discover.findViewById(R.id.discover_viewpager)).getAdapter()).getItem(position).getView();
    }

    private static void waitForCards(DiscoverActivity discover, int count) throws Exception {
        Home.waitFor(() -> ((ViewPager) discover.findViewById(R.id.discover_viewpager)).getAdapter().getCount() == count);
    }

    /** A store under two interests has a card for each. */
    private static final List<String> ALL = List.of("Harbor Bean Cafe", "Stone Street Threads", "Battery Calm Spa", "Battery Calm Spa");

    @Test
    public void storesByInterestAndSearchHere() throws Exception {
        DiscoverActivity discover = discover();
        waitForCards(discover, 4);

        assertEquals(ALL, cards(discover));
        TabLayout tabs = discover.findViewById(R.id.discover_tabLayout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(Home.text(tabs.getTabAt(i).getCustomView(), R.id.tab));
        }
        assertEquals(List.of("All", "Food & Drinks", "Clothing", "Spas & Salons"), names);
        DiscoverStoreDAO cache = new DiscoverStoreDAO(Home.app());
        // The cache holds 3 interests and 4 store entries, one per card with the spa counted
        // twice.
        assertEquals(3, cache.getInterest().size());
        assertEquals(4, cache.getStore().size());

        // Tab 2, "Clothing", leaves one card.
        tabs.getTabAt(2).select();
        waitForCards(discover, 1);
        assertEquals(List.of("Stone Street Threads"), cards(discover));

        // Ann pans the map 30 km north, where there are no stores, and searches there
        ((MapFragment) discover.getFragmentManager().findFragmentById(R.id.discover_map))
                .getMapAsync(map -> map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT + 0.3, LNG), 12)));
        Home.waitFor(() -> discover.findViewById(R.id.discover_txt_search_here).getVisibility() == View.VISIBLE);
        discover.findViewById(R.id.discover_txt_search_here).performClick();
        // A search with no stores shows the enroll view and leaves zero cards.
        Home.waitFor(() -> discover.findViewById(R.id.discover_linear_enroll).getVisibility() == View.VISIBLE);
        waitForCards(discover, 0);
    }

    @Test
    public void offlineShowsTheCachedStores() throws Exception {
        waitForCards(discover(), 4);

        // No active network, and both mobile and wifi are reported disconnected.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) Home.app().getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setActiveNetworkInfo(null);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        // A second Discover screen is opened offline; its four cards can only come from the cache
        // written by the first load.
        DiscoverActivity offline = discover();
        waitForCards(offline, 4);
        assertEquals(ALL, cards(offline));
    }

    /** Ann denied the location: the my-location button finds nothing to locate with, and the screen stays. */
    @Test
    public void myLocationWithoutThePermission() throws Exception {
        // The permission is denied before the activity is built, which here happens without the
        // intent from the home screen.
        shadowOf(Home.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DiscoverActivity discover = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
        Home.idle();
        discover.findViewById(R.id.mylocation).performClick();
        assertFalse(discover.isFinishing());
    }

    @Test
    public void followUnfollowAndOpenFromACard() throws Exception {
        DiscoverActivity discover = discover();
        waitForCards(discover, 4);
        // Card 1 is the clothing store, following ALL's order.
        View follow = card(discover, 1).findViewById(R.id.discover_txt_follow);
        assertEquals("Follow", Home.text(follow, R.id.discover_txt_follow));

        follow.performClick();
        assertEquals("Following", Home.text(follow, R.id.discover_txt_follow));
        Home.runSubscribe();
        // Following card 1 records store "2" for d1, and the second click below removes it again.
        assertEquals(List.of("2"), new ArrayList<>(backend.backend().getUsers().get("d1").stores));
        follow.performClick();
        assertEquals("Follow", Home.text(follow, R.id.discover_txt_follow));
        Home.runSubscribe();
        assertEquals(List.of(), new ArrayList<>(backend.backend().getUsers().get("d1").stores));

        // Tapping card 1 opens StoreActivity with STOREID set to the same store, "2".
        card(discover, 1).findViewById(R.id.rl_container).performClick();
        assertEquals("2", Home.started(StoreActivity.class).getStringExtra("STOREID"));
    }
}
