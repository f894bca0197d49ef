/*
 * Lists the user's own messages, drawing them from a local table kept through ProfileMessageDAO.
 * On start, setAdapter shows the stored rows and starts ProfileService. If the table is empty,
 * FirstLoadAsyncTask fetches page 1 from PROFILE_LINK instead and firstLoad stores and shows it.
 * Pulling down fetches page 1 again for refresh to merge into the table. Reaching the list end
 * calls onLoadMore, which fetches the page named in NEXT_PAGE_PROFILE for loadMore to append. A
 * local broadcast with the profile action redraws the list from the table, and every network
 * result is handled in onPostExecute on the main thread.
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
import com.evdevel.hifi.model.Profile;
import com.evdevel.hifi.persistence.ProfileMessageDAO;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.services.settings.ProfileService;
import com.evdevel.hifi.settings.adapter.ProfileMyMessageAdapter;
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

public class ProfileMyMessageActivity extends AppCompatActivity implements ProfileMyMessageAdapter.OnLoadMoreListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * A scratch list that each load reassigns. It holds the latest batch read from the table or
     * parsed from a reply, which after loadMore is only the new page, not everything the adapter
     * shows.
     */
    private List<Profile> mListViewItems = new ArrayList<>();

    private SwipeRefreshLayout mRefreshLayout;

    private ProfileMyMessageAdapter mAdapter;

    /**
     * Null while unregistered, so registerReceiver and unRegisterReceiver can test it.
     */
    private ProfileReceiver mProfileReceiver;

    private ProfileMessageDAO mProfileMessageDAO;

    /**
     * mRLEmptyView is the view shown when nothing is listed. mTryAgain is the retry row, shown
     * when a load fails while the list is empty.
     */
    private RelativeLayout mRLEmptyView,mTryAgain;

    private ProgressBar mProgressBar;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume and is a no-op if already done. Removal happens
        // only in onDestroy, so broadcasts still arrive while the activity is paused.
        registerReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unRegisterReceiver();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_retry:
                // Retry hides itself and repeats setAdapter, which reads the table first and goes
                // to the network only when the table is empty.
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
        setContentView(R.layout.f_profile_mymessage_activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_main_bg));
        }

        analytics();

        mProfileMessageDAO = new ProfileMessageDAO(this);

        mProgressBar = findViewById(R.id.progressBar);
        // Tints the spinner with the main colour using MULTIPLY over its own drawable.
        mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);

        mRLEmptyView = findViewById(R.id.rl_nodata);
        mRefreshLayout = findViewById(R.id.swipeRefresh);
        mAdapter = new ProfileMyMessageAdapter(this,this);

        mTryAgain = findViewById(R.id.rl_retry);

        final ImageView mImgBack = (ImageView) findViewById(R.id.img_back);
        final RecyclerViewEmptySupport mRecyclerView = (RecyclerViewEmptySupport) findViewById(R.id.recyclerView);
        final LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mLinearLayoutManager.setInitialPrefetchItemCount(30);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mAdapter.setSwipeToRefresh(mRefreshLayout);
        mAdapter.setLinearLayoutManager(mLinearLayoutManager);
        mAdapter.setRecyclerView(mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setEmptyView(mRLEmptyView);

        mTryAgain.setOnClickListener(this);

        // Sets how far the user must pull before onRefresh fires.
        mRefreshLayout.setDistanceToTriggerSync(300);
        mRefreshLayout.setOnRefreshListener(this);

        mImgBack.setOnClickListener(this);

        mRefreshLayout.setColorSchemeResources(R.color.color_main_bg);
        // Draws the first content, from the table or from the network.
        setAdapter();
    }

    private void analytics()
    {
        GoogleAnalyticsHelper.googleAnalyticsHelper(ProfileMyMessageActivity.this, "MYMESSAGE_ACTIVITY");
    }


    private void startServices()
    {
        startService(new Intent(this, ProfileService.class).setAction("android.intent.action.profileintent"));
    }

    private void registerReceiver()
    {
        if (mProfileReceiver == null)
        {
            final IntentFilter homeIntentFilter = new IntentFilter("android.intent.action.profileintent");
            homeIntentFilter.addCategory("android.intent.category.DEFAULT");

            mProfileReceiver = new ProfileReceiver();
            LocalBroadcastManager.getInstance(ProfileMyMessageActivity.this).registerReceiver(mProfileReceiver, homeIntentFilter);
        }
    }


    private void unRegisterReceiver() {
        if (mProfileReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mProfileReceiver);
            mProfileReceiver = null;
        }
    }


    /**
     * The empty view appears only when the adapter holds nothing, so an empty reply never covers
     * items already shown.
     */
    private void enableEmptyData()
    {
        if(mAdapter.getItemCount()==0) {
            mRLEmptyView.setVisibility(View.VISIBLE);
        }
    }

    private void disableEmptyData()
    {
        mRLEmptyView.setVisibility(View.GONE);
    }

    private void setAdapter()
    {
        mListViewItems.clear();
        // getProfileList replaces the field; the clear above acts on the previous list object.
        mListViewItems = mProfileMessageDAO.getProfileList();
        // With stored rows the list shows at once. The started service's broadcast then leads to
        // refreshAdapter, which redraws from the table.
        if(mListViewItems.size()>0)
        {
            mAdapter.addAllItem(mListViewItems);
            startServices();
        }
        else
        {
            // The thread pool executor keeps this request from queueing behind tasks on
            // AsyncTask's default serial executor.
            new FirstLoadAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    private void firstLoad(String data)
    {
        // A false status shows the error toast, and shows the retry row only when nothing is
        // listed yet.
        final boolean status = JSONHelper.convertJSONToBoolean(data);
        if(status)
        {
            mTryAgain.setVisibility(View.GONE);
            mListViewItems.clear();
            // Passes "1" to jsonToList, matching the page number FirstLoadAsyncTask requests.
            mListViewItems = Profile.jsonToList(ProfileMyMessageActivity.this, data,"1");

            if (mListViewItems.size() > 0)
            {
                disableEmptyData();
                // Clearing before inserting leaves the table holding exactly this page, which
                // later refreshes and loads merge into.
                mProfileMessageDAO.clearTable();
                mProfileMessageDAO.createProfile(mListViewItems);
                mAdapter.addAllItem(mListViewItems);
            }
            else
            {
                // A successful but empty page shows the empty view, and only if the adapter is
                // empty.
                enableEmptyData();
            }
        }
        else
        {
            if(mAdapter.getItemCount()==0)
            {
                mTryAgain.setVisibility(View.VISIBLE);
            }
            ToastHelper.show(ProfileMyMessageActivity.this, getResources().getString(R.string.txt_error));
        }
    }


    /**
     * A null or "NO_INTERNET" result removes the footer and shows a toast. Every result ends the
     * load, so the next scroll to the end asks for the page again.
     */
    private void loadMore(String data)
    {
        if(data !=null)
        {
            if(data.equals("NO_INTERNET"))
            {
                mAdapter.setProgressMore(false);
                mAdapter.setMoreLoading(false);
                ToastHelper.show(ProfileMyMessageActivity.this, getResources().getString(R.string.txt_error));
            }
            else
            {
                // The footer is removed before parsing, so it disappears whatever the status turns
                // out to be.
                mAdapter.setProgressMore(false);
                final boolean status = JSONHelper.convertJSONToBoolean(data);
                if(status)
                {
                    mListViewItems.clear();
                    // Passes the same NEXT_PAGE_PROFILE value that LoadMoreAsyncTask sent as the
                    // page parameter.
                    mListViewItems = Profile.jsonToList(ProfileMyMessageActivity.this, data,SharedPreferenceHelper.getStringText(ProfileMyMessageActivity.this,"NEXT_PAGE_PROFILE"));

                    int count = mListViewItems.size();
                    if (count > 0)
                    {
                        for (int i = 0; i < count; i++)
                        {
                            Profile mProfileItem = mListViewItems.get(i);
                            // An item is appended to the adapter and the table only when
                            // checkPostID returns an ID different from its own. Posts already
                            // stored are therefore not added twice. For example, a page with posts
                            // 7 and 9, where 9 is stored, appends only 7.
                            String postID = mProfileMessageDAO.checkPostID(mProfileItem.getmPostID());
                            if(!mProfileItem.getmPostID().equals(postID))
                            {
                                mAdapter.loadMoreItem(mProfileItem);
                                mProfileMessageDAO.loadMoreProfileList(mProfileItem);
                            }
                        }
                    }
                }
                // The loading flag is reset on every answer, so an empty or failed page does not
                // stop later pages.
                mAdapter.setMoreLoading(false);
            }
        }
        else
        {
            mAdapter.setProgressMore(false);
            mAdapter.setMoreLoading(false);
            ToastHelper.show(ProfileMyMessageActivity.this, getResources().getString(R.string.txt_error));
        }

    }

    private void refresh(String data)
    {
        // The swipe spinner stops first, so it ends on every outcome, including a null reply.
        mRefreshLayout.setRefreshing(false);
        // Merging happens only when the list already shows items. With an empty list, the answer
        // is taken as the first load.
        if(mAdapter.getItemCount()>0)
        {
            final boolean status = JSONHelper.convertJSONToBoolean(data);
            if(status) {
                mListViewItems.clear();
                mListViewItems = Profile.jsonToList(ProfileMyMessageActivity.this, data,null);

                int count = mListViewItems.size();
                if (count > 0)
                {
                    //To check duplicate and already exist in DB
                    mProfileMessageDAO.clearTempTable();
                    // The fresh page is written into the emptied temp table.
                    for (int i = 0; i < count; i++)
                    {
                        Profile profile = mListViewItems.get(i);
                        mProfileMessageDAO.createProfileTemp(profile);
                    }
                    List<Profile> profileList = mProfileMessageDAO.getProfileTempList();
                    int countProfile = profileList.size();
                    // Each temp row whose post ID checkPostID finds in the stored data is passed
                    // to deleteMessage.
                    for (int i = 0; i < countProfile; i++)
                    {
                        Profile profile = profileList.get(i);
                        String mPostID = mProfileMessageDAO.checkPostID(profile.getmPostID());
                        if (profile.getmPostID().equals(mPostID))
                        {
                            mProfileMessageDAO.deleteMessage(profile.getmPostID());
                        }
                    }
                    // The stored rows are then added to the temp table after the fresh ones. The
                    // main table is rebuilt from the temp table, and the temp table is emptied so
                    // the next refresh starts clean. refreshAdapter then redraws from the rebuilt
                    // table.
                    copyTempList(mProfileMessageDAO,mProfileMessageDAO.getProfileList());
                    mProfileMessageDAO.clearTable();
                    mProfileMessageDAO.createProfile(mProfileMessageDAO.getProfileTempList());
                    mProfileMessageDAO.clearTempTable();
                    refreshAdapter();
                }
                else
                {
                    if(mAdapter.getItemCount()==0)
                    {
                        enableEmptyData();
                    }
                }
            }
            else
            {
                if(mAdapter.getItemCount()==0)
                {
                    mTryAgain.setVisibility(View.VISIBLE);
                }
                ToastHelper.show(ProfileMyMessageActivity.this, getResources().getString(R.string.txt_error));
            }
        }
        else
        {
            // With nothing listed, the reply goes through firstLoad, which also resets the table
            // to this page.
            firstLoad(data);
        }
    }


    /**
     * Appends every row of profileList to the temp table without clearing it, so these rows follow
     * any rows already there.
     */
    private void copyTempList(final ProfileMessageDAO profileMessageDAO, List<Profile> profileList)
    {
        int count;
        count = profileList.size();
        for (int i = 0; i < count; i++)
        {
            Profile profile = profileList.get(i);
            profileMessageDAO.createProfileTemp(profile);
        }
    }

    private void receiver(Intent intent)
    {
        // The broadcast carries no data; the list is redrawn from the table.
        if(intent.getAction().equals("android.intent.action.profileintent"))
        {
            refreshAdapter();
        }
    }

    public class ProfileReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            receiver(intent);
        }
    }

    /**
     * If the table is empty, the adapter keeps its current items instead of being cleared.
     */
    private void refreshAdapter()
    {
        mListViewItems.clear();
        mListViewItems = mProfileMessageDAO.getProfileList();
        if(mListViewItems.size()>0)
        {
            // Removing before adding makes the table's rows replace the shown items rather than
            // extend them.
            mAdapter.removeAllItem();
            disableEmptyData();
            mAdapter.addAllItem(mListViewItems);
        }
    }

    @Override
    public void onRefresh()
    {
        mTryAgain.setVisibility(View.GONE);
        // execute() uses AsyncTask's default serial executor, unlike the first and load-more
        // tasks.
        new RefreshAsyncTask().execute();
    }

    @Override
    public void onLoadMore()
    {
        // Both values must be stored; if either is null, nothing happens and no footer appears.
        // For example, PROFILEPAGE "3" with NEXT_PAGE_PROFILE "2" gives 2 <= 3 and loads a page,
        // while "4" gives 4 > 3 and only hides the footer. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        final String totalPage = SharedPreferenceHelper.getStringText(ProfileMyMessageActivity.this, "PROFILEPAGE");
        final String nextPage = SharedPreferenceHelper.getStringText(ProfileMyMessageActivity.this, "NEXT_PAGE_PROFILE");
        if(totalPage !=null && nextPage !=null)
        {
            final int page = Integer.valueOf(totalPage);
            final int next = Integer.valueOf(nextPage);
            if (next <= page)
            {
                mAdapter.setProgressMore(true);
                // The footer shows before the request, and loadMore removes it on every outcome.
                new LoadMoreAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                mAdapter.setProgressMore(false);
            }
        }
    }

    private class FirstLoadAsyncTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the first load uses this centre spinner. A refresh uses the swipe spinner, and
            // load more uses the adapter footer.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params)
        {
            String result = null;
            try {
                final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                // The request sends the stored DIGITSID and always page 1.
                nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(ProfileMyMessageActivity.this, "DIGITSID")));
                nvps.add(new BasicNameValuePair("page", "1"));
                result = HTTPClientHelper.getNamePairResponse(Constants.PROFILE_LINK, nvps);
            } catch (Exception e) {
                // After an exception the result stays null and is still passed to firstLoad.
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            firstLoad(result);

        }
    }

    private class RefreshAsyncTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... voids)
        {
            // Any exception is dropped and null is returned, and refresh still stops the swipe
            // spinner for that case.
            try {
                final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(ProfileMyMessageActivity.this, "DIGITSID")));
                nvps.add(new BasicNameValuePair("page", "1"));
                return HTTPClientHelper.getNamePairResponse(Constants.PROFILE_LINK, nvps);
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            refresh(data);
        }
    }

    private class LoadMoreAsyncTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... voids)
        {
            String result = null;
            try {
                final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(ProfileMyMessageActivity.this, "DIGITSID")));
                // The requested page is whatever NEXT_PAGE_PROFILE holds when the task runs. A
                // failed page therefore is asked for again on the next scroll to the end.
                nvps.add(new BasicNameValuePair("page", SharedPreferenceHelper.getStringText(ProfileMyMessageActivity.this, "NEXT_PAGE_PROFILE")));
                // The result, or null after an exception, goes to loadMore, which handles null and
                // "NO_INTERNET" apart from parsed pages.
                result = HTTPClientHelper.getNamePairExceptionResponse(Constants.PROFILE_LINK,nvps);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            loadMore(data);
        }
    }
}
