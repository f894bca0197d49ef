/*
 * Fetches the user's blocked contacts from the server and shows them in a RecyclerView. onCreate
 * wires the views and calls loadServer. loadServer checks connectivity and starts
 * LoadingBlockedAsyncTask, or shows the retry panel and an error toast. The task posts digits_id
 * and parses the "data" array into mListViewItems, the list the adapter was built with. It
 * attaches the adapter only after the rows are filled, and the retry panel runs loadServer again.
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
import android.widget.TextView;

import com.evdevel.hifi.R;
import com.evdevel.hifi.model.BlockedContacts;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.settings.adapter.SettingsBlockedAdapter;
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

public class SettingsBlockedActivity extends AppCompatActivity {
    private ImageView mBack;
    /**
     * Passed to the adapter at construction and then filled in place with clear and add, never
     * reassigned, so the adapter sees the parsed rows.
     */
    private List<BlockedContacts> mListViewItems = new ArrayList<>();
    private RecyclerView mNewFriendsRecyclerView;
    private ProgressBar mProgressBar;
    private TextView mListEmpty;
    private SettingsBlockedAdapter settingsBlockedAdapter;
    private RelativeLayout mTryAgain;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_profile_settings_blocked_activity);
        analytics();



        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_main_bg));
        }

        mBack = (ImageView) findViewById(R.id.img_back);
        mProgressBar = (ProgressBar) findViewById(R.id.blocked_progressBar);
        mListEmpty = (TextView) findViewById(R.id.blocked_empty);
        mTryAgain = (RelativeLayout) findViewById(R.id.rl_retry);


        LinearLayoutManager linearLayoutManager;


        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // Created before any data exists; it is attached to the RecyclerView only after a
        // successful, non-empty load.
        settingsBlockedAdapter = new SettingsBlockedAdapter(this, mListViewItems,mListEmpty);
        mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);
        mNewFriendsRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mNewFriendsRecyclerView.setLayoutManager(linearLayoutManager);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTryAgain.setVisibility(View.GONE);
                // Retry hides the panel and goes back through the connectivity check in
                // loadServer.
                loadServer();
            }
        });
        loadServer();

    }

    private void loadServer(){
        // When offline, no request is made and the retry panel stays as the way to try again.
        boolean isNetworkConnected = NetworkHelper.isNetworkConnected(this);
        if(isNetworkConnected) {
            mTryAgain.setVisibility(View.GONE);
            // Runs on the default serial executor, so tapping retry during a load queues a second
            // request behind the first.
            new LoadingBlockedAsyncTask().execute();

        }else{
            mTryAgain.setVisibility(View.VISIBLE);
            ToastHelper.show(this, getResources().getString(R.string.txt_error));
        }
    }

    private void analytics(){

        GoogleAnalyticsHelper.googleAnalyticsHelper(this, "BLOCKEDUSER");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private class LoadingBlockedAsyncTask extends AsyncTask<String, Void,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {

            // Any exception thrown by the request is caught, so onPostExecute then receives null.
            String returnMessage = null;


            try {
                List<NameValuePair> nvps = new ArrayList <>();
                nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(SettingsBlockedActivity.this, "DIGITSID")));
                returnMessage = HTTPClientHelper.getNamePairResponse(Constants.SETTINGS_BLOCKED_USER_LINK,nvps);

            }catch (Exception ex){

            }

            return returnMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            // A false status from convertJSONToBoolean shows the retry panel and an error toast,
            // and the list is left untouched.
            boolean status = JSONHelper.convertJSONToBoolean(result);
            if(status) {
                try {
                    mTryAgain.setVisibility(View.GONE);
                    JSONObject JHIFIObject = new JSONObject(result);

                    // getJSONArray throws JSONException when "data" is missing or not an array,
                    // which leads to the retry branch below.
                    JSONArray JHIFIArray = JHIFIObject.getJSONArray("data");
                    int size = JHIFIArray.length();
                    mListViewItems.clear();
                    // An empty array shows the empty text and leaves the adapter unattached.
                    if (size != 0) {
                        mListEmpty.setVisibility(View.GONE);
                        for (int i = 0; i < size; i++) {

                            JSONObject JContactObject = JHIFIArray.getJSONObject(i);
                            // Rows are appended to the list emptied above, so rows of a failed
                            // earlier parse are not shown twice. A row missing any of the eight
                            // fields throws JSONException, and the whole response is then handled
                            // as a failure.
                            mListViewItems.add(new BlockedContacts(
                                    JContactObject.getString("name"),
                                    JContactObject.getString("email_verified"),
                                    JContactObject.getString("userid"),
                                    JContactObject.getString("avatar"),
                                    JContactObject.getString("version"),
                                    JContactObject.getString("digits_id"),
                                    JContactObject.getString("email"),
                                    JContactObject.getString("phone")
                            ));
                        }
                        // Set after each successful load, so a load after a retry binds the same
                        // adapter to the refilled list again.
                        mNewFriendsRecyclerView.setAdapter(settingsBlockedAdapter);
                    } else {
                        mListEmpty.setVisibility(View.VISIBLE);
                    }
                }catch(JSONException ex){
                    // A response that parses badly shows the same retry panel and toast as a
                    // failed status.
                    mTryAgain.setVisibility(View.VISIBLE);
                    ToastHelper.show(SettingsBlockedActivity.this, getResources().getString(R.string.txt_error));
                }


            }else{
                mTryAgain.setVisibility(View.VISIBLE);
                ToastHelper.show(SettingsBlockedActivity.this, getResources().getString(R.string.txt_error));
            }
        }
    }
}
