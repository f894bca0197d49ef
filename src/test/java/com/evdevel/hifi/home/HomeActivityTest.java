package com.evdevel.hifi.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.evdevel.hifi.BackendRule;
import com.evdevel.hifi.home.ui.HomeActivity;
import com.evdevel.hifi.login.GetStartedActivity;
import com.evdevel.hifi.persistence.ServerSettingsDAO;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.settings.SettingsUserNameActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void notSignedInOpensGetStarted() {
        Activity home = launch();
        started(home, GetStartedActivity.class);
    }

    @Test
    public void signedInStartUpSyncsProfileSettingsAndContacts() throws Exception {
        signUp("d1", "+15550101", "ann");
        signUp("d2", "+15550102", "bob");
        backend.post("create_hifi/", "digits_id", "d1", "condition", "2", "post", "Hi", "location", "Here",
                "lat", "40.7128", "lng", "-74.0060");
        SharedPreferenceHelper.setStringText(app, "DIGITSID", "d1");
        SharedPreferenceHelper.setStringText(app, "USERID", backend.backend().getUsers().get("d1").userid);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);

        Activity home = launch();
        assertEquals("@", started(home, SettingsUserNameActivity.class).getStringExtra("NAME"));
        runStartedServices();

        assertEquals("ann", SharedPreferenceHelper.getStringText(app, "USERNAME"));
        assertEquals("1", SharedPreferenceHelper.getStringText(app, "PUBLICMESSAGE"));
        assertEquals("true", new ServerSettingsDAO(app).getFlag("1"));
        assertTrue(backend.backend().getUsers().get("d1").friends.contains(backend.backend().getUsers().get("d2").userid));
    }

    /** The phone's contacts: Bob, with his number. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                c.addRow(new Object[]{1L, "Bob"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_URI});
            c.addRow(new Object[]{1L, "+1 555 0102", null});
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---- the host's part

    private String signUp(String digitsId, String phone, String username) throws Exception {
        return new JSONObject(backend.post("create_user/", "digits_id", digitsId, "phone", phone, "name", username,
                "username", username, "email", "")).getJSONObject("data").getString("userid");
    }

    /** Starts the launcher activity named in the manifest, as the home screen does. */
    @SuppressWarnings("unchecked")
    private Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(intent);
        try {
            return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The last intent the activity started for the class. */
    static Intent started(Activity activity, Class<?> target) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) {
                return intent;
            }
        }
        throw new AssertionError(target.getSimpleName() + " not started");
    }

    /** Runs the services the app started, in order, as Android would. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService((Class<android.app.Service>) service, intent).create().startCommand(0, 1);
            }
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }
}
