/*
 * Shows a paged list of deals inside a sliding-up panel, fetched in the background for the
 * coordinates held on HomeActivity. Three AsyncTask subclasses send the same form fields to one
 * deals endpoint: an unfiltered first page that also builds the interest tabs, a page for one
 * interest chosen by tab, and the next page when the adapter asks for more. The fields pageNo,
 * pageStatus and interestID carry paging state from one request to the next. mLoadTask marks the
 * newest request, and each result handler runs only for that request while the fragment is added.
 * setInstance must be called before onCreateView, because the panel listener is registered there.
 */
package com.evdevel.hifi.home.deals;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.evdevel.hifi.R;
import com.evdevel.hifi.home.YourFragmentInterfaceHome;
import com.evdevel.hifi.home.deals.adapter.DealsAdapter;
import com.evdevel.hifi.home.ui.HomeActivity;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.DiscoversInterests;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.util.GoogleAnalyticsHelper;
import com.evdevel.hifi.util.HTTPClientHelper;
import com.evdevel.hifi.util.JSONHelper;
import com.evdevel.hifi.util.RecyclerViewDisabler;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment itself handles view clicks, fragmentBecameVisible from YourFragmentInterfaceHome,
 * the adapter's load-more callback and tab selection events.
 */
public class DealsFragment extends Fragment implements View.OnClickListener, YourFragmentInterfaceHome, DealsAdapter.OnLoadMoreListener, TabLayout.OnTabSelectedListener {

    /**
     * Set by setInstance and used for panel state and touch control. It must be non-null by the
     * time onCreateView runs.
     */
    private SlidingUpPanelLayout mSlideLayout;
    private RelativeLayout mRLRoundedEdgeBG,mTryAgain;
    private TextView mTxtHeader,mTxtNoData;
    /**
     * One LayoutParams object is reused for the rounded background. onPanelSlide only changes its
     * side margins.
     */
    private LinearLayout.LayoutParams mParams;
    /**
     * Full side margin in pixels, taken from a dimension resource. It applies when the panel is
     * collapsed.
     */
    private int mMargin;
    /**
     * Working values for onPanelSlide, kept as fields.
     */
    private float mParamf;
    private int mParami;
    private float mSlideInverse;
    private Context mContext;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private DealsAdapter mAdapter;
    /**
     * True while the server may have more pages. onLoadMore only requests when this is true. It
     * starts false, so no load-more request is made before a successful load or resetPages.
     */
    private boolean pageStatus;
    /**
     * The next page to request. It starts at 1 and goes up by one after each TRUE response. For
     * example, after the first load it is 2, so the first load-more asks for page 2.
     */
    private int pageNo=1;
    /**
     * Attached while the panel is collapsed so the list ignores touches. It is removed on expand
     * or drag.
     */
    private RecyclerView.OnItemTouchListener mScrollDisable;
    private TabLayout mTabLayoutCategory;
    /**
     * Tab models. Index i matches tab position i, and index 0 is the "all" entry that firstLoad
     * adds.
     */
    private List<DiscoversInterests> mDiscoversInterestsList = new ArrayList<>();
    /**
     * Interest filter that LoadMoreAsyncTask sends. Null means the request is unfiltered.
     */
    private String interestID;
    /** The latest deals request; the answer of an older one is stale and dropped. */
    private AsyncTask<String, Void, String> mLoadTask;
    /**
     * Static flag read and cleared by fragmentBecameVisible. It also blocks the "VIEWVISIBLE" load
     * in setUserVisibleHint.
     */
    public static boolean refreshDeals;

    public void setInstance(SlidingUpPanelLayout slideLayout) {
        mSlideLayout = slideLayout;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.rl_retry:
                    mTryAgain.setVisibility(View.GONE);
                    loadCampaign();
                break;
            case R.id.txt_header:
                if (mSlideLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    mSlideLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
                break;
        }
    }

    /**
     * Reads mSlideLayout, mParams, mMargin and the views, so it runs last in onCreateView, after
     * all of them are set.
     */
    private void setSlidePanelListener()
    {
        mSlideLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // slideOffset runs from 0 (collapsed) to 1 (expanded). The header fades out as the
                // tabs fade in, and the side margin shrinks in a straight line. For example, with
                // mMargin 48 px and offset 0.25: inverse 0.75, margin 36 px on each side. At
                // offset 1 the background spans the full width.
                mSlideInverse = 1 - slideOffset;
                mTxtHeader.setAlpha(mSlideInverse);
                mTabLayoutCategory.setAlpha(slideOffset);
                mParamf = mSlideInverse*mMargin;
                mParami = (int) mParamf;
                mParams.setMargins(mParami, 0, mParami,0);
                mRLRoundedEdgeBG.setLayoutParams(mParams);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

                // When expanded, the panel stops responding to touch drags, so touches reach the
                // list, and list scrolling is unblocked. Tabs appear only if the adapter already
                // holds items.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    mSlideLayout.setTouchEnabled(false);
                    if (mAdapter.getItemCount()>0) {
                        mTabLayoutCategory.setVisibility(View.VISIBLE);
                    }
                    mRecyclerView.removeOnItemTouchListener(mScrollDisable);
                }
                else if (newState == SlidingUpPanelLayout.PanelState.DRAGGING) {
                    // While dragging, the panel takes touches again and the tabs are hidden until
                    // the panel is fully expanded.
                    mSlideLayout.setTouchEnabled(true);
                    mRecyclerView.removeOnItemTouchListener(mScrollDisable);
                    mTabLayoutCategory.setVisibility(View.GONE);
                }
                else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    // When collapsed, list touches are blocked again and the list jumps to its
                    // first item, so the next expand starts from the top.
                    mSlideLayout.setTouchEnabled(true);
                    mRecyclerView.addOnItemTouchListener(mScrollDisable);
                    mRecyclerView.getLayoutManager().scrollToPosition(0);
                    mTabLayoutCategory.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        mTxtNoData.setVisibility(View.GONE);
        if(mDiscoversInterestsList.size()>=0) {
            DiscoversInterests campaign = mDiscoversInterestsList.get(tab.getPosition());
            if (campaign.getmName()!=null) {
                mAdapter.setMoreLoading(true);
                if (campaign.getmName().equals("All")) {
                    resetPages();
                    loadCampaign();
                } else {
                    if (HomeActivity.mLatitude!=null && HomeActivity.mLongitude!=null) {
                        resetPages();
                        // Set here, on the UI thread, so that LoadMoreAsyncTask requests later
                        // pages of the same interest.
                        interestID = campaign.getmInterestID();
                        mLoadTask = new TabLoadAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HomeActivity.mLatitude, HomeActivity.mLongitude, campaign.getmInterestID());
                    }
                }
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Views, adapter and listeners are all set up here. fragmentBecameVisible and
        // setUserVisibleHint check getView() so they do nothing before this runs.
        View mRootView = inflater.inflate(R.layout.b_home_fragment_deals, null, false);
        mContext = getActivity();

        analytics();

        mRLRoundedEdgeBG = (RelativeLayout) mRootView.findViewById(R.id.rl_bglayout);
        mTxtHeader = (TextView) mRootView.findViewById(R.id.txt_header);
        mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar);
        mTxtNoData = (TextView) mRootView.findViewById(R.id.txt_nodata);
        mTryAgain = (RelativeLayout) mRootView.findViewById(R.id.rl_retry);
        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recyclerView);
        mTabLayoutCategory = (TabLayout) mRootView.findViewById(R.id.discover_tabLayout);

        LinearLayoutManager mLinearLayoutManager  = new LinearLayoutManager(mContext,LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        // The fragment is passed as the adapter's OnLoadMoreListener, so onLoadMore is called from
        // the adapter.
        mAdapter = new DealsAdapter(mContext,this);
        mAdapter.setRecyclerView(mRecyclerView);
        mAdapter.setLinearLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);

        // The starting margin equals the collapsed value: offset 0 gives the full mMargin in
        // onPanelSlide.
        mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        //Margin
        mMargin = (int) getResources().getDimension(R.dimen.activity_16dp_margin);
        mParams.setMargins(mMargin, 0, mMargin,0);
        mRLRoundedEdgeBG.setLayoutParams(mParams);

        // The list starts with touches blocked, the same state the COLLAPSED handler sets.
        mScrollDisable = new RecyclerViewDisabler();
        mRecyclerView.addOnItemTouchListener(mScrollDisable);

        //Click Listener
        mTryAgain.setOnClickListener(this);
        mTabLayoutCategory.addOnTabSelectedListener(this);
        //Click Listener
        mTxtHeader.setOnClickListener(this);

        //Panel Set Slide Listener
        setSlidePanelListener();

        return mRootView;
    }

    private void analytics()
    {
        GoogleAnalyticsHelper.googleAnalyticsHelper(getActivity(),"DEALS_FRAGEMENT");
    }

    @Override
    public void fragmentBecameVisible() {
        // Does nothing until onCreateView has built the view, since the adapter and tab layout are
        // created there.
        if (getView() != null) {


            // refreshDeals is a static one-shot flag. It is cleared first so the reload runs once
            // per request, using the searched location instead of the current coordinates. The
            // reload stands for the first-visible load too, so "VIEWVISIBLE" is cleared with it.
            if(refreshDeals)
            {
                refreshDeals=false;
                SharedPreferenceHelper.setBoolean(mContext, "VIEWVISIBLE", false);
                pageNo=1;
                interestID=null;
                // Old tabs and items are cleared before the reload, so the previous location's
                // deals and interests are not shown with the new ones.
                if (mTabLayoutCategory.getTabCount()>0){
                    mTabLayoutCategory.removeAllTabs();
                }
                mTabLayoutCategory.setVisibility(View.GONE);
                mAdapter.removeAllItemRefresh();
                // Without a searched location, no request starts and the list stays empty after
                // the clear.
                if(HomeActivity.mSearchedLocation!=null)
                {
                    mLoadTask = new AllAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(HomeActivity.mSearchedLocation.getLatitude()), String.valueOf(HomeActivity.mSearchedLocation.getLongitude()));
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (getView() != null) {
            boolean viewVisible = SharedPreferenceHelper.getBoolean(mContext,"VIEWVISIBLE");
            // The "VIEWVISIBLE" preference is consumed here, so each time it is set triggers one
            // load. While refreshDeals is set it is left for fragmentBecameVisible's reload.
            if (viewVisible && !refreshDeals) {
                SharedPreferenceHelper.setBoolean(mContext, "VIEWVISIBLE", false);
                loadCampaign();
            }
        }
    }

    @Override
    public void onLoadMore() {
        if (pageStatus) {
            if (HomeActivity.mLatitude!=null && HomeActivity.mLongitude!=null) {
                mAdapter.setProgressMore(true);
                mLoadTask = new LoadMoreAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HomeActivity.mLatitude, HomeActivity.mLongitude);
            }
        } else {
            mAdapter.setProgressMore(false);
        }
    }

    /**
     * Clearing interestID makes later load-more requests unfiltered until a tab selection sets it
     * again.
     */
    private void resetPages() {
        pageNo = 1;
        // Lets load-more run again after an earlier FALSE response had stopped it.
        pageStatus = true;
        interestID=null;
        mAdapter.removeAllItem();
    }

    /**
     * pageNo is not reset here. A retry after a failed request asks for the same page, because
     * pageNo only grows on a TRUE status. The "All" tab path calls resetPages first, so it gets
     * page 1.
     */
    private void loadCampaign() {
        if (HomeActivity.mLatitude!=null && HomeActivity.mLongitude!=null) {
            // The unfiltered deals come next, so their later pages are unfiltered too.
            interestID=null;
            mLoadTask = new AllAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HomeActivity.mLatitude, HomeActivity.mLongitude);
        }
    }

    /**
     * A null status (no usable response) shows retry only when the list is empty. TRUE advances
     * the page and rebuilds the tabs from the response's interests with an "all" entry in front.
     * For example, 3 interests give 4 tabs. FALSE shows the no-data text and stops load-more.
     */
    private void firstLoad(String result) {
        String status = JSONHelper.convertDealsJSONToString(result);
        if (status!=null) {
            if (status.equals(JSONHelper.TRUE)) {
                pageNo=pageNo + 1;
                pageStatus = true;
                mAdapter.setMoreLoading(false);
                mTryAgain.setVisibility(View.GONE);
                mTxtNoData.setVisibility(View.GONE);
                mDiscoversInterestsList.clear();
                if (mTabLayoutCategory.getTabCount()>0){
                    mTabLayoutCategory.removeAllTabs();
                }

                mDiscoversInterestsList = DiscoversInterests.jsonToInterest(result);
                List<DiscoversInterests> cList = DiscoversInterests.jsonToCampaign(result);

                // Tabs and deals are shown only when the response has both campaigns and
                // interests. If either list is empty, the no-data text shows and the tabs are
                // hidden.
                if (cList.size()>0 && mDiscoversInterestsList.size()>0) {

                    mTabLayoutCategory.setVisibility(View.VISIBLE);

                    // Inserted at index 0 so that list positions keep matching tab positions,
                    // including the first tab.
                    mDiscoversInterestsList.add(0, new DiscoversInterests(getResources().getString(R.string.txt_discover_all), getResources().getString(R.string.txt_discover_all)));

                    int count = mDiscoversInterestsList.size();
                    for (int i = 0; i < count; i++) {
                        DiscoversInterests discoversInterests = mDiscoversInterestsList.get(i);
                        View view = LayoutInflater.from(mContext).inflate(R.layout.b_home_item_discover_custom_tab, null);
                        TextView tabItemName = (TextView) view.findViewById(R.id.tab);
                        tabItemName.setText(discoversInterests.getmName());
                        if (i == 0) {
                            // Tabs are added unselected, so building them does not call
                            // onTabSelected and start a request. setScrollPosition only moves the
                            // indicator to the first tab.
                            mTabLayoutCategory.addTab(mTabLayoutCategory.newTab().setCustomView(view), false);
                            mTabLayoutCategory.setScrollPosition(0, 0f, true);
                        } else {
                            mTabLayoutCategory.addTab(mTabLayoutCategory.newTab().setCustomView(view), false);
                        }
                    }

                    mAdapter.addAllItem(cList);
                }
                else
                {
                    mTxtNoData.setVisibility(View.VISIBLE);
                    mTabLayoutCategory.setVisibility(View.GONE);
                }
            }
            else if(status.equals(JSONHelper.FALSE))
            {
                mTxtNoData.setVisibility(View.VISIBLE);
                pageStatus = false;
            }
        }
        else
        {
            if (mAdapter.getItemCount()==0) {
                mTryAgain.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same status handling as firstLoad, but the existing tabs are kept and only the items are
     * replaced. An empty campaign list shows the no-data text and leaves the items as they were.
     */
    private void tabLoad(String result){
        String status = JSONHelper.convertDealsJSONToString(result);
        if (status!=null) {
            if (status.equals(JSONHelper.TRUE)) {
                pageNo=pageNo + 1;
                pageStatus = true;
                mTryAgain.setVisibility(View.GONE);
                mTxtNoData.setVisibility(View.GONE);
                mAdapter.setMoreLoading(false);
                List<DiscoversInterests> cList = DiscoversInterests.jsonToCampaign(result);

                if(cList.size()>0) {
                    mAdapter.removeAllItem();
                    mAdapter.addAllItem(cList);
                }
                else
                {
                    mTxtNoData.setVisibility(View.VISIBLE);
                }
            }
            else  if(status.equals(JSONHelper.FALSE))
            {
                mTxtNoData.setVisibility(View.VISIBLE);
                pageStatus = false;
            }
        }
        else
        {
            if (mAdapter.getItemCount()==0) {
                mTryAgain.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadMore(String result) {
        // The footer is hidden first, so it clears for every outcome, including a failed request.
        mAdapter.setProgressMore(false);

        // A null status changes nothing else. pageNo stays the same, so the next onLoadMore asks
        // for the same page again.
        String status = JSONHelper.convertDealsJSONToString(result);
        if (status!=null) {
            if (status.equals(JSONHelper.TRUE)) {
                pageStatus = true;
                pageNo=pageNo + 1;
                mTryAgain.setVisibility(View.GONE);
                mAdapter.setMoreLoading(false);
                List<DiscoversInterests> cList = DiscoversInterests.jsonToCampaign(result);
                // Each campaign is appended one at a time through loadMoreItem, after the items
                // already shown.
                if(cList.size()>0)
                {
                    int count = cList.size();
                    for (int i = 0; i < count; i++) {
                        DiscoversInterests discoversInterests = cList.get(i);
                        mAdapter.loadMoreItem(discoversInterests);
                    }
                }
            }
            else  if(status.equals(JSONHelper.FALSE))
            {
                pageStatus = false;
            }
        }
    }

    private class LoadMoreAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... param) {
            String myResult =null;
            try
            {
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(mContext,"DIGITSID")));
                nvps.add(new BasicNameValuePair("lat",param[0]));
                nvps.add(new BasicNameValuePair("lng",param[1]));
                nvps.add(new BasicNameValuePair("page",String.valueOf(pageNo)));
                if (interestID!=null)
                {
                    nvps.add(new BasicNameValuePair("interest_id",interestID));
                }
                myResult = HTTPClientHelper.getNamePairResponse(Constants.HOME_DEALS_LINK, nvps);
            }
            catch(Exception e)
            {
                myResult = null;
            }
            return myResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The response can arrive after the fragment is detached, or after a newer request
            // replaced the list. Skipping the handler then avoids touching resources and views of
            // a fragment that is no longer added, and appending items of an old filter.
            if (isAdded() && mLoadTask == this) {
                loadMore(result);
            }
        }
    }


    /**
     * Shows the progress bar on the UI thread before the request. param[2] is sent as interest_id,
     * and param[0] and param[1] are latitude and longitude.
     */
    private class TabLoadAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(String... param) {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(mContext,"DIGITSID")));
            nvps.add(new BasicNameValuePair("lat",param[0]));
            nvps.add(new BasicNameValuePair("lng",param[1]));
            nvps.add(new BasicNameValuePair("page",String.valueOf(pageNo)));
            nvps.add(new BasicNameValuePair("interest_id", param[2]));
            return HTTPClientHelper.getNamePairResponse(Constants.HOME_DEALS_LINK, nvps);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The bar is hidden before the staleness check, so it hides whether or not the result
            // is used.
            mProgressBar.setVisibility(View.GONE);

            if (isAdded() && mLoadTask == this) {
                tabLoad(result);
            }
        }
    }


    /**
     * Unfiltered request with no interest_id. It is started by loadCampaign with the current
     * coordinates and by fragmentBecameVisible with the searched location's coordinates.
     */
    private class AllAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(String... param) {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(mContext,"DIGITSID")));
            nvps.add(new BasicNameValuePair("lat",param[0]));
            nvps.add(new BasicNameValuePair("lng",param[1]));
            nvps.add(new BasicNameValuePair("page",String.valueOf(pageNo)));
            return HTTPClientHelper.getNamePairResponse(Constants.HOME_DEALS_LINK, nvps);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);

            if (isAdded() && mLoadTask == this) {
                firstLoad(result);
            }
        }
    }
}
