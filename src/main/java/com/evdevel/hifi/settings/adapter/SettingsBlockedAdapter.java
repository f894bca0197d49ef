/*
 * Lists blocked contacts and lets the user unblock each one after a confirmation. Tapping a row's
 * unblock icon checks the network and opens a yes/no dialog. On yes it runs UnblockUserAsyncTask,
 * which swaps the icon for a spinner, posts the user id and a stored id to the unblock endpoint
 * off the main thread, then restores the icon. On a successful response the local message store
 * marks the user as not blocked, and removeItem drops the row and shows the empty-list view once
 * none remain. The adapter stores the caller's list itself, so removals change that list.
 */
package com.evdevel.hifi.settings.adapter;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.evdevel.hifi.R;
import com.evdevel.hifi.model.BlockedContacts;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.persistence.MessagesForYouDAO;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.util.HTTPClientHelper;
import com.evdevel.hifi.util.ImageHelper;
import com.evdevel.hifi.util.JSONHelper;
import com.evdevel.hifi.util.NetworkHelper;
import com.evdevel.hifi.util.ToastHelper;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class SettingsBlockedAdapter extends RecyclerView.Adapter {

    private TextView mListEmpty;
    private Context mContext;
    private List<BlockedContacts> mBlockedContactsDataArrayList;

    public SettingsBlockedAdapter(Context mContext,
                                  List<BlockedContacts> mBlockedContactsDataArrayList,
                                  TextView mListEmpty) {
        this.mContext = mContext;
        this.mBlockedContactsDataArrayList = mBlockedContactsDataArrayList;
        this.mListEmpty = mListEmpty;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The view is inflated with attachToRoot false so that RecyclerView attaches the row
        // itself. Every row uses the same blocked-item layout.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.f_profile_settings_blocked_item, parent, false);

        RecyclerView.ViewHolder vh = new ItemHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Any exception thrown while binding is caught and printed, which can leave the row only
        // partly bound.
        try {
            if (holder instanceof ItemHolder) {

                // The contact, not the bound position, is carried through the dialog and the task,
                // so removeItem gets its index as it stands when the request ends.
                final BlockedContacts blockedContacts = mBlockedContactsDataArrayList.get(position);
                (( ItemHolder) holder).mTxt_Name.setText(blockedContacts.getmName());;
                (( ItemHolder) holder).mImg_Blocked.setOnClickListener(new View.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.N)
                    @Override
                    public void onClick(View view) {

                        // The network is checked when the icon is tapped, so no dialog opens while
                        // offline.
                        boolean isConnected = NetworkHelper.isNetworkConnected(mContext);

                        if (isConnected) {
                            //To show dialog
                            showDialog(blockedContacts,
                                    ((ItemHolder) holder).mProgressBar,
                                    ((ItemHolder) holder).mImg_Blocked,
                                    blockedContacts.getmUSRID());
                        } else {
                            ToastHelper.show(mContext, mContext.getResources().getString(R.string.txt_error));
                        }
                    }
                });

                // With an avatar, Picasso loads it at 50x50 and shows the default image as
                // placeholder and on error. stableKey makes the contact's version the cache key,
                // so a cached image is reused until that version changes.
                if (!blockedContacts.getmAvatar().isEmpty()) {
                    Picasso.with(mContext)
                            .load(blockedContacts.getmAvatar())
                            .stableKey(blockedContacts.getmVersion())
                            .resize(50, 50)
                            .error(R.drawable.ic_logo_profile_image)
                            .placeholder(R.drawable.ic_logo_profile_image)
                            .into((( ItemHolder) holder).mImgAvatar);
                } else {
                    // Cancelling first stops a load still pending from the holder's previous
                    // contact from replacing the default image set below.
                    Picasso.with(mContext).cancelRequest((( ItemHolder) holder).mImgAvatar);
                    (( ItemHolder) holder).mImgAvatar.setImageBitmap(ImageHelper
                            .compressFromResource(mContext.getResources(),
                                    R.drawable.ic_logo_profile_image,
                                    50,
                                    50));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDialog(final BlockedContacts blockedContacts,
                            final ProgressBar mProgressBar,
                            final ImageView mImg_Blocked,
                            final String usrID) {
        final Dialog dialog;
        dialog = new Dialog(mContext);
        // The title is removed before setContentView, because a window feature must be requested
        // before content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.util_dialog);

        TextView txt_Head = (TextView) dialog.findViewById(R.id.home_dialog_head);
        TextView txt_Content = (TextView) dialog.findViewById(R.id.home_dialog_content);
        TextView txt_Yes = (TextView) dialog.findViewById(R.id.home_dialog_yes);
        TextView txt_No = (TextView) dialog.findViewById(R.id.home_dialog_no);

        txt_Head.setText(mContext.getResources().getString(R.string.txt_msg_unblock_title));
        txt_Content.setText(mContext.getResources().getString(R.string.txt_msg_unblock_message));
        txt_Yes.setText(mContext.getResources().getString(R.string.txt_msg_unblock));

        // Only Yes starts the request. Both buttons close the dialog.
        txt_Yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                new UnblockUserAsyncTask(blockedContacts,
                        mProgressBar,
                        mImg_Blocked,
                        usrID).execute();
            }
        });

        txt_No.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    @Override
    public int getItemCount() {
        return mBlockedContactsDataArrayList.size();
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        private TextView mTxt_Name;
        private CircleImageView mImgAvatar;
        private ImageView mImg_Blocked;
        private ProgressBar mProgressBar;


        public ItemHolder(View itemView) {
            super(itemView);

            // The spinner's indeterminate drawable is tinted with the main background color in
            // MULTIPLY mode, which multiplies the drawable's pixels by that color.
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.settings_blocked_progressBar);
            mProgressBar.getIndeterminateDrawable().setColorFilter(itemView.getResources()
                    .getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);

            mImg_Blocked = (ImageView)itemView.findViewById(R.id.settings_blocked_img_back);
            mTxt_Name = (TextView) itemView.findViewById(R.id.settings_blocked_txt_name);
            mImgAvatar = (CircleImageView) itemView.findViewById(R.id.settings_blocked_img_profile_photo);
        }
    }

    /**
     * Holds the tapped row's spinner, icon and contact so the result is applied to them. Its
     * String result is the raw response, or null.
     */
    private class UnblockUserAsyncTask extends AsyncTask<String, Void, String> {

        private ImageView mImg_Blocked;
        private String usrID = null;
        private BlockedContacts blockedContacts;
        private ProgressBar mProgressBar;

        UnblockUserAsyncTask(BlockedContacts blockedContacts,
                             ProgressBar mProgressBar,
                             ImageView mImg_Blocked,
                             String usrID) {
            this.blockedContacts = blockedContacts;
            this.mProgressBar = mProgressBar;
            this.mImg_Blocked = mImg_Blocked;
            this.usrID = usrID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
            mImg_Blocked.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... args) {
            // result stays null when the request throws, because the exception is caught here.
            // onPostExecute then passes null to the JSON check.
            String result = null;
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                // The request sends the blocked user's id and the value stored under DIGITSID in
                // shared preferences.
                nameValuePairs.add(new BasicNameValuePair("user_id", usrID));
                nameValuePairs.add(new BasicNameValuePair("digits_id",
                        SharedPreferenceHelper.getStringText(mContext, "DIGITSID")));
                result = HTTPClientHelper.getNamePairResponse(Constants.HOME_UNBLOCKLINK,
                        nameValuePairs);
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The icon comes back whether or not the request succeeded.
            mProgressBar.setVisibility(View.GONE);
            mImg_Blocked.setVisibility(View.VISIBLE);

            // Only a true result from the JSON check unblocks. Any other result, including null,
            // shows the error toast and keeps the row.
            boolean status = JSONHelper.convertBlockedJSONToBoolean(result);
            if (status) {
                MessagesForYouDAO messagesForYouDAO =
                        new MessagesForYouDAO(mContext);
                // Records the user as not blocked in the local store by passing "false". The last
                // argument is null.
                messagesForYouDAO.updateBlockedUsrID(usrID, "false", null);
                // indexOf looks the contact up by the list's element equality at the moment the
                // response arrives.
                removeItem(mBlockedContactsDataArrayList.indexOf(blockedContacts));
            } else {
                ToastHelper.show(mContext, mContext.getResources().getString(R.string.txt_error));
            }
        }
    }

    /**
     * notifyItemRemoved animates the removal. notifyDataSetChanged then rebinds the remaining
     * rows. mListEmpty is only ever shown here, never hidden.
     */
    private void removeItem(final int position) {
        // The item is removed from the backing list before notifying, so getItemCount below
        // already counts the smaller list.
        mBlockedContactsDataArrayList.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
        if (getItemCount() == 0) {
            mListEmpty.setVisibility(View.VISIBLE);
        }
    }
}
