/*
 * Shows the user's public posts in a paged list kept in step with a local table. setAdapter fills
 * the adapter from ProfilePublicMessageDAO when the table has rows and then starts
 * ProfilePublicService. When the table is empty, FirstLoadAsyncTask fetches page 1 and firstLoad
 * stores it. A swipe runs RefreshAsyncTask, whose answer refresh merges into the table through a
 * temp table, and scrolling to the end runs LoadMoreAsyncTask for the page stored under
 * "NEXT_PAGE_PUBLIC". While registered, broadcasts with the "android.intent.action.profileintent"
 * action reload the adapter from the table.
 */
package com.evdevel.hifi.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.evdevel.hifi.R;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.ProfilePublic;
import com.evdevel.hifi.persistence.ProfilePublicMessageDAO;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.services.settings.ProfilePublicService;
import com.evdevel.hifi.settings.adapter.ProfileMyPublicAdapter;
import com.evdevel.hifi.util.GoogleAnalyticsHelper;
import com.evdevel.hifi.util.HTTPClientHelper;
import com.evdevel.hifi.util.JSONHelper;
import com.evdevel.hifi.util.RecyclerViewEmptySupport;
import com.evdevel.hifi.util.ToastHelper;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProfileMyPublicActivity extends AppCompatActivity implements ProfileMyPublicAdapter.OnLoadMoreListener,View.OnClickListener,SwipeRefreshLayout.OnRefreshListener {
    /**
     * The one endpoint that the first-load, load-more and refresh tasks all post to, each with
     * digits_id, page and filter "public".
     */
    private static final String SENT_HIFIS_QUERY = Constants.PROFILE_LINK;


    /**
     * Holds whichever list was last read from the table or parsed from a response. Each load
     * assigns it a new list, so other code should not keep a reference to it.
     */
    private List<ProfilePublic> mListViewItems = new ArrayList<>();
    private ProfilePublicMessageDAO mProfileMessage;
    private RelativeLayout mTryAgain;
    private ProfileMyPublicAdapter mAdapter;
    private ProgressBar mProgressBar;
    private RelativeLayout mRLEmptyView;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Non-null exactly while the receiver is registered; registerReceiver and unRegisterReceiver
     * both test this.
     */
    private ProfileReceiver mProfileReceiver;


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs on every return to the screen, but the null check in registerReceiver
        // keeps the receiver from being registered twice.
        registerReceiver();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The receiver stays registered from the first resume until destroy, so broadcasts are
        // also handled while the activity is paused.
        unRegisterReceiver();
    }

    @Override
    public void onClick(View view){
       switch (view.getId()) {
            // Retry goes back through setAdapter, so it uses cached rows if the table has any and
            // fetches page 1 only if it is empty.
            case R.id.rl_retry:
                mTryAgain.setVisibility(View.GONE);
                setAdapter();
                break;
            case R.id.img_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_profile_publicmessage_activity);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_main_bg));
        }


        analytics();

        mProfileMessage       = new ProfilePublicMessageDAO(ProfileMyPublicActivity.this);
        mProgressBar          = (ProgressBar)findViewById(R.id.progressBar);
        mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);
        mRLEmptyView          = (RelativeLayout)findViewById(R.id.rl_nodata);
        mRefreshLayout        = (SwipeRefreshLayout)findViewById(R.id.swipeRefresh);
        mAdapter              = new ProfileMyPublicAdapter(ProfileMyPublicActivity.this, ProfileMyPublicActivity.this);
        mTryAgain             = (RelativeLayout)findViewById(R.id.rl_retry);
        ImageView mImgBack = (ImageView) findViewById(R.id.img_back);


        RecyclerViewEmptySupport mRecyclerView = (RecyclerViewEmptySupport)findViewById(R.id.recyclerView);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // Lets the layout manager prefetch up to 30 items when the list is nested and scrolled
        // into view.
        mLinearLayoutManager.setInitialPrefetchItemCount(30);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mAdapter.setSwipeToRefresh(mRefreshLayout);
        mAdapter.setLinearLayoutManager(mLinearLayoutManager);
        mAdapter.setRecyclerView(mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setEmptyView(mRLEmptyView);
        mTryAgain.setOnClickListener(this);
        // The pull distance, 300, that must be reached before onRefresh fires.
        mRefreshLayout.setDistanceToTriggerSync(300);
        mRefreshLayout.setOnRefreshListener(this);
        mImgBack.setOnClickListener(this);
        mRefreshLayout.setColorSchemeResources(R.color.color_main_bg);
        // Loads initial data only after the adapter, views and listeners above are all set up.
        setAdapter();

    }


    private void analytics(){
        GoogleAnalyticsHelper.googleAnalyticsHelper(this, "MYPUBLICMESSAGE_ACTIVITY");
    }

    /**
     * Starts ProfilePublicService with the same action string that ProfileReceiver filters on.
     */
    private void startServices(){
        Intent intent = new Intent(this,ProfilePublicService.class);
        intent.setAction("android.intent.action.profileintent");
        startService(intent);
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this app's process reach the
     * receiver.
     */
    private void registerReceiver(){
        if(mProfileReceiver == null) {
            IntentFilter profileIntentFilter = new IntentFilter("android.intent.action.profileintent");
            profileIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mProfileReceiver = new ProfileReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(mProfileReceiver, profileIntentFilter);
        }
    }

    private void unRegisterReceiver(){
        if(mProfileReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mProfileReceiver);
            mProfileReceiver = null;
        }
    }

    /**
     * Shows the empty view only when the adapter holds nothing, so rows already on screen stay
     * visible.
     */
    private void enableEmptyData(){
        if(mAdapter.getItemCount()==0){
            mRLEmptyView.setVisibility(View.VISIBLE);
        }
    }

    private void disableEmptyData(){
        mRLEmptyView.setVisibility(View.GONE);
    }

    /**
     * Cached rows are shown at once, and the service is started to update them. An empty table
     * instead triggers a network fetch on the thread pool, so it does not queue behind other
     * AsyncTasks on the default serial executor.
     */
    private void setAdapter(){
        mListViewItems.clear();
        mListViewItems = mProfileMessage.getProfileList();
        if(mListViewItems.size()> 0) {
            mAdapter.addAllItem(mListViewItems);
                startServices();
        } else {

            new FirstLoadAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * convertJSONToBoolean on the raw response decides success. On success page 1 replaces the
     * table and fills the adapter. On failure an error toast is always shown, and the retry panel
     * appears only if nothing is displayed.
     */
    private void firstLoad(String result){
        boolean status = JSONHelper.convertJSONToBoolean(result);
        if(status){
            mTryAgain.setVisibility(View.GONE);
            mListViewItems.clear();
            // Parses the response as page "1".
            mListViewItems = ProfilePublic.jsonToList(this,result, "1");
            if (mListViewItems.size() > 0) {
                disableEmptyData();
                // The table is cleared first, so it holds exactly the fresh page 1.
                mProfileMessage.clearTable();
                mProfileMessage.createProfile(mListViewItems);
                mAdapter.addAllItem(mListViewItems);
            }else{
                enableEmptyData();
            }

        }else{
            if(mAdapter.getItemCount()==0){
                mTryAgain.setVisibility(View.VISIBLE);
            }
            ToastHelper.show(this,getResources().getString(R.string.txt_error));
        }
    }

    /**
     * A null or "NO_INTERNET" result removes the progress row and shows a toast. Every result ends
     * the load, so the next scroll to the end asks for the page again.
     */
    private void loadMore(String result){
        // The null test must come before equals, or a failed request would throw here.
        if(result != null) {
            if (result.equals("NO_INTERNET")) {
                mAdapter.setProgressMore(false);
                mAdapter.setMoreLoading(false);
                ToastHelper.show(this,getResources().getString(R.string.txt_error));
            } else {
                mAdapter.setProgressMore(false);
                boolean status = JSONHelper.convertJSONToBoolean(result);
                if (status) {
                    mListViewItems.clear();
                    // Parses with the page number currently stored under "NEXT_PAGE_PUBLIC", the
                    // same one LoadMoreAsyncTask requested.
                    mListViewItems = ProfilePublic.jsonToList(this, result, SharedPreferenceHelper.getStringText(this, "NEXT_PAGE_PUBLIC"));
                    int size = mListViewItems.size();
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            ProfilePublic profile = mListViewItems.get(i);
                            // checkPostID returns the stored id that matches, so a post already in
                            // the table is skipped. For example, if a page brings A and B and B is
                            // already stored, only A is added to the adapter and the table.
                            String postID = mProfileMessage.checkPostID(profile.getmPostID());
                            if (!profile.getmPostID().equals(postID)) {
                                mAdapter.loadMoreItem(profile);
                                mProfileMessage.loadMoreProfileList(profile);
                            }

                        }

                    }
                }
                // Reset on every answer, so an empty or failed page does not stop later pages.
                mAdapter.setMoreLoading(false);
            }
        }else{
            mAdapter.setProgressMore(false);
            mAdapter.setMoreLoading(false);
            ToastHelper.show(this,getResources().getString(R.string.txt_error));
        }
    }

    /**
     * The merge runs only while the adapter already shows items. If the list is empty, the answer
     * is taken as the first load.
     */
    private void refresh(String result){
        // The spinner stops first, whatever the outcome.
        mRefreshLayout.setRefreshing(false);
        if(mAdapter.getItemCount() > 0) {
            boolean status = JSONHelper.convertJSONToBoolean(result);
            if (status) {
                mListViewItems.clear();
                // Parsed with a null page argument, unlike firstLoad's "1".
                mListViewItems = ProfilePublic.jsonToList(this, result, null);
                int size = mListViewItems.size();
                if (size > 0) {
                    // The temp table is emptied and then filled with the fresh page-1 rows.
                    mProfileMessage.clearTempTable();
                    for (int i = 0; i < size; i++) {
                        ProfilePublic profile = mListViewItems.get(i);
                        mProfileMessage.createProfileTemp(profile);
                    }

                    List<ProfilePublic> tempList = mProfileMessage.getProfileTempList();
                    int tempSize = tempList.size();
                    // Each fresh row that also exists in the main table is deleted there, so the
                    // main table keeps only older rows the server did not resend.
                    for(int i = 0; i < tempSize; i++){
                        ProfilePublic profile = tempList.get(i);
                        String postID = mProfileMessage.checkPostID(profile.getmPostID());
                        if(profile.getmPostID().equals(postID)){
                            mProfileMessage.deleteMessage(profile.getmPostID());
                        }
                    }

                    // The remaining stored rows are appended to the temp table after the fresh
                    // ones, and the temp table then replaces the main table. For example, stored
                    // A,B,C with fresh D,A leaves B,C in the main table, the temp table is written
                    // D,A,B,C, and the main table becomes those rows.
                    copyTempList(mProfileMessage, mProfileMessage.getProfileList());
                    mProfileMessage.clearTable();
                    mProfileMessage.createProfile(mProfileMessage.getProfileTempList());
                    mProfileMessage.clearTempTable();
                    refreshAdapter();
                } else if (mAdapter.getItemCount() == 0) {
                    enableEmptyData();
                }


            } else {
                if (mAdapter.getItemCount() == 0) {
                    mTryAgain.setVisibility(View.VISIBLE);
                }
                ToastHelper.show(this, getResources().getString(R.string.txt_error));
            }
        } else {
            firstLoad(result);
        }
    }

    private void copyTempList(ProfilePublicMessageDAO profileMessage, List<ProfilePublic> newList){
        int size = newList.size();
        for(int i = 0; i < size; i++) {
            profileMessage.createProfileTemp(newList.get(i));
        }
    }

    /**
     * Only the profile action triggers a reload from the table.
     */
    private void receiver(Intent intent){
        if(intent.getAction().equals("android.intent.action.profileintent")) {
            refreshAdapter();
        }
    }

    /**
     * Replaces the adapter contents with the table rows only when the table has rows. An empty
     * table leaves the current items on screen.
     */
    private void refreshAdapter(){
        mListViewItems.clear();
        mListViewItems = mProfileMessage.getProfileList();
        if(mListViewItems.size() > 0){
            mAdapter.removeAllItem();
            disableEmptyData();
            mAdapter.addAllItem(mListViewItems);
        }
    }

    @Override
    public void onRefresh() {
        mTryAgain.setVisibility(View.GONE);
        // Uses the default serial executor, unlike the first-load and load-more tasks.
        new RefreshAsyncTask().execute();

    }

    @Override
    public void onLoadMore() {
        // Both preference values must be present. For example, with total "5" and next "3", page 3
        // is requested; with next "6", the progress row is hidden and nothing is fetched.
        // Integer.valueOf throws NumberFormatException if either value is not numeric.
        String totalPages = SharedPreferenceHelper.getStringText(this, "PROFILEPUBLICPAGE");
        String nextPages = SharedPreferenceHelper.getStringText(this, "NEXT_PAGE_PUBLIC");
        if(totalPages != null && nextPages != null) {
            int totalPage = Integer.valueOf(totalPages);
            int nextPage = Integer.valueOf(nextPages);
            if (nextPage <= totalPage) {
                mAdapter.setProgressMore(true);
                new LoadMoreAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mAdapter.setProgressMore(false);
            }
        }
    }

    /**
     * Shows the progress bar for the first load and hands the response to firstLoad.
     */
    private class FirstLoadAsyncTask extends AsyncTask<Void,Void,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Any exception thrown by the request is caught, so onPostExecute then receives null.
            String returnMessage = null;
            try{
                List<NameValuePair> nvps = new ArrayList <>();
                nvps.add(new BasicNameValuePair("digits_id",  SharedPreferenceHelper.getStringText(ProfileMyPublicActivity.this, "DIGITSID")));
                nvps.add(new BasicNameValuePair("page","1"));
                nvps.add(new BasicNameValuePair("filter", "public" ));

                returnMessage = HTTPClientHelper.getNamePairResponse(SENT_HIFIS_QUERY, nvps);
            }catch(Exception ex) {

            }
            return returnMessage;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            firstLoad(result);



        }
    }

    private class LoadMoreAsyncTask extends AsyncTask<Void,Void,String>{

        @Override
        protected String doInBackground(Void... voids) {
            // Posts the page stored under "NEXT_PAGE_PUBLIC" through getNamePairExceptionResponse;
            // loadMore handles null and "NO_INTERNET" separately from JSON answers.
            String returnMessage = null;
            try{
                List<NameValuePair> nvps = new ArrayList <>();
                nvps.add(new BasicNameValuePair("digits_id",  SharedPreferenceHelper.getStringText(ProfileMyPublicActivity.this, "DIGITSID")));
                nvps.add(new BasicNameValuePair("page",SharedPreferenceHelper.getStringText(ProfileMyPublicActivity.this,"NEXT_PAGE_PUBLIC")));
                nvps.add(new BasicNameValuePair("filter", "public" ));
                returnMessage = HTTPClientHelper.getNamePairExceptionResponse(SENT_HIFIS_QUERY, nvps);
            }catch(Exception ex) {

            }
            return returnMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            loadMore(result);
        }
    }

    private class RefreshAsyncTask extends AsyncTask<Void,Void,String> {

        @Override
        protected String doInBackground(Void... voids) {
            // Requests page 1 again, and refresh merges the answer with the stored rows.
            String returnMessage = null;
            try{
                List<NameValuePair> nvps = new ArrayList <>();
                nvps.add(new BasicNameValuePair("digits_id",  SharedPreferenceHelper.getStringText(ProfileMyPublicActivity.this, "DIGITSID")));
                nvps.add(new BasicNameValuePair("page","1"));
                nvps.add(new BasicNameValuePair("filter", "public" ));
                returnMessage = HTTPClientHelper.getNamePairResponse(SENT_HIFIS_QUERY, nvps);
            }catch(Exception ex) {

            }
            return returnMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            refresh(result);
        }
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so receiver can update the adapter
     * directly.
     */
    public class ProfileReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            receiver(intent);
        }
    }
}
