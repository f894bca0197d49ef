/*
 * Shows a username field prefilled from the NAME intent extra, locking it when the extra is longer
 * than two characters and otherwise letting the user edit and submit it. On submit, the typed text
 * minus its first character is posted as a multipart form, together with two identifiers read from
 * shared preferences, by an AsyncTask that shows the progress bar while it runs. When
 * JSONHelper.convertJSONToBoolean accepts the response, the username inside its data object is
 * saved to preferences, ProfileSettings.USERNAME_RESULT_CODE is set as the result and the activity
 * finishes; otherwise an error toast appears.
 */
package com.evdevel.hifi.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdevel.hifi.R;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.ProfileSettings;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.util.GoogleAnalyticsHelper;
import com.evdevel.hifi.util.JSONHelper;
import com.evdevel.hifi.util.NetworkHelper;
import com.evdevel.hifi.util.ToastHelper;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.StringBody;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SettingsUserNameActivity extends AppCompatActivity {
    private TextView mTxtContent, mTxtContentInfo, mTxtVerify;
    private EditText mEdtData;
    private ImageView mImgBack;
    private Charset mChars = Charset.forName("UTF-8");
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.f_profile_settings_verify_username_activity);

        analytics();

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_main_bg));
        }

        String name = getIntent().getStringExtra("NAME");
        mProgressBar = (ProgressBar) findViewById(R.id.home_progressBar);
        // Tints the spinner's drawable with the main background color; the bar is shown and hidden
        // only by the AsyncTask.
        mProgressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.color_main_bg),
                PorterDuff.Mode.MULTIPLY);

        mImgBack = (ImageView) findViewById(R.id.img_back);
        mTxtContent = (TextView) findViewById(R.id.settings_verification_txt_content);
        mEdtData = (EditText) findViewById(R.id.settings_verification_edt_username);
        mTxtContentInfo = (TextView) findViewById(R.id.settings_verification_txt_content_info);
        mTxtVerify = (TextView) findViewById(R.id.txt_verify);

        mTxtContent.setText(getResources().getString(R.string.txt_st_username_content));
        mTxtVerify.setText(getResources().getString(R.string.txt_st_username_save));

        // An extra of three or more characters, such as "@ab", is shown read-only with the save
        // button hidden, so it cannot be resubmitted here; a null or shorter extra leaves the
        // field editable.
        if(name != null && name.length() > 2){
            mEdtData.setText(name);
            mEdtData.setFocusable(false);
            mTxtVerify.setVisibility(View.GONE);
        }else{
            mEdtData.setText(name);
            mEdtData.setFocusable(true);
            mTxtVerify.setVisibility(View.VISIBLE);
        }

        // Puts the cursor after the prefilled text so typing appends to it.
        Selection.setSelection(mEdtData.getText(), mEdtData.getText().length());

        // The info text acts as a second back control, like the back arrow below.
        mTxtContentInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The watcher is attached after the initial setText, so an empty or null extra leaves the
        // field empty until the user edits it.
        mEdtData.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keep the "@" prefix when the field is cleared
                if (s.length() == 0) {
                    // Calling setText here fires the watcher again, but the new length is 1, so
                    // the recursion stops after one pass.
                    mEdtData.setText("@");
                    Selection.setSelection(mEdtData.getText(), mEdtData.getText().length());
                }
            }
        });

        mTxtVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count includes the leading character that is stripped before sending:
                // "@abcd" (length 5) is sent as "abcd", while "@abc" (length 4) is rejected with
                // the username error toast.
                if(mEdtData.getText().toString().length() > 4){
                    // Connectivity is checked before any task starts, so an offline tap shows the
                    // generic error and leaves the progress bar hidden.
                    boolean connected = NetworkHelper.isNetworkConnected(SettingsUserNameActivity.this);
                    if (!connected) {
                        ToastHelper.show(SettingsUserNameActivity.this, getResources().getString(R.string.txt_error));
                    } else {
                        String name = mEdtData.getText().toString();
                        // Send the name without its leading "@"
                        new VerificationBackgroundAsyncTask().execute(name.substring(1));
                    }
                }else{
                    ToastHelper.show(SettingsUserNameActivity.this, getResources().getString(R.string.txt_st_username_error));
                }
            }
        });
    }

    private void analytics() {
        GoogleAnalyticsHelper.googleAnalyticsHelper(this, "USERNAMEVERFICATION");
    }

    /**
     * Non-static inner task: it reads the activity's charset, progress bar and preferences, and
     * its callbacks act on this activity.
     */
    private class VerificationBackgroundAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Runs off the main thread and returns the trimmed response body, or null when the request
         * throws or the response has no entity.
         */
        @Override
        protected String doInBackground(String... params) {
            String resData = null;
            try {
                // Only the username part is encoded with UTF-8; the other parts use the multipart
                // form content type.
                StringBody username = new StringBody(params[0], mChars);
                // The two identifiers come straight from shared preferences and are sent as they
                // are stored.
                StringBody digit = new StringBody(SharedPreferenceHelper.getStringText(SettingsUserNameActivity.this, "DIGITSID"), ContentType.MULTIPART_FORM_DATA);
                StringBody token = new StringBody(SharedPreferenceHelper.getStringText(SettingsUserNameActivity.this, "GCMTOKEN"), ContentType.MULTIPART_FORM_DATA);
                StringBody dt = new StringBody("android", ContentType.MULTIPART_FORM_DATA);

                HttpClient client = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(Constants.SETTINGS_UPDATE_USER_LINK);

                MultipartEntityBuilder ben = MultipartEntityBuilder.create();
                // BROWSER_COMPATIBLE mode writes the parts in the simpler header format that
                // browsers use for form posts.
                ben.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                ben.addPart("username", username);
                ben.addPart("digits_id", digit);
                ben.addPart("token", token);
                ben.addPart("device_type", dt);
                HttpEntity reqEntity = ben.build();
                httpPost.setEntity(reqEntity);
                HttpResponse response = client.execute(httpPost);
                HttpEntity resEntity = response.getEntity();
                if (resEntity != null) {
                    resData = EntityUtils.toString(resEntity).trim();
                }
            } catch (Exception pe) {

            }
            return resData;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            // result may be null here when the request failed; it is passed to the helper
            // unchanged and decides between the two branches.
            boolean status = JSONHelper.convertJSONToBoolean(result);
            if (status) {
                try {
                    // The same text is parsed again to reach the nested data object; a missing
                    // "data" or "username" key lands in the catch and shows the error toast.
                    JSONObject obj = new JSONObject(result);
                    JSONObject JDataObject = obj.getJSONObject("data");

                    // Stores the username returned by the server, not the text typed in the field.
                    SharedPreferenceHelper.setStringText(SettingsUserNameActivity.this, "USERNAME" , JDataObject.getString("username"));
                    Intent intent = new Intent();
                    // The empty intent carries no data; the caller gets only the result code and
                    // can read the new name from preferences.
                    setResult(ProfileSettings.USERNAME_RESULT_CODE,intent);
                    finish();
                } catch (JSONException e) {
                    // A success flag without the expected fields is reported the same way as a
                    // failed request.
                    ToastHelper.show(SettingsUserNameActivity.this, getResources().getString(R.string.txt_error));
                }
            } else {
                ToastHelper.show(SettingsUserNameActivity.this, getResources().getString(R.string.txt_error));
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // CalligraphyContextWrapper must wrap the base context before the activity inflates its
        // views, so that the library's font handling applies to them.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
