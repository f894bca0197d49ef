/*
 * Edits the user's display name on the server. The current name arrives in the "NAME" intent extra
 * and prefills the field. Save checks that the text is non-empty and the network is up. It then
 * disables the field and runs VerificationBackgroundAsyncTask, which sends a multipart POST with
 * the name, stored ids and device type. On a true status the returned name is saved in shared
 * preferences, NAME_RESULT_CODE is set and the screen finishes. On any failure a toast shows, and
 * the screen stays open with the field re-enabled.
 */
package com.evdevel.hifi.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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

import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SettingsNameActivity extends AppCompatActivity {

    private ImageView mImgBack;
    private TextView mTxtVerify,mTxtContent,mTxtContentInfo;
    private EditText mEdtData;
    /**
     * UTF-8 is used only for the name part, so non-ASCII names keep their characters. The other
     * parts are built with ContentType.MULTIPART_FORM_DATA.
     */
    private Charset mChars = Charset.forName("UTF-8");
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_profile_settings_verify_name_activity);

        /* Analytics */
        analytics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_main_bg));
        }
        /* Current name passed in by the caller */
        String name = getIntent().getStringExtra("NAME");
        /* Initializing the Views */
        mProgressBar = (ProgressBar)findViewById(R.id.home_progressBar);
        // Tints the indeterminate spinner with the main background colour using MULTIPLY.
        mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);
        mImgBack = (ImageView)findViewById(R.id.img_back);
        mTxtContent = (TextView)findViewById(R.id.settings_verification_txt_content);
        mEdtData = (EditText)findViewById(R.id.settings_verification_edt_email);
        mTxtContentInfo = (TextView)findViewById(R.id.settings_verification_txt_content_info);
        mTxtVerify = (TextView)findViewById(R.id.txt_verify);
        /* Initializing the Value */
        mTxtContent.setText(getResources().getString(R.string.txt_st_name_content));
        mEdtData.setHint(getResources().getString(R.string.txt_st_name_full_name));
        mTxtContentInfo.setVisibility(View.GONE);
        mTxtVerify.setText(getResources().getString(R.string.txt_st_name_save));
        // If the caller sent no "NAME" extra, setText(null) leaves the field empty, and Save then
        // shows the name error toast.
        mEdtData.setText(name);

        /* OnClickListener */
        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mTxtVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked. Example: a single space has length 1 and is sent to
                // the server as the name.
                if (mEdtData.getText().toString().length() != 0)
                {
                    boolean isConnected = NetworkHelper.isNetworkConnected(SettingsNameActivity.this);
                    if (!isConnected)
                    {
                        ToastHelper.show(SettingsNameActivity.this,getResources().getString(R.string.txt_error));
                    }else{
                        // The field stays disabled while the request runs, so the submitted text
                        // cannot change. onPostExecute re-enables it on every outcome.
                        mEdtData.setEnabled(false);
                        // The typed text is passed as params[0], the only argument doInBackground
                        // reads.
                        new VerificationBackgroundAsyncTask().execute(mEdtData.getText().toString());
                    }
                }
                else {
                    ToastHelper.show(SettingsNameActivity.this,getResources().getString(R.string.txt_st_name_error));
                }
            }
        });
    }

    private void analytics()
    {
        GoogleAnalyticsHelper.googleAnalyticsHelper(this,"NAMEVERFICATION");
    }

    private class VerificationBackgroundAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String jsonData = null;
            try {
                /* Sending POST Request */
                StringBody userBody = new StringBody(params[0], mChars);
                StringBody digitBiody = new StringBody(SharedPreferenceHelper.getStringText(SettingsNameActivity.this,"DIGITSID"), ContentType.MULTIPART_FORM_DATA);
                StringBody tokenBiody = new StringBody(SharedPreferenceHelper.getStringText(SettingsNameActivity.this,"GCMTOKEN"), ContentType.MULTIPART_FORM_DATA);
                StringBody deviceTypeBiody = new StringBody("android", ContentType.MULTIPART_FORM_DATA);
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(Constants.SETTINGS_UPDATE_USER_LINK);
                MultipartEntityBuilder entity = MultipartEntityBuilder.create();
                // BROWSER_COMPATIBLE mode writes the parts the way an HTML form submission would.
                entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                entity.addPart("name", userBody);
                entity.addPart("digits_id", digitBiody);
                entity.addPart("token", tokenBiody);
                entity.addPart("device_type", deviceTypeBiody);
                HttpEntity httpEntity = entity.build();
                httpPost.setEntity(httpEntity);

                // A blocking call, acceptable only because doInBackground runs off the main
                // thread.
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity resEntity = response.getEntity();
                if (resEntity != null) {
                    // Whitespace is trimmed before parsing, so leading or trailing blank lines in
                    // the body do not reach the JSON parser.
                    jsonData = EntityUtils.toString(resEntity).trim();
                }

            } catch (IOException e) {
            }

            // Stays null when the response has no entity or an IOException is thrown.
            // onPostExecute receives that null.
            return jsonData;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            // Re-enabled before the status check, so the user can edit and save again after any
            // failure.
            mEdtData.setEnabled(true);
            boolean status = JSONHelper.convertJSONToBoolean(result);
            if (status)
            {
                try {
                    JSONObject JServerObject = new JSONObject(result);
                    JSONObject JDataObject = JServerObject.getJSONObject("data");
                    // The name is taken from the server's "data" object rather than the typed
                    // text, so preferences hold whatever the server accepted.
                    SharedPreferenceHelper.setStringText(SettingsNameActivity.this,"NAME", JDataObject.getString("name"));
                    Intent intent = new Intent();
                    // The caller receives ProfileSettings.NAME_RESULT_CODE with an empty intent.
                    // The new name is read back from preferences, not from the intent.
                    setResult(ProfileSettings.NAME_RESULT_CODE, intent);
                    finish();
                }
                catch (JSONException e) {
                    // Reached when a true-status response lacks a "data" object or its "name" key.
                    // The screen stays open for another try.
                    ToastHelper.show(SettingsNameActivity.this,getResources().getString(R.string.txt_error));
                }
            } else {
                ToastHelper.show(SettingsNameActivity.this,getResources().getString(R.string.txt_error));
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that layout font attributes take effect.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
