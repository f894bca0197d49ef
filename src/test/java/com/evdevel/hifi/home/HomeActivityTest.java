/*
 * Tests of HomeActivity through the Host helpers. They cover launching without a signed-in user,
 * the sync a signed-in start-up runs, the tab pager and sliding panel, and the logout that follows
 * a token-mismatch broadcast. Each test launches the screen after setting up the backend and
 * preferences it needs. Tests that depend on services call runStartedServices before asserting,
 * because started services do not run on their own.
 */
package com.evdevel.hifi.home;

import static com.evdevel.hifi.home.Host.app;
import static com.evdevel.hifi.home.Host.frames;
import static com.evdevel.hifi.home.Host.idle;
import static com.evdevel.hifi.home.Host.launch;
import static com.evdevel.hifi.home.Host.runStartedServices;
import static com.evdevel.hifi.home.Host.signIn;
import static com.evdevel.hifi.home.Host.signUp;
import static com.evdevel.hifi.home.Host.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.evdevel.hifi.BackendRule;
import com.evdevel.hifi.HostContacts;
import com.evdevel.hifi.R;
import com.evdevel.hifi.login.GetStartedActivity;
import com.evdevel.hifi.persistence.ServerSettingsDAO;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.services.gcm.GCMPushReceiverService;
import com.evdevel.hifi.settings.SettingsUserNameActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test starts from its own BackendRule and a fresh launch of the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Test
    public void notSignedInOpensGetStarted() throws Exception {
        // With no user signed in, the home screen starts GetStartedActivity and finishes itself.
        Activity home = launch();
        started(home, GetStartedActivity.class);
        assertTrue(home.isFinishing());
    }

    @Test
    public void signedInStartUpSyncsProfileSettingsAndContacts() throws Exception {
        signIn(backend, "d1", "ann");
        // Clearing the stored username makes start-up open SettingsUserNameActivity with NAME "@".
        // After the services run, the username is back as "ann".
        SharedPreferenceHelper.setStringText(app(), "USERNAME", null);
        String bob = signUp(backend, "d2", "+15550102", "bob");
        // Ann's message is on the backend before launch; after the sync, the test expects
        // PUBLICMESSAGE to be "1" and server flag "1" to be "true".
        backend.post("create_hifi/", "digits_id", "d1", "condition", "2", "post", "Hi", "location", "Here",
                "lat", "40.7128", "lng", "-74.0060");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The contact's number is written with spaces, while Bob signed up as +15550102. So the
        // friends check passes only if the contact sync matches the two forms. READ_CONTACTS is
        // granted first so the sync can read the contact.
        HostContacts.install(new String[]{"Bob", "+1 555 0102"});

        Activity home = launch();
        assertEquals("@", started(home, SettingsUserNameActivity.class).getStringExtra("NAME"));
        runStartedServices();

        assertEquals("ann", SharedPreferenceHelper.getStringText(app(), "USERNAME"));
        assertEquals("1", SharedPreferenceHelper.getStringText(app(), "PUBLICMESSAGE"));
        assertEquals("true", new ServerSettingsDAO(app()).getFlag("1"));
        assertTrue(backend.backend().getUsers().get("d1").friends.contains(bob));
    }

    @Test
    public void tabsAndPanel() throws Exception {
        signIn(backend, "d1", "ann");
        Activity home = launch();
        ViewPager pager = home.findViewById(R.id.viewpager);
        TextView title = home.findViewById(R.id.txt_head1);
        // Three pages are expected; the header text follows the current page, and the map icon
        // shows on the third.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        assertEquals(home.getString(R.string.txt_home_header2), title.getText().toString());
        pager.setCurrentItem(2);
        assertEquals(home.getString(R.string.txt_home_header3), title.getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.img_map).getVisibility());

        SlidingUpPanelLayout panel = home.findViewById(R.id.sliding_layout);
        // Tapping the header expands the panel. frames lets the slide run, and rl_show is visible
        // only while the panel is expanded.
        home.findViewById(R.id.txt_header).performClick();
        frames(home);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_show).getVisibility());
        home.findViewById(R.id.img_back).performClick();
        frames(home);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        assertEquals(View.GONE, home.findViewById(R.id.rl_show).getVisibility());
    }

    @Test
    public void tokenMismatchLogsOut() throws Exception {
        signIn(backend, "d1", "ann");
        Activity home = launch();
        // The broadcast is local to the app and runs its receiver on the main looper, which the
        // next frame drains.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent(GCMPushReceiverService.VERIFY_TOKEN_INTENT));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.verify).performClick();
        Intent logout = started(home, GetStartedActivity.class);
        assertEquals("android.intent.action.logoutintent", logout.getAction());
        // The flags are tested as a bit mask, so other flags on the logout intent do not affect
        // the check.
        assertTrue((logout.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

}
