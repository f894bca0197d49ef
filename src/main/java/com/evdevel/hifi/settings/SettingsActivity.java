/*
 * Drives the profile settings screen: it shows the name, username, email, phone number, avatar and
 * app version from shared preferences and routes each row tap to a child screen, a dialog or an
 * external app. Edits to name, username and email happen in child activities; on return,
 * onActivityResult only rereads preferences to refresh the row. A phone change goes through a
 * permission check, an Account Kit phone login, an account lookup and then
 * MobileNumberBackgroundAsyncTask, which posts the old and new ids and stores the server's reply.
 * An avatar change goes through a storage permission check, a camera/gallery/remove dialog,
 * CropImageActivity, LoadScaledImageTask and then ChangeAvatarAsyncTask, which uploads the bitmap
 * held in mBmpProfilePhoto or asks for removal. Both upload tasks write the server's data back to
 * preferences and redraw their row.
 */
package com.evdevel.hifi.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.isseiaoki.simplecropview.util.Utils;
import com.squareup.picasso.Picasso;
import com.evdevel.hifi.R;
import com.evdevel.hifi.login.GetStartedActivity;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.ProfileSettings;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.util.ClearCacheHelper;
import com.evdevel.hifi.util.CropImageActivity;
import com.evdevel.hifi.util.GoogleAnalyticsHelper;
import com.evdevel.hifi.util.HTTPClientHelper;
import com.evdevel.hifi.util.ImageHelper;
import com.evdevel.hifi.util.JSONHelper;
import com.evdevel.hifi.util.NetworkHelper;
import com.evdevel.hifi.util.ToastHelper;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.ByteArrayBody;
import cz.msebera.android.httpclient.entity.mime.content.StringBody;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import de.hdodenhof.circleimageview.CircleImageView;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as the single click listener for every tappable view on the screen, and as the receiver of
 * permission and activity results that continue the multi-step phone and avatar flows.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener  {

    /**
     * Holds only the result of the most recent connectivity check; each upload path refreshes it
     * right before deciding whether to start a task.
     */
    private boolean isNetWorkConnected;
    private TextView mTxtName;
    private TextView mTxtUserName;
    private TextView mTxtMobileNo;
    private TextView mTxtEmailHead;
    private TextView mTxtEmail;
    private ImageView mImgEmailExclamatory;
    private CircleImageView mImgAvatar;
    private TextView mTxtVersion;
    /**
     * Raw phone number of the current Account Kit account, set in getAccount and read by
     * MobileNumberBackgroundAsyncTask on its background thread.
     */
    private String mPhoneNumber;
    /**
     * Account id returned by Account Kit for the newly verified phone; sent as new_digits_id,
     * while the stored DIGITSID preference supplies the old id.
     */
    private String mDigitsID;
    private ProgressBar mMobileNoProgressBar;
    private ProgressBar mProfileProgressBar;
    /**
     * Bitmap to upload as the new avatar. LoadScaledImageTask sets it on the main thread and the
     * remove action sets it to null. ChangeAvatarAsyncTask reads it to choose between a photo
     * upload and a removal request.
     */
    private Bitmap mBmpProfilePhoto;
    /**
     * Username row and its divider view; showUserName toggles both together so the layout never
     * shows one without the other.
     */
    private RelativeLayout mRlUserName;
    private View mViewUserName;

    /**
     * Initialises Fabric, inflates the layout, binds every row to this listener and then fills the
     * rows from stored preferences. Views must be looked up before the show* calls, because those
     * methods write into the fields assigned here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Twitter key and secret come from string resources and are handed to TwitterCore
        // through Fabric together with Answers and Crashlytics.
        TwitterAuthConfig authConfig =  new TwitterAuthConfig(getResources().getString(R.string.txt_gets_twitter_key), getResources().getString(R.string.txt_gets_twitter_secret));
        Fabric.with(this, new Answers(), new Crashlytics(), new TwitterCore(authConfig));

        setContentView(R.layout.f_profile_settings_activity);

        // Status bar colouring needs API 21. On older versions the status bar keeps the theme's
        // default colour.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_main_bg));
        }

        ImageView mImgBack=(ImageView) findViewById(R.id.img_back);
        RelativeLayout mRlName=(RelativeLayout) findViewById(R.id.settings_rl_name);
        mTxtName=(TextView) findViewById(R.id.settings_txt_name);
        mRlUserName=(RelativeLayout) findViewById(R.id.settings_rl_username);
        mViewUserName=findViewById(R.id.view_username);
        mTxtUserName=(TextView) findViewById(R.id.settings_txt_username);
        mMobileNoProgressBar=(ProgressBar) findViewById(R.id.setting_mobile_progressBar);
        // Tints the indeterminate spinner with the main colour by multiplying it over the
        // drawable; the same tint is applied to the profile spinner below.
        mMobileNoProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);
        RelativeLayout mRlMobileNo=(RelativeLayout) findViewById(R.id.settings_rl_mobile_no);
        mTxtMobileNo=(TextView) findViewById(R.id.settings_txt_mobile_no);
        RelativeLayout mRlEmail=(RelativeLayout) findViewById(R.id.settings_rl_email);
        mTxtEmailHead=(TextView) findViewById(R.id.settings_txt_mobile_email_head);
        mTxtEmail=(TextView) findViewById(R.id.settings_txt_mobile_email);
        mImgEmailExclamatory=(ImageView)findViewById(R.id.settings_img_exclamatory);
        mProfileProgressBar=(ProgressBar) findViewById(R.id.setting_profile_progressBar);
        mProfileProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);
        RelativeLayout mRlPhoto=(RelativeLayout) findViewById(R.id.settings_rl_photo);
        mImgAvatar =(CircleImageView) findViewById(R.id.settings_img_avatar);
        TextView mTxtFindYourFriends=(TextView) findViewById(R.id.settings_txt_find_friends);
        TextView mTxtInterest=(TextView) findViewById(R.id.settings_txt_interest);
        TextView mTxtBlocked=(TextView) findViewById(R.id.settings_txt_blocked);
        TextView mTxtPermission=(TextView) findViewById(R.id.settings_txt_permission);
        TextView mTxtShare=(TextView) findViewById(R.id.settings_txt_share);
        TextView mTxtSupport=(TextView) findViewById(R.id.settings_txt_support);
        TextView mTxtPrivacyPolicy=(TextView) findViewById(R.id.settings_txt_privacy_policy);
        TextView mTxtTermService=(TextView) findViewById(R.id.settings_txt_terms);
        TextView mTxtXiaomi=(TextView) findViewById(R.id.settings_txt_xioami);
        View mTxtView=findViewById(R.id.view1);
        // The extra auto-start row and its divider stay hidden from the layout unless the device
        // manufacturer string matches this value, ignoring case.
        if("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            mTxtXiaomi.setVisibility(View.VISIBLE);
            mTxtView.setVisibility(View.VISIBLE);
        }
        TextView mTxtClearCache=(TextView) findViewById(R.id.settings_txt_clear_cache);
        mTxtVersion=(TextView) findViewById(R.id.settings_version);
        TextView mTxtLogout=(TextView) findViewById(R.id.settings_txt_logout);

        mImgBack.setOnClickListener(this);
        mRlName.setOnClickListener(this);
        mRlUserName.setOnClickListener(this);
        mRlMobileNo.setOnClickListener(this);
        mRlEmail.setOnClickListener(this);
        mRlPhoto.setOnClickListener(this);
        mTxtFindYourFriends.setOnClickListener(this);
        mTxtInterest.setOnClickListener(this);
        mTxtShare.setOnClickListener(this);
        mTxtSupport.setOnClickListener(this);
        mTxtPrivacyPolicy.setOnClickListener(this);
        mTxtTermService.setOnClickListener(this);
        mTxtPermission.setOnClickListener(this);
        mTxtBlocked.setOnClickListener(this);
        mTxtXiaomi.setOnClickListener(this);
        mTxtClearCache.setOnClickListener(this);
        mTxtLogout.setOnClickListener(this);

        // Each show* call reads its own preference keys independently, so the order of these calls
        // does not matter.
        analytics();
        showName();
        showUserName();
        showEmail();
        showMobileNo();
        showProfileImage();
        showVersion();
    }

    /**
     * Wraps the base context so the Calligraphy library can apply its font settings to every view
     * this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Dispatches by view id. Name, username and email open child screens for a result so that
     * onActivityResult can refresh the row. Phone and photo first go through a permission check.
     * The other rows open screens or external apps with no result expected.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                onBackPressed();
                break;
            case R.id.settings_rl_name:
                Intent intent=new Intent(SettingsActivity.this,SettingsNameActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // The current text of the row is passed as the NAME extra so the child screen can
                // start from the shown value.
                intent.putExtra("NAME",mTxtName.getText().toString());
                startActivityForResult(intent,ProfileSettings.NAME_RESULT_CODE);
                break;
            case R.id.settings_rl_username:
                Intent userIntent=new Intent(SettingsActivity.this, SettingsUserNameActivity.class);
                userIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // The username screen also receives its current text under the NAME key, not a
                // separate username key.
                userIntent.putExtra("NAME",mTxtUserName.getText().toString());
                startActivityForResult(userIntent,ProfileSettings.USERNAME_RESULT_CODE);
                break;
            case R.id.settings_rl_mobile_no:
                // Phone changes start with the SMS permission check; updateMobileNumber runs only
                // once the permission is granted, or directly on versions below KitKat.
                smsPermission();
                break;
            case R.id.settings_rl_email:
                Intent emailIntent=new Intent(SettingsActivity.this, SettingsEmailActivity.class);
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                emailIntent.putExtra("EMAIL",mTxtEmail.getText().toString());
                startActivityForResult(emailIntent, ProfileSettings.EMAIL_RESULT_CODE);
                break;
            case R.id.settings_rl_photo:
                storagePermission();
                break;
            case R.id.settings_txt_find_friends:
                Intent findFriendsIntent=new Intent(SettingsActivity.this, SettingsFindFriendsActivity.class);
                startActivity(findFriendsIntent);
                break;
            case R.id.settings_txt_interest:
                Intent interestIntent=new Intent(SettingsActivity.this,SettingsInterestActivity.class);
                interestIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(interestIntent);
                break;
            case R.id.settings_txt_blocked:
                Intent blockedIntent=new Intent(SettingsActivity.this,SettingsBlockedActivity.class);
                blockedIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(blockedIntent);
                break;
            case R.id.settings_txt_permission:
                Intent permissionIntent=new Intent(SettingsActivity.this,SettingsLocationActivity.class);
                permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(permissionIntent);
                break;
            case R.id.settings_txt_share:
                shareWhatApps();
                break;
            case R.id.settings_txt_support:
                // Opens a chooser for an email app addressed to the support mailbox.
                // resolveActivity is checked first so that, when no app can handle the intent, a
                // toast is shown instead of starting an unresolvable activity.
                Intent supportIntent = new Intent(Intent.ACTION_SEND);
                supportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                supportIntent.setType("vnd.android.cursor.item/email");
                supportIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@app.example"});

                PackageManager packageManager = getPackageManager();
                if(supportIntent.resolveActivity(packageManager) != null){
                    startActivity(Intent.createChooser(supportIntent, "Send mail using..."));
                }
                else
                {
                    ToastHelper.show(SettingsActivity.this,"No application available");
                }
                break;
            case R.id.settings_txt_privacy_policy:
                Intent policyTerms=new Intent(Intent.ACTION_VIEW);
                policyTerms.setData(Uri.parse("https://app.example/privacy"));
                startActivity(policyTerms);
                break;
            case R.id.settings_txt_terms:
                Intent intentTerms=new Intent(Intent.ACTION_VIEW);
                intentTerms.setData(Uri.parse("https://app.example/terms"));
                startActivity(intentTerms);
                break;
            case R.id.settings_txt_xioami:
                xiaomi();
                break;
            case R.id.settings_txt_clear_cache:
                // ClearCacheHelper.deleteCache receives only this context; the row's text and the
                // rest of the screen are left unchanged.
                ClearCacheHelper.deleteCache(SettingsActivity.this);
                break;
            case R.id.settings_txt_logout:
                logout();
                break;
        }
    }

    /**
     * Shows a yes/no confirmation dialog. Yes starts GetStartedActivity with a dedicated action,
     * and its flags clear the whole task so the back button cannot return to settings. No just
     * cancels the dialog.
     */
    private void logout() {
        final Dialog dialog = new Dialog(SettingsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.util_dialog);
        TextView txt_Head = (TextView) dialog.findViewById(R.id.home_dialog_head);
        TextView txt_Content = (TextView) dialog.findViewById(R.id.home_dialog_content);
        TextView txt_Yes = (TextView) dialog.findViewById(R.id.home_dialog_yes);
        TextView txt_No = (TextView) dialog.findViewById(R.id.home_dialog_no);
        txt_Head.setText(getResources().getString(R.string.txt_st_title));
        txt_Content.setText(getResources().getString(R.string.txt_st_message));
        txt_Yes.setText(getResources().getString(R.string.done));
        txt_Yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                Intent logoutIntent = new Intent(SettingsActivity.this, GetStartedActivity.class);
                logoutIntent.setAction("android.intent.action.logoutintent");
                // NEW_TASK combined with CLEAR_TASK finishes every activity in the current task,
                // so GetStartedActivity becomes the only screen left.
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(logoutIntent);
            }
        });

        txt_No.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Shows a dialog explaining the vendor auto-start setting. Its button opens that vendor's
     * auto-start management screen by explicit component name. The dialog can be dismissed by back
     * or by touching outside it.
     */
    private void xiaomi() {

        final Dialog mDialog;
        mDialog = new Dialog(SettingsActivity.this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);
        mDialog.setContentView(R.layout.util_xiaomi_dialog);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView mTxt_Content=(TextView) mDialog.findViewById(R.id.txt_content);
        TextView mTxt_Settings=(TextView) mDialog.findViewById(R.id.txt_settings);

        // Colours are resource integers turned into decimal strings and put into the font tags
        // below, which colour the middle sentence with the main colour and the outer two with
        // black.
        String mainColor= String.valueOf(getResources().getColor(R.color.color_main_bg));
        String blackColor = String.valueOf(getResources().getColor(R.color.color_black));


        String  content1 = getResources().getString(R.string.txt_home_xioami1);
        String content2 = getResources().getString(R.string.txt_home_xioami2);
        String content3=  getResources().getString(R.string.txt_home_xioami3);

        String notifyNames = "<font color="+blackColor+">"+content1+"</font> <font color="+mainColor+">"+content2+"</font> <font color="+blackColor+">"+content3+"</font>";

        mTxt_Content.setText(Html.fromHtml(notifyNames));

        mTxt_Settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
                // The manufacturer is checked again before launching the explicit component, since
                // that component exists only on matching devices.
                if("xiaomi".equalsIgnoreCase(Build.MANUFACTURER))
                {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                    startActivity(intent);
                }
            }
        });

        if(mDialog != null) {
            mDialog.show();
        }

    }

    /**
     * Shows the stored NAME preference as is; this is called on create and again after the name
     * screen returns.
     */
    private void showName() {
        mTxtName.setText(SharedPreferenceHelper.getStringText(this,"NAME"));
    }

    /**
     * Shows the username row only when the stored USERNAME is null or empty and hides it and its
     * divider otherwise. For example, a stored value "alex" hides the row, and "" shows it with
     * the text "@".
     */
    private void showUserName() {
        String username=SharedPreferenceHelper.getStringText(getApplicationContext(),"USERNAME");
        if (username == null)
        {
            mViewUserName.setVisibility(View.VISIBLE);
            mRlUserName.setVisibility(View.VISIBLE);
            mTxtUserName.setText("@" + SharedPreferenceHelper.getStringText(this, "USERNAME"));
        }
        else if (username.length() == 0)
        {
            mViewUserName.setVisibility(View.VISIBLE);
            mRlUserName.setVisibility(View.VISIBLE);
            mTxtUserName.setText("@" + SharedPreferenceHelper.getStringText(this, "USERNAME"));
        }
        else {
            mViewUserName.setVisibility(View.GONE);
            mRlUserName.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the stored PHONENUMBER; it is called again after MobileNumberBackgroundAsyncTask saves
     * the number returned by the server.
     */
    private void showMobileNo() {
        mTxtMobileNo.setText(SharedPreferenceHelper.getStringText(this,"PHONENUMBER"));
    }

    /**
     * EMAILVERIFIED is stored as the text "true" or "false". "false" paints the email and its
     * heading red with an exclamation icon, and "true" paints them black with a check mark. When
     * the value is null or anything else, the email text is not set and the layout defaults stay.
     */
    private void showEmail() {
        String emailVerify=SharedPreferenceHelper.getStringText(this,"EMAILVERIFIED");
        if(emailVerify!=null) {
            if (emailVerify.equals("false")) {
                mTxtEmail.setText(SharedPreferenceHelper.getStringText(this, "EMAIL"));
                mTxtEmail.setTextColor(Color.RED);
                mTxtEmailHead.setTextColor(Color.RED);
                mImgEmailExclamatory.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_exclamation_mark_color));
            } else if (emailVerify.equals("true")) {
                mTxtEmail.setText(SharedPreferenceHelper.getStringText(this, "EMAIL"));
                mTxtEmail.setTextColor(getResources().getColor(R.color.color_black));
                mTxtEmailHead.setTextColor(getResources().getColor(R.color.color_black));
                mImgEmailExclamatory.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_check_mark));
            }
        }
    }

    /**
     * With no stored AVATAR the bundled placeholder is shown. Otherwise Picasso loads the URL
     * resized to 100×100, with the stored VERSION as its stable cache key. A new version saved
     * after an upload then gives a different key, so the fresh image is fetched rather than an old
     * cached one.
     */
    private void showProfileImage() {
        String avatar=SharedPreferenceHelper.getStringText(this,"AVATAR");
        String version=SharedPreferenceHelper.getStringText(this,"VERSION");
        if(avatar == null || avatar.isEmpty())
        {
            mImgAvatar.setImageResource(R.drawable.ic_logo_profile_image);
        }
        else
        {
            Picasso.with(this).load(avatar).stableKey(version).placeholder(R.color.color_grey_light).resize(100, 100).into(mImgAvatar);
        }
    }

    /**
     * Appends the package versionName to the app_version label. If the package lookup fails, the
     * stack trace is printed and the label keeps its layout text.
     */
    private void showVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            mTxtVersion.setText(getResources().getString(R.string.app_version) + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reports the screen name "SETTINGS" to the analytics helper once per onCreate.
     */
    private void analytics() {
        GoogleAnalyticsHelper.googleAnalyticsHelper(this,"SETTINGS");
    }

    /**
     * Logs out of any current Account Kit session before starting a new phone login, so the flow
     * verifies a fresh number instead of reusing the previous login.
     */
    private void updateMobileNumber() {
        isNetWorkConnected = NetworkHelper.isNetworkConnected(SettingsActivity.this);
        if(isNetWorkConnected) {
            AccountKit.logOut();
            initAccountKitSmsFlow();
        }
        else
        {
            ToastHelper.show(SettingsActivity.this,getResources().getString(R.string.txt_error));
        }
    }

    /**
     * Starts the Account Kit UI for phone login with token response type; the result comes back to
     * onActivityResult under Constants.APP_REQUEST_CODE, which calls getAccount on success.
     */
    public void initAccountKitSmsFlow() {
        Intent intent = new Intent(this, AccountKitActivity.class);

        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE,AccountKitActivity.ResponseType.TOKEN);

        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
        startActivityForResult(intent, Constants.APP_REQUEST_CODE);
    }

    /**
     * Fetches the logged-in Account Kit account asynchronously, stores its id and raw phone number
     * in fields, then starts the server update if the network is up. Both errors and no connection
     * end with the same generic error toast.
     */
    private void getAccount() {
        AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
            @Override
            public void onSuccess(final Account account) {
                mDigitsID=account.getId();
                mPhoneNumber = account.getPhoneNumber().getRawPhoneNumber();
                isNetWorkConnected = NetworkHelper.isNetworkConnected(SettingsActivity.this);
                if(isNetWorkConnected) {
                    new MobileNumberBackgroundAsyncTask().execute();
                }
                else
                {
                    ToastHelper.show(SettingsActivity.this,getResources().getString(R.string.txt_error));
                }
            }

            @Override
            public void onError(final AccountKitError error) {
                ToastHelper.show(SettingsActivity.this,getResources().getString(R.string.txt_error));
            }
        });
    }

    /**
     * Sends the phone change to the user-update endpoint. The progress bar is shown before the
     * request and hidden after it, and on success the returned id and phone replace the stored
     * DIGITSID and PHONENUMBER.
     */
    private class MobileNumberBackgroundAsyncTask extends AsyncTask<Void,Void,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mMobileNoProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Stays null when any step throws, because the catch below swallows the exception;
            // onPostExecute then receives null.
            String result=null;
            try {
                List<NameValuePair> nvps = new ArrayList<>();
                nvps.add(new BasicNameValuePair("digits_id",SharedPreferenceHelper.getStringText(SettingsActivity.this,"DIGITSID")));
                // Keeps only digits, '^' and ',' from the raw number. For example "+1 (555)
                // 123-4567" becomes "15551234567".
                nvps.add(new BasicNameValuePair("phone",mPhoneNumber.replaceAll("[^0-9^,]","")));
                // The old id comes from preferences and the new one from the Account Kit account,
                // which lets the server link the new phone login to the existing user.
                nvps.add(new BasicNameValuePair("new_digits_id",mDigitsID));
                nvps.add(new BasicNameValuePair("token", SharedPreferenceHelper.getStringText(SettingsActivity.this,"GCMTOKEN")));
                nvps.add(new BasicNameValuePair("device_type", "android"));

                result= HTTPClientHelper.getNamePairResponse(Constants.SETTINGS_UPDATE_USER_LINK,nvps);
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mMobileNoProgressBar.setVisibility(View.GONE);
            // JSONHelper decides success from the response. The data object is then parsed
            // separately, and a missing field throws into the catch, which shows the error toast
            // without touching preferences.
            boolean status= JSONHelper.convertJSONToBoolean(s);
            if(status)
            {
                try
                {
                    JSONObject JData=new JSONObject(s);
                    JSONObject JDataObject=JData.getJSONObject("data");
                    // The id is saved before the phone number. If reading "phone" throws, DIGITSID
                    // has already been updated while PHONENUMBER keeps its old value.
                    SharedPreferenceHelper.setStringText(SettingsActivity.this,"DIGITSID",JDataObject.getString("digits_id"));
                    SharedPreferenceHelper.setStringText(SettingsActivity.this,"PHONENUMBER",JDataObject.getString("phone"));
                    showMobileNo();
                }
                catch (Exception e)
                {
                    ToastHelper.show(SettingsActivity.this,getResources().getString(R.string.txt_error));
                }
            }
            else
            {
                ToastHelper.show(SettingsActivity.this,getResources().getString(R.string.txt_error));
            }
        }
    }

    /**
     * Shares a fixed text through the system chooser; the catch shows a toast when no activity can
     * take the share intent.
     */
    private void shareWhatApps() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.txt_contact_sms));
        sendIntent.setType("text/plain");
        try{
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.txt_share_holo)));
        }catch(ActivityNotFoundException e){
            ToastHelper.show(SettingsActivity.this,getResources().getString(R.string.txt_st_error));

        }
    }

    /**
     * Deletes a directory on external storage, then shows the camera/gallery/remove chooser. The
     * remove option is hidden while the avatar still shows the bundled placeholder.
     */
    private void getDialog() {
        File deleteFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/hyde/");
        Constants.deleteDirectory(deleteFile);

        final Dialog dialog = new Dialog(new ContextThemeWrapper(SettingsActivity.this, R.style.CustomTheme));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.a_login_signup_dialog);
        dialog.setCanceledOnTouchOutside(true);
        TextView rlCamera = (TextView) dialog.findViewById(R.id.dialog_txt_camera);
        TextView rlGallery = (TextView) dialog.findViewById(R.id.dialog_txt_gallery);
        TextView rlRemovePhoto = (TextView) dialog.findViewById(R.id.dialog_txt_remove);

        if(mImgAvatar.getDrawable() != null) {
            // Placeholder detection compares the drawables' constant states, which match when both
            // come from the same resource. If the avatar drawable is null, the remove option keeps
            // the visibility set in the layout.
            if (mImgAvatar.getDrawable().getConstantState().equals(getResources().getDrawable(R.drawable.ic_logo_profile_image).getConstantState())) {
                rlRemovePhoto.setVisibility(View.GONE);
            } else {
                rlRemovePhoto.setVisibility(View.VISIBLE);
            }
        }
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

        // Remove shows the placeholder at once and clears mBmpProfilePhoto, so
        // ChangeAvatarAsyncTask sends the remove flag instead of a photo.
        rlRemovePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mImgAvatar.setImageDrawable(getResources().getDrawable(R.drawable.ic_logo_profile_image));
                mBmpProfilePhoto=null;
                isNetWorkConnected= NetworkHelper.isNetworkConnected(SettingsActivity.this);
                if(isNetWorkConnected) {
                    new ChangeAvatarAsyncTask().execute();
                }else{
                    ToastHelper.show(SettingsActivity.this,getResources().getString(R.string.txt_error));
                }
            }
        });
        dialog.show();
    }


    /**
     * Picks an image from the external media store; the chosen URI arrives under
     * Constants.SELECT_FILE and is passed on to the crop screen.
     */
    private void galleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, Constants.SELECT_FILE);
    }

    /**
     * Launches the camera only if some app can handle the capture intent, asking it to write the
     * picture to the avatar photo URI from ImageHelper. When no camera app exists, nothing
     * happens.
     */
    private void cameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageHelper.getTakeAvatarPhotoUri(this));
            startActivityForResult(intent, Constants.REQUEST_CAMERA);
        }
    }

    /**
     * Uploads or removes the avatar as a multipart request to the same user-update endpoint. The
     * avatar view is hidden behind a spinner for the whole request and restored in onPostExecute
     * whatever the outcome.
     */
    private class ChangeAvatarAsyncTask extends AsyncTask<Void,Void,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProfileProgressBar.setVisibility(View.VISIBLE);
            mImgAvatar.setVisibility(View.GONE);

        }

        @Override
        protected String doInBackground(Void... params) {
            // Stays null when building or sending the request throws, since the exception is
            // swallowed.
            String remoteServerResponse=null;
            try {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                ByteArrayBody bab = null;
                if (mBmpProfilePhoto != null)
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The bitmap is encoded as PNG into memory and sent under the part name
                    // "photo" with the file name "photo.jpg".
                    mBmpProfilePhoto.compress(Bitmap.CompressFormat.PNG, 80, baos);
                    byte[] imageBytes = baos.toByteArray();
                    bab = new ByteArrayBody(imageBytes, "photo.jpg");
                }
                StringBody digitIDBody = new StringBody(SharedPreferenceHelper.getStringText(SettingsActivity.this,"DIGITSID"), ContentType.MULTIPART_FORM_DATA);
                StringBody deviceTypeBody=new StringBody("android", ContentType.MULTIPART_FORM_DATA);
                StringBody gcmBody=new StringBody(SharedPreferenceHelper.getStringText(SettingsActivity.this,"GCMTOKEN"), ContentType.MULTIPART_FORM_DATA);
                StringBody removeTypeStringBody=new StringBody("1", ContentType.MULTIPART_FORM_DATA);

                // Browser-compatible mode writes part headers the way web forms do; the three
                // identity parts below are sent whether the request uploads or removes.
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                builder.addPart("digits_id", digitIDBody);
                builder.addPart("device_type", deviceTypeBody);
                builder.addPart("token", gcmBody);

                // Without a new photo the server is asked to remove the current avatar
                if (bab != null)
                {
                    builder.addPart("photo", bab);
                }
                else
                {
                    builder.addPart("remove_avatar",removeTypeStringBody);
                }
                remoteServerResponse= HTTPClientHelper.getMultiPartResponse(Constants.SETTINGS_UPDATE_USER_LINK,builder);
            } catch (Exception e) {
            }
            return remoteServerResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mProfileProgressBar.setVisibility(View.GONE);
            mImgAvatar.setVisibility(View.VISIBLE);

            // On success the server's new avatar URL and version are stored. The image cache is
            // cleared, and showProfileImage then loads the stored URL with the new version as its
            // cache key.
            boolean status= JSONHelper.convertJSONToBoolean(s);
            if(status)
            {
                try
                {
                    JSONObject JData=new JSONObject(s);
                    JSONObject JDataObject=JData.getJSONObject("data");
                    SharedPreferenceHelper.setStringText(SettingsActivity.this,"VERSION",JDataObject.getString("version"));
                    SharedPreferenceHelper.setStringText(SettingsActivity.this,"AVATAR",JDataObject.getString("avatar"));
                    ClearCacheHelper.deleteCacheLogout(SettingsActivity.this);
                    showProfileImage();
                }
                catch (Exception e)
                {
                    ToastHelper.show(SettingsActivity.this,getResources().getString(R.string.txt_error));
                }
            }
            else
            {
                ToastHelper.show(SettingsActivity.this,getResources().getString(R.string.txt_error));
            }
        }
    }

    /**
     * Requests RECEIVE_SMS when it is not granted and starts the phone update when it is. Below
     * KitKat the update starts straight away. Both branches of the rationale check send the same
     * request, so the answer always arrives in onRequestPermissionsResult.
     */
    private void smsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.RECEIVE_SMS)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, Constants.MY_PERMISSIONS_RECEIVE_SMS);
                }
               else
                {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, Constants.MY_PERMISSIONS_RECEIVE_SMS);
                }
            }
            else if (ContextCompat.checkSelfPermission(this,Manifest.permission.RECEIVE_SMS)== PackageManager.PERMISSION_GRANTED) {
                updateMobileNumber();
            }
        }else {
            updateMobileNumber();
        }
    }

    /**
     * Same pattern as smsPermission for READ_EXTERNAL_STORAGE, ending in the photo chooser dialog
     * once access is granted.
     */
    private void storagePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.MY_PERMISSIONS_EXTERNAL_STORAGE);
                }
                else
                {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.MY_PERMISSIONS_EXTERNAL_STORAGE);
                }
            }
            else if(ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                getDialog();
            }
        }
        else
        {
            getDialog();
        }
    }

    /**
     * A grant resumes the pending flow: phone updates go straight to updateMobileNumber, and
     * storage calls storagePermission again, which now reaches getDialog. A denial, or an empty
     * result array from an interrupted request, shows a dialog that points to the app's system
     * settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Constants.MY_PERMISSIONS_RECEIVE_SMS:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    updateMobileNumber();
                }
                else
                {
                    smsPermissionDialog();
                }
                break;
            case Constants.MY_PERMISSIONS_EXTERNAL_STORAGE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    storagePermission();
                }
                else
                {
                    permissionDialog();
                }
                break;
        }
    }

    /**
     * Explains the SMS denial and opens this app's details page in system settings. The return is
     * routed through PERMISSION_SMS so that the permission is checked again when the user comes
     * back.
     */
    private void smsPermissionDialog() {
        final Dialog dialog = new Dialog(new ContextThemeWrapper(SettingsActivity.this, R.style.CustomTheme));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.util_permission_dialog);
        dialog.setCanceledOnTouchOutside(true);

        TextView txt_permissionText=(TextView) dialog.findViewById(R.id.permission_text);
        TextView txt_settings=(TextView) dialog.findViewById(R.id.settings);
        txt_permissionText.setText(getResources().getString(R.string.txt_st_sms_permission_denied));

        txt_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent,ProfileSettings.PERMISSION_SMS);
            }
        });
        dialog.show();
    }

    /**
     * Same dialog as smsPermissionDialog, with the storage denial text and the PERMISSION_STORAGE
     * request code.
     */
    private void permissionDialog() {
        final Dialog dialog = new Dialog(new ContextThemeWrapper(SettingsActivity.this, R.style.CustomTheme));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.util_permission_dialog);
        dialog.setCanceledOnTouchOutside(true);

        TextView txt_permissionText=(TextView) dialog.findViewById(R.id.permission_text);
        TextView txt_settings=(TextView) dialog.findViewById(R.id.settings);
        txt_permissionText.setText(getResources().getString(R.string.txt_st_storage_permission_denied));

        txt_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent,ProfileSettings.PERMISSION_STORAGE);
            }
        });
        dialog.show();
    }

    /**
     * Routes every child result by request code. The permission, name, username and email codes
     * act whatever the result code is, re-checking permissions or rereading preferences. Gallery
     * and camera results continue to cropping only on RESULT_OK, and the crop result starts the
     * background decode.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode==ProfileSettings.PERMISSION_SMS)
        {
            smsPermission();
        }
        else if(requestCode==ProfileSettings.PERMISSION_STORAGE)
        {
            storagePermission();
        }
        else if (requestCode == ProfileSettings.NAME_RESULT_CODE)
        {
            showName();
        }
        else if (requestCode == ProfileSettings.USERNAME_RESULT_CODE)
        {
            showUserName();
        }
        else if (requestCode == Constants.SELECT_FILE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri URI = data.getData();
                Intent intent = new Intent(SettingsActivity.this, CropImageActivity.class);
                intent.setAction("android.intent.action.settingsintent");
                intent.putExtra("TYPE", "REQUEST_PICK_IMAGE");
                intent.putExtra("IMAGEURI", URI.toString());
                startActivityForResult(intent, ProfileSettings.CROP_FILE);
            }
        }
        else if (requestCode == Constants.REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            // For a camera capture the crop screen gets the absolute path of the fixed temp file
            // on external storage instead of a content URI.
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "/holo/temp/upload//" + "tempfile.jpg");
            Intent intent = new Intent(SettingsActivity.this, CropImageActivity.class);
            intent.setAction("android.intent.action.settingsintent");
            intent.putExtra("TYPE", "REQUEST_CAMERA");
            intent.putExtra("IMAGEURI", file.getAbsolutePath());
            startActivityForResult(intent, ProfileSettings.CROP_FILE);
        }
        else if (requestCode == ProfileSettings.CROP_FILE && data != null) {
            // The crop screen returns the cropped image location as a string extra named URI.
            Uri uri = Uri.parse(data.getStringExtra("URI"));
            // A new single-thread executor per crop result keeps the decode off the main thread;
            // shutdown lets its thread end once the decode is done.
            ExecutorService mExecutor = Executors.newSingleThreadExecutor();
            mExecutor.submit(new LoadScaledImageTask(this, uri, mImgAvatar, calcImageSize()));
            mExecutor.shutdown();
        }
        else if (requestCode == ProfileSettings.EMAIL_RESULT_CODE)
        {
            showEmail();
        }
        else if (requestCode == Constants.APP_REQUEST_CODE)
        {
                // Account Kit delivers its result as a parcelable extra. getAccount runs only when
                // there was no error, the flow was not cancelled and an access token came back.
                AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
                if (loginResult.getError() == null) {
                    if (!loginResult.wasCancelled())
                    {
                        if (loginResult.getAccessToken() != null)
                        {
                            getAccount();
                        }
                    }
                }
            }
    }

    /**
     * Returns the longer screen side in pixels, capped at 2048. For example, a 1080×1920 display
     * gives 1920, and a 1440×2960 one gives 2048.
     */
    public int calcImageSize() {
        int max;
        DisplayMetrics metrics = new DisplayMetrics();
        @SuppressWarnings("deprecation")
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        max = Math.max(metrics.widthPixels, metrics.heightPixels);
        return Math.min(max, 2048);
    }

    /**
     * Decodes the cropped image off the main thread at a size bounded by both the screen and
     * Utils.getMaxSize. It then posts to the main thread to show the bitmap, store it in
     * mBmpProfilePhoto and start the upload.
     */
    private class LoadScaledImageTask implements Runnable {
        Context context;
        Uri uri;
        ImageView imageView;
        int width;
        /**
         * Bound to the main looper so the posted work may touch views and start an AsyncTask,
         * which must be created on the main thread.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper());

        LoadScaledImageTask(Context context, Uri uri, ImageView imageView, int width) {
            this.context = context;
            this.uri = uri;
            this.imageView = imageView;
            this.width = width;
        }

        public void run() {
            final int exifRotation = Utils.getExifOrientation(context, uri);
            int maxSize = Utils.getMaxSize();
            // The smaller of the screen-based width and the library's maximum. For example, 1920
            // and a maximum of 4096 give a request size of 1920.
            int requestSize = Math.min(width, maxSize);
            try {
                final Bitmap sampledBitmap = Utils.decodeSampledBitmapFromUri(context, uri, requestSize);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The EXIF orientation is read before decoding and applied as the view's
                        // image matrix here, in the same post that shows the bitmap.
                        imageView.setImageMatrix(Utils.getMatrixFromExifOrientation(exifRotation));
                        // The bitmap is stored before the upload task starts, so
                        // ChangeAvatarAsyncTask sees it and sends a photo part.
                        mBmpProfilePhoto=sampledBitmap;
                        imageView.setImageBitmap(sampledBitmap);
                        isNetWorkConnected= NetworkHelper.isNetworkConnected(SettingsActivity.this);
                        if(isNetWorkConnected) {
                            new ChangeAvatarAsyncTask().execute();
                        }else{
                            ToastHelper.show(SettingsActivity.this,getResources().getString(R.string.txt_error));
                        }
                    }
                });
            } catch (Exception e) {
                // A decode failure only prints the trace: nothing is posted, so the avatar and
                // mBmpProfilePhoto stay unchanged and no upload starts.
                e.printStackTrace();
            }
        }
    }
}
