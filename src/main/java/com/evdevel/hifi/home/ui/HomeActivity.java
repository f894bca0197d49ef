/*
 * Runs the signed-in home screen: a Google map behind a sliding panel that holds a ViewPager whose
 * pages 0 to 2 each set their own header. When the map is ready and fine location is granted, a
 * Play services client gets one location fix, centres the camera on it and fetches grouped markers
 * for that point from the server. A repeating timer then redraws one marker per group on each
 * tick, moving through every group in turn. Camera moves keep the static latitude and longitude
 * current and offer a new search once the centre is over 2 km from the last searched point.
 * Receivers pair with onStart/onStop, the marker timer with onPause/onStart, and the panel state
 * drives the toolbar, the status bar colour and the deals page refresh.
 */
package com.evdevel.hifi.home.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import biz.laenger.android.vpbs.BottomSheetUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;
import com.evdevel.hifi.R;
import com.evdevel.hifi.createmessage.CreateMessageActivity;
import com.evdevel.hifi.geofence.GeoSpark;
import com.evdevel.hifi.home.adapter.HomeViewPagerAdapter;
import com.evdevel.hifi.home.deals.DealsFragment;
import com.evdevel.hifi.home.deals.DiscoverActivity;
import com.evdevel.hifi.login.GetStartedActivity;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.CreateMessage;
import com.evdevel.hifi.model.GeofenceConstants;
import com.evdevel.hifi.model.MapMarker;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.services.gcm.GCMPushReceiverService;
import com.evdevel.hifi.services.gcm.NotifyService;
import com.evdevel.hifi.services.home.HomeService;
import com.evdevel.hifi.services.settings.SettingsService;
import com.evdevel.hifi.settings.ProfileActivity;
import com.evdevel.hifi.settings.SettingsUserNameActivity;
import com.evdevel.hifi.util.GoogleAnalyticsHelper;
import com.evdevel.hifi.util.HTTPClientHelper;
import com.evdevel.hifi.util.ImageHelper;
import com.evdevel.hifi.util.JSONHelper;
import com.evdevel.hifi.util.NetworkHelper;
import com.evdevel.hifi.util.NotificationHelper;
import com.evdevel.hifi.util.ToastHelper;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import de.hdodenhof.circleimageview.CircleImageView;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HomeActivity extends FragmentActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraIdleListener, ResultCallback<LocationSettingsResult>,LocationListener, GoogleMap.OnMarkerClickListener,View.OnClickListener,ViewPager.OnPageChangeListener{
    /**
     * Holds the verify-login dialog so onStop can dismiss it. It is null until a
     * VERIFY_TOKEN_INTENT broadcast arrives.
     */
    private Dialog m_Dialog;
    public static final String XIAOMIMANUFACTURER = "xiaomi";
    /**
     * Request code for CreateMessageActivity. onActivityResult tells it apart from the address
     * search, which is started with request code 0.
     */
    private static int VISIBLE_PANEL = 601;
    private GoogleMap mMap;
    private ViewPager mViewPager;

    /**
     * The public and interest marker views are inflated once in onCreate and never attached to the
     * screen. Every marker sets its text and image on the same view before rendering it to a
     * bitmap, so each bitmap captures the view as it stood at that moment.
     */
    private ImageView mImgPublicMarker;
    private TextView mTxtPublicMarker;
    private View mPublicView;

    private ImageView mImgInterestMarker;
    private TextView mTxtInterestMarker,mTxtStoreMarker;
    private View mInterestView;

    private PulsatorLayout mPulsator;
    private VerifyReceiver mVerifyReceiver;
    private NetworkReceiver mNetworkReceiver;
    private MapMarkerReceiver mMapMarkerReceiver;
    private CircleImageView mImgAvatar,mImgAvatarSettings;
    private TextView mTxtMessage,mTxtSearchHere;
    private RelativeLayout mRlToolbar;
    private TextView mTxtHeaderName;
    private FloatingActionButton mFab,mFabMyLocation,mFabSearchAddress;
    private ImageView mImgDiscover;
    private HomeViewPagerAdapter mViewPagerAdapter;
    /**
     * Coordinates are kept as strings because they travel as intent extras and request parameters.
     * They are static, so they outlive this instance and can be read as HomeActivity.mLatitude and
     * HomeActivity.mLongitude. They stay null until the first location fix, camera idle or search
     * result, and the create-message and search buttons do nothing until then.
     */
    public static String mLatitude = null, mLongitude = null;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private MapFragment mMapFragment;
    /**
     * The point of the last successful marker search. onCameraIdle measures the camera centre
     * against it to decide whether to show "search here".
     */
    public static Location mSearchedLocation = null;
    private SlidingUpPanelLayout mSlidingPanelLayout;
    /**
     * Distance in kilometres from mSearchedLocation to the camera centre, as of the last
     * onCameraIdle. onActivityResult uses it again when returning from CreateMessageActivity.
     */
    private double mKilometer;
    /**
     * Marker groups from the last search or marker broadcast. Each group is a MapMarker whose
     * getMapMarkerList holds the markers that take turns on the map.
     */
    private List<MapMarker> mMarkerGroupList = new ArrayList<>();
    /**
     * Non-null once markers have been shown. onPause cancels it but keeps the reference, and
     * onStart uses that reference to restart the rotation.
     */
    private Timer mMarkerTimer;
    private Timer mMessageTimer;
    /**
     * Collapsed panel height read from resources. hideBottomLayout sets the height to 0, and
     * showBottomLayout restores this value.
     */
    private int mPanelHeight;
    /**
     * Maps a group's index, stored as a string, to the index of the next marker to draw in that
     * group. It is emptied together with mMarkerGroupList so the rotation starts again from the
     * first marker of each group.
     */
    private Map<String, Integer> mMarkerIndexList = new HashMap<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the library can apply its fonts to the views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Not signed in: onCreate set up no views and sent the user to GetStartedActivity.
        if (mSlidingPanelLayout == null) {
            return;
        }
        // Receivers registered here are unregistered in onStop. The null checks inside
        // registerReceiver keep a second onStart from registering them twice.
        registerReceiver();
        showAvatar();
        SharedPreferenceHelper.setBoolean(this, "VIEWVISIBLE", true);
        // Restarts the marker rotation that onPause stopped, but only once a search or broadcast
        // has already created a timer.
        if(mMarkerTimer != null) {
            startMarkerTimer();
        }
        if(mMapFragment != null) {
            mMapFragment.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling the timer and clearing the map here means no ticks fire while the screen is
        // hidden. onStart draws the markers again.
        stopMarkerTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The matching half of registerReceiver in onStart. Each receiver is set back to null, so
        // the next onStart registers a fresh one.
        unRegisterReceiver();
        if(mMapFragment != null) {
            mMapFragment.onPause();
        }
        // Dismissing here keeps the non-cancelable verify dialog's window from staying attached
        // after the activity stops.
        if(m_Dialog != null) {
            m_Dialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // An expanded panel has touch disabled (see showToolbar), so back is what collapses it.
        // Touch is enabled first so the user can drag the panel again afterwards. From the
        // collapsed state, back behaves as usual.
        if (mSlidingPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            mSlidingPanelLayout.setTouchEnabled(true);
            mSlidingPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Only the location client and the message timer are released here. The marker timer is
        // already cancelled in onPause.
        super.onDestroy();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        if (mMessageTimer != null) {
            mMessageTimer.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_back:
                // Same collapse as onBackPressed. It does nothing if the panel is not expanded.
                if (mSlidingPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    mSlidingPanelLayout.setTouchEnabled(true);
                    mSlidingPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                break;
            case R.id.img_profile_setting:
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            case R.id.img_profile:
                // Opening the composer needs known coordinates. The panel and the map buttons are
                // hidden while it is open, and the VISIBLE_PANEL result brings them back.
                if (mLatitude != null && mLongitude != null) {
                    hideBottomLayout();
                    mFabMyLocation.setVisibility(View.GONE);
                    mFabSearchAddress.setVisibility(View.GONE);
                    mTxtSearchHere.setVisibility(View.GONE);
                    startActivityForResult(new Intent(this, CreateMessageActivity.class)
                            .putExtra("LAT", mLatitude)
                            .putExtra("LNG", mLongitude),VISIBLE_PANEL);
                }
                break;
            case R.id.rl_here:
                if (mLatitude != null && mLongitude != null) {
                    hideBottomLayout();
                    mFabMyLocation.setVisibility(View.GONE);
                    mFabSearchAddress.setVisibility(View.GONE);
                    mTxtSearchHere.setVisibility(View.GONE);
                    startActivityForResult(new Intent(this, CreateMessageActivity.class)
                            .putExtra("LAT", mLatitude)
                            .putExtra("LNG", mLongitude),VISIBLE_PANEL);
                }
                break;
            case R.id.mylocation:
                getCurrentLocation();
                break;
            // "Search here" fetches markers for the current camera centre, which onCameraIdle
            // stored in mLatitude/mLongitude.
            case R.id.txt_search_here:
                searchHere();
                break;
            case R.id.fab_search_address:
                searchLocationAddress();
                break;
            case R.id.img_map:
                startActivity(new Intent(this, DiscoverActivity.class));
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Pages 0 and 1 hide the discover icon, and page 2 shows it and tells the deals fragment
        // it is visible. Any other position changes nothing.
        if(position == 0){
            updateMessageTitle();
        }else if(position == 1){
            updateUserActivityTitle();
        }else if(position == 2){
            updateDealsTitle();
            dealsUpdateFragmentView();
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void bottomSheetListener(){

        // The slide offset runs from 0 when collapsed to 1 when expanded, so the toolbar fades in
        // as the panel is pulled up. For example, at a 0.5 offset the toolbar is half transparent.
        mSlidingPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                mRlToolbar.setAlpha(slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Expanding shows the toolbar and locks panel touch. Collapsing hides the toolbar
                // and unlocks touch. Dragging re-enables touch and refreshes the deals page if it
                // is the current one.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED){
                    showToolbar();
                } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    hideToolbar();
                } else if (newState == SlidingUpPanelLayout.PanelState.DRAGGING) {
                   mSlidingPanelLayout.setTouchEnabled(true);
                   updateFragmentView();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from CreateMessageActivity: the map buttons and the panel come back, and "search
        // here" reappears only if the last measured distance was over 2 km. For example,
        // mKilometer 3.1 shows it and 1.4 hides it.
        if(requestCode == VISIBLE_PANEL){
            mFabMyLocation.setVisibility(View.VISIBLE);
            mFabSearchAddress.setVisibility(View.VISIBLE);
            showBottomLayout();
            if(mKilometer > 2){
                mTxtSearchHere.setVisibility(View.VISIBLE);
            }else{
                mTxtSearchHere.setVisibility(View.GONE);
            }
        }else if(resultCode == CreateMessage.SEARCHRESULTCODE && data != null) {
            // The camera listeners are removed before the camera moves, so the coordinates come
            // from the search result and not the camera target. onCameraMoveStarted attaches the
            // idle listener again on the next move.
            mMap.setOnCameraChangeListener(null);
            mMap.setOnCameraIdleListener(null);
            mLatitude = data.getStringExtra("LAT");
            mLongitude = data.getStringExtra("LNG");
            LatLngBounds mBound = data.getParcelableExtra("LATLNGBOUNDS");
            // The camera is moved, but no search runs. Showing "search here" leaves it to the user
            // to fetch markers for the new area.
            moveMapCameraToSearchLocation(mBound);
            mTxtSearchHere.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Everything below runs only when a DIGITSID is stored. Without it, no views or map are set up,
     * the user is sent to GetStartedActivity and this screen finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String digitID  = SharedPreferenceHelper.getStringText(this, "DIGITSID");
        if (digitID != null) {
            TwitterAuthConfig authConfig = new TwitterAuthConfig(getResources().getString(R.string.txt_gets_twitter_key), getResources().getString(R.string.txt_gets_twitter_secret));
            Fabric.with(this, new Answers(), new Crashlytics(), new TwitterCore(authConfig));
            setContentView(R.layout.b_home_activity1);
            SharedPreferenceHelper.setBoolean(this, "LOGIN", true);
            mFab = (FloatingActionButton) findViewById(R.id.fab);
            mFabMyLocation = (FloatingActionButton) findViewById(R.id.mylocation);
            mFabSearchAddress = (FloatingActionButton) findViewById(R.id.fab_search_address);
            ImageView mImgBack = (ImageView) findViewById(R.id.img_back);
            mRlToolbar = (RelativeLayout) findViewById(R.id.rl_show);
            mTxtHeaderName = (TextView) findViewById(R.id.txt_head1);
            mImgDiscover = (ImageView) findViewById(R.id.img_map);
            mViewPager = (ViewPager) findViewById(R.id.viewpager);
            mPulsator = (PulsatorLayout) findViewById(R.id.pulsator);
            mImgAvatar = (CircleImageView) findViewById(R.id.img_profile);
            mImgAvatarSettings = (CircleImageView) findViewById(R.id.img_profile_setting);
            RelativeLayout mRlHere = (RelativeLayout) findViewById(R.id.rl_here);
            mTxtMessage = (TextView) findViewById(R.id.txt_message);
            mTxtSearchHere = (TextView) findViewById(R.id.txt_search_here);
            mSlidingPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            // The adapter receives the sliding panel so its pages can work with the panel
            // directly.
            mViewPagerAdapter = new HomeViewPagerAdapter(getSupportFragmentManager(),mSlidingPanelLayout);
            mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            // These template views are inflated with no parent. They are only rendered into marker
            // bitmaps and never added to the layout.
            mPublicView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.util_home_custom_public_marker, null);
            mImgPublicMarker = (ImageView) mPublicView.findViewById(R.id.profile_image);
            mTxtPublicMarker = (TextView) mPublicView.findViewById(R.id.txt_name);
            mInterestView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.util_home_custom_interest_marker, null);
            mImgInterestMarker = (ImageView) mInterestView.findViewById(R.id.profile_image);
            mTxtInterestMarker = (TextView) mInterestView.findViewById(R.id.txt_interest_name);
            mTxtStoreMarker = (TextView) mInterestView.findViewById(R.id.txt_store_name);
            // getDimension returns pixels as a float. The cast truncates it, for example 180.75
            // becomes 180 px.
            mPanelHeight = (int) getResources().getDimension(R.dimen.home_panel_height);
            mSlidingPanelLayout.setPanelHeight(mPanelHeight);
            mLocationRequest = new LocationRequest();
            // A fresh Location gives onCameraIdle a non-null reference point before the first
            // search. showMapMarker later overwrites its coordinates.
            mSearchedLocation = new Location("center");
            // Map setup continues asynchronously in onMapReady, which starts the permission and
            // location chain. mMap is null until then.
            mMapFragment.getMapAsync(this);
            // Pages within NUMB_OF_TABS of the current one stay created, so switching tabs does
            // not rebuild their fragments.
            mViewPager.setOffscreenPageLimit(HomeViewPagerAdapter.NUMB_OF_TABS);
            mViewPager.setAdapter(mViewPagerAdapter);
            mViewPager.setCurrentItem(0);
            mRlHere.setOnClickListener(this);
            mImgAvatarSettings.setOnClickListener(this);
            mImgDiscover.setOnClickListener(this);
            mFabMyLocation.setOnClickListener(this);
            mFabSearchAddress.setOnClickListener(this);
            mImgBack.setOnClickListener(this);
            mTxtSearchHere.setOnClickListener(this);
            mImgAvatar.setOnClickListener(this);
            mViewPager.addOnPageChangeListener(this);
            BottomSheetUtils.setupViewPager(mViewPager);
            // The toolbar starts hidden to match the collapsed panel. hideToolbar also sets the
            // collapsed status bar colour and enables panel touch.
            mRlToolbar.setVisibility(View.GONE);
            hideToolbar();
            // These one-time startup steps run only on the signed-in path. Each one either checks
            // a stored flag or starts background work.
            checkXIAOMIPhones();
            showGPSSnackBar();
            analytics();
            startServices();
            checkUserName();
            closeNotification();
            bottomSheetListener();
        }else{
            backToGetStarted();
            finish();
        }
    }

    private void backToGetStarted(){
        ToastHelper.show(this, getResources().getString(R.string.txt_continue));
        Intent logoutIntent = new Intent(this, GetStartedActivity.class);
        // NEW_TASK with CLEAR_TASK replaces the whole task, so back from GetStartedActivity cannot
        // return to this screen.
        logoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(logoutIntent);
    }

    private void analytics(){
        GoogleAnalyticsHelper.googleAnalyticsHelper(this, "HOME_ACTIVITY");
    }

    private void closeNotification() {
        NotificationHelper.clearNotification(this, NotifyService.HOME_NOTIFICATION_ID);
    }

    /**
     * A missing or empty stored username opens the username screen. Its "NAME" extra is "@", the
     * same for both cases.
     */
    private void checkUserName() {
        String username = SharedPreferenceHelper.getStringText(getApplicationContext(), "USERNAME");
        if (username == null) {
            Intent userIntent = new Intent(this, SettingsUserNameActivity.class);
            userIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            userIntent.putExtra("NAME", "@");
            startActivity(userIntent);
        }else if (username.length() == 0) {
            Intent userIntent = new Intent(this, SettingsUserNameActivity.class);
            userIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            userIntent.putExtra("NAME", "@");
            startActivity(userIntent);
        }
    }

    private void updateMessageTitle(){
        mTxtHeaderName.setText(getResources().getText(R.string.txt_home_header1));
        mImgDiscover.setVisibility(View.GONE);
    }

    private void updateUserActivityTitle(){
        mTxtHeaderName.setText(getResources().getText(R.string.txt_home_header2));
        mImgDiscover.setVisibility(View.GONE);
    }

    private void updateDealsTitle(){
        mTxtHeaderName.setText(getResources().getText(R.string.txt_home_header3));
        mImgDiscover.setVisibility(View.VISIBLE);
    }

    private void updateFragmentView(){
        // Refreshes only when page 2, the deals page, is current. That check is what makes the
        // DealsFragment cast in dealsUpdateFragmentView hold.
        if(mViewPager.getCurrentItem() == 2){
            dealsUpdateFragmentView();
        }
    }

    private void dealsUpdateFragmentView(){
        // instantiateItem is called with the current position, which is 2 on both paths that reach
        // here, so the result is cast to DealsFragment.
        DealsFragment fragment = (DealsFragment) mViewPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
        if(fragment != null) {
            fragment.fragmentBecameVisible();
        }
    }

    private void showToolbar(){
        updateFragmentView();
        // Touch is disabled so the expanded panel cannot be dragged shut while the pager scrolls.
        // onBackPressed and img_back enable touch again before collapsing.
        mSlidingPanelLayout.setTouchEnabled(false);
        mRlToolbar.setVisibility(View.VISIBLE);
        // The status bar colour can only be set on Lollipop and later, and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set first. The expanded panel uses the main
        // colour, and hideToolbar switches back to black.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_main_bg));
        }
    }

    private void hideToolbar(){
        updateFragmentView();
        mSlidingPanelLayout.setTouchEnabled(true);
        mRlToolbar.setVisibility(View.GONE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_black));
        }
    }

    private void showBottomLayout(){
        mSlidingPanelLayout.setPanelHeight(mPanelHeight);
    }

    /**
     * A panel height of 0 hides the panel while another screen is on top. showBottomLayout
     * restores mPanelHeight.
     */
    private void hideBottomLayout(){
        mSlidingPanelLayout.setPanelHeight(0);
    }

    private void registerReceiver() {
        // The verify and map-marker receivers listen on the in-process LocalBroadcastManager. The
        // network receiver is registered with the system because CONNECTIVITY_ACTION is a system
        // broadcast.
        if (mVerifyReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(GCMPushReceiverService.VERIFY_TOKEN_INTENT);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mVerifyReceiver = new VerifyReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(mVerifyReceiver, intentFilter);
        }
        if (mNetworkReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mNetworkReceiver = new NetworkReceiver();
            registerReceiver(mNetworkReceiver, intentFilter);
        }
        if (mMapMarkerReceiver == null) {
            // MapMarkerReceiver checks the same action string again before handling the intent.
            IntentFilter intentFilter = new IntentFilter("android.intent.action.mapintent");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mMapMarkerReceiver = new MapMarkerReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(mMapMarkerReceiver, intentFilter);
        }
    }

    /**
     * Each receiver must be removed through the same manager it was registered with, local or
     * system. Mixing them up would leave it registered.
     */
    private void unRegisterReceiver() {
        if (mVerifyReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mVerifyReceiver);
            mVerifyReceiver = null;
        }
        if (mNetworkReceiver != null) {
            unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
        if (mMapMarkerReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMapMarkerReceiver);
            mMapMarkerReceiver = null;
        }
    }

    public class VerifyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // String.matches reads the constant as a regular expression and not as a plain string.
            if (intent.getAction().matches(GCMPushReceiverService.VERIFY_TOKEN_INTENT)) {
                verifyLoginDialog();
            }
        }
    }

    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity has changed. If the network is back, the queued service actions are
            // sent again; otherwise the user sees the no-network snackbar.
            boolean checkNetwork = NetworkHelper.isNetworkConnected(HomeActivity.this);
            if (checkNetwork) {
                startFailureUpload();
            }else{
                showNetworkSnackBar();
            }
        }
    }

    /**
     * The dialog cannot be cancelled by back or by an outside touch. Its only button dismisses it
     * and logs out, so the user cannot get past this prompt.
     */
    private void verifyLoginDialog() {
        m_Dialog = new Dialog(this);
        m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_Dialog.setCanceledOnTouchOutside(false);
        m_Dialog.setCancelable(false);
        m_Dialog.setContentView(R.layout.util_verify_user_dialog);
        TextView txtVerify = (TextView)m_Dialog.findViewById(R.id.verify);
        txtVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_Dialog.dismiss();
                logout();
            }
        });
        if(m_Dialog != null){
            m_Dialog.show();
        }
    }

    /**
     * Same task-clearing flags as backToGetStarted, plus a logout action that GetStartedActivity
     * can check.
     */
    private void logout() {
        Intent logoutIntent = new Intent(this, GetStartedActivity.class);
        logoutIntent.setAction("android.intent.action.logoutintent");
        logoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(logoutIntent);
    }

    private void showAvatar() {
        String avatar = SharedPreferenceHelper.getStringText(getApplicationContext(), "AVATAR");
        String version = SharedPreferenceHelper.getStringText(getApplicationContext(), "VERSION");
        // The stored VERSION is the Picasso stable cache key, so a new VERSION loads the avatar
        // again, even from the same URL. With no stored avatar, both views show the default logo.
        if(avatar != null && !avatar.isEmpty()) {
            Picasso.with(this).load(avatar).stableKey(version).placeholder(R.drawable.ic_logo_profile_image).error(R.drawable.ic_logo_profile_image).into(mImgAvatar);
            Picasso.with(this).load(avatar).stableKey(version).error(R.drawable.ic_logo_profile_image).placeholder(R.drawable.ic_logo_profile_image).into(mImgAvatarSettings);
        }else{
            mImgAvatar.setImageResource(R.drawable.ic_logo_profile_image);
            mImgAvatarSettings.setImageResource(R.drawable.ic_logo_profile_image);
        }
        // The pulse animation starts on every onStart, whether the avatar was loaded or the
        // default was used.
        mPulsator.start();
    }

    private void contactPermission() {
        // On KitKat and later, the contact sync action is sent only if READ_CONTACTS is already
        // granted; this method never asks for it. On older versions it is always sent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                startService(new Intent(this, SettingsService.class).setAction("android.intent.action.settingssyncintent"));
            }
        }else{
            startService(new Intent(this, SettingsService.class).setAction("android.intent.action.settingssyncintent"));
        }
    }

    private void startServices() {
        // The version check carries the stored USERID. The other actions send no extras.
        startService(new Intent(this, SettingsService.class).setAction("android.intent.action.settingsversionintent").putExtra("USERID", SharedPreferenceHelper.getStringText(this, "USERID")));
        GeoSpark.autoIntegrate(this);
        startService(new Intent(this, SettingsService.class).setAction("android.intent.action.settingsintent"));
        // Sends the same actions that NetworkReceiver sends again each time the network comes
        // back.
        startFailureUpload();
        contactPermission();
    }

    private void startFailureUpload() {
        // Six HomeService actions and one SettingsService action are sent. What each one does is
        // decided inside those services.
        startService(new Intent(this, SettingsService.class).setAction("android.intent.action.settingsintent"));
        startService(new Intent(this, HomeService.class).setAction("android.intent.action.likehomeintent"));
        startService(new Intent(this, HomeService.class).setAction("android.intent.action.deletehomeintent"));
        startService(new Intent(this, HomeService.class).setAction("android.intent.action.reporthomeintent"));
        startService(new Intent(this, HomeService.class).setAction("android.intent.action.blockedhomeintent"));
        startService(new Intent(this, HomeService.class).setAction("android.intent.action.upvotehomeintent"));
        startService(new Intent(this, HomeService.class).setAction("android.intent.action.downvotehomeintent"));
    }

    private void checkXIAOMIPhones() {
        // The "XIOAMI" flag is spelled as stored. Once it is true, the dialog never shows again.
        boolean phones = SharedPreferenceHelper.getBoolean(this, "XIOAMI");
        if(!phones) {
            if(XIAOMIMANUFACTURER.equalsIgnoreCase(Build.MANUFACTURER)) {
                final Dialog mDialog = new Dialog(this);
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mDialog.setCanceledOnTouchOutside(true);
                mDialog.setCancelable(true);
                mDialog.setContentView(R.layout.util_xiaomi_dialog);
                mDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                // The flag is saved before the dialog is shown, so closing it in any way still
                // counts as shown.
                SharedPreferenceHelper.setBoolean(this, "XIOAMI", true);
                TextView mTxtContent = (TextView) mDialog.findViewById(R.id.txt_content);
                TextView mTxtSettings = (TextView) mDialog.findViewById(R.id.txt_settings);
                // Colours are passed to the HTML as the decimal form of the packed int from
                // getColor. The three strings are joined as black, main colour, black.
                String mainColor = String.valueOf(getResources().getColor(R.color.color_main_bg));
                String blackColor = String.valueOf(getResources().getColor(R.color.color_black));
                String content1 = getResources().getString(R.string.txt_home_xioami1);
                String content2 = getResources().getString(R.string.txt_home_xioami2);
                String content3 = getResources().getString(R.string.txt_home_xioami3);
                String notifyNames = "<font color=" + blackColor + ">" + content1 + "</font> <font color=" + mainColor + ">" + content2 + "</font> <font color=" + blackColor + ">" + content3 + "</font>";
                mTxtContent.setText(Html.fromHtml(notifyNames));
                mTxtSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        // The manufacturer is checked again before the component intent is built.
                        // That intent names another app's activity directly.
                        if (XIAOMIMANUFACTURER.equalsIgnoreCase(Build.MANUFACTURER)) {
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                            startActivity(intent);
                        }
                    }
                });
                mDialog.show();
            }
        }
    }

    private void locationPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // MY_PERMISSIONS_REQUEST_LOCATION is handled in onRequestPermissionsResult. Both
            // rationale branches make the same request.
            if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this,Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.MY_PERMISSIONS_REQUEST_LOCATION);
                } else {
                    ActivityCompat.requestPermissions(HomeActivity.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},Constants.MY_PERMISSIONS_REQUEST_LOCATION);
                }
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The map's own my-location layer stays off. Location comes through the fused
                // client built next.
                mMap.setMyLocationEnabled(false);
                buildGoogleApiClient();
            }
        }else{
            mMap.setMyLocationEnabled(false);
            buildGoogleApiClient();
        }
    }

    private void startMessageTimer() {
        // Only one message timer may run; the one it replaces is cancelled.
        if (mMessageTimer != null) {
            mMessageTimer.cancel();
        }
        mMessageTimer = new Timer();
        // The first run has no delay and it then repeats every 10,000 ms. The caption switches
        // back to the create-message prompt right after the camera settles and keeps being reset
        // while the timer runs.
        mMessageTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                messageTimerMethod();
            }
        }, 0, 10 * 1000);
    }

    private void messageTimerMethod() {
        // Timer tasks run on a background thread, and the TextView must be changed on the UI
        // thread.
        runOnUiThread(MessageTimer_Tick);
    }

    private Runnable MessageTimer_Tick = new Runnable() {
        @Override
        public void run() {
            leaveMessage();
        }
    };

    private void leaveMessage(){
        mTxtMessage.setText(getResources().getText(R.string.txt_home_create_message));
    }

    /**
     * onCameraMoveStarted uses this caption while the map moves. The message timer replaces it
     * once the camera is idle.
     */
    private void youAreHere(){
        mTxtMessage.setText(getResources().getText(R.string.txt_home_here));
    }

    /**
     * With no network the request is skipped and "search here" stays visible so the user can
     * retry. With null coordinates nothing happens.
     */
    private void searchHere(){
        boolean checkNetwork = NetworkHelper.isNetworkConnected(HomeActivity.this);
        if (checkNetwork) {
            if(mLatitude != null && mLongitude != null) {
                new MapMarkerAsyncTask(mLatitude,mLongitude).execute();
            }
        }else{
            ToastHelper.show(this,getResources().getString(R.string.txt_error));
            mTxtSearchHere.setVisibility(View.VISIBLE);
        }
    }

    protected synchronized void buildGoogleApiClient() {
        // Camera and marker listeners are attached only here, so the map reacts to moves and taps
        // only after fine location has been granted.
        mMap.setOnCameraMoveStartedListener(this);
        mMap.setOnCameraIdleListener(this);
        mMap.setOnMarkerClickListener(this);
        // A client built before is disconnected, so it drops its callbacks and location updates.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        // The client uses only the location services API and connection callbacks. onConnected
        // continues the chain once connect() completes asynchronously.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setIndoorEnabled(true);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.setMinZoomPreference(12.0f);
        mMap.setMaxZoomPreference(20.0f);
        locationPermission();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The shared request is set up before locationRequester builds its settings check from the
        // same field, so the check covers high accuracy.
        mLocationRequest.setInterval(GeofenceConstants.INTERVAL);
        mLocationRequest.setFastestInterval(GeofenceConstants.FASTINTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Updates are delivered to onLocationChanged, which takes one fix and then removes the
        // updates.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest,this);
        }
        locationRequester();
    }

    private void getCurrentLocation(){
        // Without location permission no client was built, so there is nothing to locate with.
        if (mGoogleApiClient == null) {
            return;
        }
        // connect() is asynchronous. After a rebuild the client is usually not connected yet, so
        // onConnected makes the request.
        if (!mGoogleApiClient.isConnected()) {
            buildGoogleApiClient();
        }
        // The settings check runs every time the my-location button is tapped, so the resolution
        // dialog can appear again if location is still off.
        locationRequester();
        if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                // A local request with the same settings hides the field here. The field keeps the
                // values that onConnected gave it.
                LocationRequest mLocationRequest = new LocationRequest();
                mLocationRequest.setInterval(GeofenceConstants.INTERVAL);
                mLocationRequest.setFastestInterval(GeofenceConstants.FASTINTERVAL);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest,this);
                }
            }
        }
    }

    private void locationRequester(){
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(this);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case Constants.MY_PERMISSIONS_REQUEST_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A client is built only if none exists yet, so granting again does not
                    // replace a working client.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && mGoogleApiClient == null) {
                        mMap.setMyLocationEnabled(false);
                        buildGoogleApiClient();
                    }
                }
                break;
        }
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            // Only RESOLUTION_REQUIRED is handled. The system dialog is launched with request code
            // REQUEST_CHECK_SETTINGS, and every other status is ignored.
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    // The status opens the system dialog that asks the user to turn location
                    // settings on. A SendIntentException is only printed.
                    status.startResolutionForResult(HomeActivity.this, Constants.REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes are ignored while the client is disconnected. Otherwise the removeLocationUpdates
        // call just below would need a connected client.
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()){
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), GeofenceConstants.ZOOMLEVEL), GeofenceConstants.CAMERA, null);
            // Removing updates right away turns the request into a single fix. The my-location
            // button asks for another one.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mLatitude = String.valueOf(location.getLatitude());
            mLongitude = String.valueOf(location.getLongitude());
            // A new fix always fetches markers for that point, which also resets mSearchedLocation
            // on success.
            searchHere();
        }
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        youAreHere();
        // The idle listener is attached again here because onActivityResult removes it before
        // moving the camera to a searched address.
        mMap.setOnCameraIdleListener(this);
    }

    @Override
    public void onCameraIdle() {
        // The camera target becomes the coordinates that the composer and "search here" use.
        mLatitude = String.valueOf(mMap.getCameraPosition().target.latitude);
        mLongitude = String.valueOf(mMap.getCameraPosition().target.longitude);
        if(mSearchedLocation != null) {
            // distanceTo returns metres, so dividing by 1000 gives kilometres. For example, 2,400
            // m gives 2.4, which is over 2, so "search here" appears; 1,900 m gives 1.9 and hides
            // it.
            mKilometer =  mSearchedLocation.distanceTo(getLocation(mLatitude, mLongitude)) / 1000;
            if (mKilometer > 2) {
                mTxtSearchHere.setVisibility(View.VISIBLE);
            } else {
                mTxtSearchHere.setVisibility(View.GONE);
            }
        }
        // The message timer restarts on every idle, cancelling the previous one inside
        // startMessageTimer.
        startMessageTimer();
    }

    @Override
    public boolean onMarkerClick(final Marker onClickMarker) {
        openMarkerIntent(onClickMarker);
        // Returning false lets the map also run its default marker click behaviour after the new
        // screen is started.
        return false;
    }

    /**
     * The text is reset from "Loading..." and the button is hidden. It appears again only on
     * failure, or later when onCameraIdle finds the camera more than 2 km away.
     */
    private void showMapMarker(String responseString,String lat,String lng){
        mTxtSearchHere.setText(getResources().getString(R.string.txt_discover_search_here));
        mTxtSearchHere.setVisibility(View.GONE);
        boolean result = JSONHelper.convertJSONToBoolean(responseString);
        if(result){
            // The searched point becomes the centre for the 2 km check. lat and lng are the values
            // the task captured, not the current camera target.
            mSearchedLocation.setLatitude(Double.valueOf(lat));
            mSearchedLocation.setLongitude(Double.valueOf(lng));
            DealsFragment.refreshDeals = true;
            mMarkerGroupList.clear();
            mMarkerIndexList.clear();
            // The list is replaced with a newly parsed one, and the cleared index map makes every
            // group start again at its first marker.
            mMarkerGroupList = MapMarker.jsonToMarkerList(responseString);
            // The timer's first tick is 500 ms later, so the new markers appear almost at once.
            startMarkerTimer();
        }else{
            mTxtSearchHere.setVisibility(View.VISIBLE);
        }
    }

    private void updateMapMarkerFromNotification(String responseString){
        mTxtSearchHere.setText(getResources().getString(R.string.txt_discover_search_here));
        mTxtSearchHere.setVisibility(View.GONE);
        boolean result = JSONHelper.convertJSONToBoolean(responseString);
        if(result){
            List<MapMarker> mMarkerNotifiyList = MapMarker.jsonToMarkerList(responseString);
            // An empty broadcast list keeps the current markers. Unlike a search, this path leaves
            // mSearchedLocation as it was.
            if(mMarkerNotifiyList.size() > 0) {
                stopMarkerTimer();
                mMarkerGroupList.clear();
                mMarkerIndexList.clear();
                // The existing list object is refilled and not replaced. The timer is stopped
                // first, which also clears the map.
                mMarkerGroupList.addAll(mMarkerNotifiyList);
                startMarkerTimer();
            }
        }else{
            mTxtSearchHere.setVisibility(View.VISIBLE);
        }
    }

    private void startMarkerTimer() {
        // Only one marker timer may run; a replaced timer would otherwise never be cancelled.
        if(mMarkerTimer != null) {
            mMarkerTimer.cancel();
        }
        mMarkerTimer = new Timer();
        // The first tick comes after 500 ms and the next ones every 15,000 ms. Each tick shows the
        // next marker of every group.
        mMarkerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerMethod();
            }
        }, 500, 15 * 1000);
    }

    private void TimerMethod() {
        // runOnUiThread is needed because Timer tasks do not run on the UI thread.
        runOnUiThread(Timer_Tick);
    }

    // Each tick redraws the map with one marker per group, advancing through every group's markers in turn.
    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            try {
               // The helper thread only posts the drawing work back to the UI thread, so every map
               // and index update below happens on the UI thread.
               Thread mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The map is cleared before drawing, so only the markers chosen on
                                // this tick remain. Public markers appear later, when their avatar
                                // download finishes.
                                mMap.clear();
                                int count = mMarkerGroupList.size();
                                if(count > 0){
                                    for(int i = 0; i < count; i++){
                                        // The index map is filled on the first tick after it was
                                        // cleared: with 3 groups it holds 0, 1 and 2 after i=0, 1
                                        // and 2, so each group starts at cursor 0.
                                        if(mMarkerIndexList.size() < mMarkerGroupList.size()){
                                            mMarkerIndexList.put(String.valueOf(i), 0);
                                        }
                                        MapMarker m = mMarkerGroupList.get(i);
                                        List<MapMarker> groupMarkerList = m.getMapMarkerList();
                                        int lengthOfGroupMarker = groupMarkerList.size();
                                        if(lengthOfGroupMarker  > 0){
                                            for(int j = 0; j < lengthOfGroupMarker; j++){
                                                // Only the marker at the group's cursor is drawn,
                                                // and the cursor moves forward. Example: a group of
                                                // 3 shows markers 0, 1 and 2 on successive ticks,
                                                // and then the cursor wraps to 0.
                                                int cursor = mMarkerIndexList.get(String.valueOf(i));
                                                if(j == cursor){
                                                    mMarkerIndexList.put(String.valueOf(i), cursor +1);
                                                    MapMarker mg = groupMarkerList.get(j);
                                                    // A marker with a post ID is drawn as a public
                                                    // avatar marker even if it also has a store ID. A
                                                    // marker with neither is skipped, but its turn is
                                                    // still used up.
                                                    if(mg.getmPostID() != null) {
                                                        downloadPublicMarker(mg);
                                                    }else if(mg.getmStoreID() != null) {
                                                        downloadInterestMarker(mg);
                                                    }
                                                    // When the cursor reaches the group size it goes
                                                    // back to 0. A group of 1 therefore shows its single
                                                    // marker on every tick.
                                                    int nextCursor = mMarkerIndexList.get(String.valueOf(i));
                                                    if(nextCursor == groupMarkerList.size()){
                                                        mMarkerIndexList.put(String.valueOf(i), 0);
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
                mThread.start();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    private void stopMarkerTimer() {
        // Clearing the map here takes off the markers drawn by the last tick, so nothing stays on
        // the map while the rotation is stopped.
        if(mMarkerTimer != null) {
            mMarkerTimer.cancel();
        }
        if(mMap != null){
            mMap.clear();
        }
    }

    private void openMarkerIntent(final Marker onClickMarker){
        // The tag is the MapMarker set when the marker was created. Unlike drawing, clicks check
        // the store ID before the post ID.
        if( onClickMarker.getTag() != null ) {
            final MapMarker m = (MapMarker) onClickMarker.getTag();
            if (m != null && m.getmStoreID() != null) {
                Intent i = new Intent(this, StoreActivity.class).putExtra("STOREID", m.getmStoreID());
                startActivity(i);
            }else if(m != null && m.getmPostID() != null){
                Intent i = new Intent(this, HomePublicActivity.class).setAction("android.intent.action.notification.view").putExtra("POSTID", m.getmPostID());
                startActivity(i);
            }
        }

    }

    private void downloadPublicMarker(final MapMarker map){
        try {
            // Glide loads the avatar as a 60x60 bitmap and calls one of the two callbacks
            // asynchronously. The marker is added only then, so it can appear some time after the
            // tick cleared the map.
            Glide.with(this)
                    .load(map.getmAvatar())
                    .asBitmap()
                    .priority(Priority.HIGH)
                    .fitCenter()
                    .dontAnimate()
                    .placeholder(R.drawable.ic_logo_profile_image)
                    .error(R.drawable.ic_logo_profile_image)
                    .into(new SimpleTarget<Bitmap>(60, 60) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            createPublicMarker(resource,0, map);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            createPublicMarker(null,R.drawable.ic_logo_profile_image, map);
                        }
                    });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void downloadInterestMarker(final MapMarker map){
        // Only six interest types have an icon. Any other value draws no marker for that turn.
        String interestName =  map.getmInterestType();
        if(interestName.equals("Business")){
            createDrawableMarker(map,R.drawable.ic_discover_buiness);
        }else if(interestName.equals("Clothing")){
            createDrawableMarker(map,R.drawable.ic_discover_clothing);
        }else  if(interestName.equals("Food & Drinks")){
            createDrawableMarker(map,R.drawable.ic_discover_food);
        }else  if(interestName.equals("Home & Accommodation")){
            createDrawableMarker(map,R.drawable.ic_discover_home);
        }else  if(interestName.equals("Spas & Salons")){
            createDrawableMarker(map,R.drawable.ic_discover_spa);
        }else  if(interestName.equals("Health & Wellness")){
            createDrawableMarker(map,R.drawable.ic_logo_discover_store);
        }
    }

    private void createPublicMarker(Bitmap mProfileBitmap,int res,MapMarker map) {
        try {
            Bitmap bitmap = null;
            // The coordinate strings must parse as doubles. Otherwise the catch below skips this
            // marker.
            LatLng latlng = new LatLng( Double.valueOf(map.getmLat()), Double.valueOf(map.getmLng()));
            mTxtPublicMarker.setText(map.getmUpVoteCount() + " UpVotes");
            // The downloaded bitmap is used first and the resource second, compressed to 60x60 to
            // match the downloaded size.
            if (mProfileBitmap != null) {
                bitmap = ImageHelper.getMarkerBitmapFromView(mImgPublicMarker, mPublicView, mProfileBitmap);
            }else if (res != 0){
                bitmap = ImageHelper.getMarkerBitmapFromView(mImgPublicMarker, mPublicView, ImageHelper.compressFromResource(getResources(),res,60,60));
            }
            // The MapMarker is stored as the tag so that onMarkerClick can open its post or store.
            Marker marker = mMap.addMarker(new MarkerOptions().position(latlng).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
            marker.setTag(map);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void createDrawableMarker(MapMarker map,int res) {
        LatLng latlng = new LatLng( Double.valueOf(map.getmLat()), Double.valueOf(map.getmLng()));
        // The shared interest view takes this marker's name, and its brand when there is one,
        // before it is rendered.
        mTxtInterestMarker.setText(map.getmName());
        if(map.getmBrandInterest() != null) {
            mTxtStoreMarker.setText(map.getmBrandInterest());
        }
        // Icons are compressed to 120x120, twice the size of public avatars.
        Bitmap bitmap = ImageHelper.getMarkerBitmapFromView(mImgInterestMarker, mInterestView,ImageHelper.compressFromResource(getResources(),res,120,120));
        Marker marker = mMap.addMarker(new MarkerOptions().position(latlng).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
        marker.setTag(map);
    }

    /**
     * Builds the Location that onCameraIdle passes to distanceTo. Both strings must parse as
     * doubles.
     */
    private Location getLocation(String mLatitude,String mLongitude){
        Location location = new Location("center");
        location.setLatitude(Double.valueOf(mLatitude));
        location.setLongitude(Double.valueOf(mLongitude));
        return location;
    }

    private void searchLocationAddress() {
        // Request code 0 does not match VISIBLE_PANEL, so the result is handled by the
        // SEARCHRESULTCODE branch of onActivityResult.
        startActivityForResult(new Intent(this, SearchAddressActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION), 0);
    }

    private void moveMapCameraToSearchLocation(LatLngBounds mBound){
        if(mBound != null) {
            // The bounds fit the view with 17 px of padding. With null bounds the camera does not
            // move.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mBound, 17));
        }
    }

    private class MapMarkerAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * The coordinates are captured when the task is created, so camera moves during the
         * request do not change the query or the point that showMapMarker saves.
         */
        private String lat,lng;
        private MapMarkerAsyncTask(String lat,String lng){
            this.lat = lat;
            this.lng = lng;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This placeholder caption stays until showMapMarker resets the text when the request
            // finishes.
            mTxtSearchHere.setText("Loading...");
        }

        @Override
        protected String doInBackground(final String... p) {
            String s = null;
            try {
                List<NameValuePair> nvps = new ArrayList<>();
                // The request sends the stored DIGITSID, which onCreate required before setting up
                // this screen, together with the captured coordinates.
                nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(HomeActivity.this.getApplicationContext(), "DIGITSID")));
                nvps.add(new BasicNameValuePair("lat", lat));
                nvps.add(new BasicNameValuePair("lng", lng));
                // Any exception is swallowed and the task returns null. showMapMarker then
                // receives that null as its response.
                s = HTTPClientHelper.getNamePairResponse(Constants.HOME_MAP_LINK, nvps);
            } catch (Exception e) {
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, so showMapMarker can change the views and the
            // marker timer.
            showMapMarker(result,lat,lng);

        }
    }

    public class MapMarkerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.mapintent")) {
                String data = intent.getStringExtra("JSON");
                if(data != null) {
                    // Broadcasts without a "JSON" extra are ignored. Otherwise the markers are
                    // replaced without a new search.
                    updateMapMarkerFromNotification(data);
                }
            }
        }
    }

    private void showNetworkSnackBar(){
        // The snackbar is anchored to the main button mFab and disappears after the long duration.
        Snackbar snackbar = Snackbar.make(mFab, getResources().getString(R.string.txt_home_network), Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    private void showGPSSnackBar(){
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked. With it off, the snackbar offers an action that runs
        // the permission and location chain again.
        boolean locationEnable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ;
        if(!locationEnable) {
            Snackbar snackbar = Snackbar.make(mFab, getResources().getString(R.string.txt_home_gps), Snackbar.LENGTH_LONG)
                    .setAction(getResources().getString(R.string.txt_home_enable), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // If permission is granted, this builds a new client, whose settings
                            // check can show the system dialog to turn location on.
                            locationPermission();
                        }
                    });
            snackbar.show();
        }
    }

}
