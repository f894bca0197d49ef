/*
 * Shows the location-permission screen. The access button checks ACCESS_FINE_LOCATION and either
 * requests it or, if it is already held, hands the activity to GeoSpark.autoIntegrate and
 * finishes. The permission answer comes back through onRequestPermissionsResult, which has the
 * same two exits: a grant starts geofencing, anything else goes back. Fonts come from the
 * Calligraphy wrapper set in attachBaseContext.
 */
package com.evdevel.hifi.settings;

import android.Manifest;
import android.content.Context;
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
import com.evdevel.hifi.geofence.GeoSpark;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.util.GoogleAnalyticsHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Asks for location access and starts geofencing once it is granted; "next" returns to the
 * previous screen without asking.
 */
public class SettingsLocationActivity extends AppCompatActivity {

    private TextView mTxtAccess,mTxtNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_profile_settings_perm_location_activity);
        /* Analytics */
        analytics();
        // Colouring the status bar needs API 21; older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_main_bg));
        }
        mTxtAccess = (TextView) findViewById(R.id.location_txt_access);
        mTxtNext = (TextView) findViewById(R.id.location_txt_next);
        mTxtAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkLocationEnabled();
            }
        });
        mTxtNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void analytics()
    {
        GoogleAnalyticsHelper.googleAnalyticsHelper(this, Constants.ANALYTICS_SETTINGS_PER_LOCATION);
    }

    private void checkLocationEnabled()
    {
        // Below KITKAT the permission check is skipped and geofencing starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The user's answer arrives later in onRequestPermissionsResult under this request
            // code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.MY_PERMISSIONS_REQUEST_LOCATION);
        } else {
            startGeofencing();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are left to the superclass call above.
        if (requestCode == Constants.MY_PERMISSIONS_REQUEST_LOCATION) {
            // An empty result, which Android sends when the request is interrupted, counts as a
            // denial and returns to the previous screen.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startGeofencing();
            } else {
                onBackPressed();
            }
        }
    }

    private void startGeofencing()
    {
        GeoSpark.autoIntegrate(this);
        // Finishing removes this screen once geofencing has been started, so back does not land on
        // it again.
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
