/*
 * Runs the first step of writing a message: the text, an optional photo, the current address and a
 * public or private choice. The text, address, photo URI and a condition value are kept in the
 * CreateMessageDAO row keyed by CreateMessage.MESSAGE_ID, and the upload task and the image loader
 * both read that row. While the fragment is resumed, address and server-settings results arrive as
 * local broadcasts, and a stored settings flag decides whether the public switch is shown. A photo
 * goes through a storage permission check, then the camera or gallery, then CropImageActivity, and
 * the cropped image is decoded off the main thread. Pressing next checks and saves the text, then
 * either uploads the message and returns home or moves the pager on one page.
 */
package com.evdevel.hifi.createmessage;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.isseiaoki.simplecropview.util.Utils;
import com.evdevel.hifi.R;
import com.evdevel.hifi.home.ui.HomeActivity;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.CreateMessage;
import com.evdevel.hifi.model.ProfileSettings;
import com.evdevel.hifi.persistence.CreateMessageDAO;
import com.evdevel.hifi.persistence.ServerSettingsDAO;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.services.settings.ProfilePublicService;
import com.evdevel.hifi.services.settings.SettingsService;
import com.evdevel.hifi.settings.SettingsUserNameActivity;
import com.evdevel.hifi.util.CropImageActivity;
import com.evdevel.hifi.util.CustomViewPager;
import com.evdevel.hifi.util.HTTPClientHelper;
import com.evdevel.hifi.util.ImageHelper;
import com.evdevel.hifi.util.JSONHelper;
import com.evdevel.hifi.util.NetworkHelper;
import com.evdevel.hifi.util.ToastHelper;

import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CreatePageOne extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

    /**
     * Set to the host activity in onCreateView; every later dialog, service start and receiver
     * registration uses it.
     */
    private Context mContext;
    private CreateMessageDAO mCreateMessageDAO;
    private EditText mEdtSaySomething;
    private CustomViewPager mCustomViewPager;
    private ImageView mImgAttachmentPhoto, mImgAttachmentCancel, mImgAddress;
    private ImageView mImgBack;
    private TextView mTxtAddress;
    private SwitchCompat mPublicToggleButton;
    /**
     * Each receiver field is null while unregistered; registerReceiver and unRegisterReceiver use
     * that null state to pair registrations.
     */
    private AddressReceiver mAddressReceiver;
    private NetworkChangeReceiver mNetworkChangeReceiver;
    private RelativeLayout mRlAddress, mRlAttachmentCapture, mRlPublic;
    private FloatingActionButton mImgNext;
    /**
     * Stays null until getInstance is called, so the back button does nothing before then.
     */
    private CreateMessageActivity mCreatePageActivity;
    private ServerSettingReceiver mServerSettingReceiver;
    /**
     * Shared between the upload task, which creates and dismisses it, and onDestroy, which
     * dismisses it if the screen closes first.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them; the
     * activity and pager come in later through getInstance.
     */
    public CreatePageOne() {
    }

    /**
     * Must be called before the user can press next with the switch off, because
     * createPrivateMessage uses mCustomViewPager without a null check.
     */
    public void getInstance(CreateMessageActivity pCreateMessageActivity, CustomViewPager pCustomViewPager) {
        mCreatePageActivity = pCreateMessageActivity;
        mCustomViewPager = pCustomViewPager;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the stored flag on every resume, so a change made while the screen was hidden
        // shows up at once.
        checkPublicOptionVisibility();
        // Registers in onResume and unregisters in onPause, so the receivers touch the views only
        // while they are on screen.
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unRegisterReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An upload still running when the screen goes would leave its dialog on a dead window.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mRootView = inflater.inflate(R.layout.d_create_message_pageone, null);
        mContext = getActivity();
        // Each fragment instance holds its own DAO; the upload task creates another, and both read
        // the same MESSAGE_ID row.
        mCreateMessageDAO = new CreateMessageDAO(mContext);
        ImageView mImg_PhotoClick = (ImageView)mRootView.findViewById(R.id.img_photo_click);
        mRlAddress = (RelativeLayout)mRootView.findViewById(R.id.rl_address);
        mImgAddress = (ImageView)mRootView.findViewById(R.id.img_address);
        mTxtAddress = (TextView)mRootView.findViewById(R.id.txt_message);
        mRlAttachmentCapture = (RelativeLayout)mRootView.findViewById(R.id.rl_photo_attach);
        mImgAttachmentPhoto = (ImageView)mRootView.findViewById(R.id.img_photo_attach);
        mImgAttachmentCancel = (ImageView)mRootView.findViewById(R.id.img_photo_cancel);
        mEdtSaySomething = (EditText)mRootView.findViewById(R.id.edt_message);
        mRlPublic = (RelativeLayout)mRootView.findViewById(R.id.rl_public_bottom);
        mPublicToggleButton = (SwitchCompat)mRootView.findViewById(R.id.toggle_public);
        mImgNext = (FloatingActionButton)mRootView.findViewById(R.id.img_next);
        mImgBack = (ImageView)mRootView.findViewById(R.id.img_back);
        mRlAddress.setOnClickListener(this);
        mImgBack.setOnClickListener(this);
        mImgNext.setOnClickListener(this);
        mImg_PhotoClick.setOnClickListener(this);
        mImgAttachmentCancel.setOnClickListener(this);

        // The switch drives only the look of the next button; next() reads isChecked() itself when
        // deciding where to go.
        mPublicToggleButton.setOnCheckedChangeListener(this);

        return mRootView;

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if(isChecked) {
            // Checked means public: main-colour tint with the up arrow upright, because next will
            // upload.
            mImgNext.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_main_bg)));
            mImgNext.setImageDrawable(getResources().getDrawable(R.drawable.ic_createmessage_up));
            mImgNext.setRotation(0);
        }
        else {
            // Unchecked means private: white tint with the arrow turned 90 degrees, because next
            // only moves the pager on.
            mImgNext.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_white)));
            mImgNext.setImageDrawable(getResources().getDrawable(R.drawable.ic_createmessage_up_color));
            mImgNext.setRotation(90);
        }
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()) {
            case R.id.img_back:
                if(mCreatePageActivity != null) {
                    mCreatePageActivity.finish();
                }
                break;
            case R.id.img_photo_click:
                storagePermission();
                break;
            case R.id.rl_address:
                // The address row reacts only when it shows the "not loaded" placeholder that
                // AddressReceiver sets after a failed lookup; a loaded address ignores taps.
                if(mTxtAddress.getText().toString().equals(mContext.getResources().getString(R.string.txt_create_not_loaded))) {
                    // A retry needs the coordinates already stored in the row; without both lat
                    // and lng the tap does nothing.
                    CreateMessage createMessage = mCreateMessageDAO.getPost(CreateMessage.MESSAGE_ID);
                    if(createMessage.getmLat() != null && createMessage.getmLng() != null) {
                        // The row is hidden while the lookup runs; AddressReceiver makes it
                        // visible again on both success and failure.
                        mRlAddress.setVisibility(View.GONE);
                        Intent mIntent = new Intent(mContext, SettingsService.class);
                        mIntent.setAction("android.intent.action.settingsaddressintent");
                        mIntent.putExtra("LAT", createMessage.getmLat());
                        mIntent.putExtra("LNG", createMessage.getmLng());
                        mContext.startService(mIntent);
                    }
                }
                break;
            case R.id.img_photo_cancel:
                // Clears the preview and the stored image URI, so a later upload builds its
                // request from the row with no image URI.
                mImgAttachmentPhoto.setImageBitmap(null);
                mRlAttachmentCapture.setBackgroundDrawable(getResources().getDrawable(R.color.color_white));
                mImgAttachmentCancel.setVisibility(View.GONE);
                mCreateMessageDAO.updateImageURI(null, CreateMessage.MESSAGE_ID);
                break;
            case R.id.img_next:
                // The keyboard is hidden first so a validation toast or a page change is not
                // covered by it.
                hideKeyboard();
                next();
                break;
        }
    }

    protected void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getActivity().getCurrentFocus();
        if (focus != null) {
            inputManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void checkPublicOptionVisibility() {

        // Flag "true" shows the public option and "false" hides it; null or any other value leaves
        // the current visibility unchanged.
        ServerSettingsDAO mServerSettingsDAO = new ServerSettingsDAO(mContext);
        String flag = mServerSettingsDAO.getFlag("1");
        if(flag != null && flag.equals("true")) {
            mRlPublic.setVisibility(View.VISIBLE);
        }
        else if(flag != null && flag.equals("false")) {
            mRlPublic.setVisibility(View.GONE);
        }
    }

    private void registerReceiver() {

        // The null checks make repeated calls harmless, and each receiver is registered at most
        // once until unRegisterReceiver clears it.
        if(mAddressReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("android.intent.action.settingsaddressintent");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAddressReceiver = new AddressReceiver();
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mAddressReceiver, intentFilter);
        }

        if(mServerSettingReceiver == null) {
            IntentFilter activityIntentFilter = new IntentFilter("android.intent.action.settingsintent");
            activityIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mServerSettingReceiver = new ServerSettingReceiver();
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mServerSettingReceiver, activityIntentFilter);
        }

        // Connectivity changes are system broadcasts, so this receiver goes through the Context
        // rather than LocalBroadcastManager.
        if(mNetworkChangeReceiver == null) {
            IntentFilter activityIntentFilter =  new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            activityIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mNetworkChangeReceiver = new NetworkChangeReceiver();
            mContext.registerReceiver(mNetworkChangeReceiver, activityIntentFilter);
        }
    }


    private void unRegisterReceiver() {

        // Each field is nulled after unregistering so the next onResume registers a fresh
        // receiver.
        if(mAddressReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mAddressReceiver);
            mAddressReceiver = null;
        }
        if(mServerSettingReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mServerSettingReceiver);
            mServerSettingReceiver = null;
        }
        if(mNetworkChangeReceiver != null) {
            mContext.unregisterReceiver(mNetworkChangeReceiver);
            mNetworkChangeReceiver = null;
        }
    }

    //region Storage Permission
    private void storagePermission() {
        // Below KitKat the read permission is not checked and the picker opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Both ungranted branches make the same request; the answer comes back in
            // onRequestPermissionsResult.
            int hasReadPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.MY_PERMISSIONS_EXTERNAL_STORAGE);
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.MY_PERMISSIONS_EXTERNAL_STORAGE);
                }
            } else {
                int hasReadPermissionNow = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (hasReadPermissionNow == PackageManager.PERMISSION_GRANTED) {
                    createDialog();
                }
            }
        } else {
            createDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Constants.MY_PERMISSIONS_EXTERNAL_STORAGE:
                // On a grant storagePermission runs again, now sees the permission and opens the
                // picker dialog; an empty result array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    storagePermission();
                } else {
                    // Permission Denied
                    permissionDialog();
                }
                break;
            default:
                break;
        }
    }

    private void permissionDialog() {

        // Offers a path to the app's system settings page, because a denied permission can only be
        // granted there.
        final Dialog dialog = new Dialog(new ContextThemeWrapper(mContext, R.style.CustomTheme));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.util_permission_dialog);
        dialog.setCanceledOnTouchOutside(true);

        TextView txt_permissionText = (TextView)dialog.findViewById(R.id.permission_text);
        TextView txt_settings = (TextView)dialog.findViewById(R.id.settings);
        txt_permissionText.setText(getResources().getString(R.string.txt_st_storage_permission_denied));
        txt_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
                intent.setData(uri);
                // Uses request code PERMISSION_STORAGE, so onActivityResult re-runs the permission
                // check when the user comes back from settings.
                startActivityForResult(intent, ProfileSettings.PERMISSION_STORAGE);
            }
        });

        dialog.show();
    }

    private void createDialog() {

        // Deletes the hyde folder under external storage every time, before the picker is shown.
        File deleteFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/hyde/");
        Constants.deleteDirectory(deleteFile);

        final Dialog dialog = new Dialog(new ContextThemeWrapper(mContext, R.style.CustomTheme));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The picker dialog fills the screen and offers camera, gallery or cancel; each choice
        // dismisses it first.
        dialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        dialog.setContentView(R.layout.util_profile_photo);
        dialog.setCanceledOnTouchOutside(true);
        TextView rlCamera = (TextView)dialog.findViewById(R.id.dialog_txt_camera);
        TextView rlGallery = (TextView)dialog.findViewById(R.id.dialog_txt_gallery);
        TextView cancel = (TextView)dialog.findViewById(R.id.dialog_txt_remove);

        rlCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                cameraIntent();
            }
        });

        rlGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                galleryIntent();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void galleryIntent() {

        // The picked image's content URI comes back to onActivityResult with request code
        // SELECT_FILE.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, Constants.SELECT_FILE);
    }

    private void cameraIntent() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Starts the capture only when some app can handle it; otherwise the tap does nothing.
        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
            // The camera writes the photo to the URI from ImageHelper instead of returning it in
            // the result intent, so the REQUEST_CAMERA branch builds a file path itself.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageHelper.getTakePhotoUri(mContext));
            startActivityForResult(intent, Constants.REQUEST_CAMERA);
        }
    }
    //endregion

    public int calcImageSize() {
        // Used as the target decode size for the preview and sent with the upload.
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        // Takes the longer screen side and caps it at 2048; a 1080x1920 screen gives 1920, and a
        // 1440x3040 screen gives 2048.
        return Math.min(Math.max(metrics.widthPixels, metrics.heightPixels), 2048);
    }

    private void next() {

        // Checks run in order and stop at the first failure: blank text, then blank address, then
        // the "not loaded" placeholder.
        if((mEdtSaySomething.getText().toString().trim().length() == 0)) {
            ToastHelper.show(mContext, getResources().getString(R.string.txt_create_say_something));
        }
        else if(mTxtAddress.getText().toString().trim().length() == 0) {
            ToastHelper.show(mContext, getResources().getString(R.string.txt_create_address));
        }
        else if(mTxtAddress.getText().toString().equals(getResources().getString(R.string.txt_create_not_loaded))) {
            ToastHelper.show(mContext, getResources().getString(R.string.txt_create_address));
        }
        else {
            // The text is saved before branching, so both the upload and the next page read it
            // from the stored row.
            mCreateMessageDAO.updatePost(new CreateMessage(mEdtSaySomething.getText().toString()), CreateMessage.MESSAGE_ID);
            if(mPublicToggleButton.isChecked()) {
                createPublicMessage();
            }
            else {
                createPrivateMessage();
            }
        }
    }

    private void showUsername() {
        // Opens the username screen with "@" as its NAME extra; the message is not sent on this
        // press.
        Intent userIntent = new Intent(mContext, SettingsUserNameActivity.class);
        userIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        userIntent.putExtra("NAME", "@");
        mContext.startActivity(userIntent);
    }

    private void createPublicMessage() {
        // A public message needs a username, and null and empty are handled the same way.
        String username = SharedPreferenceHelper.getStringText(mContext, "USERNAME");
        if(username == null) {
            showUsername();
        }
        else if(username.length() == 0) {
            showUsername();
        }
        else {
            // The zero delay still defers the row read and the upload to a later pass of the main
            // loop instead of running inside the click.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Re-reads the row so the check sees the saved text together with the
                    // coordinates and address stored earlier.
                    CreateMessage mCreateMessage = mCreateMessageDAO.getPost(CreateMessage.MESSAGE_ID);
                    if(mCreateMessage.getmLat() != null && mCreateMessage.getmLng() != null
                            && mCreateMessage.getmAddress() != null && mCreateMessage.getmSaySomething() != null) {
                        // A row with no condition gets "2" before upload; a condition already
                        // stored is kept.
                        if(mCreateMessage.getmCondition() == null) {
                            mCreateMessageDAO.updateCondition("2", CreateMessage.MESSAGE_ID);
                        }
                        // The image size is passed as a string, such as "1920", because the
                        // multipart builder takes it that way.
                        new CreatePublicMessageAsyncTask(String.valueOf(calcImageSize())).execute();
                    }
                    else {
                        // Any missing coordinate, address or text stops the upload with a generic
                        // error toast.
                        ToastHelper.show(mContext, getResources().getString(R.string.txt_error));
                    }
                }}, 0);
        }
    }

    private void createPrivateMessage() {
        // A private message skips the upload and moves the pager one page forward, e.g. from item
        // 0 to item 1.
        mCustomViewPager.setCurrentItem(mCustomViewPager.getCurrentItem() + 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        try {

            // Returning from the system settings page repeats the whole permission check, which
            // opens the picker if access was granted there.
            if(requestCode == ProfileSettings.PERMISSION_STORAGE) {
                storagePermission();
            }
            else if (requestCode == Constants.SELECT_FILE && resultCode == Activity.RESULT_OK) {
                // A picked image's content URI is passed to the crop screen as a string, with TYPE
                // REQUEST_PICK_IMAGE.
                if (data != null) {
                    Uri URI = data.getData();
                    Intent intent = new Intent(mContext, CropImageActivity.class);
                    intent.setAction("android.intent.action.createmessageintent");
                    intent.putExtra("TYPE", "REQUEST_PICK_IMAGE");
                    intent.putExtra("IMAGEURI", URI.toString());
                    startActivityForResult(intent, CreateMessage.CROP_FILE);
                }
            }
            else if (requestCode == Constants.REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
                // The captured photo is read back from the temp upload folder, at a file name
                // derived from MESSAGE_ID by Constants.getFilename.
                File file = new File(android.os.Environment.getExternalStorageDirectory() + File.separator + "/holo/temp/upload/" + Constants.getFilename(CreateMessage.MESSAGE_ID));
                Intent intent = new Intent(mContext, CropImageActivity.class);
                intent.setAction("android.intent.action.createmessageintent");
                intent.putExtra("TYPE", "REQUEST_CAMERA");
                intent.putExtra("IMAGEURI", file.getAbsolutePath());
                startActivityForResult(intent, CreateMessage.CROP_FILE);
            }
            else if(requestCode == CreateMessage.CROP_FILE && data != null) {
                // Only the crop result is handled regardless of resultCode; it must carry a "URI"
                // extra, which is decoded on one background thread.
                ExecutorService mExecutor = Executors.newSingleThreadExecutor();
                mExecutor.submit(new LoadScaledImageTask(mContext, data.getStringExtra("URI"), mImgAttachmentPhoto, calcImageSize()));
                // shutdown lets the task already submitted finish and then lets the thread end, so
                // no executor outlives the request.
                mExecutor.shutdown();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public class AddressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A null "ADDRESSRECEIVER" extra means the lookup failed.
            String mAddress = intent.getStringExtra("ADDRESSRECEIVER");
            if(mAddress != null) {
                mRlAddress.setVisibility(View.VISIBLE);
                mImgAddress.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_createmessage_marker_pin));
                mTxtAddress.setText(mAddress);
                // Only the address text is saved here; the coordinates in the row are left as the
                // DAO keeps them.
                mCreateMessageDAO.updateAddress(new CreateMessage(null, null, mAddress), CreateMessage.MESSAGE_ID);
            }
            else {
                // On failure the refresh icon and placeholder text appear, which is the state that
                // makes a tap on the address row retry the lookup.
                mRlAddress.setVisibility(View.VISIBLE);
                mImgAddress.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_createmessage_refresh));
                mTxtAddress.setText(mContext.getResources().getString(R.string.txt_create_not_loaded));
            }

        }
    }

    /**
     * When connectivity changes and the device is online, asks SettingsService to fetch settings
     * again.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts that report a lost connection are ignored.
            boolean checkNetwork = NetworkHelper.isNetworkConnected(mContext);
            if(checkNetwork) {
                mContext.startService(new Intent(mContext, SettingsService.class).setAction("android.intent.action.settingsintent"));
            }
        }
    }

    /**
     * Listens on the same "settingsintent" action that NetworkChangeReceiver starts the service
     * with, and re-applies the public flag whenever it fires.
     */
    public class ServerSettingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            checkPublicOptionVisibility();
        }
    }

    /**
     * Uploads the stored row as a public message. The spinner is shown before the request, the
     * multipart POST runs in the background, and the result picks the toast and the next screen.
     */
    private class CreatePublicMessageAsyncTask extends AsyncTask<String, Integer, String> {

        /**
         * A separate DAO instance for the task; it shadows the fragment's field of the same name.
         */
        private CreateMessageDAO mCreateMessageDAO;
        private String mCalcImgSize;

        CreatePublicMessageAsyncTask(String pCalcImgSize) {
            mCalcImgSize = pCalcImgSize;
            mCreateMessageDAO = new CreateMessageDAO(mContext);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is kept in the fragment's field, not in the task, so onDestroy can
            // dismiss it if the screen closes mid-upload.
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mProgressDialog.setMessage(getResources().getString(R.string.txt_create_hyde));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(false);
            // Touching outside does not close the spinner, so it stays up until onPostExecute or
            // onDestroy.
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            // Stays null when building or sending the request throws; onPostExecute then gets
            // null.
            String s = null;
            try {
                CreateMessage mCreateMessage = mCreateMessageDAO.getPost(CreateMessage.MESSAGE_ID);
                MultipartEntityBuilder builder = HTTPClientHelper.getMultipartEntityPublic(mContext, mCreateMessage, mCalcImgSize);
                // The request body comes from the stored row plus the image size, and is sent to
                // CREATE_MESSAGE_LINK.
                s = HTTPClientHelper.getMultiPartResponse(Constants.CREATE_MESSAGE_LINK, builder);

            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // A null result is not treated as success; only what JSONHelper reads as true counts.
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Skips all UI work once the fragment is detached, since getResources and getActivity
            // need an attached fragment.
            if(isAdded()) {

                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // The response body is reduced to one boolean; anything that is not success shows
                // the failure toast and keeps the stored row.
                boolean status = JSONHelper.convertJSONToBoolean(result);
                if (status) {
                    ToastHelper.show(mContext, getResources().getString(R.string.txt_create_success));
                    // Only a successful upload clears the table, so after a failure the text,
                    // address and image stay ready for another try.
                    mCreateMessageDAO.clearTable();
                    // Starts a profile refresh so the new public message can appear there.
                    mContext.startService(new Intent(mContext, ProfilePublicService.class).setAction("android.intent.action.profileintent"));
                    // CLEAR_TOP brings back an existing home screen and removes the screens
                    // stacked above it.
                    startActivity(new Intent(getActivity(), HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                else {
                    ToastHelper.show(mContext, getResources().getString(R.string.txt_create_unsuccess));
                }
            }
        }
    }

    /**
     * Saves the cropped image's URI, decodes a scaled copy on the executor thread, and applies the
     * result to the views on the main thread.
     */
    private class LoadScaledImageTask implements Runnable {

        Context context;
        String uri;
        ImageView imageView;
        /**
         * Holds calcImageSize's longest-screen-side value and is used as the requested decode
         * size, not as a width alone.
         */
        int width;

        LoadScaledImageTask(Context context, String uri, ImageView imageView, int width) {
            this.context = context;
            this.uri = uri;
            this.imageView = imageView;
            this.width = width;
        }

        /**
         * Bound to the main looper so the view updates posted from the worker thread run on the UI
         * thread.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void run() {

            // The URI is stored before decoding, so it is kept even if the decode fails or returns
            // null.
            mCreateMessageDAO.updateImageURI(uri, CreateMessage.MESSAGE_ID);

            Uri uriLink = Uri.parse(uri);
            final int exifRotation = Utils.getExifOrientation(context, uriLink);
            final int maxSize = Utils.getMaxSize();
            // The request is capped by the library's maximum size; with 1920 and a lower cap of
            // 1024, 1024 is requested.
            final int requestSize = Math.min(width, maxSize);

            try {
                final Bitmap sampledBitmap = Utils.decodeSampledBitmapFromUri(context, uriLink, requestSize);
                // Views may only be changed on the main thread, so all updates go through the
                // handler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageMatrix(Utils.getMatrixFromExifOrientation(exifRotation));
                        // A null bitmap leaves the attachment area and cancel button as they were;
                        // only the EXIF matrix has been set.
                        if(sampledBitmap != null) {
                            mRlAttachmentCapture.setBackgroundDrawable(context.getResources().getDrawable(R.color.color_grey_light));
                            mImgAttachmentCancel.setVisibility(View.VISIBLE);
                            imageView.setImageBitmap(sampledBitmap);
                        }
                    }
                });
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
