/*
 * Covers the remaining settings rows and the list screens they open: finding friends in the
 * address book, unblocking users, toggling interests, granting location, and the link, share,
 * cache and logout rows. Permission prompts are answered by answerPermission, which grants on the
 * application and then calls onRequestPermissionsResult directly. List screens load from the
 * backend in the background, so the tests wait for the RecyclerView's visible rows and read them
 * through the views and texts helpers. The last three tests check adapter edge cases: rebinding a
 * recycled row, two unblocks in flight at once, and a switch keeping its state when bound again.
 */
package com.evdevel.hifi.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevel.hifi.HostContacts;
import com.evdevel.hifi.R;
import com.evdevel.hifi.backend.Backend;
import com.evdevel.hifi.model.Contact;
import com.evdevel.hifi.login.GetStartedActivity;
import com.evdevel.hifi.persistence.HoloDB;
import com.evdevel.hifi.persistence.MessagesForYouDAO;
import com.evdevel.hifi.services.locationupdate.LocationService;
import com.evdevel.hifi.settings.adapter.SettingContactSyncAdapter;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.evdevel.hifi.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 to 11 of the settings: friends, blocked users, interests, permissions and the other rows. */
public class SettingsRowsTest extends SettingsHost {

    /**
     * The grant is made before the callback so later permission checks agree with the answer; a
     * denial leaves any earlier grant in place.
     */
    private void answerPermission(Activity activity, int requestCode, String permission, boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(permission);
        }
        activity.onRequestPermissionsResult(requestCode, new String[]{permission},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void findsFriendsFromTheProfile() throws Exception {
        // The second user is registered on the backend and is also in the address book, so the
        // sync finds them as joined.
        createUser("15550100002", "Bob Stone", "bob");
        // The two numbers are written in different formats; the first is matched to the second
        // user's digits id, while the second matches no user.
        HostContacts.rows.addAll(Arrays.asList(new String[]{"Bob Stone", "+1 555-010-0002"},
                new String[]{"Cara Diaz", "555-010-0003"}));
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.rl_friends).performClick();
        SettingsContactsSyncActivity sync = start(profile, SettingsContactsSyncActivity.class);

        // Denied: the dialog leads to the app's settings; access is given there.
        assertEquals(103, shadowOf(sync).getLastRequestedPermission().requestCode);
        answerPermission(sync, 103, Manifest.permission.READ_CONTACTS, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(sync.getString(R.string.txt_st_contact_permission_denied),
                ((TextView) dialog.findViewById(R.id.permission_text)).getText().toString());
        // The dialog's settings button opens the app's system details page for a result.
        dialog.findViewById(R.id.settings).performClick();
        ShadowActivity.IntentForResult appSettings = shadowOf(sync).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.intent.getAction());
        // Access is granted while on that page, and the cancelled result brings the screen back to
        // check again and load.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(sync).receiveResult(appSettings.intent, Activity.RESULT_CANCELED, null);

        View list = sync.findViewById(R.id.recyclerview);
        // Loading ends with two headers: joined users with their count, then phone contacts.
        waitFor(() -> texts(list, R.id.txt_header).size() == 2);
        assertEquals(Arrays.asList(sync.getString(R.string.txt_find_friends_on_hyde) + " (1)",
                sync.getString(R.string.txt_find_friends_phone_contacts)), texts(list, R.id.txt_header));
        // The joined user appears twice, once among joined users and once among the phone
        // contacts.
        assertEquals(Arrays.asList("Bob Stone", "Bob Stone", "Cara Diaz"), texts(list, R.id.new_contact_txt_name));
        Backend.User bob = backend.backend().getUsers().get("15550100002");
        // Syncing records the joined user as the signed-in user's only friend on the backend.
        assertEquals(Collections.singleton(bob.userid), backend.backend().getUsers().get(digitsId).friends);
        // The joined user is also stored locally in CONTACTS with LISTTYPE JOINED.
        try (Cursor c = new HoloDB(app).getReadableDatabase().rawQuery("SELECT USRID FROM CONTACTS WHERE LISTTYPE = 'JOINED'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(bob.userid, c.getString(0));
        }

        ((EditText) sync.findViewById(R.id.find_contacts_searchView)).setText("car");
        // Typing "car" filters both sections; the joined section and its header go because no
        // joined name matches.
        waitFor(() -> texts(list, R.id.new_contact_txt_name).equals(Collections.singletonList("Cara Diaz")));
        assertEquals(Collections.singletonList(sync.getString(R.string.txt_find_friends_phone_contacts)), texts(list, R.id.txt_header));
        // The invite opens an SMS compose intent to the number as written in the address book,
        // carrying the invite text.
        views(list, R.id.new_contact_txt_invite).get(0).performClick();
        Intent sms = shadowOf(sync).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:555-010-0003", sms.getDataString());
        assertEquals(sync.getString(R.string.txt_contact_sms), sms.getStringExtra("sms_body"));
    }

    @Test
    public void friendsScreenRetriesWhenOfflineAndTellsOfNoContacts() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The current mobile network info is saved so it can be restored later.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Replaces the mobile network with a disconnected one, so the screen sees no connection.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.rl_friends).performClick();
        SettingsContactsSyncActivity sync = start(profile, SettingsContactsSyncActivity.class);
        // When offline the screen shows a retry row and an error toast instead of loading.
        assertEquals(View.VISIBLE, sync.findViewById(R.id.rl_retry).getVisibility());
        assertEquals(sync.getString(R.string.txt_error), ShadowToast.getTextOfLatestToast());

        // The saved network is restored before retrying.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network);
        sync.findViewById(R.id.rl_retry).performClick();
        // With no address book rows, the list stays empty, and the no-contacts view and toast
        // appear.
        waitFor(() -> sync.findViewById(R.id.contacts_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, sync.findViewById(R.id.rl_retry).getVisibility());
        assertEquals(sync.getString(R.string.txt_find_friends_no_contact), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsFindFriendsAsksForContactsThenShowsTheFriends() throws Exception {
        createUser("15550100002", "Bob Stone", "bob");
        HostContacts.rows.add(new String[]{"Bob Stone", "+1 555-010-0002"});
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.settings_txt_find_friends).performClick();
        SettingsFindFriendsActivity ask = start(settings, SettingsFindFriendsActivity.class);
        ask.findViewById(R.id.find_friends_txt_contacts_access).performClick();
        // The access button asks for contacts with this request code.
        assertEquals(2, shadowOf(ask).getLastRequestedPermission().requestCode);
        answerPermission(ask, 2, Manifest.permission.READ_CONTACTS, true);
        // A grant closes this screen and starts the sync screen.
        assertTrue(ask.isFinishing());
        SettingsContactsSyncActivity sync = start(ask, SettingsContactsSyncActivity.class);
        View list = sync.findViewById(R.id.recyclerview);
        // The joined user appears twice again, once as joined and once as a phone contact.
        waitFor(() -> texts(list, R.id.new_contact_txt_name).equals(Arrays.asList("Bob Stone", "Bob Stone")));
    }

    @Test
    public void unblocksABlockedUser() throws Exception {
        String bob = createUser("15550100002", "Bob Stone", "bob");
        // Blocks the second user on the backend.
        backend.post("block_user/", "digits_id", digitsId, "user_id", bob);
        // A home message from the blocked user, flagged blocked locally, so the test can check
        // that unblocking clears the local flags.
        new HoloDB(app).getWritableDatabase().execSQL("INSERT INTO HOME (MSG_ID, SENDER_USERID) VALUES ('9', ?)", new Object[]{bob});
        new MessagesForYouDAO(app).updateBlockedStatus(bob, "true", "BLOCK");

        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.settings_txt_blocked).performClick();
        SettingsBlockedActivity blocked = start(settings, SettingsBlockedActivity.class);
        View list = blocked.findViewById(R.id.recyclerview);
        waitFor(() -> texts(list, R.id.settings_blocked_txt_name).equals(Collections.singletonList("Bob Stone")));
        // The row's button asks for confirmation, and "yes" sends the unblock.
        views(list, R.id.settings_blocked_img_back).get(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.home_dialog_yes).performClick();

        // With the only row removed, the empty view shows.
        waitFor(() -> blocked.findViewById(R.id.blocked_empty).getVisibility() == View.VISIBLE);
        assertTrue(texts(list, R.id.settings_blocked_txt_name).isEmpty());
        assertTrue(backend.backend().getUsers().get(digitsId).blocked.isEmpty());
        // The local home row ends with SENDER_BLOCK set to "false" and BLOCKEDSTATUS cleared to
        // null.
        try (Cursor c = new HoloDB(app).getReadableDatabase().rawQuery("SELECT SENDER_BLOCK, BLOCKEDSTATUS FROM HOME WHERE SENDER_USERID = ?", new String[]{bob})) {
            assertTrue(c.moveToFirst());
            assertEquals("false", c.getString(0));
            assertNull(c.getString(1));
        }

        // A fresh screen reloads from the backend and is also empty, so the unblock reached the
        // server and not only the list.
        SettingsBlockedActivity again = Robolectric.buildActivity(SettingsBlockedActivity.class).setup().get();
        waitFor(() -> again.findViewById(R.id.blocked_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void choosesInterests() throws Exception {
        // Subscribes to interest "2" so its row starts switched on.
        backend.post("interest/subscribe/", "digits_id", digitsId, "interest_id", "2", "status", "1");
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.settings_txt_interest).performClick();
        SettingsInterestActivity interests = start(settings, SettingsInterestActivity.class);
        View list = interests.findViewById(R.id.recyclerview);
        waitFor(() -> texts(list, R.id.settings_interest_txt_tag_name).size() == 3);
        // Three interests in the backend's order; only the second starts on.
        assertEquals(Arrays.asList("Food & Drinks", "Clothing", "Spas & Salons"), texts(list, R.id.settings_interest_txt_tag_name));
        assertFalse(((SwitchCompat) views(list, R.id.toggle_repeat).get(0)).isChecked());
        assertTrue(((SwitchCompat) views(list, R.id.toggle_repeat).get(1)).isChecked());

        // Switching the first on and the second off queues SettingsService work, which
        // runStartedServices then runs.
        views(list, R.id.toggle_repeat).get(0).performClick();
        views(list, R.id.toggle_repeat).get(1).performClick();
        runStartedServices();
        // After both changes, the backend holds only interest "1".
        waitFor(() -> backend.backend().getUsers().get(digitsId).interests.equals(Collections.singleton("1")));
    }

    @Test
    public void locationPermissionStartsGeofencing() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.settings_txt_permission).performClick();
        SettingsLocationActivity location = start(settings, SettingsLocationActivity.class);
        location.findViewById(R.id.location_txt_access).performClick();
        // Asks for fine location with this request code.
        assertEquals(102, shadowOf(location).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(location).getLastRequestedPermission().requestedPermissions[0]);

        answerPermission(location, 102, Manifest.permission.ACCESS_FINE_LOCATION, true);
        // Granting starts LocationService and closes the screen.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(location.isFinishing());
    }

    @Test
    public void sharesLinksClearsTheCacheAndLogsOut() throws Exception {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.settings_txt_privacy_policy).performClick();
        // The privacy and terms rows start view intents carrying their fixed addresses.
        assertEquals("https://app.example/privacy", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.settings_txt_terms).performClick();
        assertEquals("https://app.example/terms", shadowOf(settings).getNextStartedActivity().getDataString());

        // With activity checking on, starting an intent that no app handles fails, and the share
        // and support rows report this with toasts. Checking is turned off again so later starts
        // are recorded.
        shadowOf(app).checkActivities(true);
        settings.findViewById(R.id.settings_txt_share).performClick();
        assertEquals(settings.getString(R.string.txt_st_error), ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.settings_txt_support).performClick();
        assertEquals("No application available", ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        File cached = new File(app.getCacheDir(), "image.tmp");
        // A file in the cache directory that the clear-cache row must delete.
        assertTrue(cached.createNewFile());
        settings.findViewById(R.id.settings_txt_clear_cache).performClick();
        assertFalse(cached.exists());

        // Logout asks for confirmation first, and "yes" starts the sign-in screen.
        settings.findViewById(R.id.settings_txt_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.home_dialog_yes).performClick();
        Intent logout = shadowOf(settings).getNextStartedActivity();
        assertEquals(GetStartedActivity.class.getName(), logout.getComponent().getClassName());
        assertEquals("android.intent.action.logoutintent", logout.getAction());
        // FLAG_ACTIVITY_CLEAR_TASK clears the back stack, so back does not return to settings
        // after logout.
        assertTrue((logout.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    // ---- the adapters of the friends, blocked and interests screens

    @Test
    public void contactRowWithoutAnSmsAppOrAnAvatar() {
        // A contact not on the backend, so the list has exactly one invite button.
        HostContacts.rows.add(new String[]{"Cara Diaz", "555-010-0003"});
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.rl_friends).performClick();
        SettingsContactsSyncActivity sync = start(profile, SettingsContactsSyncActivity.class);
        View list = sync.findViewById(R.id.recyclerview);
        waitFor(() -> views(list, R.id.new_contact_txt_invite).size() == 1);
        // With no SMS app available, the invite shows the no-application toast instead of failing.
        shadowOf(app).checkActivities(true);
        views(list, R.id.new_contact_txt_invite).get(0).performClick();
        shadowOf(app).checkActivities(false);
        assertEquals(sync.getString(R.string.txt_no_application), ShadowToast.getTextOfLatestToast());

        // A joined friend without an avatar bound into a row that showed one.
        SettingContactSyncAdapter adapter = new SettingContactSyncAdapter(sync, "", Arrays.asList(
                new Contact("1", "Bob Stone", "2", "555", "http://127.0.0.1/bob.png", "d2", "JOINED"),
                new Contact("1", "Dan Park", "3", "556", "", "d3", "JOINED")));
        // One holder is made and both contacts are bound into it, as happens when a row is
        // recycled.
        RecyclerView.ViewHolder row = adapter.getItemViewHolder(
                sync.getLayoutInflater().inflate(R.layout.f_profile_settings_contact_item, null));
        adapter.onBindItemViewHolder(row, 0);
        adapter.onBindItemViewHolder(row, 1);
        SimpleDraweeView avatar = row.itemView.findViewById(R.id.new_contact_img_avatar);
        // The controller's text must no longer name the first contact's image once the avatar-less
        // contact is bound.
        assertFalse(avatar.getController().toString(), avatar.getController().toString().contains("bob.png"));
    }

    @Test
    public void unblocksTwoRowsTappedBeforeTheFirstAnswer() throws Exception {
        String[] names = {"Bob Stone", "Cara Diaz", "Dan Park"};
        for (int i = 0; i < names.length; i++) {
            // Digits ids are built from the index, giving 15550100010, 15550100011 and
            // 15550100012; each user is blocked as soon as it is created.
            backend.post("block_user/", "digits_id", digitsId, "user_id", createUser("1555010001" + i, names[i], ""));
        }
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.settings_txt_blocked).performClick();
        SettingsBlockedActivity blocked = start(settings, SettingsBlockedActivity.class);
        View list = blocked.findViewById(R.id.recyclerview);
        waitFor(() -> texts(list, R.id.settings_blocked_txt_name).size() == 3);
        List<View> unblock = views(list, R.id.settings_blocked_img_back);
        // The first two rows are confirmed back to back, so the second unblock starts before the
        // first answer arrives.
        for (int row = 0; row < 2; row++) {
            unblock.get(row).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.home_dialog_yes).performClick();
        }
        // Both unblocks must reach the backend, and the list must keep only the third name.
        waitFor(() -> backend.backend().getUsers().get(digitsId).blocked.size() == 1);
        waitFor(() -> texts(list, R.id.settings_blocked_txt_name).equals(Collections.singletonList("Dan Park")));
    }

    @Test
    public void interestSwitchKeepsItsNewStateWhenBoundAgain() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.settings_txt_interest).performClick();
        SettingsInterestActivity interests = start(settings, SettingsInterestActivity.class);
        RecyclerView list = interests.findViewById(R.id.recyclerview);
        waitFor(() -> views(list, R.id.toggle_repeat).size() == 3);
        // Turns the first interest on.
        views(list, R.id.toggle_repeat).get(0).performClick();
        // Bound again, as after scrolling off screen and back.
        list.getAdapter().notifyDataSetChanged();
        // Waits until the rebind is laid out before reading the switch.
        waitFor(() -> !list.hasPendingAdapterUpdates() && !list.isLayoutRequested());
        // The rebound switch shows the state set by the tap, not the state first loaded.
        assertTrue(((SwitchCompat) views(list, R.id.toggle_repeat).get(0)).isChecked());
    }
}
