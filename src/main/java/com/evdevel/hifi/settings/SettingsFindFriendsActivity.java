/*
 * Lets the user grant contact access before opening the contact sync screen. Tapping the access
 * text checks READ_CONTACTS: if it is already granted, or the device is below KitKat,
 * SettingsContactsSyncActivity opens and this screen finishes. Otherwise a permission request goes
 * out, and the answer arrives later in onRequestPermissionsResult, which either opens the sync
 * screen or goes back. Tapping the next text simply goes back. READ_CONTACTS_PERMISSIONS_REQUEST
 * ties the request to its result.
 */
package com.evdevel.hifi.settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evdevel.hifi.R;
import com.evdevel.hifi.util.GoogleAnalyticsHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SettingsFindFriendsActivity extends AppCompatActivity {

    private TextView mTxtAccess,mTxtNext;
    /**
     * Request code sent with requestPermissions and matched in onRequestPermissionsResult. The two
     * must agree, or the grant result is never routed to startContactActivity.
     */
    private static final int READ_CONTACTS_PERMISSIONS_REQUEST = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_profile_settings_perm_friends_activity);
        /* Analytics */
        analytics();
        // Status bar coloring needs API 21. The window must also draw system bar backgrounds, or
        // the colour set on the next line has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_main_bg));
        }
        mTxtAccess = (TextView) findViewById(R.id.find_friends_txt_contacts_access);
        mTxtNext = (TextView) findViewById(R.id.find_friends_txt_next);
        // The access tap is the only path that starts the permission flow. Nothing is requested on
        // launch.
        mTxtAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkReadContactEnabled();
            }
        });
        mTxtNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    private void analytics()
    {
        GoogleAnalyticsHelper.googleAnalyticsHelper(this,"PERMISSIONFINDFRIENDS");
    }

    /**
     * On API 19 and above the runtime grant is checked. Granted opens sync at once, and anything
     * else starts a request. Below API 19 the check is skipped and sync opens directly.
     */
    private void checkReadContactEnabled()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                checkContactsPermission();
            }else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED){
                startContactActivity();
            }
        } else {
            startContactActivity();
        }
    }

    /**
     * Asks the system for READ_CONTACTS under READ_CONTACTS_PERMISSIONS_REQUEST. The call returns
     * at once, and the outcome is handled only in onRequestPermissionsResult.
     */
    public void checkContactsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, READ_CONTACTS_PERMISSIONS_REQUEST);
            } else {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_CONTACTS},READ_CONTACTS_PERMISSIONS_REQUEST);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            case READ_CONTACTS_PERMISSIONS_REQUEST: {
                // One permission was requested, so exactly one result is expected. An empty array,
                // as on a cancelled dialog, or a denial falls through to goBack. The grant is
                // checked again before opening sync.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED){
                        startContactActivity();
                    }
                } else {
                    goBack();
                }
                break;
            }
        }
    }

    private void goBack()
    {
        onBackPressed();
    }

    /**
     * Sync opens without a transition animation. This screen then finishes, so Back from sync does
     * not return to the permission prompt.
     */
    private void startContactActivity()
    {
        Intent findFriendsIntent = new Intent(SettingsFindFriendsActivity.this, SettingsContactsSyncActivity.class);
        findFriendsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(findFriendsIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is wrapped with Calligraphy so that font attributes in the layout are
        // applied to this screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
