/*
 * Shows a paged feed of user activity inside a sliding-up panel. onCreateView wires the views and
 * adapter, then fetches page 1 in a background task. After that, the adapter's onLoadMore callback
 * fetches further pages, with mCurrentPage holding the next page to request against a total page
 * count read from shared preferences. Local broadcasts carrying JSON, received between onResume
 * and onStop, put new items at the top. A panel slide listener fades the header and narrows the
 * side margins as the panel opens, and it adds or removes the mScrollDisable touch listener as the
 * panel changes state.
 */
package com.evdevel.hifi.home.useractivity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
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
import com.evdevel.hifi.home.useractivity.adapter.UserActivityAdapter;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.UserActivity;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.util.GoogleAnalyticsHelper;
import com.evdevel.hifi.util.HTTPClientHelper;
import com.evdevel.hifi.util.JSONHelper;
import com.evdevel.hifi.util.RecyclerViewDisabler;
import com.evdevel.hifi.util.RecyclerViewEmptySupport;
import com.evdevel.hifi.util.ToastHelper;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class UserActivityFragment extends Fragment implements UserActivityAdapter.OnLoadMoreListener, View.OnClickListener {

    /**
     * Page sent on the initial fetch; mCurrentPage starts at 2, so the first load-more asks for
     * the page after this one.
     */
    private static final String FIRST_PAGE = "1";

    /**
     * The fragment's own copy of every loaded item, passed to jsonToNewList with each response.
     * The first load and load-more append to it and broadcasts insert at index 0, matching what is
     * sent to the adapter.
     */
    private List<UserActivity> mListViewItems = new ArrayList<>();
    private UserActivityAdapter mAdapter;
    private RecyclerViewEmptySupport mRecyclerView;
    private RelativeLayout mRLRoundedEdgeBG, mTryAgain, mRLEmptyView;
    private Context mContext;
    /**
     * mCurrentPage is the next page load-more will request. mMargin is the full side margin in
     * pixels, read from a dimension resource in onCreateView.
     */
    private int mCurrentPage = 2, mMargin;
    private LinearLayout.LayoutParams mParams;
    private ProgressBar mProgressBar;
    private RecyclerView.OnItemTouchListener mScrollDisable;

    /* mMargin - margin parameter i.e 16dp
    * Inverse - fade in out text based on opacity
    * mparamf and mparami - to modify the params.
    * txt_header is the text shown when sliding panel is minimized*/

    private float mParamf, mSlideInverse;
    private int mParami;
    private TextView mTxtHeader;
    /**
     * Non-null exactly while registered with LocalBroadcastManager, which lets register and
     * unregister run repeatedly without doubling up.
     */
    private ActivityReceiver mActivityReceiver;
    private SlidingUpPanelLayout mSlideLayout;


    /**
     * Must be called before onCreateView, which hands this panel to the adapter and attaches the
     * slide listener to it with no null check.
     */
    public void setInstance(SlidingUpPanelLayout mLayout) {
        mSlideLayout = mLayout;
    }

    @Override
    public void onClick(View view) {
        // Retry hides its own view and reruns the first-page fetch; tapping the header expands the
        // panel only when it is collapsed.
        switch (view.getId()) {

            case R.id.rl_retry:
                mTryAgain.setVisibility(View.GONE);
                syncActivity();
                break;

            case R.id.txt_header:
                if (mSlideLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    mSlideLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
                break;

        }
    }

    private void setSlidePanelListener() {

        mSlideLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) {

                // alpha goes from 1 to 0 as the panel expands, fading the header out
                mSlideInverse = 1.0f - slideOffset;
                mTxtHeader.setAlpha(mSlideInverse);

                // Example: with mMargin 48 and slideOffset 0.25, mSlideInverse is 0.75, giving
                // 36.0, cast to 36 px on each side; fully expanded (offset 1) gives 0.
                mParamf = mSlideInverse * mMargin;
                mParami = (int) mParamf;
                // The same LayoutParams object is mutated each frame and set again so the layout
                // picks up the new margins.
                mParams.setMargins(mParami, 0, mParami, 0);
                mRLRoundedEdgeBG.setLayoutParams(mParams);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

                // Expanded: the list gets its touch events back and panel touch handling is
                // switched off, so drags on the list are not taken as panel drags.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {

                    mRecyclerView.removeOnItemTouchListener(mScrollDisable);
                    mSlideLayout.setTouchEnabled(false);

                } else if (newState == SlidingUpPanelLayout.PanelState.DRAGGING) {

                    mSlideLayout.setTouchEnabled(true);
                    mRecyclerView.removeOnItemTouchListener(mScrollDisable);

                } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {

                    mSlideLayout.setTouchEnabled(true);
                    // Collapsed: the list is scrolled back to the first item before the
                    // touch-blocking listener is attached again.
                    mRecyclerView.getLayoutManager().scrollToPosition(0);
                    mRecyclerView.addOnItemTouchListener(mScrollDisable);

                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the layout params of the XML root are not resolved
        // against a container.
        View mRootView = inflater.inflate(R.layout.b_home_fragment_useractivity, null, false);
        mContext = getActivity();
        analytics();

        mRLRoundedEdgeBG = (RelativeLayout) mRootView.findViewById(R.id.rl_bglayout);
        mTxtHeader = (TextView) mRootView.findViewById(R.id.txt_header);
        mTryAgain = (RelativeLayout) mRootView.findViewById(R.id.rl_retry);
        mRLEmptyView = (RelativeLayout) mRootView.findViewById(R.id.rl_nodata);
        mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar);

        mRecyclerView = (RecyclerViewEmptySupport) mRootView.findViewById(R.id.recyclerView);
        mAdapter = new UserActivityAdapter(mContext, this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setInitialPrefetchItemCount(30);

        // Tints the indeterminate spinner with the app's main background colour.
        mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);

        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAdapter.setLinearLayoutManager(linearLayoutManager);
        mAdapter.setBottomLayout(mSlideLayout);
        mAdapter.setRecyclerView(mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setEmptyView(mRLEmptyView);

        mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mMargin = (int) getResources().getDimension(R.dimen.activity_16dp_margin);
        // Starts with full margins, which is what the slide listener computes at offset 0.
        mParams.setMargins(mMargin, 0, mMargin, 0);
        mRLRoundedEdgeBG.setLayoutParams(mParams);

        mScrollDisable = new RecyclerViewDisabler();
        // Attached from the start; the slide listener removes it once the panel is expanded or
        // dragged.
        mRecyclerView.addOnItemTouchListener(mScrollDisable);

        mTryAgain.setOnClickListener(this);
        mTxtHeader.setOnClickListener(this);
        setSlidePanelListener();
        // Started last because its onPostExecute uses the adapter, views and empty view set up
        // above.
        syncActivity();

        return mRootView;
    }

    private void analytics() {
        GoogleAnalyticsHelper.googleAnalyticsHelper(getActivity(), "USERACTIIVTY_FRAGEMENT");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onStop, so broadcasts are only handled while the
        // fragment is visible.
        registerReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unRegisterReceiver();
    }

    @Override
    public void onLoadMore() {

        // Total page count stored under "ACTIVITPAGE". If it is absent, nothing happens. Example:
        // with a total of 3, pages 2 and 3 are fetched; once mCurrentPage is 4, the adapter's
        // progress footer is turned off.
        String pages = SharedPreferenceHelper.getStringText(mContext, "ACTIVITPAGE");

        if (pages != null) {
            int totalPage = Integer.valueOf(pages);

            if (totalPage >= mCurrentPage) {
                mAdapter.setProgressMore(true);
                new LoadMoreAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mAdapter.setProgressMore(false);
            }
        }
    }

    private void registerReceiver() {
        if (mActivityReceiver == null) {
            IntentFilter activityIntentFilter = new IntentFilter("android.intent.action.activityintent");
            activityIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mActivityReceiver = new ActivityReceiver();
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mActivityReceiver, activityIntentFilter);
        }
    }

    private void unRegisterReceiver() {
        if (mActivityReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mActivityReceiver);
            mActivityReceiver = null;
        }
    }

    private void syncActivity() {
        new FirstLoadAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void enableEmptyData() {
        // Shows the empty view only if the adapter also has nothing, so items already shown are
        // never hidden behind it.
        if (mAdapter.getItemCount() == 0) {
            mRLEmptyView.setVisibility(View.VISIBLE);
        }
    }

    private void disableEmptyData() {
        mRLEmptyView.setVisibility(View.GONE);
    }

    /**
     * On a true status, parses the response against the items already held, appends the result and
     * hands the whole list to the adapter. On a false status, the retry view appears only when the
     * adapter is empty, so an existing list stays visible.
     */
    private void firstLoad(String result) {
        boolean status = JSONHelper.convertJSONToBoolean(result);

        if (status) {
            mTryAgain.setVisibility(View.GONE);
            mListViewItems.addAll(UserActivity.jsonToNewList(mContext, result, mListViewItems));

            if (mListViewItems.size() > 0) {
                disableEmptyData();
                mAdapter.addAllItem(mListViewItems);
            } else {
                enableEmptyData();
            }
        } else {
            if (mAdapter.getItemCount() == 0) {
                mTryAgain.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadMore(String result, int add) {
        // Cleared first so the footer spinner goes away whatever the response holds.
        mAdapter.setProgressMore(false);

        boolean status = JSONHelper.convertJSONToBoolean(result);

        if (status) {

            List<UserActivity> userActivityList = UserActivity.jsonToNewList(mContext, result, mListViewItems);

            if (userActivityList.size() > 0) {
                mListViewItems.addAll(userActivityList);
                mAdapter.loadMoreItem(userActivityList);
                mAdapter.setMoreLoading(false);
                // Advanced only after a non-empty successful page, so an empty or failed page is
                // requested again on the next onLoadMore. Example: 2 plus add 1 gives 3.
                mCurrentPage += add;
            }
        } else {
            // Failure only shows the generic error text; mCurrentPage is left unchanged.
            ToastHelper.show(mContext, getResources().getString(R.string.txt_error));
        }
    }

    /**
     * Hands each broadcast to the fragment's receiver method. LocalBroadcastManager delivers on
     * the main thread, so the adapter can be updated directly.
     */
    public class ActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            receiver(intent);
        }
    }

    private void receiver(Intent intent) {
        if (intent.getAction().equals("android.intent.action.activityintent")) {
            String json = intent.getStringExtra("JSON");
            boolean status = JSONHelper.convertJSONToBoolean(json);

            if (status) {
                List<UserActivity> userActivityList = UserActivity.jsonToNewList(mContext, json, mListViewItems);

                if (userActivityList.size() > 0) {
                    // Inserted at index 0 in both the list and the adapter so the two stay in the
                    // same order.
                    mListViewItems.addAll(0, userActivityList);
                    mAdapter.addAllTopItem(userActivityList);
                }
            }
        }
    }

    /**
     * Fetches page 1 for the stored digits_id, showing the progress bar while the request runs.
     */
    private class FirstLoadAsyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = null;

            try {
                List<NameValuePair> nvps = new ArrayList<>();
                nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(mContext, "DIGITSID")));
                nvps.add(new BasicNameValuePair("page", FIRST_PAGE));
                result = HTTPClientHelper.getNamePairResponse(Constants.ACTIVITY_NEW_LINK, nvps);
            } catch (Exception e) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            // The progress bar is hidden regardless, but the response is only applied while the
            // fragment is still attached, since firstLoad uses its context and views.
            if (UserActivityFragment.this.isAdded()) {
                firstLoad(result);
            }
        }
    }

    private class LoadMoreAsyncTask extends AsyncTask<Void, Void, String> {

        /**
         * Step added to mCurrentPage after a successful non-empty page; fixed at 1 here.
         */
        int add = 1;

        @Override
        protected String doInBackground(Void... voids) {
            String result = null;

            try {
                List<NameValuePair> nvps = new ArrayList<>();
                nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(mContext, "DIGITSID")));
                // Read on the background thread when the request is built; the counter itself only
                // changes later, in loadMore on the main thread.
                nvps.add(new BasicNameValuePair("page", String.valueOf(mCurrentPage)));
                result = HTTPClientHelper.getNamePairResponse(Constants.ACTIVITY_NEW_LINK, nvps);
            } catch (Exception e) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Skips applying the page if the fragment was detached while the request ran, since
            // loadMore reads resources and touches the adapter.
            if (UserActivityFragment.this.isAdded()) {
                loadMore(result, add);
            }
        }
    }
}
