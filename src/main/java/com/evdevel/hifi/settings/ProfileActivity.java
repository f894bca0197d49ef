/*
 * Shows the signed-in user's profile screen from values cached in shared preferences and sends
 * taps on to other screens. On create and on every resume it starts SettingsService with the
 * stored USERID. While the activity is resumed, a local receiver for the same action string
 * redraws the avatar and the text fields from the preferences. The receiver exists only between
 * onResume and onPause, so broadcasts sent while paused are not delivered to it. Taps on the back
 * arrow and the five rows go through onClick, which either finishes, opens another activity or
 * shares an invite text.
 */
package com.evdevel.hifi.settings;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.evdevel.hifi.R;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.services.settings.SettingsService;
import com.evdevel.hifi.util.GoogleAnalyticsHelper;
import com.evdevel.hifi.util.ToastHelper;

import java.nio.charset.Charset;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Non-null exactly while registered. registerReceiver and unRegisterReceiver test it, so a
     * repeated resume does not register twice and a pause with nothing registered does not
     * unregister.
     */
    private GetUserVersionReceiver mGetUserVersionReceiver;

    private RelativeLayout mRlMyMessages,mRlPublicMessage,mRlFriends,mRlInvite,mRlSettings;

    private ImageView mImgUser,mImgInvite,mImgSettings;

    private TextView mTxtUserName,mTxtName,mTxtPublicUpVote,mTxtMyMessage,mTxtPublicMessage,mTxtMyFriends;

    private Charset mChars = Charset.forName("UTF-8");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_profile_activity);

        analytics();

        // The status bar colour calls exist only from Lollipop (API 21), and the colour is drawn
        // only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set; older devices keep the theme's bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_main_bg));
        }

        final ImageView mImgBack = (ImageView) findViewById(R.id.img_back);
        mImgUser = findViewById(R.id.img_user);

         mRlMyMessages = findViewById(R.id.rl_mymessage);
         mRlPublicMessage = findViewById(R.id.rl_public);
         mRlFriends = findViewById(R.id.rl_friends);
         mRlInvite = findViewById(R.id.rl_invite);
         mRlSettings = findViewById(R.id.rl_settings);

         mTxtUserName = findViewById(R.id.txt_usrname);
         mTxtName = findViewById(R.id.txt_name);
         mTxtPublicUpVote = findViewById(R.id.txt_upvote_count);
         mTxtMyMessage = findViewById(R.id.txt_mymessage);
         mTxtPublicMessage = findViewById(R.id.txt_public_message);
         mTxtMyFriends = findViewById(R.id.txt_myfriends);

        mImgInvite = findViewById(R.id.img_invite);
        mImgSettings = findViewById(R.id.img_settings);

        // Every clickable view shares this activity as its listener, and onClick tells them apart
        // by view id.
        mImgBack.setOnClickListener(this);
        mRlMyMessages.setOnClickListener(this);
        mRlPublicMessage.setOnClickListener(this);
        mRlFriends.setOnClickListener(this);
        mRlInvite.setOnClickListener(this);
        mRlSettings.setOnClickListener(this);

       // startService returns at once, so showDetails on the next line draws whatever the
       // preferences already hold, before any reply arrives.
       getUserDetails();
        showDetails();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered before the service is started again, so a reply broadcast
        // sent afterwards reaches this activity. The avatar is drawn from the cache straight away.
        registerReceiver();
        showProfileImage();
        getUserDetails();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registration made in onResume, so the receiver never outlives the visible
        // phase.
        unRegisterReceiver();
    }

    private void analytics()
    {
        GoogleAnalyticsHelper.googleAnalyticsHelper(ProfileActivity.this,"PROFILE_ACTIVITY");
    }

    private void registerReceiver()
    {
        if (mGetUserVersionReceiver == null)
        {
            // Listens for the same action string that getUserDetails sets on the service intent.
            final IntentFilter homeIntentFilter = new IntentFilter("android.intent.action.settingsversionintent");
            homeIntentFilter.addCategory("android.intent.category.DEFAULT");

            mGetUserVersionReceiver = new GetUserVersionReceiver();
            LocalBroadcastManager.getInstance(ProfileActivity.this).registerReceiver(mGetUserVersionReceiver, homeIntentFilter);
        }
    }

    private void unRegisterReceiver() {
        if (mGetUserVersionReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mGetUserVersionReceiver);
            mGetUserVersionReceiver = null;
        }
    }


    private void getUserDetails()
    {
        // The service intent carries the stored USERID as an extra, and its action doubles as the
        // broadcast action the receiver waits for.
        startService(new Intent(this, SettingsService.class).setAction("android.intent.action.settingsversionintent").
                putExtra("USERID", SharedPreferenceHelper.getStringText(this, "USERID")));
    }

    public class GetUserVersionReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The receiver reads nothing from the intent itself; both redraws take their values
            // from shared preferences.
            if (intent.getAction().equals("android.intent.action.settingsversionintent"))
            {
                showProfileImage();
                showDetails();
            }
        }
    }


    private void showProfileImage()
    {
        final String profileUrl = SharedPreferenceHelper.getStringText(getApplicationContext(), "AVATAR");
        final String profileUrlVersion = SharedPreferenceHelper.getStringText(getApplicationContext(), "VERSION");

        // A null or empty AVATAR skips Picasso and shows the bundled cover drawable.
        if (profileUrl != null && !profileUrl.isEmpty())
        {
            // stableKey makes Picasso cache the image under the VERSION value instead of the URL.
            // A new VERSION therefore loads afresh, while an unchanged one reuses the cached
            // bitmap. The cover drawable shows while loading and again if loading fails.
            Picasso.with(ProfileActivity.this).load(profileUrl).stableKey(profileUrlVersion)
                    .placeholder(R.drawable.ic_profile_cover_image)
                    .error(R.drawable.ic_profile_cover_image)
                    .into(mImgUser);
        }
        else
        {
            mImgUser.setImageResource(R.drawable.ic_profile_cover_image);
        }
    }


    private void showDetails()
    {
        // Each view is set only when its stored value is non-null; otherwise it keeps its current
        // text. The username gets an "@" prefix, so a stored "user1" shows as "@user1".
        if(SharedPreferenceHelper.getStringText(getApplicationContext(), "USERNAME") !=null)
            mTxtUserName.setText("@"+SharedPreferenceHelper.getStringText(ProfileActivity.this, "USERNAME"));

        if(SharedPreferenceHelper.getStringText(getApplicationContext(), "NAME") !=null)
            mTxtName.setText(SharedPreferenceHelper.getStringText(getApplicationContext(), "NAME"));

        if(SharedPreferenceHelper.getStringText(getApplicationContext(), "PUBLICUPVOTE") !=null)
            mTxtPublicUpVote.setText(SharedPreferenceHelper.getStringText(getApplicationContext(), "PUBLICUPVOTE"));

        if(SharedPreferenceHelper.getStringText(getApplicationContext(), "MYMESSAGES") !=null)
            mTxtMyMessage.setText(SharedPreferenceHelper.getStringText(getApplicationContext(), "MYMESSAGES"));

        if(SharedPreferenceHelper.getStringText(getApplicationContext(), "PUBLICMESSAGE") !=null)
            mTxtPublicMessage.setText(SharedPreferenceHelper.getStringText(getApplicationContext(), "PUBLICMESSAGE"));

        if(SharedPreferenceHelper.getStringText(getApplicationContext(), "MYFRIENDS") !=null)
            mTxtMyFriends.setText(SharedPreferenceHelper.getStringText(getApplicationContext(), "MYFRIENDS"));

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here, before any layout is inflated, lets Calligraphy apply
        // its fonts to this screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {
        // Ids without a case fall through and do nothing.
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;

            case R.id.rl_settings:
                Intent intent_settings = new Intent(ProfileActivity.this,SettingsActivity.class);
                startActivity(intent_settings);
                break;

            case R.id.rl_mymessage:
                Intent intent_profile = new Intent(ProfileActivity.this, ProfileMyMessageActivity.class);
                startActivity(intent_profile);
                break;

            case R.id.rl_public:
                Intent intent_profile_mypublic = new Intent(ProfileActivity.this, ProfileMyPublicActivity.class);
                startActivity(intent_profile_mypublic);
                break;

            case R.id.rl_friends:
                Intent intent_profile_sync = new Intent(ProfileActivity.this, SettingsContactsSyncActivity.class);
                startActivity(intent_profile_sync);
                break;

            // The invite row opens no screen of its own; it hands a text to another app.
            case R.id.rl_invite:
                shareWhatApps();
                break;
        }
    }


    private void shareWhatApps() {
        // A plain-text ACTION_SEND is wrapped in a chooser titled by txt_share_holo, so the user
        // picks any app that accepts text.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.txt_contact_sms));
        sendIntent.setType("text/plain");
        try {
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.txt_share_holo)));
        } catch (ActivityNotFoundException ex) {
            ToastHelper.show(ProfileActivity.this, getResources().getString(R.string.txt_st_error));
        }
    }
}
