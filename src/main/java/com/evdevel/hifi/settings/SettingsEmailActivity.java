/*
 * Lets the user submit an email address for their profile and reports whether it is already
 * verified. The field is prefilled from the EMAIL intent extra. Tapping verify checks the text
 * with isEmailValid and the network state, locks the field and starts an AsyncTask. The task posts
 * a multipart form with the email, the stored DIGITSID and GCMTOKEN values and the device type,
 * and onPostExecute unlocks the field and parses the reply. A "true" status saves the returned
 * email and verification flag to shared preferences, returns EMAIL_RESULT_CODE to the caller and
 * closes the screen.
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
import android.view.Window;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SettingsEmailActivity extends AppCompatActivity {
    private ImageView mImgBack;
    private TextView mTxtContent,mTxtContentInfo,mTxtVerify;
    private EditText mEdtData;
    private ProgressBar mProgressBar;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_profile_settings_verify_email_activity);
        analytics();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.color_main_bg));
        }

        // May be null when the caller sends no extra, and setText then leaves the field empty.
        final String mEmailData=getIntent().getStringExtra("EMAIL");
        mProgressBar=(ProgressBar)findViewById(R.id.home_progressBar);
        // MULTIPLY tints the spinner drawable with the main background color.
        mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);
        mImgBack=(ImageView)findViewById(R.id.img_back);
        mTxtContent=(TextView)findViewById(R.id.settings_verification_txt_content);
        mEdtData=(EditText)findViewById(R.id.settings_verification_edt_email);
        mTxtContentInfo=(TextView)findViewById(R.id.settings_verification_txt_content_info);
        mTxtVerify=(TextView)findViewById(R.id.txt_verify);

        mTxtContent.setText(getResources().getString(R.string.txt_st_email_verify));
        mEdtData.setHint(getResources().getString(R.string.txt_st_email_enter_email));
        mTxtContentInfo.setText(getResources().getString(R.string.txt_st_email_content));
        mTxtVerify.setText(getResources().getString(R.string.txt_st_email_verify_email));
        mEdtData.setText(mEmailData);

        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mTxtVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The length test and the pattern both reject empty text; input that fails either
                // gets the "enter correct email" toast, and nothing is sent.
                if(mEdtData.getText().toString().length()!=0 && isEmailValid(mEdtData.getText().toString())) {
                    boolean isConnected = NetworkHelper.isNetworkConnected(SettingsEmailActivity.this);
                    if (!isConnected) {
                        // When offline, the field stays editable and no task starts.
                        ToastHelper.show(SettingsEmailActivity.this, getResources().getString(R.string.txt_error));
                    } else {
                        // Disabled while the request runs so the address cannot be edited, and
                        // onPostExecute enables it again on every outcome.
                        mEdtData.setEnabled(false);
                        new VerificationBackgroundAsyncTask().execute(mEdtData.getText().toString());
                    }
                }
                else{
                    ToastHelper.show(SettingsEmailActivity.this, getResources().getString(R.string.txt_st_email_enter_correct_email));
                }
            }
        });
    }
    /** ****Google Analytics Logging**********/
    private void analytics() {
        // Reports this screen to Google Analytics under the name EMAILVERFICATION.
        GoogleAnalyticsHelper.googleAnalyticsHelper(this, "EMAILVERFICATION");
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        // Must match in full, ignoring case: one or more word characters, dots or hyphens, then an
        // @, then one or more labels that each end in a dot, then at least two letters. A final
        // part of one letter, such as c, fails while cd passes, and a domain with no dot fails
        // because the group needs at least one label followed by a dot.
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Method to load Calligraphy font
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Runs the update request off the main thread; the progress bar is shown in onPreExecute and
     * hidden in onPostExecute.
     */
    private class VerificationBackgroundAsyncTask extends AsyncTask<String,Void,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(String... args) {
            // Stays null if the request throws IOException or the reply has no body, and
            // onPostExecute shows the generic error for null.
            String jsonData=null;

            try {

                // args[0] is the email text passed to execute, and each value goes as its own
                // multipart text part.
                StringBody emailStringBody =new StringBody(args[0], ContentType.MULTIPART_FORM_DATA);
                StringBody digitStringBody =new StringBody(SharedPreferenceHelper.getStringText(SettingsEmailActivity.this, "DIGITSID"), ContentType.MULTIPART_FORM_DATA);
                StringBody tokenStringBody =new StringBody(SharedPreferenceHelper.getStringText(SettingsEmailActivity.this, "GCMTOKEN")
                        , ContentType.MULTIPART_FORM_DATA);
                StringBody deviceTypeStringBody =new StringBody("android", ContentType.MULTIPART_FORM_DATA);

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(Constants.SETTINGS_UPDATE_USER_LINK);
                MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
                // BROWSER_COMPATIBLE mode writes the part headers in the style of a browser form
                // post.
                multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                multipartEntity.addPart("email", emailStringBody);
                multipartEntity.addPart("digits_id", digitStringBody);
                multipartEntity.addPart("token", tokenStringBody);
                multipartEntity.addPart("device_type", deviceTypeStringBody);


                HttpEntity entity = multipartEntity.build();
                httpPost.setEntity(entity);
                // A blocking call, which is allowed only because doInBackground runs off the main
                // thread.
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity resEntity = response.getEntity();
                if (resEntity != null) {
                    // The body is read as a string and trimmed before onPostExecute parses it.
                    jsonData = EntityUtils.toString(resEntity).trim();

                }

            } catch (IOException e) {
            }
            return jsonData;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Both are reset before any parsing, so every outcome, success or failure, unlocks the
            // field.
            mProgressBar.setVisibility(View.GONE);
            mEdtData.setEnabled(true);
            if(result==null){
                ToastHelper.show(SettingsEmailActivity.this, getResources().getString(R.string.txt_error));
            }
            else{
                try {
                    JSONObject JMainObject=new JSONObject(result);
                    // The data object is read before the status, so a reply without a "data"
                    // object goes to the JSONException branch even when its status is false, and
                    // shows the generic error instead of the unsuccess toast.
                    JSONObject JDataObject=JMainObject.getJSONObject("data");
                    String status=JMainObject.getString("status");

                    // Only "true" and "false" are handled; any other status leaves the screen open
                    // with no toast.
                    if(status.equals("true")){
                        // Both preferences are written before the branch on email_verified, so
                        // they are saved, and the screen still finishes, even when that flag is
                        // neither "true" nor "false" and no toast appears.
                        SharedPreferenceHelper.setStringText(SettingsEmailActivity.this, "EMAIL",JDataObject.getString("email"));
                        SharedPreferenceHelper.setStringText(SettingsEmailActivity.this, "EMAILVERIFIED",JDataObject.getString("email_verified"));
                        if(JDataObject.getString("email_verified").equals("false")){
                            ToastHelper.show(SettingsEmailActivity.this, getResources().getString(R.string.txt_st_email_sent));
                        }
                        else if(JDataObject.getString("email_verified").equals("true")){
                            ToastHelper.show(SettingsEmailActivity.this, getResources().getString(R.string.txt_st_email_success));
                        }
                        Intent resultIntent = new Intent();
                        // The caller receives EMAIL_RESULT_CODE as the result code, with an empty
                        // intent.
                        setResult(ProfileSettings.EMAIL_RESULT_CODE, resultIntent);
                        finish();
                    }
                    else if (status.equals("false")){
                        ToastHelper.show(SettingsEmailActivity.this, getResources().getString(R.string.txt_st_email_unsuccess));
                    }
                } catch (JSONException e) {
                    ToastHelper.show(SettingsEmailActivity.this, getResources().getString(R.string.txt_error));
                }
            }
        }
    }
}
