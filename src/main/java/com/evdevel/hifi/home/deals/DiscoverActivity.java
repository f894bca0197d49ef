/*
 * Shows nearby stores on a map, with a tab strip of interests and a swipeable pager of store
 * cards. Once the map is ready, it asks for fine location, builds a location client, checks
 * location settings and takes one location fix. It then posts that centre and the visible map
 * width to a server. A successful reply replaces the interest and store tables in
 * DiscoverStoreDAO, and the tabs, pages and markers are rebuilt from that local copy; offline, the
 * same rebuild runs from whatever the DAO already holds. A store's index in mStoreList is also its
 * pager page and its marker tag, which keeps page swipes, marker taps and tab changes in step.
 */
package com.evdevel.hifi.home.deals;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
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
import com.google.android.gms.maps.model.VisibleRegion;
import com.evdevel.hifi.R;
import com.evdevel.hifi.home.deals.adapter.ViewPagerDiscoverAdapter;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.DiscoversInterests;
import com.evdevel.hifi.model.GeofenceConstants;
import com.evdevel.hifi.persistence.DiscoverStoreDAO;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.util.GoogleAnalyticsHelper;
import com.evdevel.hifi.util.HTTPClientHelper;
import com.evdevel.hifi.util.ImageHelper;
import com.evdevel.hifi.util.JSONHelper;
import com.evdevel.hifi.util.NetworkHelper;
import com.evdevel.hifi.util.ToastHelper;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity registers itself as every map, location-client, settings, click, tab and pager
 * callback, so all of these callbacks arrive on this one instance and share its fields.
 */
public class DiscoverActivity extends FragmentActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener,
        ResultCallback<LocationSettingsResult>, LocationListener, View.OnClickListener,
        TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener {

    private TextView mTxt_SearchHere;
    private GoogleMap mMap;
    private GoogleApiClient mGoogleApiClient;
    private MapFragment mMapFragment;
    private LocationRequest mLocationRequest;
    private ImageView mMarkerImageView, mSelectedImageView;
    private View mCustomMarkerView, mSelectedMarkerView;
    /**
     * Kept as strings, these hold either the last camera target or the last location fix. They
     * stay null until the first camera idle or fix, and searchCategoryHere does nothing while
     * either is null.
     */
    public String mLatitude = null;
    public String mLongitude = null;
    private ProgressBar mProgressBar;
    /**
     * Holds the interests behind the tabs. After createCategoryAll runs, element 0 is the added
     * "All" entry, so a tab's position is its index here.
     */
    private List<DiscoversInterests> mDiscoversInterestsList = new ArrayList<>();
    /**
     * Holds the stores of the current tab. A store's index here equals its pager page and the tag
     * on its map marker, which onPageSelected and onMarkerClick both rely on.
     */
    private List<DiscoversInterests> mStoreList = new ArrayList<>();
    private TabLayout mTabLayoutCategory;
    private ViewPager mViewPager;
    private ViewPagerDiscoverAdapter mAdapter;
    /**
     * Holds the centre of the last search the server answered successfully. It is updated only in
     * convertJsonToList, and onCameraIdle measures how far the camera has drifted from it.
     */
    private Location mSearchedLocation;
    private DiscoverStoreDAO mDiscoverStoreDAO;
    private LinearLayout mEnrollLinear;
    /**
     * Holds the highlighted copy of the current store's marker, keyed by interest ID. It is
     * emptied before each new highlight is added, so it holds at most one marker afterwards.
     */
    private HashMap<String, Marker> mSelectedMarkerList = new HashMap<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the Calligraphy library so that views inflated by this
        // activity get its configured fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map fragment is sent the activity's resume, pause and low-memory calls.
        if(mMapFragment  != null){
            mMapFragment.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mMapFragment  != null){
            mMapFragment.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A client exists only once location permission has been granted, so without permission
        // there is nothing to disconnect. Nothing reconnects it on start; getCurrentLocation
        // builds a new client if it finds this one disconnected.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mMapFragment  != null){
            mMapFragment.onLowMemory();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tab position travels as a string because the task's parameter type is String, and
        // doInBackground parses it back into an index.
        new StoreAsyncTask().execute(String.valueOf(tab.getPosition()));
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        // The worker thread only posts the Runnable back to the UI thread, so the lookup and
        // camera move run on the UI thread. Because addStorePage adds one page per store in list
        // order, position indexes the matching store.
        new Thread(new Runnable() {
            public void run() {
                runOnUiThread (new Thread(new Runnable() {
                    public void run() {
                        DiscoversInterests item = mStoreList.get(position);
                        if(item != null){
                            moveCameraToCustomMarker(item, item.getmLat(), item.getmLng());
                        }
                    }
                }));
            }
        }).start ();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        // Handles clicks from the four views that onCreate registers with this listener.
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.mylocation:
                getCurrentLocation();
                break;
            case R.id.discover_txt_search_here:
                // The button is hidden before the search starts. It comes back only if
                // onCameraIdle or a failed or empty reply shows it again.
                hideSearchCategory();
                searchCategoryHere();
                break;
            case R.id.discover_txt_enroll:
                enrollBusiness();
                break;
        }
    }

    /**
     * Reloads the stores for one tab from the local DAO, off the UI thread. param[0] is the tab
     * position as a string. A name equal to "All" loads every store; any other name is first
     * mapped to its interest ID. mStoreList is replaced on the UI thread, together with the pages.
     */
    private class StoreAsyncTask extends AsyncTask<String, Void, List<DiscoversInterests>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<DiscoversInterests> doInBackground(String... param) {
            if(mDiscoversInterestsList.size() >= 0){
                // The tab position is used directly as an index into mDiscoversInterestsList,
                // which works because the "All" entry sits at index 0 in both.
                DiscoversInterests info = mDiscoversInterestsList.get(Integer.valueOf(param[0]));
                if(info.getmName() != null){
                    if(info.getmName().equals("All")){
                        return mDiscoverStoreDAO.getStore();
                    }else{
                        return mDiscoverStoreDAO.getStoreDetails(mDiscoverStoreDAO
                                .getInterestID(info.getmName()));
                    }
                }
            }
            // A null result is returned when the interest has no name. onPostExecute then keeps
            // the previous mStoreList.
            return null;
        }

        @Override
        protected void onPostExecute(List<DiscoversInterests> stores) {
            super.onPostExecute(stores);
            mProgressBar.setVisibility(View.GONE);
            if (stores != null) {
                mStoreList = stores;
            }
            // When stores is null, the previous mStoreList is redrawn, so the pager and markers
            // are rebuilt from the old list.
            createStore(mStoreList);
        }
    }

    private void analytics(){
        GoogleAnalyticsHelper.googleAnalyticsHelper(this,"DISCOVER_ACTIVITY");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b_home_item_deals_discover_activity);

        analytics();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_main_bg));
        }

        ImageView imgBack = (ImageView) findViewById(R.id.img_back);
        FloatingActionButton mMyLocation = (FloatingActionButton) findViewById(R.id.mylocation);
        TextView enrollTxt = (TextView) findViewById(R.id.discover_txt_enroll);
        // Both marker layouts are inflated once, without a parent, and reused as templates. Every
        // marker icon is drawn through one of these two views.
        mCustomMarkerView = (LayoutInflater.from(this)).inflate(R.layout.util_custom_marker, null);
        mMarkerImageView = (ImageView) mCustomMarkerView.findViewById(R.id.profile_image);
        mSelectedMarkerView = (LayoutInflater.from(this)).inflate(R.layout.util_selected_custom_marker, null);
        mSelectedImageView = (ImageView) mSelectedMarkerView.findViewById(R.id.profile_image);
        mTxt_SearchHere = (TextView) findViewById(R.id.discover_txt_search_here);
        mProgressBar = (ProgressBar) findViewById(R.id.discover_progressBar);
        mTabLayoutCategory = (TabLayout) findViewById(R.id.discover_tabLayout);
        mViewPager = (ViewPager) findViewById(R.id.discover_viewpager);
        mEnrollLinear = (LinearLayout) findViewById(R.id.discover_linear_enroll);
        // The pager's adapter uses the support fragment manager, while the map fragment below is
        // found through the platform fragment manager.
        mAdapter = new ViewPagerDiscoverAdapter(getSupportFragmentManager());
        // The map fragment is looked up through the platform fragment manager.
        mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.discover_map);
        mLocationRequest = new LocationRequest();
        mSearchedLocation = new Location("center");
        mDiscoverStoreDAO = new DiscoverStoreDAO(this);

        // With clipping off and 40 px of side padding, the edges of the neighbouring cards stay
        // visible; setPageMargin adds a 20 px gap between pages.
        mViewPager.setClipToPadding(false);
        mViewPager.setPadding(40, 0, 40, 0);
        mViewPager.setPageMargin(20);
        imgBack.setOnClickListener(this);
        mMyLocation.setOnClickListener(this);
        enrollTxt.setOnClickListener(this);
        mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);
        mViewPager.setAdapter(mAdapter);
        // The map loads asynchronously and calls onMapReady when done. Everything that
        // dereferences mMap depends on that callback having run first.
        mMapFragment.getMapAsync(this);
        mTxt_SearchHere.setOnClickListener(this);
        mTabLayoutCategory.addOnTabSelectedListener(this);
        mViewPager.addOnPageChangeListener(this);
    }

    /**
     * Request code MY_PERMISSIONS_REQUEST_LOCATION must match the case in
     * onRequestPermissionsResult. When permission is already held, the client is built at once.
     */
    private void locationPermission(){
            // Below KITKAT no permission check is made, and the client is built straight away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (ContextCompat
                        .checkSelfPermission(this,
                                Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Both branches make the same request, so no rationale UI is ever shown before
                    // it.
                    if (ActivityCompat
                            .shouldShowRequestPermissionRationale(this, Manifest.permission
                                    .ACCESS_FINE_LOCATION)) {
                        ActivityCompat
                                .requestPermissions(this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}
                                        , Constants.MY_PERMISSIONS_REQUEST_LOCATION);
                    } else {
                        ActivityCompat
                                .requestPermissions(this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        Constants.MY_PERMISSIONS_REQUEST_LOCATION);
                    }
                } else if (ContextCompat.checkSelfPermission
                        (this,
                                Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    // The map's own my-location layer stays off; the user's position is shown only
                    // by moving the camera.
                    mMap.setMyLocationEnabled(false);
                    buildGoogleApiClient();
                }
            }else{
                mMap.setMyLocationEnabled(false);
                buildGoogleApiClient();
            }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the location request code is handled. On a grant, a client is built only if none
        // exists yet, so a repeated grant does not create a second client. On a denial nothing
        // happens, and getCurrentLocation then returns early because mGoogleApiClient stays null.
        switch (requestCode) {
            case Constants.MY_PERMISSIONS_REQUEST_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED && mGoogleApiClient == null) {
                            mMap.setMyLocationEnabled(false);
                            buildGoogleApiClient();
                    }
                }
            }
        }
    }

    /**
     * The camera-idle and marker-click listeners are registered only here, so they stay inactive
     * until location permission is granted. Needs mMap to be set. Every call replaces
     * mGoogleApiClient with a new client, and disconnects the one it replaces.
     */
    protected synchronized void buildGoogleApiClient() {
        mMap.setOnCameraIdleListener(this);
        mMap.setOnMarkerClickListener(this);
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // connect() returns at once; onConnected is called when the client is ready, and that is
        // where location updates begin.
        mGoogleApiClient.connect();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // mMap is assigned only here. clearCategory, createStore and the marker helpers all
        // dereference it, so none of them may run before this callback.
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // The map's built-in location button is hidden; the floating button wired in onCreate
        // takes its place through getCurrentLocation.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.setIndoorEnabled(true);
        mMap.getUiSettings().setIndoorLevelPickerEnabled(true);

        // The permission flow starts only after the map exists, because its grant path calls
        // mMap.setMyLocationEnabled.
        locationPermission();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle bundle) {
            // A fresh high-accuracy request replaces the field on each connect, and
            // locationRequester reads the field, so it must be set before that call.
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(GeofenceConstants.INTERVAL);
            mLocationRequest.setFastestInterval(GeofenceConstants.FASTINTERVAL);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // Updates are delivered to onLocationChanged. That method removes them again after
                // the first fix.
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                        mLocationRequest, this);
            }
            // The settings check runs even without permission. If location is switched off,
            // onResult offers the system dialog.
            locationRequester();
    }

    private void getCurrentLocation(){
        hideStoreEnroll();
        // Without location permission no client was built, so there is nothing to locate with.
        if(mGoogleApiClient == null){
            return;
        }
        // A disconnected client, for example after onStop, is replaced by a new one that is still
        // connecting. Its isConnected() is then false, so the request block below is skipped, and
        // updates start from onConnected instead.
        if(!mGoogleApiClient.isConnected()){
            buildGoogleApiClient();
        }
        locationRequester();
            if (ContextCompat
                    .checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                if(mGoogleApiClient != null) {
                    if (mGoogleApiClient.isConnected()) {
                        // This local request shadows the field but uses the same interval, fastest
                        // interval and priority as onConnected.
                        LocationRequest mLocationRequest = new LocationRequest();
                        mLocationRequest.setInterval(GeofenceConstants.INTERVAL);
                        mLocationRequest.setFastestInterval(GeofenceConstants.FASTINTERVAL);
                        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                            LocationServices.FusedLocationApi.requestLocationUpdates
                                    (mGoogleApiClient, mLocationRequest, this);
                        }
                    }
                }
    }
    }

    private void locationRequester(){
        // The check is built from the mLocationRequest field; setAlwaysShow(true) marks location
        // as required for the dialog.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,
                        builder.build());
        // The outcome of the settings check comes back asynchronously to onResult on this
        // activity.
        result.setResultCallback(this);
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        // Only RESOLUTION_REQUIRED is acted on; any other status code, success included, falls
        // through with no action.
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    // Opens the system dialog to enable location, with REQUEST_CHECK_SETTINGS as the
                    // request code.
                    status.startResolutionForResult(this, Constants.REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    // If the dialog cannot be launched, the failure is only logged and no location
                    // prompt appears.
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if(mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                // The camera animates to the fix at the discover zoom level, using the duration
                // constant and no completion callback.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom
                        (new LatLng(location.getLatitude(), location.getLongitude()), GeofenceConstants.DISCOVER_MAP_ZOOMLEVEL), GeofenceConstants.DISCOVER_MAP_CAMERA, null);
                // Updates are removed after the first fix, so later fixes never pull the camera
                // back while the user pans; each tap on the location button starts one new fix.
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                // The fix becomes the search centre, and searchCategoryHere then asks the server
                // for stores around it.
                mLatitude = String.valueOf(location.getLatitude());
                mLongitude = String.valueOf(location.getLongitude());
                searchCategoryHere();
            }
        }
    }

    @Override
    public void onCameraIdle() {
        // The camera target becomes the next search centre, so "search here" searches wherever the
        // user has panned to.
        mLatitude = String.valueOf(mMap.getCameraPosition().target.latitude);
        mLongitude = String.valueOf(mMap.getCameraPosition().target.longitude);
        if(mSearchedLocation != null) {
            // The button appears when the centre is more than 1000 m from the last searched point,
            // or when zoom drops below 12. For example, a pan of 1.5 km gives 1500 > 1000 and the
            // button shows; a 300 m pan at zoom 14 keeps it hidden.
            if (mSearchedLocation.distanceTo(getLocation(mLatitude, mLongitude)) > 1000 || mMap.getCameraPosition().zoom < 12) {
               showSearchCategory();
            } else {
                hideSearchCategory();
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only markers made by createDrawableMarker carry a tag, which is the store index.
        // Highlighted markers have none, so tapping them does not move the pager.
        if(marker.getTag() != null) {
            final int markerPosition = (int) marker.getTag();
            moveViewPagerToMarkerPosition(markerPosition);
        }
        // Returning false keeps the map's default behaviour of centring on the marker and opening
        // its info window.
        return false;
    }

    private void moveViewPagerToMarkerPosition(final int position){
        new Thread(new Runnable() {
            public void run() {
                runOnUiThread (new Thread(new Runnable() {
                    public void run() {
                        // When the page actually changes, this triggers onPageSelected, which
                        // highlights that store and zooms the camera to it.
                        mViewPager.setCurrentItem(position);
                    }
                }));
            }
        }).start ();
    }

    private void moveCameraToCustomMarker(DiscoversInterests value, String latitude, String longitude){
        // The highlight is drawn before the camera moves. The latitude and longitude strings are
        // parsed with Double.valueOf, which throws on a null or malformed value.
        showSelectedMarker(value);
        LatLng latLng = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,GeofenceConstants.DISCOVER_MAP_ZOOMLEVEL_STORE), GeofenceConstants.DISCOVER_MAP_CAMERA, null);
    }

    private Location getLocation(String latitude, String longitude){
        // Builds a Location from the two strings so that distanceTo can be used in onCameraIdle.
        Location location = new Location("center");
        location.setLatitude(Double.valueOf(latitude));
        location.setLongitude(Double.valueOf(longitude));
        return location;
    }

    // Width of the visible map in kilometres, capped at 15
    private double getMapRadius(){
        Location lower = getMapLeftLocation();
        Location upper = getMapRightLocation();

        // The distance runs between the two bottom corners of the visible region, in metres, and
        // is divided by 1000. For example, a 22.4 km wide view gives a radius of 15, while a 6.3
        // km view gives 6.3.
        double kilometres = lower.distanceTo(upper) / 1000;
        double radius;

        if(kilometres < 15) {
            radius = kilometres;
        }else {
            radius = 15;
        }
        return radius;
    }

    private Location getMapLeftLocation(){
        // nearLeft and nearRight are the bottom-left and bottom-right corners of the visible map.
        VisibleRegion vr = mMap.getProjection().getVisibleRegion();
        Location loc = new Location("left");
        loc.setLatitude(vr.nearLeft.latitude);
        loc.setLongitude(vr.nearLeft.longitude);
        return loc;
    }

    private Location getMapRightLocation(){
        VisibleRegion vr = mMap.getProjection().getVisibleRegion();
        Location loc = new Location("right");
        loc.setLatitude(vr.nearRight.latitude);
        loc.setLongitude(vr.nearRight.longitude);
        return loc;
    }

    /**
     * Posts one store search to the server and hands the raw reply to convertJsonToList.
     */
    private class DiscoverAllAsyncTask extends AsyncTask<String, Void, String> {
        private String lat, lng;
        private String radius;

        /**
         * The coordinates and radius are taken here; the varargs passed to executeOnExecutor are
         * never read by doInBackground.
         */
        private DiscoverAllAsyncTask(String lat, String lng, String radius) {
            this.lat = lat;
            this.lng = lng;
            this.radius = radius;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            List<NameValuePair> nvps = new ArrayList<>();
            // The stored ID is read from shared preferences and sent as the digits_id form field.
            final String AUTH = SharedPreferenceHelper.getStringText(DiscoverActivity.this, "DIGITSID");
            nvps.add(new BasicNameValuePair("digits_id", AUTH));
            nvps.add(new BasicNameValuePair("latitude", lat));
            nvps.add(new BasicNameValuePair("longitude", lng));
            nvps.add(new BasicNameValuePair("radius", radius));
            // The raw response string is returned, and onPostExecute parses it on the UI thread.
            return HTTPClientHelper.getNamePairResponse(Constants.SUBCATEGORY_LINK, nvps);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            mProgressBar.setVisibility(View.GONE);
            // The request's own lat and lng are passed on, so the saved search centre is the point
            // that was searched, not wherever the camera is now.
            convertJsonToList(response, lat, lng);
        }
    }

    private void convertJsonToList(String response, String lat, String lng) {
        // The success flag is taken from the response before anything else is parsed.
        final boolean result = JSONHelper.convertJSONToBoolean(response);
        if (result) {
            // The searched centre moves only on success, so after a failure onCameraIdle still
            // measures drift from the previous centre.
            mSearchedLocation.setLatitude(Double.valueOf(lat));
            mSearchedLocation.setLongitude(Double.valueOf(lng));

            List<DiscoversInterests> iList = DiscoversInterests.jsonToInterest(response);
            List<DiscoversInterests> sList = DiscoversInterests.jsonToStore(response);

            int interestSize = iList.size();
            int storeSize = sList.size();

            // Only when both lists are non-empty are the DAO tables replaced. Clearing before
            // inserting keeps results from earlier searches from mixing in.
            if (interestSize > 0 && storeSize > 0) {
                mDiscoverStoreDAO.clear();
                mDiscoverStoreDAO.createInterest(iList);
                mDiscoverStoreDAO.createStore(sList);
                hideStoreEnroll();
                createCategoryAll();
            } else {
                // An empty reply shows the enrol panel and the search button, then removes the
                // tabs, pages and all map markers.
                showStoreEnroll();
                showSearchCategory();
                clearCategory();
                clearStore();
            }
        }else {
            // After a failure the search button stays visible so the user can retry, and a generic
            // error toast is shown.
            showSearchCategory();
            ToastHelper.show(this, getResources().getString(R.string.txt_error));
        }
    }

    /**
     * State: All Category
     * 1. Clear All Store Category Tabs
     * 2. Create All Category Tabs
     * 3. Get Selected Store
     * 4. create store
     */
    private void createCategoryAll() {
        clearCategory();
        clearStore();

        // The list is emptied and then replaced by a fresh list from the DAO. The "All" entry is
        // inserted into that new list further down.
        mDiscoversInterestsList.clear();
        mDiscoversInterestsList = mDiscoverStoreDAO.getInterest();
        // With nothing cached, for example offline before any successful search, only the search
        // button is shown.
        if (mDiscoversInterestsList.size() > 0) {
            // The worker thread only posts back to the UI thread, so hideSearchCategory below runs
            // before the posted block does.
            new Thread(new Runnable() {
                public void run() {
                    runOnUiThread (new Thread(new Runnable() {
                        public void run() {
                            mTabLayoutCategory.setVisibility(View.VISIBLE);

                            // The "All" entry is inserted at index 0 with the same string for both
                            // constructor arguments, which lines its tab position up with its list
                            // index for StoreAsyncTask.
                            mDiscoversInterestsList.add(0, new DiscoversInterests(getResources().getString(R.string.txt_discover_all), getResources().getString(R.string.txt_discover_all)));
                            int count = mDiscoversInterestsList.size();
                            for (int i = 0; i < count; i++) {
                                DiscoversInterests info = mDiscoversInterestsList.get(i);
                                View view = LayoutInflater.from(DiscoverActivity.this).inflate(R.layout.b_home_item_discover_custom_tab, null);
                                TextView tabItemName = (TextView) view.findViewById(R.id.tab);
                                tabItemName.setText(info.getmName());
                                if (i == 0) {
                                    // Tabs are added unselected, so building them fires no
                                    // onTabSelected. That is why the store list is loaded directly
                                    // below instead of through StoreAsyncTask. The first tab only
                                    // scrolls the strip to its start.
                                    mTabLayoutCategory.addTab(mTabLayoutCategory.newTab().setCustomView(view), false);
                                    mTabLayoutCategory.setScrollPosition(0,0f, true);
                                } else {
                                    mTabLayoutCategory.addTab(mTabLayoutCategory.newTab().setCustomView(view), false);
                                }
                            }

                            mStoreList.clear();
                            // All stores are loaded without a filter, which matches the "All" tab
                            // sitting at position 0.
                            mStoreList = mDiscoverStoreDAO.getStore();
                            int mStoreListTotalSize = mStoreList.size();
                            if (mStoreListTotalSize > 0) {
                                hideStoreEnroll();

                                addStorePage(mStoreList);
                                // Setting the offscreen limit to the store count keeps every card
                                // page alive instead of recreating pages as the user swipes.
                                mViewPager.setOffscreenPageLimit(mStoreList.size());
                                // Page 0 is the current page after addStorePage, so its store gets
                                // the highlight.
                                showSelectedMarker(mStoreList.get(0));

                                LatLngBounds bounds = getLatLng(mStoreList);
                                // The camera first fits the bounds with 50 px of padding, then
                                // animates to the fixed discover zoom. The final zoom is therefore
                                // fixed, centred on the fitted bounds.
                                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                                mMap.animateCamera(CameraUpdateFactory.zoomTo(GeofenceConstants.DISCOVER_MAP_ZOOMLEVEL), GeofenceConstants.DISCOVER_MAP_CAMERA, null);
                            } else {
                                mTabLayoutCategory.setVisibility(View.GONE);
                                showStoreEnroll();
                            }
                        }
                    }));
                }
            }).start();
            hideSearchCategory();
        } else {
            showSearchCategory();
        }
    }

    /**
     * Rebuilds the pages and markers for a tab's stores, using the same camera steps as
     * createCategoryAll. An empty list hides the tab strip and shows the enrol panel instead.
     */
    private void createStore(List<DiscoversInterests> list) {
        int mStoreListTotalSize = list.size();
        if (mStoreListTotalSize > 0) {
            // clearStore removes the old pages and every marker before the new ones are added,
            // while the tabs stay in place.
            clearStore();
            hideStoreEnroll();
            addStorePage(list);
            mViewPager.setOffscreenPageLimit(list.size());
            showSelectedMarker(list.get(0));

            LatLngBounds bounds = getLatLng(list);
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
            mMap.animateCamera(CameraUpdateFactory.zoomTo(GeofenceConstants.DISCOVER_MAP_ZOOMLEVEL), GeofenceConstants.DISCOVER_MAP_CAMERA, null);
            hideSearchCategory();
        } else {
            mTabLayoutCategory.setVisibility(View.GONE);
            showStoreEnroll();
        }
    }

    private void addStorePage(List<DiscoversInterests> mStoreList) {
        int size = mStoreList.size();
        for (int j = 0; j < size; j++) {
            DiscoversInterests store = mStoreList.get(j);
            // The marker is tagged with j, its page index, which keeps the marker, the page and
            // mStoreList aligned.
            addMarker(store, j);
            Bundle bundle = new Bundle();
            // Each page receives its store as a Serializable argument under the key "OBJ".
            bundle.putSerializable("OBJ", store);
            DiscoverChildFragment fragment = new DiscoverChildFragment();
            fragment.setArguments(bundle);
            mAdapter.addFrag(fragment);
            mAdapter.notifyDataSetChanged();
            // The adapter is notified and the pager reset to page 0 on every pass, so the pager
            // always ends on the first store.
            mViewPager.setCurrentItem(0);
        }
    }

    private void showSelectedMarker(DiscoversInterests store) {
        // The previous highlight is removed from the map first. The store's regular marker stays
        // underneath the new highlight.
        for(Marker value : mSelectedMarkerList.values()){
            value.remove();
        }
            mSelectedMarkerList.clear();
            changeMarkerSize(store);
    }

    private void addMarker(DiscoversInterests store, int position) {
        try {
            LatLng latLng = new LatLng(Double.valueOf(store.getmLat()), Double.valueOf(store.getmLng()));
            String interestID = store.getmInterestID();
            // The icon is chosen by the interest name from the DAO. A name outside the six listed
            // gets no marker, even though its page is still added.
            String name = mDiscoverStoreDAO.getInterestName(interestID);

            if(name.equals("Business")){
                int img = R.drawable.ic_discover_buiness;
                createDrawableMarker(mMarkerImageView, mCustomMarkerView, latLng, store, img, position);

            }else if(name.equals("Clothing")){
                int img = R.drawable.ic_discover_clothing;
                createDrawableMarker(mMarkerImageView, mCustomMarkerView, latLng, store, img, position);

            }else if(name.equals("Food & Drinks")){
                int img = R.drawable.ic_discover_food;
                createDrawableMarker(mMarkerImageView, mCustomMarkerView, latLng, store, img, position);

            }else if(name.equals("Home & Accommodation")){
                int img = R.drawable.ic_discover_home;
                createDrawableMarker(mMarkerImageView, mCustomMarkerView, latLng, store, img, position);

            }else if(name.equals("Spas & Salons")){
                int img = R.drawable.ic_discover_spa;
                createDrawableMarker(mMarkerImageView, mCustomMarkerView, latLng, store, img, position);

            }else if(name.equals("Health & Wellness")){
                int img = R.drawable.ic_logo_discover_store;
                createDrawableMarker(mMarkerImageView, mCustomMarkerView, latLng, store, img, position);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void changeMarkerSize(DiscoversInterests store) {
        try {
            LatLng latLng = new LatLng(Double.valueOf(store.getmLat()), Double.valueOf(store.getmLng()));
            String interestID = store.getmInterestID();
            // The name-to-icon mapping here must stay in step with addMarker, or the highlight
            // would not match the store's own marker.
            String name = mDiscoverStoreDAO.getInterestName(interestID);

            if (name.equals("Business")) {
                int img = R.drawable.ic_discover_buiness;
                Marker value = getDrawableMarkerSelected(mSelectedImageView, mSelectedMarkerView,
                        latLng, store, img);
                // Opening the info window shows the store name, which is set as the marker title.
                value.showInfoWindow();
                // Keyed by interest ID; because the map was cleared just before, this is its only
                // entry.
                mSelectedMarkerList.put(store.getmInterestID(), value);

            } else if (name.equals("Clothing")) {
                int img = R.drawable.ic_discover_clothing;
                Marker value = getDrawableMarkerSelected(mSelectedImageView, mSelectedMarkerView,
                        latLng, store, img);
                value.showInfoWindow();
                mSelectedMarkerList.put(store.getmInterestID(), value);

            } else if (name.equals("Food & Drinks")) {
                int img = R.drawable.ic_discover_food;
                Marker value = getDrawableMarkerSelected(mSelectedImageView, mSelectedMarkerView,
                        latLng, store, img);
                value.showInfoWindow();
                mSelectedMarkerList.put(store.getmInterestID(), value);

            } else if (name.equals("Home & Accommodation")) {
                int img = R.drawable.ic_discover_home;
                Marker value = getDrawableMarkerSelected(mSelectedImageView, mSelectedMarkerView,
                        latLng, store, img);
                value.showInfoWindow();
                mSelectedMarkerList.put(store.getmInterestID(), value);

            } else if (name.equals("Spas & Salons")) {
                int img = R.drawable.ic_discover_spa;
                Marker value = getDrawableMarkerSelected(mSelectedImageView, mSelectedMarkerView,
                        latLng, store, img);
                value.showInfoWindow();
                mSelectedMarkerList.put(store.getmInterestID(), value);

            } else if (name.equals("Health & Wellness")) {
                int img = R.drawable.ic_logo_discover_store;
                Marker value = getDrawableMarkerSelected(mSelectedImageView, mSelectedMarkerView,
                        latLng, store, img);
                value.showInfoWindow();
                mSelectedMarkerList.put(store.getmInterestID(), value);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createDrawableMarker(ImageView imageView, View markerView, LatLng latlng,
                                      DiscoversInterests store, int image, int position) {
        // The chosen resource, passed to ImageHelper with 200 by 200, is drawn through the shared
        // template view to make the icon bitmap, and the store name becomes the marker title.
        Marker m = mMap.addMarker(new MarkerOptions().position(latlng)
                .title(store.getmName())
                .icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getMarkerBitmapFromView(imageView,
                        markerView, ImageHelper.compressFromResource(getResources(),
                                image,
                                200, 200)))));
        // The tag is the page index that onMarkerClick reads back.
        m.setTag(position);
    }

    private Marker getDrawableMarkerSelected(ImageView imageView, View markerView, LatLng latlng,
                                             DiscoversInterests store, int image) {
      // Same icon pipeline as createDrawableMarker, but it uses the selected-marker template, sets
      // no tag, and returns the marker so the caller can keep it.
      return mMap.addMarker(new MarkerOptions().position(latlng)
                .title(store.getmName())
                .icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getMarkerBitmapFromView(imageView,
                        markerView, ImageHelper.compressFromResource(getResources(),
                                image,
                                200, 200)))));
    }

    private LatLngBounds getLatLng(List<DiscoversInterests> list) {
        // The box covers only the first and last stores; stores in between are not added to it. A
        // single-store list gives a box of one point. Callers check that the list is non-empty,
        // since get(0) on an empty list throws.
        return new LatLngBounds.Builder()
                .include(new LatLng(Double.valueOf(list.get(0).getmLat()),
                        Double.valueOf(list.get(0).getmLng())))
                .include(new LatLng(Double.valueOf(list.get(list.size() - 1).getmLat()),
                        Double.valueOf(list.get(list.size() - 1).getmLng()))).build();
    }

    private void searchCategoryHere() {
        // Online, the server is searched around the current coordinates; offline, tabs and pages
        // are rebuilt from the DAO's cached rows.
        boolean isNetwork = NetworkHelper.isNetworkConnected(this);
        if (isNetwork) {
            if(mLatitude != null && mLongitude != null) {
                // The pool executor lets this task run alongside StoreAsyncTask, which uses the
                // default serial executor. The radius is computed again for the varargs, which the
                // task does not read.
                new DiscoverAllAsyncTask(mLatitude, mLongitude, String.valueOf(getMapRadius())).
                        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                String.valueOf(mLatitude), String.valueOf(mLongitude), String.valueOf(getMapRadius()));
            }
        }else{
            createCategoryAll();
        }
    }

    private void showStoreEnroll() {
        mEnrollLinear.setVisibility(View.VISIBLE);
    }

    private void hideStoreEnroll() {
        mEnrollLinear.setVisibility(View.GONE);
    }

    private void showSearchCategory(){
        mTxt_SearchHere.setVisibility(View.VISIBLE);
    }

    private void hideSearchCategory(){
        mTxt_SearchHere.setVisibility(View.GONE);
    }

    private void clearCategory() {
        // Removes pages, then tabs, then every map marker, highlighted ones included, because
        // mMap.clear() drops all markers.
        if (mAdapter.getCount() > 0) {
            mAdapter.removeFragment();
        }

        if (mTabLayoutCategory.getTabCount() > 0) {
            mTabLayoutCategory.removeAllTabs();
        }
        mMap.clear();
    }

    private void clearStore() {
        // Unlike clearCategory this keeps the tab strip, so switching tabs leaves the tabs in
        // place while pages and markers are rebuilt.
        if (mAdapter.getCount() > 0) {
            mAdapter.removeFragment();
        }
        mMap.clear();
    }

    private void enrollBusiness(){
        // Opens the business sign-up page in whichever app handles ACTION_VIEW for that URI.
        final Intent intentTerms = new Intent(Intent.ACTION_VIEW);
        intentTerms.setData(Uri.parse("https://business.example/business/#/signup"));
        startActivity(intentTerms);
    }
}
