/*
 * Shows one store's details and its deals, fetched over HTTP for a store id passed in the
 * launching intent. onCreate binds the views and the deals list, then starts StoreAsyncTask. Its
 * response goes to updateContent, which fills the header, cover, static map and address, and then
 * starts DealsAsyncTask with the store's coordinates and id; firstLoad passes that result to the
 * adapter. The loaded store object is shared state: the follow label and the map button read it,
 * and a follow change goes to SettingsService while the count on screen is recomputed locally. A
 * failed store load shows a retry view that reruns the store request.
 */
package com.evdevel.hifi.home.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.evdevel.hifi.R;
import com.evdevel.hifi.home.adapter.StoreDealsAdapter;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.DiscoversInterests;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.services.settings.SettingsService;
import com.evdevel.hifi.util.GoogleAnalyticsHelper;
import com.evdevel.hifi.util.HTTPClientHelper;
import com.evdevel.hifi.util.JSONHelper;
import com.evdevel.hifi.util.NetworkHelper;
import com.evdevel.hifi.util.ToastHelper;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class StoreActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView mImgBack,mImgAvatar,mImgAttachment,mImg_BgMap,mImgLocation;
    private TextView mTxtHead,mTxtFollowerCount,mTxtFollow,mTxtPost,mTxtLocation,mTxtDealsHead;
    private View mView1, mView2;
    /**
     * Store id taken from the "STOREID" intent extra; it is sent to both requests and reused by
     * the retry button.
     */
    private String storeID;
    private ProgressBar mProgressBar,mDealsProgressBar;
    private RelativeLayout mTryAgain;
    /**
     * Store parsed from the details response; it stays null until a load succeeds, and the follow
     * and map handlers read it.
     */
    private DiscoversInterests mDiscoversInterests;
    private RecyclerView mRecyclerView;
    /**
     * Deals parsed from the second response; firstLoad replaces it on each successful deals load.
     */
    private List<DiscoversInterests> mDiscoversInterestsList=new ArrayList<>();
    private StoreDealsAdapter mAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets its font settings apply to every view
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    private void analytics(){
        GoogleAnalyticsHelper.googleAnalyticsHelper(this, "STORE_ACTIVITY");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b_home_store_activity);
        analytics();
        // setStatusBarColor exists only from API 21, and the window must draw system bar
        // backgrounds for the color to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            this.getWindow().setStatusBarColor(this.getResources().getColor(R.color.color_deals));
        }

        mImgBack=(ImageView)findViewById(R.id.img_back);
        mTxtHead=(TextView)findViewById(R.id.txt_name);
        mTxtFollowerCount=(TextView)findViewById(R.id.txt_followers_count);
        mTxtFollow=(TextView)findViewById(R.id.txt_follow);
        mImgAvatar=(ImageView)findViewById(R.id.img_profile);
        mImgAttachment=(ImageView)findViewById(R.id.img_sharephoto);
        mTxtPost =(TextView)findViewById(R.id.txt_content);
        mImg_BgMap=(ImageView)findViewById(R.id.img_map);
        mTxtLocation=(TextView)findViewById(R.id.txt_address);
        mImgLocation =(ImageView)findViewById(R.id.img_address);
        mView1=findViewById(R.id.view1);
        mView2=findViewById(R.id.view2);
        mTryAgain=(RelativeLayout)findViewById(R.id.rl_retry);
        mProgressBar=(ProgressBar)findViewById(R.id.progressBar);
        mDealsProgressBar=(ProgressBar)findViewById(R.id.deals_progressBar);
        mTxtDealsHead=(TextView)findViewById(R.id.txt_deals);
        mRecyclerView=(RecyclerView)findViewById(R.id.recyclerView);
        // A vertical, non-reversed layout, so deals stack top to bottom in list order.
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mAdapter = new StoreDealsAdapter(this);
        mRecyclerView.setAdapter(mAdapter);
        // MULTIPLY tints both indeterminate spinners with the app's main background color.
        mProgressBar.getIndeterminateDrawable().setColorFilter(this.getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);
        mDealsProgressBar.getIndeterminateDrawable().setColorFilter(this.getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);
        mTryAgain.setOnClickListener(this);
        mImgBack.setOnClickListener(this);
        mTxtFollow.setOnClickListener(this);
        mImgLocation.setOnClickListener(this);
        // If the extra is missing, storeID is null and doInBackground skips the request and
        // returns null, so updateContent gets null.
        storeID =getIntent().getStringExtra("STOREID");
        new StoreAsyncTask().execute(storeID);

    }

    @Override
    public void onClick(View view) {
        // The four ids handled here match the four views given this listener in onCreate.
        switch(view.getId()){
            case R.id.rl_retry:
                // The retry view is hidden before the request; updateContent shows it again if the
                // store still fails to load. With a null storeID, nothing is re-requested and the
                // view just stays hidden.
                mTryAgain.setVisibility(View.GONE);
                if(storeID !=null){new StoreAsyncTask().execute(storeID);}

                break;
            case R.id.img_back:
                onBackPressed();
                break;
            case R.id.img_address:
                // The map opens only once a store with a latitude is loaded; without one, the tap
                // does nothing.
                if(mDiscoversInterests.getmLat()!=null) {
                    openMap(mDiscoversInterests);
                }
                break;
            case R.id.txt_follow:
                followers();
                break;

        }

    }
    /**
     * The label decides the direction: if it reads the follow text, the user is following now,
     * otherwise unfollowing. The label and count change on screen at once, and the service started
     * below gets the store id with FOLLOWED "1" or "0". When offline, only a toast shows and
     * nothing changes.
     */
    private void followers() {
        boolean isConnected = NetworkHelper.isNetworkConnected(this);
        if(isConnected)
        {
            Intent intent = new Intent(this, SettingsService.class);
            intent.setAction("android.intent.action.settingssubsribeintent");
            intent.putExtra("STOREID", mDiscoversInterests.getmStoreID());
            if (mTxtFollow.getText().toString().equals(getResources().getString(R.string.txt_discover_follow))) {
                setFollowing();
                intent.putExtra("FOLLOWED", "1");
                if (mDiscoversInterests.getmFollowingCount() != null) {
                    // The new count is always worked out from the count loaded with the details,
                    // not from the text on screen, and that count holds this user if the store was
                    // followed then. With a loaded "5" not followed, following shows 6 and
                    // unfollowing 5 again. A value that is not a number throws
                    // NumberFormatException.
                    long l = Long.valueOf(mDiscoversInterests.getmFollowingCount());
                    // If the loaded data already says followed, the loaded count includes this
                    // user, so it is shown unchanged.
                    if (!mDiscoversInterests.getmFollowed().equals("true")) {
                        ++l;
                    }
                    mTxtFollowerCount.setText(String.valueOf(l) + getResources().getString(R.string.txt_followers));
                }

            } else {
                setFollow();
                intent.putExtra("FOLLOWED", "0");
                if (mDiscoversInterests.getmFollowingCount() != null) {
                    long l = Long.valueOf(mDiscoversInterests.getmFollowingCount());
                    // A loaded count of 0 is shown as 0 with no decrement, so the display never
                    // goes below zero.
                    if(l==0){
                        mTxtFollowerCount.setText(String.valueOf(0) + getResources().getString(R.string.txt_followers));
                    }else
                    {
                        // Only a store loaded as followed has the user in its count. With "5"
                        // loaded and followed, unfollowing shows 4 and following again shows 5.
                        if (mDiscoversInterests.getmFollowed().equals("true")) {
                            --l;
                        }
                        mTxtFollowerCount.setText(String.valueOf(l) + getResources().getString(R.string.txt_followers));
                    }
                }
            }
            // The action string selects the subscribe handling in SettingsService; the extras set
            // above carry the store and the direction.
            this.startService(intent);
        }else
        {
            ToastHelper.show(StoreActivity.this,this.getResources().getString(R.string.txt_error));
        }
    }
    private void setFollow() {
        mTxtFollow.setText(this.getResources().getString(R.string.txt_discover_follow));
    }
    private void setFollowing() {
        mTxtFollow.setText(this.getResources().getString(R.string.txt_discover_following));
    }
    private void updateContent(String result) {
        // Views are filled only when the response status is true and the store parses to a
        // non-null object. Otherwise the retry view shows.
        boolean status= JSONHelper.convertJSONToBoolean(result);
        if(status) {
            mDiscoversInterests= DiscoversInterests.jsonToHomeStore(result);
            if(mDiscoversInterests!=null){
                mImgAvatar.setVisibility(View.VISIBLE);
                mView1.setVisibility(View.VISIBLE);
                mView2.setVisibility(View.VISIBLE);
                mImgLocation.setVisibility(View.VISIBLE);
                mTxtFollow.setVisibility(View.VISIBLE);
                mTxtHead.setText(mDiscoversInterests.getmName());
                // The follower text is the raw count string from the response followed by the
                // followers suffix.
                mTxtFollowerCount.setText(mDiscoversInterests.getmFollowingCount() + getResources().getString(R.string.txt_followers));
                updateFollow(mDiscoversInterests);
                updateAvatar(mDiscoversInterests.getmAvatar());
                updateAttachment(mDiscoversInterests.getmImage());
                mTxtPost.setText(mDiscoversInterests.getmDescription());
                updateMap(mDiscoversInterests.getmLat(),mDiscoversInterests.getmLng());
                mTxtLocation.setText(mDiscoversInterests.getmAddress());
                // Deals need the store's coordinates, so this request can start only after the
                // store is parsed. The arguments go in the lat, lng, store id order that
                // DealsAsyncTask reads.
                new DealsAsyncTask().execute(mDiscoversInterests.getmLat(),mDiscoversInterests.getmLng(),storeID);
            }
        }
        // This also runs when status is false, so a failed first load always ends with the retry
        // view showing.
        if(mDiscoversInterests==null){
            mTryAgain.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike updateAttachment, this does not check for null, so the avatar string must be
     * non-null. An empty string leaves the image view as it is.
     */
    private void updateAvatar(String avatar) {
        if(!avatar.isEmpty()){
            Uri imageUri = Uri.parse(avatar);
            mImgAvatar.setImageURI(imageUri);
        }
    }
    /**
     * The cover view is made visible either way. With a URL, Picasso shows the default cover while
     * loading and again if the load fails; without one, the default cover is set directly.
     */
    private void updateAttachment(String attachment) {
        if(attachment!=null&&!attachment.isEmpty()){
            mImgAttachment.setVisibility(View.VISIBLE);
            Picasso.with(this)
                    .load(attachment)
                    .error(R.drawable.ic_home_store_cover)
                    .placeholder(R.drawable.ic_home_store_cover)
                    .into(mImgAttachment);
        }else
        {
            mImgAttachment.setVisibility(View.VISIBLE);
            mImgAttachment.setImageDrawable(getResources().getDrawable(R.drawable.ic_home_store_cover));

        }

    }
    private void updateMap(String latitude,String longitude) {

        // Both coordinates must be non-empty. They form a static map URL centered on the store at
        // zoom 17 and 1000x1000 pixels, and a failed load shows grey. Missing coordinates leave
        // the map view unchanged.
        if(latitude!=null&&longitude!=null&&!latitude.isEmpty()&&!longitude.isEmpty()){
            String image_Url="https://maps.googleapis.com/maps/api/staticmap?center="+latitude+","+longitude+"&zoom=17&size=1000x1000";
            Picasso.with(this)
                    .load(image_Url)
                    .error(R.color.color_grey)
                    .into(mImg_BgMap);
        }
    }
    /**
     * Only the exact strings "true" and "false" change the label; any other value keeps the label
     * the layout started with.
     */
    private void updateFollow(DiscoversInterests discoversInterests) {
        if(discoversInterests.getmFollowed().equals("true"))
        {
            setFollowing();
        }else if(discoversInterests.getmFollowed().equals("false"))
        {
            setFollow();
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and touch the views; doInBackground
     * runs off it and only does the HTTP call. Any exception there is caught and ignored, so the
     * result is null and updateContent handles it as a failed load.
     */
    private class StoreAsyncTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);

        }
        protected String doInBackground(String... args) {
            String response = null;
            try {
                if(args[0]!=null) {
                    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                    // The user's id is read from shared preferences under "DIGITSID" and sent with
                    // every store and deals request.
                    nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(getApplicationContext(), "DIGITSID")));
                    nvps.add(new BasicNameValuePair("store_id", args[0]));
                    response = HTTPClientHelper.getNamePairResponse(Constants.HOME_STORE_LINK, nvps);
                }
            } catch (Exception e) {

            }
            return response;
        }
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            updateContent(result);
        }
    }

    /**
     * The directions URL uses the store's coordinates as the destination and is pinned to the
     * Google Maps package. resolveActivity returns null when that package cannot handle it, so a
     * toast appears instead of a failed startActivity.
     */
    private void openMap(DiscoversInterests discoversInterests){
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr="+discoversInterests.getmLat()+","+discoversInterests.getmLng()));
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        }else
        {
            ToastHelper.show(StoreActivity.this, StoreActivity.this.getResources().getString(R.string.txt_home_app_notinstalled));
        }
    }

    private class DealsAsyncTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            super.onPreExecute();
            mDealsProgressBar.setVisibility(View.VISIBLE);

        }
        /**
         * args are lat, lng and store id, in that order. This task has no try/catch, unlike
         * StoreAsyncTask.
         */
        protected String doInBackground(String... args) {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(StoreActivity.this, "DIGITSID")));
            nvps.add(new BasicNameValuePair("lat", args[0]));
            nvps.add(new BasicNameValuePair("lng", args[1]));
            nvps.add(new BasicNameValuePair("store_id", args[2]));
            return HTTPClientHelper.getNamePairResponse(Constants.HOME_DEALS_LINK, nvps);
        }

        /**
         * The deals spinner hides before the result is parsed, whatever the outcome.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mDealsProgressBar.setVisibility(View.GONE);
            firstLoad(result);

        }
    }

    /**
     * Deals are applied only when the response status is true. The parsed list becomes the field
     * and goes to the adapter when it has items; an empty list hides the deals heading. On a false
     * status, the list, adapter and heading are left as they were.
     */
    private void firstLoad(String result) {

        boolean status= JSONHelper.convertJSONToBoolean(result);
        if(status){
            mDiscoversInterestsList.clear();
            mDiscoversInterestsList= DiscoversInterests.jsonToCampaign(result);
            if(mDiscoversInterestsList.size()>0){
                mTxtDealsHead.setVisibility(View.VISIBLE);
                mAdapter.addAllItem(mDiscoversInterestsList);
            }else
            {
                mTxtDealsHead.setVisibility(View.GONE);
            }
        }
    }
}
