/*
 * Shows one entry of another user's activity: their name, avatar, address and the time the message
 * was left, over a static map image centred on its coordinates. onCreate reads the UserActivity
 * from the Intent and fills the views once. That same object later feeds openMap, which hands the
 * coordinates to the maps app as a route destination. The back arrow and the address icon both go
 * through the single onClick.
 */
package com.evdevel.hifi.home.useractivity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.evdevel.hifi.R;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.UserActivity;
import com.evdevel.hifi.util.DateConversion;
import com.evdevel.hifi.util.GoogleAnalyticsHelper;
import com.evdevel.hifi.util.ToastHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows where and when another user left a message, from the activity row handed over as a
 * UserActivity under "JSON" in the Bundle extra "JSON".
 */
public class OtherUserActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set in onCreate before either click listener can fire, then read again by openMap.
     */
    private UserActivity mUserActivity;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void analytics() {
        GoogleAnalyticsHelper.googleAnalyticsHelper(this, Constants.ANALYTICS_OTHERACTIVITY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b_home_otheruser_activity);
        analytics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_main_bg));
        }

        ImageView mImgBack = (ImageView) findViewById(R.id.img_back);
        TextView mTxtHead = (TextView) findViewById(R.id.txt_head);
        ImageView mImgAvatar = (ImageView) findViewById(R.id.img_profile);
        ImageView mImgBgMap = (ImageView) findViewById(R.id.img_map);
        TextView mTxtLocation = (TextView) findViewById(R.id.txt_address);
        ImageView mImgLocation = (ImageView) findViewById(R.id.img_address);
        TextView mTxtLeftOn = (TextView) findViewById(R.id.txt_createdon);
        mImgBack.setOnClickListener(this);
        mImgLocation.setOnClickListener(this);

        // Callers must put a Bundle under "JSON" that holds the Serializable under the same key;
        // this line dereferences both without a check.
        mUserActivity = (UserActivity) getIntent().getBundleExtra("JSON").getSerializable("JSON");
        mTxtHead.setText(mUserActivity.getmName());
        // The avatar is set only for a non-empty string; an empty string leaves the image that the
        // layout defines.
        if (!mUserActivity.getmAvatar().isEmpty()) {
            mImgAvatar.setImageURI(Uri.parse(mUserActivity.getmAvatar()));
        }
        mTxtLocation.setText(mUserActivity.getmAddress());
        mTxtLeftOn.setText(DateConversion.convertUTCToLocal(mUserActivity.getmTime()));
        // Requests a 1000x1000 image at zoom 17; the grey color is shown both while loading and
        // when the load fails, so the map view is never blank.
        Picasso.with(this)
                .load("https://maps.googleapis.com/maps/api/staticmap?center=" + mUserActivity.getmLat() + "," + mUserActivity.getmLng() + "&zoom=17&size=1000x1000")
                .placeholder(R.color.color_grey)
                .error(R.color.color_grey)
                .into(mImgBgMap);
    }

    @Override
    public void onClick(View view) {
        // Clicks from any other view id fall through the switch and are ignored.
        switch (view.getId()) {
            case R.id.img_back:
                onBackPressed();
                break;
            case R.id.img_address:
                openMap();
                break;
        }
    }

    private void openMap() {
        // daddr makes the user's coordinates the destination of a route rather than just a pin.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + mUserActivity.getmLat() + "," + mUserActivity.getmLng()));
        // With the intent tied to this package, resolveActivity returns null when the app is
        // missing, and the toast is shown in place of a startActivity call that would otherwise
        // fail.
        intent.setPackage("com.google.android.apps.maps");
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            ToastHelper.show(this, getResources().getString(R.string.txt_home_app_notinstalled));
        }
    }
}
