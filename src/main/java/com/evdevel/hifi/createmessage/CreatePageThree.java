/*
 * Third step of a message-creation pager. It shows the contacts chosen earlier and the saved
 * address, lets the user pick a delivery condition, and uploads the draft. The draft lives in a
 * CreateMessageDAO row keyed by CreateMessage.MESSAGE_ID. The radio group writes the condition
 * into that row as soon as it changes, and the upload reads the row again. fragmentBecameVisible
 * reloads the view from CreatePageTwo's static contact list and from the DAO. The next button
 * checks the draft and runs an AsyncTask, which finishes the hosting activity if the server
 * reports success.
 */
package com.evdevel.hifi.createmessage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evdevel.hifi.R;
import com.evdevel.hifi.createmessage.adapter.SelectedContactAdapter;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.CreateMessage;
import com.evdevel.hifi.persistence.CreateMessageDAO;
import com.evdevel.hifi.services.settings.ProfileService;
import com.evdevel.hifi.util.CustomViewPager;
import com.evdevel.hifi.util.HTTPClientHelper;
import com.evdevel.hifi.util.JSONHelper;
import com.evdevel.hifi.util.ToastHelper;

import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;

import java.io.Serializable;

public class CreatePageThree extends Fragment implements Serializable, View.OnClickListener, YourFragmentInterface {

    private ImageView mImgBack;
    private FloatingActionButton mImgNext;
    private TextView mTxt_AddressShow;
    private RadioButton mRBWhenTheyReach, mRBWhenIReach;

    private CustomViewPager mCustomViewPager;

    private SelectedContactAdapter mViewSelectedContactAdapter;
    private RecyclerView mRecyclerView;

    private CreateMessageDAO mCreateMessageDAO;
    /**
     * Shared with the inner task, which creates it, and with onDestroy, which dismisses it if it
     * is still showing.
     */
    private ProgressDialog mProgressDialog;

    // Context
    private Context mContext;

    // Variable
    private String mCondition = "0";

    public CreatePageThree() {

    }

    /**
     * Only stores the pager. It must be called before any click, because onClick and createMessage
     * use mCustomViewPager without a null check.
     */
    public void getInstance(CustomViewPager mCustomViewPager) {

        this.mCustomViewPager = mCustomViewPager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.d_create_message_pagethree, null);

        mContext = getActivity();

        mCreateMessageDAO = new CreateMessageDAO(mContext);

        mImgBack = rootView.findViewById(R.id.img_back);
        mImgNext = rootView.findViewById(R.id.img_next);
        mRecyclerView = rootView.findViewById(R.id.recyclerView);
        mTxt_AddressShow = rootView.findViewById(R.id.txt_address);
        RadioGroup mRGCondition = rootView.findViewById(R.id.condition);
        mRBWhenTheyReach = mRGCondition.findViewById(R.id.rd_whentheyreach);
        mRBWhenIReach = mRGCondition.findViewById(R.id.rd_whenireach);

        mViewSelectedContactAdapter = new SelectedContactAdapter(mContext);

        // Selected contacts scroll sideways in one row.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mViewSelectedContactAdapter);

        mImgBack.setOnClickListener(this);
        mImgNext.setOnClickListener(this);

        mRGCondition.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.rd_whentheyreach) {
                    mRBWhenTheyReach.setTextColor(getResources().getColor(R.color.color_main_bg));
                    mRBWhenIReach.setTextColor(getResources().getColor(R.color.color_black));
                    mCondition = "0";
                    mCreateMessageDAO.updateCondition(mCondition, CreateMessage.MESSAGE_ID);
                }
                else if(checkedId == R.id.rd_whenireach) {
                    mRBWhenTheyReach.setTextColor(getResources().getColor(R.color.color_black));
                    mRBWhenIReach.setTextColor(getResources().getColor(R.color.color_main_bg));
                    mCondition = "1";
                    mCreateMessageDAO.updateCondition(mCondition, CreateMessage.MESSAGE_ID);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An upload still running when the screen goes would leave its dialog on a dead window.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void fragmentBecameVisible() {
        // The adapter is replaced only when the list has items. If the list is empty, for example
        // after contacts were cleared, the rows shown last time stay on screen.
        if(CreatePageTwo.mContactNotifyList.size() > 0) {
            mViewSelectedContactAdapter.removeAllItem();
            mViewSelectedContactAdapter.addAllItem(CreatePageTwo.mContactNotifyList);
        }

        CreateMessage mCreateMessage = mCreateMessageDAO.getPost(CreateMessage.MESSAGE_ID);

        // A draft with no address leaves the text view unchanged.
        if(mCreateMessage.getmAddress() != null) {
            mTxt_AddressShow.setText(mCreateMessage.getmAddress());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back: {
                mCustomViewPager.setCurrentItem(mCustomViewPager.getCurrentItem() - 1);
                break;
            }
            case R.id.img_next: {
                createMessage();
                break;
            }
        }
    }

    /**
     * Takes the longer screen side, capped at 2048. A 1080x1920 screen gives 1920, and a 1440x2960
     * screen gives 2048. The result is passed as a string to the multipart builder.
     */
    public int calcImageSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display  display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        return Math.min(Math.max(metrics.widthPixels, metrics.heightPixels), 2048);
    }

    private void createMessage() {

        CreateMessage mCreateMessage = mCreateMessageDAO.getPost(CreateMessage.MESSAGE_ID);

        // With no contacts chosen, the pager steps back one page and shows a toast instead of
        // uploading.
        if (CreatePageTwo.mContactNotifyList.size() == 0) {
            mCustomViewPager.setCurrentItem(mCustomViewPager.getCurrentItem() - 1);
            ToastHelper.show(mContext, mContext.getResources().getString(R.string.txt_create_select_contact));
        } else if (mCreateMessage.getmLat() == null || mCreateMessage.getmLng() == null || mCreateMessage.getmAddress() == null || mCreateMessage.getmSaySomething() == null || mCreateMessage.getmHfId() == null) {
            mImgNext.setEnabled(true);
            ToastHelper.show(mContext, getResources().getString(R.string.txt_error));
        } else {
            // If the user never touched the radio group, no condition was stored, so the current
            // default held in mCondition ("0") is written before upload.
            if(mCreateMessage.getmCondition() == null) {
                mCreateMessageDAO.updateCondition(mCondition, CreateMessage.MESSAGE_ID);
            }
            // Disabled so repeated taps cannot start a second upload. onPostExecute enables it
            // again.
            mImgNext.setEnabled(false);
            new CreateMessageAsyncTask(mImgNext, String.valueOf(calcImageSize())).execute();
        }
    }

    /**
     * Runs the multipart upload off the main thread. It shows a blocking spinner while the upload
     * runs, and on success it clears the draft and closes the screen.
     */
    private class CreateMessageAsyncTask extends AsyncTask<String, Integer, String> {

        private String mCalcImgSize;
        private FloatingActionButton mImgNext;

        private CreateMessageDAO mCreateMessageDAO;

        CreateMessageAsyncTask(FloatingActionButton mImgNext, String mCalcImgSize) {
            this.mImgNext = mImgNext;
            this.mCalcImgSize = mCalcImgSize;

            // Opens its own DAO over the fragment's context rather than reusing the fragment's
            // instance.
            mCreateMessageDAO = new CreateMessageDAO(mContext);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Kept in the fragment's field, not a local one, so both onDestroy and onPostExecute
            // can reach it.
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mProgressDialog.setMessage(getResources().getString(R.string.txt_create_hyde));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Any exception is printed and swallowed, so a failed request reaches onPostExecute as
            // null.
            String apiResponse = null;
            try {
                // Re-read inside the task so the upload includes the condition createMessage may
                // have just written.
                CreateMessage mCreateMessage = mCreateMessageDAO.getPost(CreateMessage.MESSAGE_ID);

                MultipartEntityBuilder requestEntity = HTTPClientHelper.getMultipartEntity(mContext, mCreateMessage, mCalcImgSize);

                apiResponse = HTTPClientHelper.getMultiPartResponse(Constants.CREATE_MESSAGE_LINK, requestEntity);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return apiResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Once the fragment is detached, getResources and getActivity cannot be used safely,
            // so the whole result, success included, is ignored.
            if(isAdded()) {
                if (mImgNext != null) {
                    mImgNext.setEnabled(true);
                }

                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                // JSONHelper decides success from the raw response text.
                boolean status = JSONHelper.convertJSONToBoolean(result);

                if (status) {
                    ToastHelper.show(mContext, getResources().getString(R.string.txt_create_success));

                    // Wiping the table means the next message starts from an empty draft.
                    mCreateMessageDAO.clearTable();

                    // Starts ProfileService with a custom action string after a successful create.
                    mContext.startService(new Intent(mContext, ProfileService.class).setAction("android.intent.action.profileintent"));

                    // close the hosting activity
                    getActivity().finish();
                } else {
                    ToastHelper.show(mContext, getResources().getString(R.string.txt_create_unsuccess));
                }
            }
        }
    }
}
