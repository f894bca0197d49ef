/*
 * Shows the user's phone contacts in a sectioned list, split into contacts already on the service
 * and plain phone contacts, with a search box that filters the phone section. Start-up runs the
 * READ_CONTACTS check, and once it is granted and the device is online, an AsyncTask reads the
 * stored phone contacts, posts their numbers with the saved DIGITSID to the contact sync endpoint,
 * and hands the reply to showContacts. showContacts rebuilds the local contact table from the
 * reply and adds the "friends" and "phone" sections, which searchContacts later removes and
 * re-adds by those same keys. A denied permission opens a dialog that leads to the app's system
 * settings, and coming back from there runs the check again.
 */
package com.evdevel.hifi.settings;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdevel.hifi.R;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.Contact;
import com.evdevel.hifi.model.ProfileSettings;
import com.evdevel.hifi.persistence.PhoneContactsDAO;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.settings.adapter.SettingContactSyncAdapter;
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

/**
 * Activity to load all the contact details (Contacts on Hyde and Phone Contacts Number)
 */

public class SettingsContactsSyncActivity extends AppCompatActivity implements View.OnClickListener {

    private RecyclerView mRecyclerView;
    private EditText mEdtSearchViewFindContact;
    private SectionedRecyclerViewAdapter mSectionedRecyclerViewAdapter;
    /**
     * Built only by a successful sync whose reply holds at least one server contact, so it stays
     * null otherwise and searchContacts tests it before touching the "friends" section.
     */
    private SettingContactSyncAdapter mServerContactSyncAdapter;
    /**
     * Built whenever a sync reply reports success, even with no server contacts; it is null before
     * that, which searchContacts checks before filtering.
     */
    private SettingContactSyncAdapter mPhoneContactSyncAdapter;
    private TextView mListEmpty;
    private RelativeLayout mTryAgain;
    /**
     * Assigned on the background thread from the stored contacts in doInBackground, then passed to
     * showContacts, which sorts it in place and gives the same list to the phone adapter.
     */
    private List<Contact> mListViewItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_profile_settings_contacts);
        analytics();

        // setStatusBarColor exists only from API 21, so older devices keep the default bar color.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.color_main_bg));
        }

        /** Bind resource id's*/
        ImageView mImgBack = (ImageView) findViewById(R.id.img_back);
        mTryAgain = (RelativeLayout) findViewById(R.id.rl_retry);
        mEdtSearchViewFindContact = (EditText) findViewById(R.id.find_contacts_searchView);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mListEmpty = (TextView) findViewById(R.id.contacts_empty);

        /** ****** Initialize the sectioned list adapter*********/
        mSectionedRecyclerViewAdapter = new SectionedRecyclerViewAdapter();

        /** ****** RecyclerView code starts here*********/
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Declares that content changes never resize the RecyclerView itself, so updates can skip
        // a full relayout of the list.
        mRecyclerView.setHasFixedSize(true);
        /** ******Optimize recycler view performance *********/
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        mImgBack.setOnClickListener(this);
        // The retry row shares onClick, which hides it and runs the permission check again.
        mTryAgain.setOnClickListener(this);

        /** ***********SearchByInput Contacts***************/
        mEdtSearchViewFindContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Fires after every edit, including the one that empties the box, and that empty case
            // is what restores both sections.
            @Override
            public void afterTextChanged(Editable inputText) {
                /** Method to show friendList items is the user search by input text.* **/
                searchContacts(inputText);
            }
        });

        /** ******Permission Check***********/
        contactPermission();

    }

    /** ****Google Analytics Logging**********/
    private void analytics() {
        // Reports this screen to Google Analytics under the name FINDYOURFRIENDS.
        GoogleAnalyticsHelper.googleAnalyticsHelper(this, "FINDYOURFRIENDS");
    }

    /**
     * Click event method
     */
    @Override
    public void onClick(View v) {
        // Only the back arrow and the retry row are registered with this listener.
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;

            case R.id.rl_retry:
                // Hidden first, and loadContacts or showContacts shows it again if the new attempt
                // fails.
                mTryAgain.setVisibility(View.GONE);
                /** ******Permission Check***********/
                contactPermission();
                break;
        }
    }

    /**
     * Method to load Calligraphy font
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Method to load contacts from server and phone and populate it to the list.
     */
    private void loadContacts() {
        // Checked before the task starts, so an offline device never sees the progress dialog and
        // gets the retry row and an error toast instead.
        boolean isNetworkConnected = NetworkHelper.isNetworkConnected(SettingsContactsSyncActivity.this);

        if (isNetworkConnected) {
            mTryAgain.setVisibility(View.GONE);
            // A new task object is needed for each load, since an AsyncTask instance may execute
            // only once.
            new LoadingContactsBackgroundTask().execute();
        } else {
            /** *****No internet show tryAgain button here.****** **/
            mTryAgain.setVisibility(View.VISIBLE);
            ToastHelper.show(SettingsContactsSyncActivity.this, getResources().getString(R.string.txt_error));
        }
    }

    /**
     * Method to find contacts based on the search of inputText
     *
     * @param inputText
     */
    private void searchContacts(final Editable inputText) {

        // With text present, the server section is dropped and only the phone section is filtered.
        // Typing "an", for example, filters the phone list by "an", and the friends section stays
        // hidden until the box is emptied.
        if (inputText.length() > 0) {
            /*** ***Remove the server contacts section while searching*******/
            if (mServerContactSyncAdapter != null) {
                // Removed by key only, and the adapter object is kept so the empty-text branch can
                // add it back.
                mSectionedRecyclerViewAdapter.removeSection("friends");
            }
            if (mPhoneContactSyncAdapter != null) {
                /** ********Instantiate inputted text to a string***********/
                String mSearchInputText = mEdtSearchViewFindContact.getText().toString().toLowerCase(Locale.getDefault());
                mPhoneContactSyncAdapter.filter(mSearchInputText);
                mSectionedRecyclerViewAdapter.notifyDataSetChanged();
            }

        } else {
            if (mPhoneContactSyncAdapter != null) {
                // Clears the phone filter before the sections are rebuilt.
                mPhoneContactSyncAdapter.filter("");
            }
            // Rebuilding from nothing keeps a fixed order, friends first and then phone, whatever
            // was removed during the search.
            mSectionedRecyclerViewAdapter.removeAllSections();
            /*** ***Add all header sections to list adapter*******/
            if (mServerContactSyncAdapter != null) {
                mSectionedRecyclerViewAdapter.addSection("friends", mServerContactSyncAdapter);
            }
            if (mPhoneContactSyncAdapter != null) {
                mSectionedRecyclerViewAdapter.addSection("phone", mPhoneContactSyncAdapter);
            }
            mSectionedRecyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Method to check for contact permission
     */
    private void contactPermission() {

        // Below KITKAT the check is skipped and loading starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (ContextCompat.checkSelfPermission(SettingsContactsSyncActivity.this,
                    Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // Both branches send the same READ_CONTACTS request with
                // MY_PERMISSIONS_REQUEST_CONTACTS, and the answer arrives in
                // onRequestPermissionsResult.
                if (ActivityCompat.shouldShowRequestPermissionRationale(SettingsContactsSyncActivity.this,
                        Manifest.permission.READ_CONTACTS)) {
                    ActivityCompat.requestPermissions(SettingsContactsSyncActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, Constants.MY_PERMISSIONS_REQUEST_CONTACTS);
                } else {
                    ActivityCompat.requestPermissions(SettingsContactsSyncActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, Constants.MY_PERMISSIONS_REQUEST_CONTACTS);
                }

            } else if (ContextCompat.checkSelfPermission(SettingsContactsSyncActivity.this,
                    Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                // This test is the negation of the outer one, so this branch runs whenever the
                // permission is held.
                loadContacts();
            }
        } else {
            loadContacts();
        }

    }

    /**
     * Request permission call back
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Constants.MY_PERMISSIONS_REQUEST_CONTACTS: {
                // Only a single granted result counts; an empty grantResults array, as from an
                // interrupted request, also opens the settings dialog. On grant, contactPermission
                // runs again and now reaches loadContacts.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    contactPermission();
                } else {
                    // Every denial leads to the dialog that points at the app's settings page.
                    contactPermissionDialog();
                }
            }
        }

    }

    /**
     * Method to go to settings and check for the permission
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The result code is ignored: any return from the settings screen runs the check
            // again, which asks for the permission again if it is still missing.
            case ProfileSettings.PERMISSION_CONTACT:
                contactPermission();
                break;
        }

    }

    /**
     * Contact permission denied.
     */
    private void contactPermissionDialog() {
        // The themed wrapper styles the dialog with CustomTheme, and a touch outside it closes the
        // dialog without opening settings.
        final Dialog dialog = new Dialog(new ContextThemeWrapper(SettingsContactsSyncActivity.this, R.style.CustomTheme));
        // requestFeature has to come before setContentView, because the window rejects feature
        // requests once content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.util_permission_dialog);
        dialog.setCanceledOnTouchOutside(true);
        TextView txt_permissionText = (TextView) dialog.findViewById(R.id.permission_text);
        TextView txt_settings = (TextView) dialog.findViewById(R.id.settings);
        txt_permissionText.setText(getResources().getString(R.string.txt_st_contact_permission_denied));
        txt_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent appSettings = new Intent();
                appSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A package URI for this app makes ACTION_APPLICATION_DETAILS_SETTINGS open this
                // app's own details page.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                appSettings.setData(uri);
                // Started for a result so that onActivityResult, keyed by PERMISSION_CONTACT, can
                // check the permission again on return.
                startActivityForResult(appSettings, ProfileSettings.PERMISSION_CONTACT);
            }
        });
        dialog.show();
    }

    /**
     * Method to display the contacts from Server and Phone by populating it to the listView
     *
     * @param result
     * @param phoneContactsDAO
     * @param mListViewItems
     */

    private void showContacts(String result, PhoneContactsDAO phoneContactsDAO, List<Contact> mListViewItems) {
        // JSONHelper reduces the reply to a status, and only TRUE, FALSE and NO_CONTACTS are
        // handled; any other value leaves the screen unchanged with no toast.
        String status = JSONHelper.convertContactJSONToString(result);
        if (status.equals(JSONHelper.TRUE)) {
            try {
                mTryAgain.setVisibility(View.GONE);
                mListEmpty.setVisibility(View.GONE);
                List<Contact> mServerContactDataList = new ArrayList<>();

                /******Extract JSON array*************/
                JSONObject JMainObject = new JSONObject(result);
                // getJSONArray throws if "data" is missing or is not an array, and that lands in
                // the catch below, which shows the retry row.
                JSONArray JHIFIArray = JMainObject.getJSONArray("data");
                int size = JHIFIArray.length();

                // A non-empty array replaces the local contact table: it is cleared, then each
                // entry is inserted and also collected for the server section, both marked JOINED.
                if (size != 0) {
                    /*******Clear all contacts before inserting new one************/
                    phoneContactsDAO.clearContact();
                    // Each of the six string keys must be present in every entry; one missing key
                    // throws midway through the loop, after clearContact has already run, and
                    // shows the retry row.
                    for (int i = 0; i < size; i++) {
                        JSONObject JContactObject = JHIFIArray.getJSONObject(i);
                        /************
                         * Insert the contact related data(Server) via DAO method insertContacts
                         *******/
                        phoneContactsDAO.insertContacts(new Contact(JContactObject.getString("version"), JContactObject.getString("name"), JContactObject.getString("userid"), JContactObject.getString("phone"), JContactObject.getString("avatar"), JContactObject.getString("digits_id"), "JOINED"));
                        /*****Store contacts from server to a list************/
                        mServerContactDataList.add(new Contact(JContactObject.getString("version"), JContactObject.getString("name"), JContactObject.getString("userid"), JContactObject.getString("phone"), JContactObject.getString("avatar"), JContactObject.getString("digits_id"), "JOINED"));
                    }
                    /****** Method to list the server contacts************/
                    serverContacts(mServerContactDataList);
                    /****** Method to list the Phone contacts from Database************/
                    phoneContacts(mListViewItems);
                    // serverContacts sorted the server list by name and titled its section with
                    // the count, so 3 contacts give a header ending in " (3)". The friends section
                    // was added before the phone one, so it shows first.
                    mRecyclerView.setAdapter(mSectionedRecyclerViewAdapter);
                }

                /*******If server contacts empty goto phone contacts*********/
                else {
                    /******* Method to list the Phone contacts from Database************/
                    phoneContacts(mListViewItems);
                    // With no server contacts the stored table is left as it is, and only the
                    // phone section is added, so a search has no friends section to remove.
                    mRecyclerView.setAdapter(mSectionedRecyclerViewAdapter);
                }

            } catch (Exception e) {
                // Any exception from parsing, the DAO or building the sections ends here with the
                // retry row and an error toast.
                mTryAgain.setVisibility(View.VISIBLE);
                ToastHelper.show(SettingsContactsSyncActivity.this, getResources().getString(R.string.txt_error));
            }
        } else if (status.equals(JSONHelper.FALSE)) {
            /****** Request failed, show tryAgain button here.******/
            mTryAgain.setVisibility(View.VISIBLE);
            ToastHelper.show(SettingsContactsSyncActivity.this, getResources().getString(R.string.txt_error));

        } else if (status.equals(JSONHelper.NO_CONTACTS)) {
            /******* Empty contact list, show empty message here.******/
            mListEmpty.setVisibility(View.VISIBLE);
            // doInBackground sends no request and returns the NO_CONTACTS marker itself when no
            // stored contacts exist, and this branch runs whenever JSONHelper reports that status.
            ToastHelper.show(SettingsContactsSyncActivity.this, getResources().getString(R.string.txt_find_friends_no_contact));
        }
    }

    /**
     * Comparator for the alphabetical order listing of the contacts
     */
    private class CustomComparator implements Comparator<Contact> {
        @Override
        public int compare(Contact lhs, Contact rhs) {
            // String.compareTo orders by UTF-16 code, so the sort is case-sensitive: "Zoe" comes
            // before "adam". Both names must be non-null.
            return lhs.getmName().compareTo(rhs.getmName());
        }
    }

    /**
     * Method to list the Server contacts in ascending order
     *
     * @param mServerContactDataList
     */
    private void serverContacts(List<Contact> mServerContactDataList) {
        /****** Sort the contacts in ascending order ***********/
        Collections.sort(mServerContactDataList, new CustomComparator());

        /*********
         * Initialize the contactSync Adapter class
         *******/
        mServerContactSyncAdapter = new SettingContactSyncAdapter(SettingsContactsSyncActivity.this, getResources().getString(R.string.txt_find_friends_on_hyde) + " (" + String.valueOf(mServerContactDataList.size()) + ")", mServerContactDataList);

        /*** ***Add contact display on server to adapter*******/
        mSectionedRecyclerViewAdapter.addSection("friends", mServerContactSyncAdapter);

    }

    /**
     * Method to list the Phone contacts in ascending order.
     *
     * @param mListViewItems
     */
    private void phoneContacts(List<Contact> mListViewItems) {

        /** Sort the contacts in ascending order **/
        Collections.sort(mListViewItems, new CustomComparator());

        /*********
         * Initialize the contactSync Adapter class
         ***********/
        mPhoneContactSyncAdapter = new SettingContactSyncAdapter(SettingsContactsSyncActivity.this, getResources().getString(R.string.txt_find_friends_phone_contacts), mListViewItems);

        /** Phone contacts for search **/
        mPhoneContactSyncAdapter.setContactSearchList(mListViewItems);
        // phoneContacts sorted mListViewItems in place with the same comparator and gave that one
        // list to the adapter as its rows and as its search list. It is added under "phone", the
        // key searchContacts uses when re-adding it.
        mSectionedRecyclerViewAdapter.addSection("phone", mPhoneContactSyncAdapter);
    }



    /**
     * Progress dialog & Async task to perform load contacts and server check.
     */
    private class LoadingContactsBackgroundTask extends AsyncTask<String, Void, String> {
        /**
         * Created along with the task and kept for onPostExecute, so showContacts writes the
         * server contacts through this same DAO.
         */
        PhoneContactsDAO mPhoneContactsDAO = new PhoneContactsDAO(SettingsContactsSyncActivity.this);
        Contact contact;
        /**
         * Shown in onPreExecute, where outside touches are set not to close it, and closed in
         * onPostExecute.
         */
        ProgressDialog progressDialog;

        /****Called before async task execution******/
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            contact = new Contact();
            /* ****Progress Dialog******** */
            progressDialog = new ProgressDialog(SettingsContactsSyncActivity.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setMessage(getResources().getString(R.string.txt_find_friends_dialog));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        /**
         * Method to execute background task
         *
         * @param args
         * @return
         */
        @Override
        protected String doInBackground(String... args) {
            /*** ****Read Phone Contacts from DB****** ***/
            contact = mPhoneContactsDAO.readContacts();
            // Stays null if an exception is thrown before the request returns; the catch does
            // nothing, so null reaches onPostExecute.
            String response = null;
            try {
                // A null read from the DAO or an empty contact list skips the network and returns
                // the NO_CONTACTS marker in place of a server reply.
                if (contact != null) {
                    /*** ****set contactsList is not null**** ***/
                    mListViewItems = contact.getmNewContactList();
                    if (mListViewItems.size() > Constants.ITEM_ZERO) {
                        // This value is sent as the "contact" form field, together with the
                        // DIGITSID value saved in shared preferences.
                        String contacts = contact.getmPhoneNumber();

                            /*** *****HTTP Client****** ***/
                        List<NameValuePair> nvps = new ArrayList<>();
                        nvps.add(new BasicNameValuePair("contact", contacts));
                        nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(SettingsContactsSyncActivity.this, "DIGITSID")));
                        // The blocking POST to CONTACT_SYNC_LINK runs here, off the main thread.
                        response = HTTPClientHelper.getNamePairResponse(Constants.CONTACT_SYNC_LINK, nvps);
                    } else {
                        response = JSONHelper.NO_CONTACTS;
                    }
                } else {
                    response = JSONHelper.NO_CONTACTS;
                }
            } catch (Exception e) {
            }
            return response;
        }

        /**
         * Result of the executed task
         *
         * @param result
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is closed first, then the reply and the list read in doInBackground go to
            // showContacts on the main thread.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            /** ****ShowContacts****** **/
            showContacts(result, mPhoneContactsDAO, mListViewItems);

        }

    }
}
