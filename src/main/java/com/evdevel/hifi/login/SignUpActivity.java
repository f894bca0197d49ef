/*
 * Registration form for a phone number the server does not know yet. The user types a name, and a
 * POST sends it together with the Digits id and phone from the Intent, the stored push token and
 * the device type. onClick starts SignUpAsyncTask only when the name is non-empty and a network is
 * connected; the task swaps the next button for a spinner while the request runs. The reply goes
 * to nextActivity: on a success flag, its "data" object goes to GetStartedActivity.signIn, and any
 * other outcome shows the generic error toast.
 */
package com.evdevel.hifi.login;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdevel.hifi.R;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.util.GoogleAnalyticsHelper;
import com.evdevel.hifi.util.HTTPClientHelper;
import com.evdevel.hifi.util.JSONHelper;
import com.evdevel.hifi.util.NetworkHelper;
import com.evdevel.hifi.util.ToastHelper;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Creates the account of a phone number the server does not know yet (extras "digits_id" and
 * "phone"), with the name the user enters, then stores the user like the sign-in does.
 */
public class SignUpActivity extends AppCompatActivity implements View.OnClickListener
{

    private EditText mEdtName;
    private TextView mTxtNext;
    private ProgressBar mProgressBar;
    /**
     * Both are read once in onCreate and are null when the caller left the extra out.
     */
    private String mDigitsID;
    private String mPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_login_signup_activity);

        //Analytics
        GoogleAnalyticsHelper.googleAnalyticsHelper(this, Constants.ANALYTICS_REGISTER);

        mDigitsID = getIntent().getStringExtra("digits_id");
        mPhoneNumber = getIntent().getStringExtra("phone");

        mEdtName = (EditText)findViewById(R.id.signup_edt_name);
        mTxtNext = (TextView)findViewById(R.id.signup_txt_next);
        // The spinner and the next button swap places around each request, so the form never shows
        // both at once.
        mProgressBar = (ProgressBar)findViewById(R.id.home_progressBar);

        //set progressBar to white color
        mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_white), PorterDuff.Mode.MULTIPLY);

        mTxtNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.signup_txt_next:
                // Only a length of zero is rejected; a name made only of spaces passes this check.
                if (mEdtName.getText().toString().length() != 0)
                {
                    // When offline, the generic error toast is shown and no request is started.
                    if (NetworkHelper.isNetworkConnected(this))
                    {
                        // The task reads the name from its parameter, and the ids and token from
                        // fields and preferences, when it runs.
                        new SignUpAsyncTask().execute(mEdtName.getText().toString());
                    }
                    else
                    {
                        ToastHelper.show(this, getResources().getString(R.string.txt_error));
                    }
                }
                else
                {
                    ToastHelper.show(this, getResources().getString(R.string.txt_st_name_error));
                }
                break;
            default:
                break;
        }
    }

    /***
     * Sets a custom font to an activity
     * @param newBase
     */
    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * A null result from a failed request, a reply that is not JSON, or a reply missing "data" all
     * end in the catch block, which shows the same toast as a false success flag; the screen stays
     * open for a retry.
     */
    private void nextActivity(final String result)
    {
        try
        {
            // The success flag is read by JSONHelper first, and "data" is parsed out of the same
            // string only when the flag is true.
            if (JSONHelper.convertJSONToBoolean(result))
            {
                GetStartedActivity.signIn(this, new JSONObject(result).getJSONObject("data"));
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

    private class SignUpAsyncTask extends AsyncTask<String,Void,String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Hiding the button for the length of the request stops a second tap from sending a
            // duplicate registration.
            mTxtNext.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params)
        {
            // Stays null when building or sending the request throws, and that null is what
            // nextActivity receives.
            String response = null;
            try
            {
                //nvps are a list of parameters that are sent in the POST body
                List<NameValuePair> nvps = new ArrayList<>();
                nvps.add(new BasicNameValuePair("digits_id",mDigitsID));
                nvps.add(new BasicNameValuePair("phone",mPhoneNumber));
                nvps.add(new BasicNameValuePair("name",params[0]));
                // The token is the one RegistrationIntentService stored; it is null if that
                // service has not stored one yet.
                nvps.add(new BasicNameValuePair("token", SharedPreferenceHelper.getStringText(SignUpActivity.this,"GCMTOKEN")));
                nvps.add(new BasicNameValuePair("device_type","android"));
                response = HTTPClientHelper.getNamePairResponse(Constants.REGISTERACTIVITY_LINK,nvps);
            }
            catch(Exception e)
            {
                //do nothing
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            mTxtNext.setVisibility(View.VISIBLE);
            // The views are restored before the reply is handled, so the form is usable again
            // whenever the user stays on this screen.
            nextActivity(result);
        }
    }
}
