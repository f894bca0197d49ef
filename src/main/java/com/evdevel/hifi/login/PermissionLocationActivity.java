/*
 * Onboarding step that asks for fine location access and then always moves on to
 * FindContactsActivity, whichever button is pressed and however the dialog is answered. The access
 * button goes through checkLocationEnabled, which shows the system dialog only when access is not
 * yet granted. The next button skips the question. startContactActivity finishes this screen, so
 * pressing back on the next screen does not return here.
 */
package com.evdevel.hifi.login;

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
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.util.GoogleAnalyticsHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Onboarding: asks for location access, then goes on to finding friends; "next" goes on without
 * asking.
 */
public class PermissionLocationActivity extends AppCompatActivity {

    private TextView mTxtAccess,mTxtNext;
    /**
     * Links the requestPermissions call to onRequestPermissionsResult; results that carry any
     * other code are ignored there.
     */
    private static final int LOCATION_PERMISSIONS_REQUEST = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_login_permission_location);
        /* Analytics */
        analytics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_main_bg));
        }
        mTxtAccess = (TextView) findViewById(R.id.permission_location_txt_access);
        mTxtNext = (TextView) findViewById(R.id.permission_location_txt_next);
        mTxtAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkLocationEnabled();
            }
        });
        mTxtNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startContactActivity();
            }
        });
    }

    private void analytics()
    {
        GoogleAnalyticsHelper.googleAnalyticsHelper(this, Constants.ANALYTICS_PERMISSIONLOCATION);
    }

    private void checkLocationEnabled()
    {
        // Below KitKat the flow moves on with no check. From KitKat on, ContextCompat reports the
        // current grant state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // If access is already granted, no dialog is shown and the flow goes straight on.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSIONS_REQUEST);
            } else {
                startContactActivity();
            }
        } else {
            startContactActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            // grantResults is never read, so a denial, or a cancelled dialog that delivers empty
            // arrays, moves on in the same way as a grant.
            case LOCATION_PERMISSIONS_REQUEST: {
                //go on to finding friends whether or not location access was granted
                startContactActivity();
                break;
            }
        }
    }

    private void startContactActivity()
    {
        Intent findFriendsIntent = new Intent(PermissionLocationActivity.this, FindContactsActivity.class);
        // The next screen appears without a transition animation.
        findFriendsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(findFriendsIntent);
        // Finishing removes this screen from the back stack, so it is never shown twice in one
        // onboarding.
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
