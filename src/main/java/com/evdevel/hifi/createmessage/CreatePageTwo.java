/*
 * Second step of a message-creation pager, with a contact grid and an optional repeat schedule.
 * onCreateView builds the views and then onViewCreated fills the grid: first the signed-in user's
 * own entry, then stored phone contacts sorted by name. The refresh icon checks contact
 * permission, then runs SyncContactAsyncTask, which posts local numbers to the server.
 * syncContacts then rewrites the contact table and rebuilds the grid. Turning on the repeat switch
 * builds one tappable cell per weekday and shows the date and time fields. next() validates the
 * choices, writes them to the draft record identified by CreateMessage.MESSAGE_ID and moves the
 * pager forward.
 */
package com.evdevel.hifi.createmessage;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evdevel.hifi.R;
import com.evdevel.hifi.createmessage.adapter.ContactAdapter;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.Contact;
import com.evdevel.hifi.model.CreateMessage;
import com.evdevel.hifi.model.ProfileSettings;
import com.evdevel.hifi.persistence.CreateMessageDAO;
import com.evdevel.hifi.persistence.PhoneContactsDAO;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.util.CustomViewPager;
import com.evdevel.hifi.util.DateConversion;
import com.evdevel.hifi.util.HTTPClientHelper;
import com.evdevel.hifi.util.JSONHelper;
import com.evdevel.hifi.util.ToastHelper;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click and switch listener, so onClick and onCheckedChanged tell sources apart by
 * view id and by the switch being the only checked-change source.
 */
public class CreatePageTwo extends Fragment implements Serializable, View.OnClickListener, CompoundButton.OnCheckedChangeListener, YourFragmentInterface {

    private Context mContext;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private ImageView mImgContactRefresh;
    private ContactAdapter mContactAdapter;
    private SwitchCompat mToggleButton;
    private LinearLayout mLlDayLayout;
    private RelativeLayout mRLRepeatLayout;
    /**
     * mCalendar is the moment the view was built and is the lower bound for any schedule;
     * mDateCalendar and mTimeCalendar hold the picked date and the picked time of day.
     */
    private Calendar mCalendar, mDateCalendar, mTimeCalendar;
    private TextView mTxtDate, mTxtTime;
    /**
     * The date and time text these produce is read back in next() and passed to DateConversion, so
     * the two patterns must stay in the form it parses.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
    private SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm aa");
    /**
     * Adapter size that means only the user's own entry is shown, which decides between
     * loadContacts and reloadContacts after a sync.
     */
    private static int SYNC_FRIENDS = 1;
    private List<Contact> mContactList;
    /**
     * Static, so it is shared by every instance; next() replaces it with the adapter's list and
     * fragmentBecameVisible feeds it back into the adapter.
     */
    public static List<Contact> mContactNotifyList = new ArrayList<>();
    private PhoneContactsDAO mPhoneContactsDAO;
    private CreateMessageDAO mCreateMessageDAO;
    /**
     * Selected repeat days, keyed by the repeat_days string and mapped to the cell's 1-based
     * position; e.g. tapping the third cell stores checkDays[2] to 3.
     */
    private Map<String, Integer> mDayListMap = new HashMap<>();
    private CustomViewPager mCustomViewPager;

    /**
     * Stores the pager used by the back and next buttons; it must be called before either is
     * tapped, or those clicks dereference null.
     */
    public void getInstance(CustomViewPager customViewPager) {
        this.mCustomViewPager = customViewPager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so mContext and mContactAdapter already exist when the DAOs are
        // built and loadContacts fills the adapter.
        mContactList = new ArrayList<>();
        mPhoneContactsDAO = new PhoneContactsDAO(mContext);
        mCreateMessageDAO = new CreateMessageDAO(mContext);

        // The user's own entry always sits at index 0, ahead of the sorted contacts, which is why
        // an adapter count of SYNC_FRIENDS means no contacts are loaded.
        mContactList.add(0, new Contact(SharedPreferenceHelper.getStringText(mContext, "AVATAR"),
                SharedPreferenceHelper.getStringText(mContext, "NAME"),
                SharedPreferenceHelper.getStringText(mContext, "USERID"),
                SharedPreferenceHelper.getStringText(mContext, "DIGITSID"),
                SharedPreferenceHelper.getStringText(mContext, "VERSION")));

        // Adds nothing to the adapter when USERID is null or empty, leaving the grid blank.
        loadContacts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.d_create_message_pagetwo, null);

        // Cached here because onViewCreated, the dialogs and the async task all read mContext
        // rather than calling getActivity again.
        mContext = getActivity();
        // Clears the static list left by an earlier instance before this page can refresh from it.
        mContactNotifyList.clear();

        ImageView mImgBack = (ImageView) rootView.findViewById(R.id.img_back);

        FloatingActionButton mImgNext = (FloatingActionButton) rootView.findViewById(R.id.img_next);

        mImgContactRefresh = (ImageView) rootView.findViewById(R.id.contact_refresh);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        mToggleButton = (SwitchCompat) rootView.findViewById(R.id.toggle_repeat);

        mLlDayLayout = (LinearLayout) rootView.findViewById(R.id.ll_dayLayout);

        mRLRepeatLayout = (RelativeLayout) rootView.findViewById(R.id.rl_dateLayout);

        mTxtDate = (TextView) rootView.findViewById(R.id.txt_date);

        mTxtTime = (TextView) rootView.findViewById(R.id.txt_time);

        mContactAdapter = new ContactAdapter(mContext);

        // Contacts are laid out three per row.
        GridLayoutManager mGridLayoutManagerVertical = new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false);

        /*Color set for the progress bar*/
        mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);

        mRecyclerView.setLayoutManager(mGridLayoutManagerVertical);

        mRecyclerView.setAdapter(mContactAdapter);

        /*OnClickListeners*/
        mImgContactRefresh.setOnClickListener(this);

        mImgBack.setOnClickListener(this);

        mImgNext.setOnClickListener(this);

        mToggleButton.setOnCheckedChangeListener(this);

        mTxtDate.setOnClickListener(this);

        mTxtTime.setOnClickListener(this);

        mDateCalendar = Calendar.getInstance();

        mTimeCalendar = Calendar.getInstance();

        mCalendar = Calendar.getInstance();

        // Both fields start at the creation moment, the earliest schedule setDate and setTime
        // accept.
        mTxtDate.setText(sdf.format(mCalendar.getTime()));

        mTxtTime.setText(sdfTime.format(mCalendar.getTime()));

        return rootView;
    }

    @Override
    public void fragmentBecameVisible() {
        // Shows the list that next() last captured from the adapter, or the empty list cleared in
        // onCreateView.
        mContactAdapter.refreshList(mContactNotifyList);
    }

    @Override
    public void onCheckedChanged(final CompoundButton compoundButton, boolean isChecked) {

        if (isChecked) {

            // One background colour per weekday cell, indexed by the cell's position, so hifi_days
            // must have no more than seven entries.
            final Integer[] bgColor = {getResources().getColor(R.color.cl1),
                    getResources().getColor(R.color.cl2),
                    getResources().getColor(R.color.cl3),
                    getResources().getColor(R.color.cl4),
                    getResources().getColor(R.color.cl5),
                    getResources().getColor(R.color.cl6),
                    getResources().getColor(R.color.cl7)};

            String[] days = getResources().getStringArray(R.array.hifi_days);
            // Parallel to days: entry i names the day stored in mDayListMap for cell i, so it
            // needs at least as many entries.
            final String[] checkDays = getResources().getStringArray(R.array.repeat_days);

            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            int densityDpi = dm.densityDpi;
            final TableRow.LayoutParams layoutParams;
            final TableRow.LayoutParams textParam;
            final TableRow.LayoutParams spaceParam;

            // Only the spacer width depends on density, 35 px at 420 dpi and above and 20 px
            // below; the cell and text parameters match in every branch.
            if (densityDpi >= 560) {

                layoutParams = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);

                textParam = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                spaceParam = new TableRow.LayoutParams(35, LinearLayout.LayoutParams.MATCH_PARENT);

            } else if (densityDpi >= 420) {

                layoutParams = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);

                textParam = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                spaceParam = new TableRow.LayoutParams(35, LinearLayout.LayoutParams.MATCH_PARENT);

            } else {

                layoutParams = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);

                textParam = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                spaceParam = new TableRow.LayoutParams(20, LinearLayout.LayoutParams.MATCH_PARENT);

            }

            // Each pass adds one weighted TableRow holding a day label to mLlDayLayout.
            for (int i = 0; i < days.length; i++) {

                final int finalI = i;

                final TableRow backgroundLayout = new TableRow(mContext);

                backgroundLayout.setLayoutParams(layoutParams);

                backgroundLayout.setGravity(Gravity.CENTER);

                final TextView txtDays = new TextView(mContext);

                txtDays.setLayoutParams(textParam);

                txtDays.setTextColor(Color.BLACK);

                txtDays.setText(days[i]);

                txtDays.setTextSize(14f);

                txtDays.setGravity(Gravity.CENTER);

                // Each cell keeps its own selected flag.
                txtDays.setOnClickListener(new View.OnClickListener() {

                    // Per-cell toggle state held in the listener; it is lost when the switch is
                    // turned off and the views are removed, which matches mDayListMap being
                    // cleared there.
                    boolean selected = false;

                    @Override
                    public void onClick(View view) {

                        if (selected) {

                            mDayListMap.remove(checkDays[finalI]);

                            txtDays.setTextColor(Color.BLACK);

                            backgroundLayout.setBackgroundResource(0);

                            selected = false;

                        } else {

                            // Stores the 1-based position, e.g. the first cell stores 1, and this
                            // value is what next() concatenates into the repeat string.
                            mDayListMap.put(checkDays[finalI], finalI + 1);

                            txtDays.setTextColor(Color.WHITE);

                            // The resource must inflate to a GradientDrawable, because the next
                            // statement casts the background to set the per-day colour.
                            backgroundLayout.setBackgroundResource(R.drawable.rounded_createmessage_repeat_days);

                            ((GradientDrawable) backgroundLayout.getBackground()).setColor(bgColor[finalI]);

                            selected = true;
                        }

                    }
                });

                Space space = new Space(mContext);

                space.setLayoutParams(spaceParam);

                backgroundLayout.addView(txtDays);

                // A spacer goes before every cell except the first, so gaps appear only between
                // cells.
                if (i > 0) {

                    mLlDayLayout.addView(space);
                }

                mLlDayLayout.addView(backgroundLayout);
            }

            mLlDayLayout.setVisibility(View.VISIBLE);

            mRLRepeatLayout.setVisibility(View.VISIBLE);

        } else {

            // Turning repeat off drops the day cells and selections and resets both fields to the
            // creation moment, so a later next() stores no schedule.
            mLlDayLayout.removeAllViews();

            mDayListMap.clear();

            mTxtDate.setText(sdf.format(mCalendar.getTime()));

            mTxtTime.setText(sdfTime.format(mCalendar.getTime()));

            mLlDayLayout.setVisibility(View.GONE);

            mRLRepeatLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.img_back:
                // Moves one page back in the pager given to getInstance.
                mCustomViewPager.setCurrentItem(mCustomViewPager.getCurrentItem() - 1);
                break;

            case R.id.txt_time:
                setTime();
                break;

            case R.id.img_next:
                next();
                break;

            case R.id.contact_refresh:
                contactPermission();
                break;

            case R.id.txt_date:
                setDate();
                break;
        }
    }

    /**
     * Below KitKat the sync runs without a runtime check; from KitKat on, READ_CONTACTS must
     * already be granted, otherwise the settings dialog is shown.
     */
    private void contactPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

                new SyncContactAsyncTask().execute();

            } else {

                contactPermissionDialog();
            }

        } else {

            new SyncContactAsyncTask().execute();
        }
    }

    /**
     * Shows a titleless dialog explaining the denied permission; its settings button opens this
     * app's system details page.
     */
    private void contactPermissionDialog() {

        final Dialog dialog = new Dialog(new ContextThemeWrapper(mContext, R.style.CustomTheme));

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
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
                intent.setData(uri);
                // The request code brings control back to onActivityResult, which checks the
                // permission again on return.
                startActivityForResult(intent, ProfileSettings.PERMISSION_CONTACT);
            }
        });

        dialog.show();
    }

    /**
     * Appends stored contacts, sorted by name, after the user's own entry in mContactList and
     * passes the whole list to the adapter; with no stored contacts only that entry is added.
     */
    private void loadContacts() {

        if (SharedPreferenceHelper.getStringText(mContext, "USERID") != null) {
            if (SharedPreferenceHelper.getStringText(mContext, "USERID").length() != 0) {

                List<Contact> newContactList = mPhoneContactsDAO.getContacts(SharedPreferenceHelper.getStringText(mContext, "USERID"));

                if (newContactList.size() != 0) {

                    Collections.sort(newContactList, new CustomComparator());

                    mContactList.addAll(newContactList);

                    mContactAdapter.addAllItem(mContactList);

                } else {

                    mContactAdapter.addAllItem(mContactList);
                }
            }
        }
    }

    /**
     * Rebuilds the grid from scratch; when the stored table is empty it leaves the current grid
     * and draft untouched.
     */
    private void reloadContacts() {

        List<Contact> contactList = new ArrayList<>();

        if (SharedPreferenceHelper.getStringText(mContext, "USERID") != null) {
            if (SharedPreferenceHelper.getStringText(mContext, "USERID").length() != 0) {

                List<Contact> newContactList = mPhoneContactsDAO.getContacts(SharedPreferenceHelper.getStringText(mContext, "USERID"));

                if (newContactList.size() != 0) {

                    mContactAdapter.removeAllItem();

                    mRecyclerView.removeAllViewsInLayout();

                    // Sets the draft's hf id to null while the grid is rebuilt, so next() will ask
                    // for a contact to be chosen again.
                    mCreateMessageDAO.updateHfID(null, CreateMessage.MESSAGE_ID);

                    Collections.sort(newContactList, new CustomComparator());

                    // A fresh list is built here, again with the user's own entry first, rather
                    // than appending to mContactList.
                    contactList.add(0, new Contact(SharedPreferenceHelper.getStringText(mContext, "AVATAR"),
                            SharedPreferenceHelper.getStringText(mContext, "NAME"),
                            SharedPreferenceHelper.getStringText(mContext, "USERID"),
                            SharedPreferenceHelper.getStringText(mContext, "DIGITSID"),
                            SharedPreferenceHelper.getStringText(mContext, "VERSION")));

                    contactList.addAll(newContactList);

                    mContactAdapter.addAllItem(contactList);
                }
            }
        }
    }

    private void setDate() {

        // Only year, month and day change on mDateCalendar, so it keeps the time of day it had
        // when created and the checks compare full timestamps with mCalendar.
        DatePickerDialog fromDatePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                mDateCalendar.set(Calendar.YEAR, year);

                mDateCalendar.set(Calendar.MONTH, monthOfYear);

                mDateCalendar.set(Calendar.DATE, dayOfMonth);

                // A date before the creation moment is rejected with a toast and the shown date
                // stays as it was.
                if (mCalendar.after(mDateCalendar)) {

                    ToastHelper.show(mContext, mContext.getResources().getString(R.string.txt_create_invalid_date));

                } else if (mCalendar.before(mDateCalendar)) {

                    mTxtDate.setText(sdf.format(mDateCalendar.getTime()));

                } else {
                    // When the timestamps are equal, the time text is reset to the creation moment
                    // along with the date.
                    mTxtDate.setText(sdf.format(mDateCalendar.getTime()));

                    mTxtTime.setText(sdfTime.format(mCalendar.getTime()));
                }
            }

        }, mDateCalendar.get(Calendar.YEAR), mDateCalendar.get(Calendar.MONTH), mDateCalendar.get(Calendar.DATE));

        fromDatePickerDialog.show();
    }

    private void setTime() {

        TimePickerDialog mTimePicker;

        // The picker runs in 12-hour mode; only the hour and minute of mTimeCalendar change, so
        // its date stays the day it was created.
        mTimePicker = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                mTimeCalendar.set(Calendar.HOUR_OF_DAY, selectedHour);

                mTimeCalendar.set(Calendar.MINUTE, selectedMinute);

                // If the chosen date is after the creation moment, any time is accepted; otherwise
                // the time must not be earlier than it, e.g. with the view built at 14:30, picking
                // 09:00 shows an invalid-time toast.
                if (mCalendar.before(mDateCalendar)) {

                    mTxtTime.setText(sdfTime.format(mTimeCalendar.getTime()));

                } else if (mTimeCalendar.getTimeInMillis() >= mCalendar.getTimeInMillis()) {

                    mTxtTime.setText(sdfTime.format(mTimeCalendar.getTime()));

                } else {

                    ToastHelper.show(mContext, mContext.getResources().getString(R.string.txt_create_invalid_time));
                }
            }

        }, mTimeCalendar.get(Calendar.HOUR_OF_DAY), mTimeCalendar.get(Calendar.MINUTE), false);

        mTimePicker.show();
    }

    /**
     * Advances only once a contact is chosen; with repeat on, it also needs at least one day and a
     * date that passes DateConversion's check.
     */
    private void next() {

        mContactNotifyList.clear();

        // Captures the adapter's current list so fragmentBecameVisible can restore it when this
        // page is shown again.
        mContactNotifyList = mContactAdapter.getList();

        CreateMessage createMessage = mCreateMessageDAO.getPost(CreateMessage.MESSAGE_ID);

        // A null hf id on the stored draft blocks the step with a toast to choose a contact.
        if (createMessage.getmHfId() == null) {

            ToastHelper.show(mContext, mContext.getResources().getString(R.string.txt_create_select_contact));

        } else {
            if (mToggleButton.isChecked()) {

                StringBuilder stringBuilder;

                boolean checkTodayDate = DateConversion.getCheckTodayDateCalender(mTxtDate.getText().toString());

                if (mDayListMap.size() == 0) {

                    ToastHelper.show(mContext, mContext.getResources().getString(R.string.txt_create_select_day));

                } else if (!checkTodayDate) {

                    ToastHelper.show(mContext, mContext.getResources().getString(R.string.txt_create_select_date));

                } else {

                    stringBuilder = new StringBuilder();

                    // Day numbers are joined with no separator in HashMap iteration order, which
                    // is not tied to tap order; cells 1 and 3 give "13" or "31".
                    for (String key : mDayListMap.keySet()) {

                        stringBuilder.append(String.valueOf(mDayListMap.get(key)));
                    }

                    // The displayed date and time strings, not the calendars, are what get
                    // converted to UTC and stored.
                    mCreateMessageDAO.updateContact(new CreateMessage(createMessage.getmHfId(), stringBuilder.toString(), DateConversion.convertToUTC(mTxtDate.getText().toString(), mTxtTime.getText().toString()), null), CreateMessage.MESSAGE_ID);

                    mCustomViewPager.setCurrentItem(mCustomViewPager.getCurrentItem() + 1);
                }

            } else {

                // Without repeat, the draft keeps only its hf id, and the days and time are stored
                // as null.
                mCreateMessageDAO.updateContact(new CreateMessage(createMessage.getmHfId(), null, null, null), CreateMessage.MESSAGE_ID);

                mCustomViewPager.setCurrentItem(mCustomViewPager.getCurrentItem() + 1);
            }
        }

    }

    /**
     * Parses the server response; on a success flag it replaces the local contact table with the
     * returned data array and refreshes the grid.
     */
    private void syncContacts(String result, PhoneContactsDAO phoneContactsDAO) {

        boolean status = JSONHelper.convertJSONToBoolean(result);

        if (status) {

            try {

                JSONObject jsonObject = new JSONObject(result);

                JSONArray JHIFIArray = jsonObject.getJSONArray("data");

                int size = JHIFIArray.length();

                // An empty data array leaves the stored contacts and the grid unchanged.
                if (size != 0) {

                    JSONObject JContactObject;

                    // Existing rows are cleared before inserting, so a missing key in a later
                    // object throws after the clear, leaving only the rows inserted so far, and
                    // ends in the error toast.
                    phoneContactsDAO.clearContact();

                    for (int i = 0; i < size; i++) {

                        JContactObject = JHIFIArray.getJSONObject(i);

                        // Each stored contact is marked "JOINED", and each key read here must be
                        // present or getString throws.
                        phoneContactsDAO.insertContacts(new Contact(JContactObject.getString("version"),
                                JContactObject.getString("name"),
                                JContactObject.getString("userid"),
                                JContactObject.getString("phone"),
                                JContactObject.getString("avatar"),
                                JContactObject.getString("digits_id"),
                                "JOINED"));
                    }

                    // If only the user's own entry is shown, loadContacts appends the new rows;
                    // otherwise reloadContacts clears and rebuilds the grid.
                    if (mContactAdapter.getItemCount() == SYNC_FRIENDS) {

                        loadContacts();

                    } else {

                        reloadContacts();
                    }
                }

            } catch (Exception e) {

                // Parsing or storage failures both end here with the same generic error toast.
                ToastHelper.show(mContext, mContext.getResources().getString(R.string.txt_error));
            }

        } else {

            ToastHelper.show(mContext, mContext.getResources().getString(R.string.txt_error));
        }

    }

    /**
     * Orders by String.compareTo on names, so it is case-sensitive ("Zoe" before "adam") and every
     * name must be non-null.
     */
    private class CustomComparator implements Comparator<Contact> {

        @Override
        public int compare(Contact newContact, Contact t1) {
            return newContact.getmName().compareTo(t1.getmName());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ProfileSettings.PERMISSION_CONTACT:
                // Returning from the settings screen checks the permission again, which starts the
                // sync if it was granted or shows the dialog again if not.
                contactPermission();
                break;
        }
    }

    /**
     * Reads phone contacts and posts them to CONTACT_SYNC_LINK off the UI thread, showing the
     * progress bar in place of the refresh icon while it runs.
     */
    private class SyncContactAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * The task uses its own DAO, created from mContext, and passes it to syncContacts.
         */
        private PhoneContactsDAO mPhoneContactsDAO = new PhoneContactsDAO(mContext);

        Contact contact = new Contact();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressBar.setVisibility(View.VISIBLE);

            mImgContactRefresh.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... args) {
            String result = null;
            contact = mPhoneContactsDAO.readContacts();
            try {
                // No request is made when readContacts returns null or finds no new contacts, and
                // any exception is swallowed; in both cases the result stays null.
                if (contact != null && contact.getmNewContactList().size() > Constants.ITEM_ZERO) {
                    String contacts = contact.getmPhoneNumber();
                    List<NameValuePair> nvps = new ArrayList<>();
                    nvps.add(new BasicNameValuePair("contact", contacts));
                    nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(mContext, "DIGITSID")));
                    result = HTTPClientHelper.getNamePairResponse(Constants.CONTACT_SYNC_LINK, nvps);
                }
            } catch (Exception ignored) {

            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            mProgressBar.setVisibility(View.GONE);

            mImgContactRefresh.setVisibility(View.VISIBLE);

            // Runs on the UI thread; a null result is passed on to syncContacts as it is.
            syncContacts(result, mPhoneContactsDAO);

        }

    }
}
