/*
 * Runs the entry screen of the login flow. A tap on the get-started text checks Google Play
 * services, the network and the SMS receive permission, then starts an Account Kit phone login or
 * reuses an existing access token. Once getAccount has stored the account id and raw phone number,
 * a background task posts them with the stored GCM token to the server. nextActivity then opens
 * sign-up on a false status or calls signIn on a true one. Launched with the logout action, the
 * screen records a pending logout, tries to report it to the server and finishes the local logout
 * either way, while a connectivity receiver registered between onStart and onStop repeats it
 * whenever the stored flag is set.
 */
package com.evdevel.hifi.login;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.evdevel.hifi.R;
import com.evdevel.hifi.geofence.GeoSpark;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.services.gcm.RegistrationIntentService;
import com.evdevel.hifi.services.settings.SettingsService;
import com.evdevel.hifi.util.ClearCacheHelper;
import com.evdevel.hifi.util.GoogleAnalyticsHelper;
import com.evdevel.hifi.util.HTTPClientHelper;
import com.evdevel.hifi.util.JSONHelper;
import com.evdevel.hifi.util.Logout;
import com.evdevel.hifi.util.NetworkHelper;
import com.evdevel.hifi.util.ToastHelper;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the click listener itself so onCreate can pass this activity to the get-started text.
 */
public class GetStartedActivity extends AppCompatActivity implements View.OnClickListener  
{

    private TextView mTxtTerms,mTxtGetStarted;

    /**
     * Raw phone number set in getAccount's success callback; it is read by GetStartedAsyncTask and
     * the sign-up intent and stays null until a successful account lookup.
     */
    private String mPhoneNumber;
    /**
     * Account Kit id from getAccount; it is sent as digits_id to the server and passed on to
     * SignUpActivity.
     */
    private String mDigitsID;
    /**
     * Holds only the result of the most recent NetworkHelper check, since every use overwrites it
     * just before reading it.
     */
    private boolean isConnected;
    private ProgressBar mProgressBar;
    /**
     * Non-null exactly while the receiver is registered; registerReceiver and unRegisterReceiver
     * use it to avoid registering twice or unregistering an unregistered receiver.
     */
    private NetworkReceiver mNetworkReceiver;

    @Override
    protected void onStart()
    {
        // Both steps run on every onStart, so each return to the screen restarts the token service
        // and re-registers the receiver, while onStop undoes only the receiver.
        super.onStart();

        //registers the broadcast receiver once the activity is visible
        registerReceiver();

        //register gcm with a token
        registerToken();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        //unregisters th broadcast receiver once the activity is not visible
        unRegisterReceiver();
    }

    @Override
    public void onClick(View view) {
        // Only the get-started text is wired to this listener; any other id falls to the default
        // branch and does nothing.
        switch (view.getId())
        {
            case R.id.getstarted_txt_getstarted:
                //Get started with sending a SMS
                checkGoogleServices();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the Account Kit request code are handled, and the login result is read
        // from the extra under this fixed key.
        if(requestCode == Constants.APP_REQUEST_CODE)
        {
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            // The account is fetched only when there is no error, the login was not cancelled and
            // a token came back; otherwise the screen stays as it is with no message.
            if(loginResult.getError() == null && !loginResult.wasCancelled() && loginResult.getAccessToken() != null)
            {
                getAccount();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //Twitter authorization key and secret
        TwitterAuthConfig authConfig = new TwitterAuthConfig(getResources().getString(R.string.txt_gets_twitter_key), getResources().getString(R.string.txt_gets_twitter_secret));
        // Fabric with Answers, Crashlytics and TwitterCore is set up before the layout is
        // inflated, using the key and secret from string resources.
        Fabric.with(this, new Answers(), new Crashlytics(), new TwitterCore(authConfig));

        setContentView(R.layout.a_login_getstarted_activity);

        //Analytics
        analytics();

        mTxtTerms = (TextView)findViewById(R.id.getstarted_txt_policy);
        mProgressBar = (ProgressBar)findViewById(R.id.home_progressBar);
        mTxtGetStarted = (TextView)findViewById(R.id.getstarted_txt_getstarted);

        //set progressBar to white color
        mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_white), PorterDuff.Mode.MULTIPLY);

        mTxtGetStarted.setOnClickListener(this);

        //creates clickable spannable text
        createLinkableText();

        Intent intent = getIntent();
        // The logout action is the only action checked; any other launch just shows the screen.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("android.intent.action.logoutintent"))
        {
            // Saves the LOGOUT flag and copies DIGITSID into the logout store before any network
            // work; LogoutAsyncTask reads the id back from there, and NetworkReceiver acts on the
            // flag while it is set.
            SharedPreferenceHelper.setLogoutBool(this, "LOGOUT", true);
            SharedPreferenceHelper.setLogoutString(this, "DIGITSID",SharedPreferenceHelper.getStringText(this,"DIGITSID"));

            //determines if network is available
            isConnected = NetworkHelper.isNetworkConnected(this);

            // Offline, the local logout completes at once and the flag stays set, so a later
            // connectivity broadcast lets NetworkReceiver complete it again and start
            // SettingsService with its logout action.
            if(isConnected)
            {
                //Update account status
                new LogoutAsyncTask().execute();
            }
            else
            {
                completeLogout();
            }
        }
    }

    private void analytics()
    {
        //Analytics
        GoogleAnalyticsHelper.googleAnalyticsHelper(this, "GETSTARTED_ACTIVITY");
    }

    /***
     * Creates intent for Account Kit
     */
    public void initAccountKitSmsFlow()
    {
        // With an Account Kit token already present, the phone login screen is skipped and the
        // account is fetched directly.
        AccessToken accessToken = AccountKit.getCurrentAccessToken();
        if (accessToken != null)
        {
            getAccount();
        }
        else
        {
            Intent intent = new Intent(this, AccountKitActivity.class);
            // Requests phone login with the TOKEN response type; the result returns through
            // onActivityResult under Constants.APP_REQUEST_CODE.
            AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE,AccountKitActivity.ResponseType.TOKEN);
            intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
            startActivityForResult(intent, Constants.APP_REQUEST_CODE);
        }
    }

    private void getAccount()
    {
        // The lookup is asynchronous; the callback must set mDigitsID and mPhoneNumber before
        // starting GetStartedAsyncTask, which reads them on a background thread.
        AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
            @Override
            public void onSuccess(final Account account) {
                //Get the user's Account Kit id and phone number
                mDigitsID = account.getId();
                mPhoneNumber = account.getPhoneNumber().getRawPhoneNumber();

                //determine if the device is connected to an internet connection
                isConnected = NetworkHelper.isNetworkConnected(GetStartedActivity.this);
                // The network is checked again here because time can pass between the login and
                // this callback; offline, as on a lookup error, the user only sees the generic
                // error toast.
                if(isConnected)
                {
                    //Verify user
                    new GetStartedAsyncTask().execute();
                }
                else
                {
                    ToastHelper.show(GetStartedActivity.this, getResources().getString(R.string.txt_error));
                }
            }

            @Override
            public void onError(final AccountKitError error) {
                ToastHelper.show(GetStartedActivity.this, getResources().getString(R.string.txt_error));
            }
        });
    }

    /**
     * Complete logout by stopping geofencing, logging out of Account Kit and clearing the login state
     */
    private void completeLogout()
    {
        //stop geofencing
        GeoSpark.stop(this);
        //Log out of account kit
        AccountKit.logOut();
        //clear the remaining login state
        Logout.clear(this);

    }

    /***
     * Registers network broadcast receiver
     */
    private void registerReceiver()
    {
        // The null check keeps repeated onStart calls from registering a second receiver.
        if(mNetworkReceiver == null)
        {
            //register broadcast receiver
            IntentFilter activityIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            activityIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mNetworkReceiver = new NetworkReceiver();
            registerReceiver(mNetworkReceiver, activityIntentFilter);
        }
    }

    /***
     * Unregisters network broadcast receiver
     */
    private void unRegisterReceiver()
    {
        if(mNetworkReceiver != null)
        {
            //unregister broadcast receiver
            unregisterReceiver(mNetworkReceiver);
            // Clearing the field lets the next onStart register a fresh receiver.
            mNetworkReceiver = null;
        }
    }

    /***
     * Makes the terms and privacy parts of the policy text clickable
     */
    private void createLinkableText()
    {
        //Spannable string sets individual parts of a text
        SpannableString ss = new SpannableString(getResources().getString(R.string.txt_gets_policy));

        //clickable span for the terms link
        ClickableSpan clickableTerms = new ClickableSpan()
        {
            @Override
            public void onClick(View view)
            {
                openURL("https://app.example/terms");
            }
        };

        //clickable span for the privacy link
        ClickableSpan clickablePrivacy = new ClickableSpan()
        {
            @Override
            public void onClick(View view)
            {
                // Only the privacy span sets the drawing cache background colour on the tapped
                // view before opening its link.
                view.setDrawingCacheBackgroundColor(getResources().getColor(R.color.color_white));
                openURL("https://app.example/privacy");
            }
        };

        //set spannable parts with the string
        ss.setSpan(clickableTerms, 36, 53, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The spans use fixed character offsets (36 to 53 and 56 to 70, end exclusive) into
        // txt_gets_policy; if the resource text changes length or is translated, these ranges must
        // move with it, and setSpan throws when an end exceeds the text length.
        ss.setSpan(clickablePrivacy, 56, 70, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTxtTerms.setText(ss);
        // LinkMovementMethod routes taps to the ClickableSpan onClick methods; without it the
        // spans are drawn but never respond.
        mTxtTerms.setMovementMethod(LinkMovementMethod.getInstance());
        mTxtTerms.setTextColor(getResources().getColor(R.color.color_white));
    }

    /**
     * Clears any cached data with the application
     */
    private void clearCache()
    {
        // Called by nextActivity before either navigation, so both sign-up and sign-in start from
        // an emptied cache.
        ClearCacheHelper.deleteCacheLogout(this);
    }

    /***
     * Register our app to get a GCM token
     */
    private void registerToken()
    {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }

    /***
     * Open a URL with an actionable intent
     */
    private void openURL(String link)
    {
        // If no installed app can handle the link, startActivity throws ActivityNotFoundException.
        Intent intentTerms = new Intent(Intent.ACTION_VIEW);
        intentTerms.setData(Uri.parse(link));
        startActivity(intentTerms);
    }

    /**
     * Start the Account Kit phone login
     */
    private void getStarted()
    {
        initAccountKitSmsFlow();
    }

    private void checkGoogleServices()
    {
        // A recoverable Play services error shows the system notification plus an install toast,
        // an unrecoverable one shows a not-supported toast, and in both cases the login stops
        // here.
        int googleAPI = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (googleAPI != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(googleAPI))
            {
                GooglePlayServicesUtil.showErrorNotification(googleAPI, this);
                ToastHelper.show(this, getResources().getString(R.string.txt_gets_play_install));
            }
            else
            {
                ToastHelper.show(this, getResources().getString(R.string.txt_gets_play_not_support));
            }
        }
        else
        {
            // The network is checked before asking for the permission, so an offline user gets the
            // error toast instead of a permission prompt.
            isConnected = NetworkHelper.isNetworkConnected(this);
            if (isConnected)
            {
                smsPermission();
            }
            else
            {
                ToastHelper.show(this, getResources().getString(R.string.txt_error));
            }
        }
    }

    private void smsPermission()
    {
        // On KITKAT and above the RECEIVE_SMS permission is checked first; on older versions the
        // login starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            if (ContextCompat.checkSelfPermission(this,Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)
            {
                // Either answer leads to the same request, and its result arrives in
                // onRequestPermissionsResult under MY_PERMISSIONS_RECEIVE_SMS.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS))
                {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, Constants.MY_PERMISSIONS_RECEIVE_SMS);
                }
                else
                {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, Constants.MY_PERMISSIONS_RECEIVE_SMS);
                }
            }
            else if (ContextCompat.checkSelfPermission(this,Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED)
            {
                getStarted();
            }
        }
        else
        {
            getStarted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Only the SMS request code is handled; other codes match no case and nothing happens.
        switch (requestCode)
        {
            case Constants.MY_PERMISSIONS_RECEIVE_SMS:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    getStarted();
                }
                else
                {
                    //continue to the login even without the SMS permission
                    getStarted();
                }
                return;
            }
        }
    }

    /***
     * Sets a custom font to an activity
     * @param newBase
     */
    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Routes on the status parsed from the server reply: JSONHelper.FALSE opens SignUpActivity and
     * JSONHelper.TRUE passes the data object to signIn. A null status, a JSON error or a missing
     * data key shows the error toast, and a status matching neither constant leaves the screen as
     * it is after the cache is cleared.
     */
    private void nextActivity(final String result)
    {
        try
        {
            //Get the status of the POST call in string
            final String status = JSONHelper.convertJSONToString(result);

            if (status != null)
            {
                //clear any cached data associated with the app
                clearCache();

                if (status.equals(JSONHelper.FALSE))
                {
                    //Create user with username
                    Intent registerIntent = new Intent(this, SignUpActivity.class);
                    registerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // The id and phone go to sign-up under the same keys used in the server
                    // request.
                    registerIntent.putExtra("digits_id", mDigitsID);
                    registerIntent.putExtra("phone", mPhoneNumber);
                    startActivity(registerIntent);
                }
                else if (status.equals(JSONHelper.TRUE))
                {
                    // signIn throws JSONException when a field is missing, and the catch below
                    // turns that into the error toast after the cache has already been cleared.
                    signIn(this, new JSONObject(result).getJSONObject("data"));
                }
            }
            else
            {
                ToastHelper.show(this, getResources().getString(R.string.txt_error));
            }
        }
        catch (Exception e)
        {
            ToastHelper.show(this, getResources().getString(R.string.txt_error));
        }
    }

    /***
     * A broadcast receiver for checking the status of a network connection
     */
    public class NetworkReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Acts only while the LOGOUT flag is set; it does not check whether the network is
            // actually up.
            boolean logout = SharedPreferenceHelper.getLogoutBool(GetStartedActivity.this, "LOGOUT");
            if(logout)
            {
                completeLogout();
                // Hands the remaining logout work to SettingsService through its logout action.
                startService(new Intent(GetStartedActivity.this, SettingsService.class).setAction("android.intent.action.settingslogoutintent"));
            }
        }
    }

    /**
     * Reports the logout to the server off the main thread, hiding the get-started text behind the
     * progress bar while it runs.
     */
    private class LogoutAsyncTask extends AsyncTask<Void,Void,String>
    {
        @Override
        protected void onPreExecute()
        {
            mTxtGetStarted.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            String result = null;
            try
            {
                //nvps are a list of parameters that are sent in the POST body
                List<NameValuePair> nvps = new ArrayList<>();
                nvps.add(new BasicNameValuePair("digits_id",SharedPreferenceHelper.getLogoutString(GetStartedActivity.this,"DIGITSID")));
                // Sends the stored logout id with the fixed status value "3" to
                // Constants.SETTINGS_LOGOUT.
                nvps.add(new BasicNameValuePair("status","3"));
                //try to send a POST response
                result = HTTPClientHelper.getNamePairResponse(Constants.SETTINGS_LOGOUT,nvps);
            }
            catch(Exception e)
            {
                //do nothing
            }
            // Any exception leaves result null, and onPostExecute handles that like a failed
            // reply.
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            mTxtGetStarted.setVisibility(View.VISIBLE);
            //convert json to boolean
            boolean status = JSONHelper.convertJSONToBoolean(result);
            if(status)
            {
                SharedPreferenceHelper.clearLogoutInfo(GetStartedActivity.this);
            }
            completeLogout();
        }
    }

    /**
     * Sends the Account Kit id, phone, stored GCM token and a fixed device type to the server and
     * feeds the reply to nextActivity.
     */
    private class GetStartedAsyncTask extends AsyncTask<Void,Void,String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            mTxtGetStarted.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            String response = null;
            try
            {
                //nvps are a list of parameters that are sent in the POST body
                List<NameValuePair> nvps = new ArrayList<>();
                nvps.add(new BasicNameValuePair("digits_id",mDigitsID));
                nvps.add(new BasicNameValuePair("phone",mPhoneNumber));
                nvps.add(new BasicNameValuePair("token", SharedPreferenceHelper.getStringText(GetStartedActivity.this,"GCMTOKEN")));
                // The device_type value is always android.
                nvps.add(new BasicNameValuePair("device_type","android"));
                response = HTTPClientHelper.getNamePairResponse(Constants.GETSTARTED_LINK,nvps);
            }
            catch(Exception e)
            {
                //do nothing
            }
            // Returns null on any exception, and nextActivity receives it unchanged.
            return response;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            mTxtGetStarted.setVisibility(View.VISIBLE);
            // The get-started text is shown again before routing, so it is visible again if
            // routing ends in an error toast.
            nextActivity(result);
        }
    }

    /**
     * Stores the signed-in user's data (from verify_user/ or create_user/) and goes on to the
     * location permission screen.
     */
    static void signIn(Activity activity, JSONObject JDataObject) throws JSONException
    {
        //store all the user info in shared preference
        SharedPreferenceHelper.setStringText(activity, "VERSION", JDataObject.getString("version"));
        // Each getString throws JSONException on a missing key, so the fields written before the
        // failing key stay stored while the later ones and the navigation are skipped.
        SharedPreferenceHelper.setStringText(activity, "AVATAR", JDataObject.getString("avatar"));
        SharedPreferenceHelper.setStringText(activity, "USERID", JDataObject.getString("userid"));
        SharedPreferenceHelper.setStringText(activity, "DIGITSID", JDataObject.getString("digits_id"));
        SharedPreferenceHelper.setStringText(activity, "NAME", JDataObject.getString("name"));
        SharedPreferenceHelper.setStringText(activity, "USERNAME", JDataObject.getString("username"));
        SharedPreferenceHelper.setStringText(activity, "PHONENUMBER", JDataObject.getString("phone"));
        SharedPreferenceHelper.setStringText(activity, "EMAIL", JDataObject.getString("email"));
        SharedPreferenceHelper.setStringText(activity, "EMAILVERIFIED", JDataObject.getString("email_verified"));

        //Get location intent
        Intent registerIntent = new Intent(activity, PermissionLocationActivity.class);
        // CLEAR_TASK with NEW_TASK removes the existing task, so back cannot return to the login
        // screens. Being static and package-private, the method takes the calling activity as a
        // parameter instead of using this one.
        registerIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(registerIntent);
    }
}
