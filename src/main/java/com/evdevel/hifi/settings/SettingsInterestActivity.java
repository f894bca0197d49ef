/*
 * Shows the user's interest list fetched from the server. onCreate wires the views and adapter,
 * then loadServer checks connectivity and either shows the retry row with a toast or starts
 * LoadingInterestBackgroundTask. The task posts the stored digits_id to INTEREST_LINK_LIST off the
 * main thread. Back on the main thread, it parses the "data" array into mListViewItems, the same
 * list the adapter reads, and attaches the adapter. Every failure path shows the retry row, and
 * tapping that row runs loadServer again.
 */
package com.evdevel.hifi.settings;

import android.content.Context;
import android.graphics.PorterDuff;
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

import com.evdevel.hifi.R;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.DiscoversInterests;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.settings.adapter.SettingsInterestAdapter;
import com.evdevel.hifi.util.GoogleAnalyticsHelper;
import com.evdevel.hifi.util.HTTPClientHelper;
import com.evdevel.hifi.util.JSONHelper;
import com.evdevel.hifi.util.NetworkHelper;
import com.evdevel.hifi.util.ToastHelper;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SettingsInterestActivity extends AppCompatActivity implements View.OnClickListener{

    private RecyclerView mRecyclerView;
    private SettingsInterestAdapter mAdapter;

    /**
     * This exact instance is handed to SettingsInterestAdapter, so loads must fill it in place
     * with clear and add. Assigning a new list would leave the adapter reading the old one.
     */
    private List<DiscoversInterests> mListViewItems = new ArrayList<DiscoversInterests>();
    private ProgressBar mProgressBar;
    private RelativeLayout mTryAgain;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_profile_settings_interest_activity);
        /* Analytics */
        analytics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_main_bg));
        }
        ImageView mBack = (ImageView)findViewById(R.id.img_back);
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
        // Retry row, toggled by loadServer and onPostExecute. It is visible only after a failed
        // load.
        mTryAgain = (RelativeLayout)findViewById(R.id.rl_retry);
        mRecyclerView = (RecyclerView)findViewById(R.id.recyclerview);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        // The spinner is tinted with the main background colour through a MULTIPLY colour filter
        // on its indeterminate drawable.
        mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);

        /* Settings Adapter */
        mAdapter = new SettingsInterestAdapter(this,mListViewItems);
        // Only the layout manager is set here. The adapter is attached in onPostExecute once a
        // load yields at least one entry.
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        /* OnClick */
        mBack.setOnClickListener(this);
        mTryAgain.setOnClickListener(this);

        /* Loading Data from server */
        loadServer();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            // Hides the retry row before reloading. If the network is still down, loadServer shows
            // it again at once.
            case R.id.rl_retry:
                /* Removing Error Layout */
                mTryAgain.setVisibility(View.GONE);
                /* Loading Data from server */
                loadServer();
                break;
            case R.id.img_back:
                finish();
                break;
        }
    }

    /**
     * Called from onCreate and from the retry tap. With no connection nothing is requested, and
     * the user sees the retry row and an error toast.
     */
    private void loadServer()
    {
        boolean isNetworkConnected = NetworkHelper.isNetworkConnected(SettingsInterestActivity.this);
        if (!isNetworkConnected) {
            mTryAgain.setVisibility(View.VISIBLE);
            ToastHelper.show(SettingsInterestActivity.this,getResources().getString(R.string.txt_error));
        } else {
            mTryAgain.setVisibility(View.GONE);
            // Each call creates a new task instance, because an AsyncTask can execute only once.
            new LoadingInterestBackgroundTask().execute();
        }
    }

    private void analytics()
    {
        GoogleAnalyticsHelper.googleAnalyticsHelper(this,"INTERESTLIST");
    }

    private class LoadingInterestBackgroundTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the spinner shows for the whole
            // request.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Runs off the main thread and returns the raw response text. Any exception leaves
         * jsonData null, and that null is passed to onPostExecute unchanged.
         */
        protected String doInBackground(String... arg0) {
            String jsonData = null;
            try {
                /*Getting Server JSON DATA */
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                // The user id is read from shared preferences under "DIGITSID" and sent as the
                // single form field digits_id.
                nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(SettingsInterestActivity.this,"DIGITSID"))); // userid
                jsonData = HTTPClientHelper.getNamePairResponse(Constants.INTEREST_LINK_LIST,nvps);

            } catch (Exception e){
            }

            return jsonData;
        }


        /**
         * Runs on the main thread after the request. The spinner is hidden first, and the response
         * is parsed only when JSONHelper reports a true status.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            boolean status = JSONHelper.convertJSONToBoolean(result);
            if (status)
            {
                try {
                    /* Removing the Error Layout */
                    mTryAgain.setVisibility(View.GONE);
                    JSONObject JServerObject = new JSONObject(result);
                    /* Source Array */
                    JSONArray JHIFIArray = JServerObject.getJSONArray("data");
                    // Example: a "data" array of three objects gives size 3, and three
                    // DiscoversInterests are appended in server order.
                    int size = JHIFIArray.length();
                    // Clearing before refilling stops a retry from appending a second copy of
                    // every entry.
                    mListViewItems.clear();
                    /* Settings List */
                    if (!(size == 0)) {
                        for (int i = 0; i < size; i++) {
                            JSONObject JContactObject = JHIFIArray.getJSONObject(i);
                            // Each entry must carry all six keys. A missing key throws
                            // JSONException and shows the retry row; entries added before it are
                            // dropped when the list is emptied on the next load.
                            mListViewItems.add(new DiscoversInterests(
                                    JContactObject.getString("id"),
                                    JContactObject.getString("avatar"),
                                    JContactObject.getString("name"),
                                    JContactObject.getString("subscribed"),
                                    JContactObject.getString("type"),
                                    JContactObject.getString("description")
                            ));

                        }
                        // The adapter is set only when at least one entry was added. With zero
                        // entries, no adapter is set and the retry row stays hidden.
                        mRecyclerView.setAdapter(mAdapter);
                    }
                }
                catch (JSONException e) {
                    // Reached when the response lacks a "data" array or an entry lacks a key. The
                    // retry row and toast match the false-status path.
                    mTryAgain.setVisibility(View.VISIBLE);
                    ToastHelper.show(SettingsInterestActivity.this,getResources().getString(R.string.txt_error));
                }
            } else {
                // Covers a false status from JSONHelper, including any case where the request
                // produced no usable text.
                mTryAgain.setVisibility(View.VISIBLE);
                ToastHelper.show(SettingsInterestActivity.this,getResources().getString(R.string.txt_error));
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so that custom font attributes apply to this screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
