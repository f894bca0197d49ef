/*
 * Shows which of the device's contacts were matched by the server, and lets the user search them
 * before continuing to the home screen. onCreate wires the views and calls contactPermission,
 * which requests READ_CONTACTS or, once it is granted, runs loadContacts. When a network is
 * available, that starts LoadingContactsAsyncTask, which reads phone contacts, posts their numbers
 * with the saved DIGITSID value, and passes the response to showContacts on the UI thread.
 * showContacts replaces the DAO's stored contacts with the server matches and builds a "friends"
 * section and a "phone" section, both name-sorted, in one sectioned adapter. Typing in the search
 * box filters the phone section and hides friends until the text is cleared. Denying the
 * permission or tapping next opens HomeActivity.
 */
package com.evdevel.hifi.login;

import android.Manifest;
import android.accounts.AccountAuthenticatorActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdevel.hifi.R;
import com.evdevel.hifi.home.ui.HomeActivity;
import com.evdevel.hifi.login.adapter.FindFriendsAdapter;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.Contact;
import com.evdevel.hifi.persistence.PhoneContactsDAO;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.util.GoogleAnalyticsHelper;
import com.evdevel.hifi.util.HTTPClientHelper;
import com.evdevel.hifi.util.JSONHelper;
import com.evdevel.hifi.util.NetworkHelper;
import com.evdevel.hifi.util.ToastHelper;
import com.evdevel.hifi.util.sectionheaderrecyclerview.SectionedRecyclerViewAdapter;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FindContactsActivity extends AccountAuthenticatorActivity implements View.OnClickListener {

    private RecyclerView mRecyclerView;
    /**
     * Both stay null until showContacts builds them, which is why searchContacts checks each
     * before use.
     */
    private FindFriendsAdapter mPhoneContactSyncAdapter, mServerContactSyncAdapter;
    /**
     * Created once in onCreate; its sections are keyed "friends" and "phone" and filled only after
     * the server reply.
     */
    private SectionedRecyclerViewAdapter mSectionedAdapter;
    private EditText mEdtSearchContact;
    private TextView mEmptyList;
    private RelativeLayout mTryAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_login_find_friends);
        analytics();
        // Status bar coloring needs API 21 or later, so older devices keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_main_bg));
        }
        TextView mTxtNextButton = (TextView) findViewById(R.id.txt_next);
        mEdtSearchContact = (EditText) findViewById(R.id.find_contacts_searchView);
        mRecyclerView = (RecyclerView) findViewById(R.id.find_contact_recyclerview);
        mEmptyList = (TextView) findViewById(R.id.contacts_empty);
        mTryAgain = (RelativeLayout) findViewById(R.id.rl_retry);
        mSectionedAdapter = new SectionedRecyclerViewAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mTxtNextButton.setOnClickListener(this);
        mTryAgain.setOnClickListener(this);
        mEdtSearchContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence inputText, int start, int before, int count) {
                // Each keystroke, including a deletion back to empty, re-runs the search.
                searchContacts(inputText.toString());
            }

            @Override
            public void afterTextChanged(Editable inputText) {
            }
        });
        contactPermission();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to views inflated
        // here.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_next:
                startHomeIntent();
                break;
            case R.id.rl_retry:
                // Retry hides its own button and restarts from the permission check, which leads
                // to loadContacts again.
                mTryAgain.setVisibility(View.GONE);
                contactPermission();
                break;
        }
    }

    private void analytics() {
        GoogleAnalyticsHelper.googleAnalyticsHelper(this, "FINDYOURFRIENDS");
    }

    private void loadContacts() {
        boolean isNetworkConnected = NetworkHelper.isNetworkConnected(this);
        if (isNetworkConnected) {
            mTryAgain.setVisibility(View.GONE);
            new LoadingContactsAsyncTask().execute();
        } else {
            mTryAgain.setVisibility(View.VISIBLE);
            ToastHelper.show(this, getResources().getString(R.string.txt_error));
        }
    }

    private void searchContacts(String inputText) {
        // With text present, the friends section is removed and only phone contacts are filtered,
        // using the field's current text lowercased in the default locale.
        if (inputText.length() > 0) {
            if (mServerContactSyncAdapter != null) {
                mSectionedAdapter.removeSection("friends");
            }
            if (mPhoneContactSyncAdapter != null) {
                String text = mEdtSearchContact.getText().toString().toLowerCase(Locale.getDefault());
                mPhoneContactSyncAdapter.filter(text);
                mSectionedAdapter.notifyDataSetChanged();
            }
        } else {
            // Clearing the text resets the phone filter and rebuilds both sections in the same
            // order as showContacts: friends first, then phone.
            if (mPhoneContactSyncAdapter != null) {
                mPhoneContactSyncAdapter.filter("");
            }
            mSectionedAdapter.removeAllSections();
            if (mServerContactSyncAdapter != null) {
                mSectionedAdapter.addSection("friends", mServerContactSyncAdapter);
            }
            if (mPhoneContactSyncAdapter != null) {
                mSectionedAdapter.addSection("phone", mPhoneContactSyncAdapter);
            }
            mSectionedAdapter.notifyDataSetChanged();
        }
    }

    private void contactPermission() {
        // On API 19 and up the permission is checked first; below that, contacts load directly.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // Both branches request the same permission with MY_PERMISSIONS_REQUEST_CONTACTS,
                // and the answer arrives in onRequestPermissionsResult.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, Constants.MY_PERMISSIONS_REQUEST_CONTACTS);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, Constants.MY_PERMISSIONS_REQUEST_CONTACTS);
                }
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                loadContacts();
            }
        } else {
            loadContacts();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Constants.MY_PERMISSIONS_REQUEST_CONTACTS: {
                // A grant calls contactPermission again, which now finds the permission and loads
                // contacts. Any other result, including an empty array from a cancelled request,
                // skips straight to home.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    contactPermission();
                } else {
                    startHomeIntent();
                }
            }
            break;
        }
    }

    private class CustomComparator implements Comparator<Contact> {
        @Override
        public int compare(Contact contact, Contact contacts) {
            // String.compareTo orders by character code, so it is case-sensitive: "Zoe" sorts
            // before "adam". Every contact needs a non-null name.
            return contact.getmName().compareTo(contacts.getmName());
        }
    }

    private class LoadingContactsAsyncTask extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;
        /**
         * These are created when the task object is constructed, on the UI thread, before
         * onPreExecute.
         */
        private PhoneContactsDAO mPhoneContactsDAO = new PhoneContactsDAO(FindContactsActivity.this);
        private Contact mContact = new Contact();
        private List<Contact> mListViewItems = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(FindContactsActivity.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setMessage(FindContactsActivity.this.getResources().getString(R.string.txt_find_friends_dialog));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(false);
            // The dialog ignores outside touches and is dismissed only in onPostExecute.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            mContact = mPhoneContactsDAO.readContacts();
            String response = null;
            try {
                if (mContact != null) {
                    mListViewItems = mContact.getmNewContactList();
                    // The server is called only when at least one phone contact was read, and all
                    // numbers travel as the single "contact" value returned by getmPhoneNumber.
                    if (mListViewItems.size() > Constants.ITEM_ZERO) {
                        String contacts = mContact.getmPhoneNumber();
                        List<NameValuePair> nvps = new ArrayList<>();
                        nvps.add(new BasicNameValuePair("contact", contacts));
                        nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(FindContactsActivity.this, "DIGITSID")));
                        response = HTTPClientHelper.getNamePairResponse(Constants.CONTACT_SYNC_LINK, nvps);
                    } else {
                        // The NO_CONTACTS marker takes the same path to showContacts as a server
                        // reply, so one parser handles both.
                        response = JSONHelper.NO_CONTACTS;
                    }
                } else {
                    response = JSONHelper.NO_CONTACTS;
                }
            } catch (Exception e) {
            }
            // Any exception in the try block leaves response null, and that null is what
            // showContacts receives.
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the results are shown, whatever the outcome.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            showContacts(result, mPhoneContactsDAO, mListViewItems);
        }
    }

    private void showContacts(String result, PhoneContactsDAO phoneContactsDAO, List<Contact> mListViewItems) {
        // Only the TRUE, FALSE and NO_CONTACTS statuses change the screen; any other status leaves
        // it as it was.
        String status = JSONHelper.convertContactJSONToString(result);
        if (status.equals(JSONHelper.TRUE)) {
            try {
                mTryAgain.setVisibility(View.GONE);
                mEmptyList.setVisibility(View.GONE);
                List<Contact> mServerContactDataList = new ArrayList<>();
                JSONObject JObject = new JSONObject(result);
                // Each "data" element needs version, name, userid, phone, avatar and digits_id. A
                // missing key throws, which shows retry, and any contacts already inserted stay
                // stored.
                JSONArray JHIFIArray = JObject.getJSONArray("data");
                int size = JHIFIArray.length();
                if (size != 0) {
                    // Stored contacts are cleared only when the server returns at least one match,
                    // so an empty array keeps the previous stored set.
                    phoneContactsDAO.clearContact();
                    for (int i = 0; i < size; i++) {
                        JSONObject JContactObject = JHIFIArray.getJSONObject(i);
                        // Each element builds two separate Contact objects, one stored through the
                        // DAO and one shown in the list, both marked "JOINED".
                        phoneContactsDAO.insertContacts(new Contact(JContactObject.getString("version"),
                                JContactObject.getString("name"),
                                JContactObject.getString("userid"),
                                JContactObject.getString("phone"),
                                JContactObject.getString("avatar"),
                                JContactObject.getString("digits_id"),
                                "JOINED"));
                        mServerContactDataList.add(new Contact(JContactObject.getString("version"),
                                JContactObject.getString("name"),
                                JContactObject.getString("userid"),
                                JContactObject.getString("phone"),
                                JContactObject.getString("avatar"),
                                JContactObject.getString("digits_id"),
                                "JOINED"));
                    }
                    // Friends are added before phone contacts, so they appear first in the list.
                    serverContacts(mServerContactDataList);
                    phoneContacts(mListViewItems);
                    // The adapter is attached only after its sections exist, so the list first
                    // appears with its full content.
                    mRecyclerView.setAdapter(mSectionedAdapter);
                } else {
                    // With zero matches, only the phone section is shown.
                    phoneContacts(mListViewItems);
                    mRecyclerView.setAdapter(mSectionedAdapter);
                }
            } catch (Exception e) {
                mTryAgain.setVisibility(View.VISIBLE);
                ToastHelper.show(FindContactsActivity.this, getResources().getString(R.string.txt_error));
            }
        } else if (status.equals(JSONHelper.FALSE)) {
            mTryAgain.setVisibility(View.VISIBLE);
            ToastHelper.show(FindContactsActivity.this, getResources().getString(R.string.txt_error));
        } else if (status.equals(JSONHelper.NO_CONTACTS)) {
            mEmptyList.setVisibility(View.VISIBLE);
            ToastHelper.show(FindContactsActivity.this, getResources().getString(R.string.txt_find_friends_no_contact));
        }
    }

    private void serverContacts(List<Contact> mServerContactDataList) {
        Collections.sort(mServerContactDataList, new CustomComparator());
        // The section title carries the match count; e.g. 3 matches give the title string followed
        // by " (3)".
        mServerContactSyncAdapter = new FindFriendsAdapter(FindContactsActivity.this, getResources().getString(R.string.txt_find_friends_on_hyde) + " (" + String.valueOf(mServerContactDataList.size()) + ")", mServerContactDataList);
        mSectionedAdapter.addSection("friends", mServerContactSyncAdapter);
    }

    private void phoneContacts(List<Contact> mListViewItems) {
        // The list is sorted in place, so the task's list, the adapter's items and the search list
        // are the same object.
        Collections.sort(mListViewItems, new CustomComparator());
        mPhoneContactSyncAdapter = new FindFriendsAdapter(FindContactsActivity.this, getResources().getString(R.string.txt_find_friends_phone_contacts), mListViewItems);
        mPhoneContactSyncAdapter.setContactSearchList(mListViewItems);
        mSectionedAdapter.addSection("phone", mPhoneContactSyncAdapter);
    }

    private void startHomeIntent() {
        Intent intent = new Intent(this, HomeActivity.class);
        // Clearing the task means back from home does not return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }
}
