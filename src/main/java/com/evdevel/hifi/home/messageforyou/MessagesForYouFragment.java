/*
 * Shows a paged list of messages inside a sliding-up panel. The list is filled first from the
 * local database, and page 1 is fetched from the server only when the database holds nothing.
 * Later pages load when the adapter calls onLoadMore, which compares stored page numbers and runs
 * a background request whose new items are appended and saved. The panel's slide offset fades the
 * header and narrows the background margins, and the panel's state decides whether the list may
 * scroll. A local broadcast registered in onStart reloads the list from the database.
 */
package com.evdevel.hifi.home.messageforyou;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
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
import com.evdevel.hifi.home.messageforyou.adapter.MessageForYouAdapter;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.MessageForYou;
import com.evdevel.hifi.persistence.MessagesForYouDAO;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.util.GoogleAnalyticsHelper;
import com.evdevel.hifi.util.HTTPClientHelper;
import com.evdevel.hifi.util.JSONHelper;
import com.evdevel.hifi.util.RecyclerViewDisabler;
import com.evdevel.hifi.util.RecyclerViewEmptySupport;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class MessagesForYouFragment extends Fragment implements MessageForYouAdapter.OnLoadMoreListener, View.OnClickListener {

    private Context mContext;
    /**
     * Holds the latest load result; each load clears the current list and then points this field
     * at a new list from the database or the parser.
     */
    private List<MessageForYou> mListViewItems;
    private MessageForYouAdapter mAdapter;
    private MessagesForYouDAO mMessagesForYouDAO;
    private RecyclerViewEmptySupport mRecyclerView;
    private RelativeLayout mTryAgain,mRLEmptyView,mRLRoundedEdgeBG;
    /**
     * Blocks list scrolling while the panel is collapsed; added at creation and on COLLAPSED,
     * removed on EXPANDED and DRAGGING.
     */
    private RecyclerView.OnItemTouchListener mScrollDisable;
    private ProgressBar mProgressBar;
    private SlidingUpPanelLayout mSlideLayout;
    private TextView mTxtHeader;
    /**
     * Intermediate values of the slide computation: the inverted offset and the unrounded margin
     * derived from it.
     */
    private float mSlideInverse, mParamf;
    private LinearLayout.LayoutParams mParams;
    /**
     * mMargin is the full side margin in pixels from the dimension resource; mParami is the
     * truncated margin for the current slide position.
     */
    private int mMargin, mParami;
    private HomeReceiver mHomeReceiver;

    public MessagesForYouFragment() {
        mListViewItems = new ArrayList<>();
    }

    /**
     * Must be called before onCreateView, because the view setup hands this panel to the adapter
     * and attaches the slide listener to it.
     */
    public void setInstance(SlidingUpPanelLayout mLayout) {
        mSlideLayout = mLayout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Retry hides itself and reruns setAdapter, which still checks the database before
            // going to the network.
            case R.id.rl_retry:
                mTryAgain.setVisibility(RelativeLayout.GONE);
                setAdapter();
                break;
            case R.id.txt_header:
                // A header tap only expands a collapsed panel; in any other state the tap does
                // nothing.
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
                // Fully collapsed (offset 0) keeps the header opaque and the full margin; with
                // mMargin 48 px and offset 0.25 the inverse is 0.75, giving alpha 0.75 and margins
                // of 36 px; fully expanded gives a transparent header and no side margin.
                mSlideInverse = 1 - slideOffset;
                mTxtHeader.setAlpha(mSlideInverse);
                mParamf = mSlideInverse * mMargin;
                mParami = (int)mParamf;
                // The shared params object is changed in place and set again, so the background is
                // laid out with the new margins.
                mParams.setMargins(mParami,0,mParami,0);
                mRLRoundedEdgeBG.setLayoutParams(mParams);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

                // Expanded or dragging lets the list scroll again; expanded also stops the panel
                // itself from taking touches. Any other state, such as ANCHORED or HIDDEN, leaves
                // both settings as they are.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    mSlideLayout.setTouchEnabled(false);
                    mRecyclerView.removeOnItemTouchListener(mScrollDisable);
                } else if (newState == SlidingUpPanelLayout.PanelState.DRAGGING) {
                    mSlideLayout.setTouchEnabled(true);
                    mRecyclerView.removeOnItemTouchListener(mScrollDisable);
                } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    mSlideLayout.setTouchEnabled(true);
                    // On collapse the list jumps back to the first row before scrolling is blocked
                    // again, so the collapsed panel shows the top of the list.
                    mRecyclerView.getLayoutManager().scrollToPosition(0);
                    mRecyclerView.addOnItemTouchListener(mScrollDisable);
                }
            }
        });
    }

    @TargetApi(23)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.b_home_fragment_messageforyou, null, false);
        mContext = getActivity();
        mMessagesForYouDAO = new MessagesForYouDAO(mContext);

        analytics();

        mRLRoundedEdgeBG =(RelativeLayout)mRootView.findViewById(R.id.rl_bglayout);
        mTxtHeader = (TextView)mRootView.findViewById(R.id.txt_header);
        mRLEmptyView = (RelativeLayout) mRootView.findViewById(R.id.rl_nodata);
        mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar);
        mTryAgain = (RelativeLayout) mRootView.findViewById(R.id.rl_retry);
        mRecyclerView = (RecyclerViewEmptySupport) mRootView.findViewById(R.id.recyclerView);


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setInitialPrefetchItemCount(30);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setEmptyView(mRootView.findViewById(R.id.rl_nodata));

        mAdapter = new MessageForYouAdapter(mContext, this);
        // The adapter gets the panel, layout manager and list, and reports the need for another
        // page through this fragment's onLoadMore.
        mAdapter.setBottomLayout(mSlideLayout);
        mAdapter.setLinearLayoutManager(linearLayoutManager);
        mAdapter.setRecyclerView(mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setEmptyView(mRLEmptyView);
        mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);

        //changeBgSize

        mParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // getDimension returns pixels as a float; the cast drops the fraction.
        mMargin = (int) getResources().getDimension(R.dimen.activity_16dp_margin);
        mParams.setMargins(mMargin,0,mMargin,0);
        mRLRoundedEdgeBG.setLayoutParams(mParams);

        //Scroll Disable;
        mScrollDisable = new RecyclerViewDisabler();
        // Scrolling starts blocked because the panel's state handling expects a collapsed panel at
        // this point.
        mRecyclerView.addOnItemTouchListener(mScrollDisable);

        mTryAgain.setOnClickListener(this);
        mTxtHeader.setOnClickListener(this);

        setSlidePanelListener();
        // The first fill happens here; onStart later refreshes only if this already produced rows.
        setAdapter();

        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The null check in registerReceiver stops a second registration when onStart runs again,
        // since unregistering waits until onDestroy.
        registerReceiver();
        refreshPage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unRegisterReceiver();
    }

    private void analytics() {
        GoogleAnalyticsHelper.googleAnalyticsHelper(getActivity(), "MESSAGEFORYOU_FRAGEMENT");
    }

    private void refreshPage() {

        // An empty adapter is left alone here, because setAdapter and the first network load
        // already handle that case; otherwise the stored list is handed to addAllItem again.
        if (mAdapter != null && mAdapter.getItemCount() > 0) {
            mListViewItems.clear();
            mListViewItems = mMessagesForYouDAO.getMessageList();
            if (mListViewItems.size() > 0) {
                mAdapter.addAllItem(mListViewItems);
            }
        }
    }

    private void registerReceiver() {
        if (mHomeReceiver == null) {
            // The same action string is checked again in receiver(); LocalBroadcastManager only
            // carries broadcasts sent inside this app.
            IntentFilter mHomeIntentFilter = new IntentFilter("android.intent.action.homeintent");
            mHomeIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mHomeReceiver = new HomeReceiver();
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mHomeReceiver, mHomeIntentFilter);
        }
    }

    private void unRegisterReceiver() {
        if (mHomeReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mHomeReceiver);
            mHomeReceiver = null;
        }
    }

    @Override
    public void onLoadMore() {

        // Both page numbers are read as strings from preferences; if either is missing, nothing
        // happens and the footer stays as it was.
        String totalPages = SharedPreferenceHelper.getStringText(mContext, "HOMEPAGE");
        String nextPages = SharedPreferenceHelper.getStringText(mContext, "NEXT_PAGE_HOME");

        if (totalPages != null && nextPages != null) {

            int totalPage = Integer.valueOf(totalPages);
            int nextPage = Integer.valueOf(nextPages);
            // With a total of 3, a next page of 3 still fetches, while a next page of 4 turns the
            // footer off and sends no request.
            if (nextPage <= totalPage) {

                mAdapter.setProgressMore(true);
                new LoadMoreAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                mAdapter.setProgressMore(false);
            }
        }
    }

    private void enableEmptyData() {
        // The empty view appears only when the adapter has no rows, so a failed or empty page
        // never hides rows already shown.
        if (mAdapter.getItemCount() == 0) {
            mRLEmptyView.setVisibility(RelativeLayout.VISIBLE);
        }
    }

    private void disableEmptyData() {
        mRLEmptyView.setVisibility(RelativeLayout.GONE);
    }

    private void setAdapter() {
        disableEmptyData();
        mListViewItems.clear();
        // The database is read first; the network is used only when it returns nothing.
        mListViewItems = mMessagesForYouDAO.getMessageList();

        if (mListViewItems.size() > 0) {
            mAdapter.addAllItem(mListViewItems);
        } else {
            new FirstLoadAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    private void refreshAdapter() {
        mListViewItems.clear();
        mListViewItems = mMessagesForYouDAO.getMessageList();
        // An empty database leaves the rows already shown in place instead of wiping them.
        if(mListViewItems.size() > 0){
            mAdapter.removeAllItem();
            mAdapter.addAllItem(mListViewItems);
        }
    }



    private class FirstLoadAsyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is shown before the request starts and is hidden in onPostExecute
            // whatever the outcome.
            mProgressBar.setVisibility(RelativeLayout.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String response = null;
            try {

                List<NameValuePair> nvps = new ArrayList<>();
                // Page 1 is requested with the stored id; any exception is swallowed, leaving
                // response null, and that null is passed on to firstLoad as it is.
                nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(mContext, "DIGITSID")));
                nvps.add(new BasicNameValuePair("page", "1"));
                response = HTTPClientHelper.getNamePairResponse(Constants.HOME_NEW_LINK, nvps);

            } catch (Exception e) {
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(RelativeLayout.GONE);
            // A result that arrives after the fragment is detached is dropped, so firstLoad never
            // touches views of a fragment that is gone.
            if (isAdded()) {
                firstLoad(result);
            }
        }
    }

    private void firstLoad(String result) {

        boolean status = JSONHelper.convertJSONToBoolean(result);

        if (status) {
            mTryAgain.setVisibility(RelativeLayout.GONE);
            mListViewItems.clear();

            // The page is parsed as page "1". The main table is cleared before the new rows are
            // saved, so afterwards it holds only this page.
            mListViewItems = MessageForYou.jsonToNewList(mContext,result,"1");
            if(mListViewItems.size() > 0){
                disableEmptyData();
                mMessagesForYouDAO.clearMainTable();
                mMessagesForYouDAO.createMessageList(mListViewItems);
                mAdapter.addAllItem(mListViewItems);
            }else{
                enableEmptyData();
            }

        } else {
            // A failed request shows retry only when nothing is on screen; cached rows stay
            // visible without it.
            if(mAdapter.getItemCount() == 0){
                mTryAgain.setVisibility(RelativeLayout.VISIBLE);
            }
        }
    }



    private class LoadMoreAsyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String response = null;
            try {

                List<NameValuePair> nvps = new ArrayList<>();
                nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(mContext, "DIGITSID")));
                // The page number is read again inside the task, so the request uses the value
                // stored at the time it runs.
                nvps.add(new BasicNameValuePair("page", SharedPreferenceHelper.getStringText(mContext, "NEXT_PAGE_HOME")));
                response = HTTPClientHelper.getNamePairExceptionResponse(Constants.HOME_NEW_LINK, nvps);

            } catch (Exception e) {
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (isAdded()) {
                loadMore(result);
            }
        }
    }

    private void loadMore(String result) {

        // The footer goes whatever the answer. An answer that adds no rows (none at all because
        // the request threw, NO_INTERNET, a failed status or an empty page) clears the adapter's
        // loading flag only once the layout that drops the footer has run (a posted message waits
        // for it), so that layout's scroll callback does not ask for the page again at once; the
        // user's next scroll does.
        boolean rowsAdded = false;
        if(result != null){
            if (result.equals("NO_INTERNET")) {
                mAdapter.setProgressMore(false);
            } else {

                mAdapter.setProgressMore(false);

                boolean status = JSONHelper.convertJSONToBoolean(result);

                if (status) {
                    mListViewItems.clear();

                    // Parsing uses the page value as read now, which matches the request only
                    // while the stored value stays the same.
                    mListViewItems = MessageForYou.jsonToNewList(mContext,result, SharedPreferenceHelper.getStringText(mContext, "NEXT_PAGE_HOME"));
                    int size = mListViewItems.size();

                    if(size > 0){

                        for(int i = 0;i < size;i++){
                            MessageForYou message = mListViewItems.get(i);
                            // An item is appended and saved only when the DAO lookup does not
                            // return its own ID. For example, if a page brings A and B and B is
                            // already stored, only A is added.
                            String msgID = mMessagesForYouDAO.checkMsgID(message.getmMsgID());
                            if(!message.getmMsgID().equals(msgID)){
                                mAdapter.loadMoreItem(message);
                                mMessagesForYouDAO.createLoadMoreMessageList(message);
                            }
                        }
                        // A page with items clears the loading flag at once, so the layout
                        // that shows them may ask for the next page.
                        mAdapter.setMoreLoading(false);
                        rowsAdded = true;
                    }
                }
            }
        } else {
            mAdapter.setProgressMore(false);
        }
        if (!rowsAdded) {
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.setMoreLoading(false);
                }
            });
        }
    }

    private void receiver(Intent intent) {
        // Only the home action reloads the list from the database; the filter already limits
        // delivery to this action, and this check repeats that limit.
        if (intent.getAction().equals("android.intent.action.homeintent")) {
            refreshAdapter();
        }
    }

    /**
     * Forwards each delivered intent to receiver(), which decides whether the list is reloaded.
     */
    public class HomeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            receiver(intent);
        }
    }

}
