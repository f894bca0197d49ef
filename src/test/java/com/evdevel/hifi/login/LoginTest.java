/*
 * Drives sign-in, sign-up, onboarding, push token and logout end to end under Robolectric. Each
 * test builds screens directly, taps their views, answers permission requests through the shadow,
 * then checks both the app's preferences and the users held by the BackendRule's backend. Private
 * helpers play the host: signIn walks the phone-number screen and hands its result back, signedIn
 * seeds a logged-in state, and nextService and waitForActivity drain the shadow's queues until the
 * wanted class turns up. Both logout tests end with the same wipe check in assertWiped. The
 * offline case also checks the queued logout values.
 */
package com.evdevel.hifi.login;

import static com.evdevel.hifi.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevel.hifi.BackendRule;
import com.evdevel.hifi.HostContacts;
import com.evdevel.hifi.R;
import com.evdevel.hifi.backend.Backend;
import com.evdevel.hifi.home.ui.HomeActivity;
import com.evdevel.hifi.model.Contact;
import com.evdevel.hifi.persistence.PhoneContactsDAO;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.services.gcm.RegistrationIntentService;
import com.evdevel.hifi.services.settings.SettingsService;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.ui.AccountKitActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Sign in, sign up, onboarding, push token and log out, against the in-process backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * A fresh rule for each test; tests post to it to seed users, then read its users and their
     * fields afterwards.
     */
    @Rule
    public final BackendRule backend = new BackendRule();

    /**
     * The same application the activities use, so preferences written or read here are the app's
     * own.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void existingUserSignsInWithThePushToken() throws Exception {
        // Ann exists before sign-in, so her number leads to an existing account and the flow
        // should go straight to the location screen.
        backend.post("create_user/", "digits_id", "15550001111", "phone", "+1 555 000 1111", "name", "Ann", "username", "ann");
        GetStartedActivity activity = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        // Runs the registration service that GetStartedActivity started, so a push token is stored
        // before sign-in and can be compared with the one the backend receives.
        Robolectric.buildIntentService(RegistrationIntentService.class, nextService(RegistrationIntentService.class.getName())).create().handleIntent();

        signIn(activity, "+1 555 000 1111");

        waitForActivity(PermissionLocationActivity.class);
        // The backend keys users by digits id.
        Backend.User ann = backend.backend().getUsers().get("15550001111");
        assertEquals(ann.userid, pref("USERID"));
        assertEquals("15550001111", pref("DIGITSID"));
        assertEquals("Ann", pref("NAME"));
        assertEquals("ann", pref("USERNAME"));
        // PHONENUMBER keeps the number exactly as typed, spaces included.
        assertEquals("+1 555 000 1111", pref("PHONENUMBER"));
        assertEquals("1", pref("VERSION"));
        assertEquals("false", pref("EMAILVERIFIED"));
        // The token stored locally must be the one sent with sign-in, and the device type is sent
        // as android.
        assertEquals(pref("GCMTOKEN"), ann.token);
        assertEquals("android", ann.deviceType);
    }

    @Test
    public void newUserSignsUp() throws Exception {
        GetStartedActivity activity = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        signIn(activity, "555-000-2222");
        // The typed 555-000-2222 reaches sign-up as digits_id 5550002222, with its separators
        // stripped.
        Intent signUp = waitForActivity(SignUpActivity.class);
        assertEquals("5550002222", signUp.getStringExtra("digits_id"));

        // Builds sign-up from the very intent the app sent, so the screen reads the extras the
        // flow passed.
        SignUpActivity signUpActivity = Robolectric.buildActivity(SignUpActivity.class, signUp).setup().get();
        ((EditText) signUpActivity.findViewById(R.id.signup_edt_name)).setText("Bea");
        signUpActivity.findViewById(R.id.signup_txt_next).performClick();

        waitForActivity(PermissionLocationActivity.class);
        Backend.User bea = backend.backend().getUsers().get("5550002222");
        assertEquals("Bea", bea.name);
        // The backend keeps the phone as typed, dashes included, while the preferences hold the
        // digits-only id.
        assertEquals("555-000-2222", bea.phone);
        assertEquals(bea.userid, pref("USERID"));
        assertEquals("Bea", pref("NAME"));
        assertEquals("5550002222", pref("DIGITSID"));
        // Sign-up asks only for a name, and USERNAME is stored as empty text rather than left
        // unset.
        assertEquals("", pref("USERNAME"));
    }

    @Test
    public void signUpRefusesAnEmptyName() {
        // Both extras are set, so the empty name field is the only thing that can stop the screen.
        Intent intent = new Intent(app, SignUpActivity.class).putExtra("digits_id", "5550003333").putExtra("phone", "5550003333");
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
        activity.findViewById(R.id.signup_txt_next).performClick();

        // An empty name gives the error toast, starts no activity and creates no backend user.
        assertEquals(app.getString(R.string.txt_st_name_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(backend.backend().getUsers().isEmpty());
    }

    @Test
    public void locationPermissionLeadsToFindingFriends() {
        PermissionLocationActivity activity = Robolectric.buildActivity(PermissionLocationActivity.class).setup().get();
        activity.findViewById(R.id.permission_location_txt_access).performClick();

        // The tap asks for fine location; the request is read back to take its code and answer it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Granting on the application shadow first means a later permission check agrees with the
        // result delivered next.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(FindContactsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The permission screen finishes itself, so back does not return to it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void findsFriendsAmongContactsAndInvitesTheRest() throws Exception {
        // Ann is the signed-in user and Bob a second registered user; Carol exists only in the
        // address book.
        backend.post("create_user/", "digits_id", "d1", "phone", "+1 555 000 1111", "name", "Ann");
        backend.post("create_user/", "digits_id", "d2", "phone", "+1 555 222 3333", "name", "Bob");
        SharedPreferenceHelper.setStringText(app, "DIGITSID", "d1");
        // Carol's number has no country code, while Bob's matches his backend phone exactly.
        HostContacts.install(new String[]{"Carol", "555 444 5555"}, new String[]{"Bob", "+1 555 222 3333"});
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);

        FindContactsActivity activity = Robolectric.buildActivity(FindContactsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.find_contact_recyclerview);
        // The adapter is set only once contacts have been matched against the backend, so the test
        // waits for it.
        waitFor(() -> list.getAdapter() != null);

        // Header rows carry these texts; the friends header ends with the number of matched users,
        // here 1 for Bob.
        String friends = app.getString(R.string.txt_find_friends_on_hyde) + " (1)", phone = app.getString(R.string.txt_find_friends_phone_contacts);
        // Bob is listed twice, under friends and again under phone contacts, while Carol is only
        // under phone contacts.
        assertEquals(List.of(friends, "Bob", phone, "Bob", "Carol"), rows(list));
        // Matched friends are also saved in the local contacts table under the signed-in digits
        // id.
        assertEquals("Bob", new PhoneContactsDAO(app).getContacts("d1").get(0).getmName());

        ((EditText) activity.findViewById(R.id.find_contacts_searchView)).setText("car");
        // Typing "car" filters both sections, leaving the phone-contacts header and Carol; the
        // friends header goes away once it has no rows.
        assertEquals(List.of(phone, "Carol"), rows(list));
        // Child 1 is Carol's row after the filter; its invite opens an SMS composer addressed to
        // her number as stored, spaces kept.
        list.getChildAt(1).findViewById(R.id.new_contact_txt_invite).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:555 444 5555", sms.getDataString());

        activity.findViewById(R.id.txt_next).performClick();
        // Next leads to the home screen.
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inviteWithoutAnSmsAppSaysSo() throws Exception {
        backend.post("create_user/", "digits_id", "d1", "phone", "+1 555 000 1111", "name", "Ann");
        SharedPreferenceHelper.setStringText(app, "DIGITSID", "d1");
        HostContacts.install(new String[]{"Carol", "555 444 5555"});
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        FindContactsActivity activity = Robolectric.buildActivity(FindContactsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.find_contact_recyclerview);
        // Two children are the phone-contacts header and Carol's row.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        // With checkActivities on, starting an intent that no installed activity handles throws as
        // on a device, and the app answers with the no-application toast; the check is turned off
        // right after the tap.
        shadowOf(app).checkActivities(true);
        list.getChildAt(1).findViewById(R.id.new_contact_txt_invite).performClick();
        shadowOf(app).checkActivities(false);
        assertEquals(app.getString(R.string.txt_no_application), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutTellsTheServerAndWipesTheUser() throws Exception {
        backend.post("create_user/", "digits_id", "d1", "phone", "5550001111", "name", "Ann");
        signedIn();

        // Opening get-started with the logout action runs the logout path.
        Robolectric.buildActivity(GetStartedActivity.class, new Intent("android.intent.action.logoutintent")).setup();

        // Logout completes asynchronously, and the cleared DIGITSID shows that it has finished.
        waitFor(() -> pref("DIGITSID") == null);
        // The backend's status for d1 becomes "3" only once the logout request reaches it.
        assertEquals("3", backend.backend().getUsers().get("d1").status);
        // An online logout leaves no pending logout behind.
        assertFalse(SharedPreferenceHelper.getLogoutBool(app, "LOGOUT"));
        assertNull(SharedPreferenceHelper.getLogoutString(app, "DIGITSID"));
        assertWiped();
    }

    @Test
    public void offlineLogoutIsSentWhenTheNetworkReturns() throws Exception {
        backend.post("create_user/", "digits_id", "d1", "phone", "5550001111", "name", "Ann");
        signedIn();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Clearing the active network and marking both mobile and wifi disconnected makes the
        // device read as offline.
        NetworkInfo offline = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, offline);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, offline);

        // Logging out offline still wipes the local user at once.
        Robolectric.buildActivity(GetStartedActivity.class, new Intent("android.intent.action.logoutintent")).setup();
        assertWiped();
        // The logout is queued: the LOGOUT flag and the digits id to send stay in the logout
        // store, and the backend status stays "1".
        assertTrue(SharedPreferenceHelper.getLogoutBool(app, "LOGOUT"));
        assertEquals("d1", SharedPreferenceHelper.getLogoutString(app, "DIGITSID"));
        assertEquals("1", backend.backend().getUsers().get("d1").status);

        // Restores the network, then broadcasts the connectivity change so the app's receiver can
        // start SettingsService, which the test runs by hand to send the queued logout.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the broadcast to receivers on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildIntentService(SettingsService.class, nextService(SettingsService.class.getName())).create().handleIntent();

        // After the service has run, the status is "3" and the queued values are cleared.
        assertEquals("3", backend.backend().getUsers().get("d1").status);
        assertFalse(SharedPreferenceHelper.getLogoutBool(app, "LOGOUT"));
        assertNull(SharedPreferenceHelper.getLogoutString(app, "DIGITSID"));
    }

    @Test
    public void registrationStoresThePushToken() {
        Robolectric.buildActivity(GetStartedActivity.class).setup();
        // Starting get-started alone stores no token; one appears only after the registration
        // service runs.
        assertNull(pref("GCMTOKEN"));

        Robolectric.buildIntentService(RegistrationIntentService.class, nextService(RegistrationIntentService.class.getName())).create().handleIntent();

        // If the token is still unset, pref returns null and this line throws a
        // NullPointerException.
        assertFalse(pref("GCMTOKEN").isEmpty());
    }

    // ---- the host's part

    /** Taps get started, answers the SMS permission request and types the number on the phone sign-in screen. */
    private void signIn(GetStartedActivity activity, String phoneNumber) {
        // The get-started tap asks for RECEIVE_SMS first, and the phone screen opens only after
        // the grant is delivered.
        activity.findViewById(R.id.getstarted_txt_getstarted).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECEIVE_SMS, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // Takes the phone-number screen that was started for a result.
        ShadowActivity.IntentForResult phoneScreen = shadowOf(activity).getNextStartedActivityForResult();
        AccountKitActivity kit = Robolectric.buildActivity(AccountKitActivity.class, phoneScreen.intent).setup().get();
        // The first content child is used as the form: child 0 is the number field and child 1 the
        // submit button, found by position, not id.
        ViewGroup form = (ViewGroup) ((ViewGroup) kit.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(phoneNumber);
        form.getChildAt(1).performClick();
        // Hands the phone screen's result code and intent back to get-started, as the system would
        // on return.
        shadowOf(activity).receiveResult(phoneScreen.intent, shadowOf(kit).getResultCode(), shadowOf(kit).getResultIntent());
    }

    /** A signed-in user: preferences, a stored row, and the phone sign-in account. */
    private void signedIn() {
        SharedPreferenceHelper.setStringText(app, "DIGITSID", "d1");
        SharedPreferenceHelper.setStringText(app, "NAME", "Ann");
        // One stored contact, so the wipe can be seen when the local contacts table empties.
        new PhoneContactsDAO(app).insertContacts(new Contact("1", "Bob", "2", "5552223333", "", "d2", "JOINED"));
        // Logs the account in, so logout has an access token to clear.
        AccountKit.logIn("d1", "5550001111");
    }

    /**
     * The wipe both logout tests share: DIGITSID and NAME gone, stored contacts gone, no access
     * token, and the registration service stopped.
     */
    private void assertWiped() {
        assertNull(pref("DIGITSID"));
        assertNull(pref("NAME"));
        assertTrue(new PhoneContactsDAO(app).getContacts("").isEmpty());
        assertNull(AccountKit.getCurrentAccessToken());
        Intent stopped;
        // The empty body is deliberate, since the condition does the work: stopped-service intents
        // are skipped until RegistrationIntentService's, and if none matches the loop ends on
        // null.
        while ((stopped = shadowOf(app).getNextStoppedService()) != null
                && !stopped.getComponent().getClassName().equals(RegistrationIntentService.class.getName())) {
        }
        assertNotNull(stopped);
    }

    /**
     * Tests treat a null result as an unset or wiped key.
     */
    private String pref(String key) {
        return SharedPreferenceHelper.getStringText(app, key);
    }

    private Intent nextService(String className) {
        Intent intent;
        // Drains started-service intents until one names className, losing those skipped on the
        // way; when nothing matches, intent is null and the assertion fails with the class name as
        // its message.
        while ((intent = shadowOf(app).getNextStartedService()) != null && !intent.getComponent().getClassName().equals(className)) {
        }
        assertNotNull(className, intent);
        return intent;
    }

    /** Waits for the app to start the activity, skipping the other starts. */
    private Intent waitForActivity(Class<? extends Activity> activityClass) {
        // The one-slot array lets the lambda keep a match across polls.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each poll takes at most one started intent from the application's queue and discards
            // it unless it matches.
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName())) {
                found[0] = intent;
            }
            // Once a match is found, later polls return true whatever else arrives.
            return found[0] != null;
        });
        return found[0];
    }

    /** The headers and names the list shows, in order. */
    private static List<String> rows(RecyclerView list) {
        // Runs pending adapter updates, then lays the list out at 1080 by 4000 so rows get child
        // views; before layout a RecyclerView has no children to read.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.txt_header);
            // A row with a txt_header view is a header and is read from it; other rows are read
            // from the contact name field.
            rows.add((header != null ? header : (TextView) list.getChildAt(i).findViewById(R.id.new_contact_txt_name)).getText().toString());
        }
        return rows;
    }
}
