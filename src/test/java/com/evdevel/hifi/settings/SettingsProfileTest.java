/*
 * Drives the settings screen opened from the profile and checks each profile edit end to end: the
 * edit screen's validation toast, the saved preference, the user record on the backend and the
 * refreshed settings row. Edit screens are built from the intent the settings screen started for a
 * result. Their result is handed back by hand through returnResult, because Robolectric does not
 * deliver it. Background requests are awaited with waitFor before anything is asserted.
 */
package com.evdevel.hifi.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevel.hifi.R;
import com.evdevel.hifi.backend.Backend;
import com.evdevel.hifi.util.CropImageActivity;
import com.facebook.accountkit.ui.AccountKitActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.evdevel.hifi.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 6 of the settings: what the screen shows, and editing the profile from it. */
public class SettingsProfileTest extends SettingsHost {

    /**
     * Assumes the id belongs to a TextView on this activity; a missing view throws.
     */
    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the screen for the row, types the text and saves; returns the screen. */
    private Activity edit(Activity settings, int row, Class<? extends Activity> screen, int field, String text) {
        // The row starts its edit screen for a result; that intent is taken from the queue, so the
        // edit screen gets the same extras and request.
        settings.findViewById(row).performClick();
        Activity edit = Robolectric.buildActivity(screen, shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) edit.findViewById(field)).setText(text);
        // txt_verify is the save control on every edit screen used here; callers then check the
        // toast or wait for the screen to finish.
        edit.findViewById(R.id.txt_verify).performClick();
        return edit;
    }

    /** Hands the screen's result back to the settings screen, as the system does when it finishes. */
    private void returnResult(Activity settings, Activity edit, Intent request) {
        // receiveResult finds the request code by matching the intent settings started, so the
        // request passed in must be that same intent.
        ShadowActivity s = shadowOf(edit);
        shadowOf(settings).receiveResult(request, s.getResultCode(), s.getResultIntent());
    }

    @Test
    public void showsTheProfileAndVersion() {
        // The backend's record is changed before the screen loads, so the e-mail shown must come
        // from the profile refresh and not from local preferences.
        Backend.User me = backend.backend().getUsers().get(digitsId);
        me.email = "ann@example.com";
        SettingsActivity settings = openSettings();

        assertEquals("Ann Lee", text(settings, R.id.settings_txt_name));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_rl_username).getVisibility());
        // With no username, only the "@" prefix is shown and the row stays visible so one can be
        // set.
        assertEquals("@", text(settings, R.id.settings_txt_username));
        assertEquals(digitsId, text(settings, R.id.settings_txt_mobile_no));
        assertEquals("ann@example.com", text(settings, R.id.settings_txt_mobile_email));
        // The exclamation mark marks an e-mail that is not yet verified.
        assertEquals(R.drawable.ic_settings_exclamation_mark_color,
                shadowOf(((android.widget.ImageView) settings.findViewById(R.id.settings_img_exclamatory)).getDrawable()).getCreatedFromResId());
        // With no avatar, the default logo drawable is shown.
        assertEquals(R.drawable.ic_logo_profile_image,
                shadowOf(((android.widget.ImageView) settings.findViewById(R.id.settings_img_avatar)).getDrawable()).getCreatedFromResId());
        assertEquals("Version 1.1.20", text(settings, R.id.settings_version));
    }

    @Test
    public void editsTheName() {
        SettingsActivity settings = openSettings();
        // An empty name is refused with a toast and the screen stays open, so the same edit
        // activity is reused below.
        Activity edit = edit(settings, R.id.settings_rl_name, SettingsNameActivity.class, R.id.settings_verification_edt_email, "");
        assertEquals(settings.getString(R.string.txt_st_name_error), ShadowToast.getTextOfLatestToast());

        // The intent this screen was started with, which returnResult needs to match the request.
        Intent request = edit.getIntent();
        ((EditText) edit.findViewById(R.id.settings_verification_edt_email)).setText("Ann Marie Lee");
        edit.findViewById(R.id.txt_verify).performClick();
        // Saving goes through a background request, and the screen finishes only after it
        // completes.
        waitFor(edit::isFinishing);
        returnResult(settings, edit, request);

        // The new name is checked in three places: the preference, the backend record and the
        // settings row.
        assertEquals("Ann Marie Lee", pref("NAME"));
        assertEquals("Ann Marie Lee", backend.backend().getUsers().get(digitsId).name);
        assertEquals("Ann Marie Lee", text(settings, R.id.settings_txt_name));
    }

    @Test
    public void setsTheUsername() {
        SettingsActivity settings = openSettings();
        // This first value is refused with the username error toast; "@annlee" below is accepted.
        Activity edit = edit(settings, R.id.settings_rl_username, SettingsUserNameActivity.class,
                R.id.settings_verification_edt_username, "@ann");
        assertEquals(settings.getString(R.string.txt_st_username_error), ShadowToast.getTextOfLatestToast());

        Intent request = edit.getIntent();
        ((EditText) edit.findViewById(R.id.settings_verification_edt_username)).setText("@annlee");
        edit.findViewById(R.id.txt_verify).performClick();
        waitFor(edit::isFinishing);
        returnResult(settings, edit, request);

        // The leading "@" is stripped before saving, so "@annlee" is stored as "annlee" on both
        // sides.
        assertEquals("annlee", backend.backend().getUsers().get(digitsId).username);
        assertEquals("annlee", pref("USERNAME"));
        // Once a username exists, the row is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.settings_rl_username).getVisibility());
    }

    @Test
    public void changesAndVerifiesTheEmail() {
        SettingsActivity settings = openSettings();
        Activity edit = edit(settings, R.id.settings_rl_email, SettingsEmailActivity.class,
                R.id.settings_verification_edt_email, "ann@example");
        // "ann@example" is refused as not a valid address, and the screen stays open.
        assertEquals(settings.getString(R.string.txt_st_email_enter_correct_email), ShadowToast.getTextOfLatestToast());

        Intent request = edit.getIntent();
        ((EditText) edit.findViewById(R.id.settings_verification_edt_email)).setText("ann@example.com");
        edit.findViewById(R.id.txt_verify).performClick();
        waitFor(edit::isFinishing);
        returnResult(settings, edit, request);
        // The new address is saved but unverified, so the toast reports a sent mail and
        // EMAILVERIFIED stays "false".
        assertEquals(settings.getString(R.string.txt_st_email_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("ann@example.com", backend.backend().getUsers().get(digitsId).email);
        assertEquals("false", pref("EMAILVERIFIED"));

        // The link in the mail is followed; asking again finds the address verified.
        backend.backend().getUsers().get(digitsId).emailVerified = "true";
        // Saving the unchanged address again picks up the verified state from the backend, which
        // changes the toast to success and the icon to a check mark.
        edit = edit(settings, R.id.settings_rl_email, SettingsEmailActivity.class,
                R.id.settings_verification_edt_email, "ann@example.com");
        // Taken after edit() has already pressed save; this is the same intent the settings screen
        // started.
        request = edit.getIntent();
        waitFor(edit::isFinishing);
        returnResult(settings, edit, request);
        assertEquals(settings.getString(R.string.txt_st_email_success), ShadowToast.getTextOfLatestToast());
        assertEquals("true", pref("EMAILVERIFIED"));
        assertEquals(R.drawable.ic_settings_check_mark,
                shadowOf(((android.widget.ImageView) settings.findViewById(R.id.settings_img_exclamatory)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void changesThePhoneNumber() {
        SettingsActivity settings = openSettings();
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        settings.findViewById(R.id.settings_rl_mobile_no).performClick();

        ShadowActivity.IntentForResult signIn = shadowOf(settings).getNextStartedActivityForResult();
        // The phone row starts the sign-in screen for a result under this request code, which the
        // settings screen matches on return.
        assertEquals(106, signIn.requestCode);
        AccountKitActivity phone = Robolectric.buildActivity(AccountKitActivity.class, signIn.intent).setup().get();
        // The sign-in form is the first child of the content view; its first child is the number
        // field and its second the submit control.
        ViewGroup form = (ViewGroup) ((ViewGroup) phone.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("+1 555 010 0999");
        form.getChildAt(1).performClick();
        // The sign-in result is replayed into settings, which then updates the number in the
        // background.
        shadowOf(settings).receiveResult(signIn.intent, shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());

        // The stored number is the input without "+" and spaces: "+1 555 010 0999" becomes
        // "15550100999".
        waitFor(() -> "15550100999".equals(pref("PHONENUMBER")));
        assertEquals("15550100999", pref("DIGITSID"));
        // The backend moves the same user to the new key and drops the old one, so the userid is
        // unchanged.
        assertEquals(userid, backend.backend().getUsers().get("15550100999").userid);
        assertFalse(backend.backend().getUsers().containsKey(digitsId));
        assertEquals("15550100999", text(settings, R.id.settings_txt_mobile_no));
    }

    @Test
    public void changesAndRemovesTheAvatar() throws Exception {
        // A real 64 by 64 JPEG is written so the crop result can be decoded and uploaded.
        File jpeg = new File(app.getFilesDir(), "cropped.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SettingsActivity settings = openSettings();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        settings.findViewById(R.id.settings_rl_photo).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // There is no avatar yet, so the remove option is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_txt_remove).getVisibility());
        dialog.findViewById(R.id.dialog_txt_gallery).performClick();

        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        // The gallery pick targets external image storage.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // The gallery result is handed back with the file URI, which makes the screen start the
        // crop screen.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        ShadowActivity.IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals("android.intent.action.settingsintent", crop.intent.getAction());
        // A file in the cache directory that should be gone once the upload finishes (asserted
        // below).
        File cached = new File(app.getCacheDir(), "avatar.tmp");
        assertTrue(cached.createNewFile());
        // The crop screen returns the image location as a string extra under "URI".
        shadowOf(settings).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("URI", Uri.fromFile(jpeg).toString()));

        // Each avatar change moves VERSION on; the upload brings it to "2" and removal below to
        // "3".
        waitFor(() -> "2".equals(pref("VERSION")));
        Backend.User me = backend.backend().getUsers().get(digitsId);
        assertEquals(me.avatar, pref("AVATAR"));
        // The backend returns a full URL under its images/ path, and that same URL is kept in the
        // AVATAR preference.
        assertTrue(me.avatar.startsWith(backend.backend().getUrl() + "images/"));
        assertFalse(cached.exists());
        assertNotEquals(R.drawable.ic_logo_profile_image,
                shadowOf(((android.widget.ImageView) settings.findViewById(R.id.settings_img_avatar)).getDrawable()).getCreatedFromResId());

        // Now that an avatar exists, the dialog offers removal.
        settings.findViewById(R.id.settings_rl_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_txt_remove).performClick();
        waitFor(() -> "3".equals(pref("VERSION")));
        // Removal clears both the preference and the backend record to empty, and the default logo
        // comes back.
        assertEquals("", pref("AVATAR"));
        assertEquals("", me.avatar);
        assertEquals(R.drawable.ic_logo_profile_image,
                shadowOf(((android.widget.ImageView) settings.findViewById(R.id.settings_img_avatar)).getDrawable()).getCreatedFromResId());
    }
}
