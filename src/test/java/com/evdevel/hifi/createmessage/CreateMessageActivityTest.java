/*
 * Robolectric tests that drive CreateMessageActivity's three-page ViewPager as a user would: they
 * type text, tap controls, answer dialogs and hand back activity results. They then check the
 * local draft in CreateMessageDAO, toasts, the services and activities started, and what the
 * backend received. Services never run on their own: runService() pulls queued intents from the
 * shadow application and runs SettingsService by hand. Host behaviour comes from HostGeocoder (a
 * Geocoder shadow), HostContacts, HostMedia and input-stream suppliers on the shadow content
 * resolver. awaitTrue() and idle() step the main looper in 50 ms of looper time while real backend
 * calls finish on other threads.
 */
package com.evdevel.hifi.createmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.hifi.BackendRule;
import com.evdevel.hifi.HostContacts;
import com.evdevel.hifi.R;
import com.evdevel.hifi.backend.Backend;
import com.evdevel.hifi.home.ui.HomeActivity;
import com.evdevel.hifi.model.Contact;
import com.evdevel.hifi.model.CreateMessage;
import com.evdevel.hifi.persistence.CreateMessageDAO;
import com.evdevel.hifi.persistence.PhoneContactsDAO;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.services.settings.ProfilePublicService;
import com.evdevel.hifi.services.settings.ProfileService;
import com.evdevel.hifi.services.settings.SettingsService;
import com.evdevel.hifi.settings.SettingsUserNameActivity;
import com.evdevel.hifi.util.CropImageActivity;
import com.evdevel.hifi.util.CustomViewPager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Creating a message at a place, from CreateMessageActivity as the home screen opens it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CreateMessageActivityTest.HostGeocoder.class)
public class CreateMessageActivityTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    /**
     * The Application Robolectric creates for each test; the DAO below reads the same draft the
     * activity saves.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final CreateMessageDAO draft = new CreateMessageDAO(app);
    private String bobId;
    /**
     * Kept so a test can drive the lifecycle past setup(), as the last test does with pause, stop
     * and destroy.
     */
    private ActivityController<CreateMessageActivity> controller;
    private CreateMessageActivity activity;

    /** The device's geocoder: finds the addresses the test gives it. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Static because Robolectric creates the shadow instance itself; tests set the list here
         * before the activity looks an address up.
         */
        static List<Address> found = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // Returning true makes code that checks isPresent() go on to call getFromLocation.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Coordinates and maxResults are ignored, and the same list comes back for every
            // lookup.
            return found;
        }
    }

    /** The device's media store: Android has it scan the file an older app hands the camera, and name it by a content URI. */
    public static class HostMedia extends HostContacts {
        /**
         * The path of the last scan request; attachFromCamera writes the picture there.
         */
        static File scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // arg is taken as the file's path; the content URI handed back is fixed, and
            // attachFromCamera expects it as the capture intent's EXTRA_OUTPUT.
            scanned = new File(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
            return out;
        }
    }

    @Before
    public void signIn() throws Exception {
        // Reset for every test so no test inherits an address from the one before; startAtPlace()
        // sets one.
        HostGeocoder.found = Collections.emptyList();
        // Ann's full reply is kept so her userid can be read below, and Bob's id is kept for the
        // recipient checks.
        String ann = backend.post("create_user/", "digits_id", "d-ann", "name", "Ann", "username", "ann", "phone", "15551110000");
        bobId = new JSONObject(backend.post("create_user/", "digits_id", "d-bob", "name", "Bob", "username", "bob",
                "phone", "15552220000")).getJSONObject("data").getString("userid");
        // These are the preferences of the signed-in user. USERNAME stays unset, so a public send
        // first opens the user-name screen (see publicMessage).
        SharedPreferenceHelper.setStringText(app, "DIGITSID", "d-ann");
        SharedPreferenceHelper.setStringText(app, "USERID", new JSONObject(ann).getJSONObject("data").getString("userid"));
        SharedPreferenceHelper.setStringText(app, "NAME", "Ann");
    }

    // ---- jobs

    @Test
    public void draftAndAddressAtThePlace() {
        // This is a plain start with an empty geocoder result, to see the page before any address
        // is found.
        start();
        runService("android.intent.action.settingsaddressintent");
        TextView address = activity.findViewById(R.id.txt_message);
        // With no address found, the row keeps the not-loaded text, yet the latitude from the
        // intent extra is already in the draft.
        assertEquals(app.getString(R.string.txt_create_not_loaded), address.getText().toString());
        assertEquals("40.7128", draft.getPost(CreateMessage.MESSAGE_ID).getmLat());

        HostGeocoder.found = Collections.singletonList(address("1 Centre St", "New York, NY"));
        // Tapping the address row queues the lookup again; it only runs when runService executes
        // it.
        activity.findViewById(R.id.rl_address).performClick();
        runService("android.intent.action.settingsaddressintent");
        assertEquals("1 Centre St, New York, NY", address.getText().toString());
        assertEquals("1 Centre St, New York, NY", draft.getPost(CreateMessage.MESSAGE_ID).getmAddress());
        assertEquals("-74.0060", draft.getPost(CreateMessage.MESSAGE_ID).getmLng());
    }

    @Test
    public void textAndPublicOrPrivate() {
        startAtPlace();
        View publicRow = activity.findViewById(R.id.rl_public_bottom);
        // The public row stays hidden until the server settings have been loaded.
        assertEquals(View.GONE, publicRow.getVisibility());
        loadServerSettings();
        assertEquals(View.VISIBLE, publicRow.getVisibility());

        type("Coffee here is great");
        // The first tap turns public on and the next arrow's rotation becomes 0; the second tap
        // turns it back to private before moving on.
        activity.findViewById(R.id.toggle_public).performClick();
        assertEquals(0f, activity.findViewById(R.id.img_next).getRotation(), 0);
        activity.findViewById(R.id.toggle_public).performClick();
        next(0);
        // A private draft moves to the second page with its text saved.
        assertEquals(1, pager().getCurrentItem());
        assertEquals("Coffee here is great", draft.getPost(CreateMessage.MESSAGE_ID).getmSaySomething());
    }

    @Test
    public void emptyTextIsRefused() {
        startAtPlace();
        // Text of only spaces counts as empty: a toast appears and the pager stays on page 0.
        type("   ");
        next(0);
        assertEquals(app.getString(R.string.txt_create_say_something), ShadowToast.getTextOfLatestToast());
        assertEquals(0, pager().getCurrentItem());
    }

    @Test
    public void publicMessage() {
        startAtPlace();
        loadServerSettings();
        type("Free concert tonight");
        activity.findViewById(R.id.toggle_public).performClick();
        next(0);
        // With no USERNAME stored, next on a public message opens the user-name screen instead of
        // sending.
        assertEquals(SettingsUserNameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Once a user name exists, the same tap sends the post.
        SharedPreferenceHelper.setStringText(app, "USERNAME", "ann");
        next(0);
        Backend.Post post = awaitPost();
        assertEquals("public", post.type);
        assertEquals("2", post.condition);
        assertEquals("Free concert tonight", post.text);
        assertEquals("1 Centre St, New York, NY", post.location);
        assertEquals("40.7128", post.lat);
        assertEquals("-74.0060", post.lng);
        assertEquals("", post.attachment);
        awaitToast(R.string.txt_create_success);
        // After a successful send the draft text is cleared, ProfilePublicService is started and
        // the home screen opens.
        assertNull(draft.getPost(CreateMessage.MESSAGE_ID).getmSaySomething());
        assertEquals(ProfilePublicService.class.getName(), startedService("android.intent.action.profileintent").getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void photoCroppedRemovedAndSent() throws Exception {
        startAtPlace();
        // The permission is granted before the pick, so the gallery flow runs without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String uri = attachFromGallery();
        assertEquals(uri, draft.getPost(CreateMessage.MESSAGE_ID).getmUri());
        // the frame was dragged to the right, blue half of the picture
        Bitmap cropped = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(Uri.parse(uri)));
        // The crop is square, and its top-left pixel is mostly blue, so the frame sits in the
        // picture's right half; the thresholds of 200 and 50 leave room for JPEG loss.
        assertEquals(cropped.getWidth(), cropped.getHeight());
        assertTrue(Color.blue(cropped.getPixel(5, 5)) > 200 && Color.red(cropped.getPixel(5, 5)) < 50);

        // Removing the photo clears its URI from the draft and hides the remove button.
        activity.findViewById(R.id.img_photo_cancel).performClick();
        assertNull(draft.getPost(CreateMessage.MESSAGE_ID).getmUri());
        assertEquals(View.GONE, activity.findViewById(R.id.img_photo_cancel).getVisibility());

        // Then comes the camera path; the message goes public so the photo is uploaded with the
        // post.
        attachFromCamera();
        SharedPreferenceHelper.setStringText(app, "USERNAME", "ann");
        loadServerSettings();
        type("Look at this");
        activity.findViewById(R.id.toggle_public).performClick();
        next(0);
        Backend.Post post = awaitPost();
        // post.attachment is opened as a URL, and the uploaded image must still be square.
        try (InputStream in = new URL(post.attachment).openStream()) {
            Bitmap sent = BitmapFactory.decodeStream(in);
            assertEquals(sent.getWidth(), sent.getHeight());
        }
    }

    @Test
    public void recipientsFromTheContactsGrid() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The address book holds only Bob, with a formatted number.
        HostContacts.install(new String[]{"Bob", "+1 555-222-0000"});
        startAtPlace();
        type("Hi");
        next(0);
        RecyclerView grid = page(1).findViewById(R.id.recyclerView);
        // Before any refresh the grid shows a single entry.
        assertEquals(1, grid.getAdapter().getItemCount());

        // The refresh syncs with the backend off the main thread; the grid reaches two entries
        // once Bob is matched, and the backend then lists him among Ann's friends.
        page(1).findViewById(R.id.contact_refresh).performClick();
        awaitTrue(() -> grid.getAdapter().getItemCount() == 2);
        assertTrue(backend.backend().getUsers().get("d-ann").friends.contains(bobId));
        // The synced contact is stored locally with Bob's backend user id; "none" is passed to
        // getContacts as it stands.
        assertEquals(bobId, new PhoneContactsDAO(app).getContacts("none").get(0).getmUsrID());
        assertEquals("Ann", name(grid, 0));
        assertEquals("Bob", name(grid, 1));
        // Picking position 1 (Bob) stores his id as the draft's recipient.
        pick(grid, 1);
        assertEquals(bobId, draft.getPost(CreateMessage.MESSAGE_ID).getmHfId());
    }

    @Test
    public void repeatDaysAndStartDateAreSent() {
        // Bob is written straight into the local contacts table, so the grid lists him without a
        // sync.
        storeBobAsContact();
        startAtPlace();
        type("Water the plants");
        next(0);
        pick(page(1).findViewById(R.id.recyclerView), 1);
        // Turning repeat on shows the day row used below.
        activity.findViewById(R.id.toggle_repeat).performClick();
        // The first child of day cells 2 and 6 is tapped; the post's repeat is then accepted as
        // "24" or "42", so the order of the two days doesn't matter.
        ViewGroup days = page(1).findViewById(R.id.ll_dayLayout);
        ((ViewGroup) days.getChildAt(2)).getChildAt(0).performClick();
        ((ViewGroup) days.getChildAt(6)).getChildAt(0).performClick();
        // The date is two days ahead, so it can't be refused as past.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 2);
        page(1).findViewById(R.id.txt_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE));
        // The positive button runs the date listener, and idle() lets the page show the new date.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        page(1).findViewById(R.id.txt_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Next on page 1 and then on page 2 sends the post.
        next(1);
        next(2);

        Backend.Post post = awaitPost();
        assertTrue(post.repeat.equals("24") || post.repeat.equals("42"));
        // The expected start is local 09:30 on the chosen day, written in UTC, e.g. 09:30 at UTC-5
        // is compared as ...T14:30. Only this minute-precision prefix is checked, so the rest of
        // expiry doesn't matter.
        start.set(Calendar.HOUR_OF_DAY, 9);
        start.set(Calendar.MINUTE, 30);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(post.expiry.startsWith(utc.format(start.getTime())));
    }

    @Test
    public void pastDateIsRefused() {
        startAtPlace();
        type("Later");
        next(0);
        activity.findViewById(R.id.toggle_repeat).performClick();
        TextView dateText = page(1).findViewById(R.id.txt_date);
        // Kept to show that a refused date leaves the field as it was.
        String today = dateText.getText().toString();
        Calendar yesterday = Calendar.getInstance();
        // Yesterday is before today, so confirming it brings the invalid-date toast.
        yesterday.add(Calendar.DATE, -1);
        dateText.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DATE));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.txt_create_invalid_date), ShadowToast.getTextOfLatestToast());
        assertEquals(today, dateText.getText().toString());
    }

    @Test
    public void privateMessageWhenIReach() throws Exception {
        storeBobAsContact();
        startAtPlace();
        type("Surprise!");
        next(0);
        // With no recipient picked, next on page 1 shows a toast and stays.
        next(1);
        assertEquals(app.getString(R.string.txt_create_select_contact), ShadowToast.getTextOfLatestToast());
        assertEquals(1, pager().getCurrentItem());

        // Both Ann and Bob are picked, so page 3 lists two people.
        pick(page(1).findViewById(R.id.recyclerView), 0);
        pick(page(1).findViewById(R.id.recyclerView), 1);
        next(1);
        assertEquals("1 Centre St, New York, NY", ((TextView) page(2).findViewById(R.id.txt_address)).getText().toString());
        RecyclerView chosen = page(2).findViewById(R.id.recyclerView);
        assertEquals(2, chosen.getAdapter().getItemCount());
        // Ann changes her mind about sending it to herself
        int ann = "Ann".equals(((TextView) chosen.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name)).getText().toString()) ? 0 : 1;
        // The order of the chosen list isn't fixed, so Ann's row is found by its name; tapping it
        // drops her from the list.
        chosen.findViewHolderForAdapterPosition(ann).itemView.findViewById(R.id.rl_contact).performClick();
        idle();
        assertEquals(1, chosen.getAdapter().getItemCount());
        page(2).findViewById(R.id.rd_whenireach).performClick();
        next(2);

        Backend.Post post = awaitPost();
        assertEquals("private", post.type);
        assertEquals("1", post.condition);
        assertEquals(Collections.singletonList(bobId), post.recipients);
        assertEquals("0", post.repeat);
        assertNull(post.expiry);
        awaitToast(R.string.txt_create_success);
        assertNull(draft.getPost(CreateMessage.MESSAGE_ID).getmSaySomething());
        assertEquals(ProfileService.class.getName(), startedService("android.intent.action.profileintent").getComponent().getClassName());
        // A private send finishes the activity instead of opening home, and it starts
        // ProfileService rather than ProfilePublicService.
        assertTrue(activity.isFinishing());
        // Bob's first home page from the backend now holds the message text.
        assertTrue(backend.post("new_home/", "digits_id", "d-bob", "page", "1").contains("Surprise!"));
    }

    @Test
    public void leavingWhileThePhotoLoadsAndTheContactsSync() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        // install() with no rows registers an empty address book.
        HostContacts.install();
        startAtPlace();
        Uri picture = Uri.parse("content://media/external/images/media/7");
        byte[] bytes = redAndBluePicture();
        // The picture's stream blocks on this latch, so decoding the photo hangs until the
        // activity is gone.
        CountDownLatch decoding = new CountDownLatch(1);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picture, () -> {
            try {
                decoding.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return new ByteArrayInputStream(bytes);
        });
        activity.findViewById(R.id.img_photo_click).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_txt_gallery).performClick();
        // The gallery result and then the crop result are handed back directly without building
        // CropImageActivity; the crop result names the original picture.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picture));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("URI", picture.toString()));
        ImageView photo = activity.findViewById(R.id.img_photo_attach);
        type("Hi");
        next(0);
        // This starts a contacts sync that is still running when the activity is destroyed.
        page(1).findViewById(R.id.contact_refresh).performClick();

        // The activity is destroyed first and the latch released afterwards, so the photo load and
        // the sync both end after teardown; the late photo still reaches the view and the error
        // toast appears.
        controller.pause().stop().destroy();
        decoding.countDown();
        awaitTrue(() -> photo.getDrawable() != null);
        awaitToast(R.string.txt_error);
    }

    // ---- the user's steps

    private void start() {
        // Coordinates go in as strings in the LAT and LNG extras, and the draft keeps them as
        // given.
        Intent intent = new Intent(app, CreateMessageActivity.class).putExtra("LAT", "40.7128").putExtra("LNG", "-74.0060");
        // setup() runs create through resume; the controller is kept for later lifecycle steps.
        controller = Robolectric.buildActivity(CreateMessageActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    /** Opens the screen with the address found. */
    private void startAtPlace() {
        HostGeocoder.found = Collections.singletonList(address("1 Centre St", "New York, NY"));
        start();
        // This runs the address lookup the activity queued, so the page shows the address before
        // the test goes on.
        runService("android.intent.action.settingsaddressintent");
    }

    /** The network comes up: the page asks for the server settings. */
    private void loadServerSettings() {
        // The connectivity broadcast makes the page queue a settings request, which only runs
        // through runService.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        runService("android.intent.action.settingsintent");
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.edt_message)).setText(text);
    }

    private void next(int page) {
        // Each page has its own img_next, so page() picks the right fragment's view.
        page(page).findViewById(R.id.img_next).performClick();
        idle();
    }

    /** Picks the picture from the gallery, cancels one crop screen and confirms the next with the frame dragged right; returns the crop's URI. */
    private String attachFromGallery() {
        activity.findViewById(R.id.img_photo_click).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_txt_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The app must ask for an image pick from external media.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        byte[] bytes = redAndBluePicture();
        // The shadow resolver serves the JPEG for this URI, so the app can read the picture.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(bytes));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));

        // The pick result makes the activity start the crop screen for a result; that intent is
        // checked and reused for both crop screens.
        Intent crop = cropIntent("REQUEST_PICK_IMAGE", picture.toString());
        // A first crop screen is cancelled: it finishes with no result intent, and nothing goes
        // back to the activity.
        CropImageActivity cancelled = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        cancelled.findViewById(R.id.txt_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertNull(shadowOf(cancelled).getResultIntent());
        return crop(crop, true);
    }

    /** Takes the picture with the camera and crops it as it comes. */
    private void attachFromCamera() {
        // Registers an activity for ACTION_IMAGE_CAPTURE, so resolving the capture intent finds
        // one.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // HostMedia under the "media" authority answers the scan call with a fixed content URI and
        // records the file path.
        Robolectric.setupContentProvider(HostMedia.class, "media");
        activity.findViewById(R.id.img_photo_click).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_txt_camera).performClick();
        ShadowActivity.IntentForResult take = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
        assertEquals("content://media/external/images/media/8", take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
        // Acting as the camera, the test writes the JPEG into the recorded file before the result
        // arrives.
        try (FileOutputStream out = new FileOutputStream(HostMedia.scanned)) {
            out.write(redAndBluePicture());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // The result intent is null, as from a camera given EXTRA_OUTPUT; the crop screen is then
        // expected for the file's path.
        shadowOf(activity).receiveResult(take.intent, Activity.RESULT_OK, null);
        crop(cropIntent("REQUEST_CAMERA", HostMedia.scanned.getAbsolutePath()), false);
    }

    private Intent cropIntent(String type, String imageUri) {
        // Takes the next intent started for a result, which must be the crop screen with the given
        // type and image.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals("android.intent.action.createmessageintent", crop.getAction());
        assertEquals(type, crop.getStringExtra("TYPE"));
        assertEquals(imageUri, crop.getStringExtra("IMAGEURI"));
        return crop;
    }

    /** Confirms the crop screen, the frame dragged right or left where it is, and waits for the page to show the crop. */
    private String crop(Intent crop, boolean drag) {
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // idle() lets the cropper lay out and load the image before the frame is touched.
        idle();
        if (drag) {
            View frame = cropper.findViewById(R.id.view_crop_frame);
            // Down at x 10, then move and up at x 1000, all at y 10, drag the frame to the right.
            touch(frame, MotionEvent.ACTION_DOWN, 10);
            touch(frame, MotionEvent.ACTION_MOVE, 1000);
            touch(frame, MotionEvent.ACTION_UP, 1000);
        }
        cropper.findViewById(R.id.txt_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Intent result = shadowOf(cropper).getResultIntent();
        String uri = result.getStringExtra("URI");
        // The crop is written as a file under the hyde folder of external storage.
        assertTrue(uri.startsWith("file://" + new File(android.os.Environment.getExternalStorageDirectory(), "hyde")));
        // Robolectric does not pass results between separately built activities, so the cropper's
        // result is handed to the creating activity here.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, result);
        // The remove button shows once the page has loaded the crop.
        awaitTrue(() -> activity.findViewById(R.id.img_photo_cancel).getVisibility() == View.VISIBLE);
        return uri;
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with y fixed at 10 and meta state 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    /** A 400 x 200 JPEG, left half red, right half blue, as the gallery serves it. */
    private static byte[] redAndBluePicture() {
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int x = 200; x < 400; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 95 keeps the two colours close to pure, so the colour checks on the crop hold.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private void storeBobAsContact() {
        // Bob is stored as a JOINED contact with his backend user id and digits id.
        new PhoneContactsDAO(app).insertContacts(new Contact("1", "Bob", bobId, "15552220000", "", "d-bob", "JOINED"));
    }

    private static String name(RecyclerView grid, int position) {
        // The row must be laid out; findViewHolderForAdapterPosition returns null otherwise.
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.txt_name)).getText().toString();
    }

    private static void pick(RecyclerView grid, int position) {
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rl_contact).performClick();
    }

    // ---- the host

    private CustomViewPager pager() {
        return activity.findViewById(R.id.viewPager);
    }

    private View page(int position) {
        // Pages are found by fragment class among the activity's fragments; any position above 1
        // maps to CreatePageThree.
        Class<?> type = position == 0 ? CreatePageOne.class : position == 1 ? CreatePageTwo.class : CreatePageThree.class;
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + position);
    }

    private static Address address(String... lines) {
        // Lines are set at indexes 0, 1 and so on; the tests expect the page to join them as "1
        // Centre St, New York, NY".
        Address address = new Address(Locale.US);
        for (int i = 0; i < lines.length; i++) {
            address.setAddressLine(i, lines[i]);
        }
        return address;
    }

    /** Runs the SettingsService start with this action, as Android would, and delivers its broadcast. */
    private void runService(String action) {
        // startedService discards the other queued services until it reaches this action.
        Intent intent = startedService(action);
        assertEquals(SettingsService.class.getName(), intent.getComponent().getClassName());
        // handleIntent runs onHandleIntent on this thread, and the service is never destroyed.
        Robolectric.buildIntentService(SettingsService.class, intent).create().handleIntent();
        idle();
    }

    private Intent startedService(String action) {
        Intent intent;
        // This consumes the queue: intents ahead of the match are dropped, so a later search for
        // one of them fails.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no service started with " + action);
    }

    private Backend.Post awaitPost() {
        // Waits until a post exists and the newest one has a senderId set; the newest post is the
        // last in the list.
        awaitTrue(() -> !backend.backend().getPosts().isEmpty() && backend.backend().getPosts()
                .get(backend.backend().getPosts().size() - 1).senderId != null);
        List<Backend.Post> posts = backend.backend().getPosts();
        return posts.get(posts.size() - 1);
    }

    private void awaitToast(int text) {
        // Only the latest toast is compared, so an earlier matching toast that was replaced
        // doesn't count.
        awaitTrue(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void awaitTrue(BooleanSupplier condition) {
        // Unlike Wait.waitFor, this advances 50 ms of looper time each round and parks 10 ms of
        // real time for backend threads; the condition is checked before any idle, so one already
        // true returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            LockSupport.parkNanos(10_000_000);
            idle();
        }
    }

    private static void idle() {
        // idleFor also moves the main looper's clock forward, so delayed tasks due within 50 ms
        // run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
