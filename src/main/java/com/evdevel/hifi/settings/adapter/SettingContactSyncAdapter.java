/*
 * Shows a titled section of contacts in a sectioned RecyclerView and lets the user invite contacts
 * who are not yet members. The constructor keeps the caller's list as the displayed list.
 * setContactSearchList copies contacts into a second list, and filter later rebuilds the displayed
 * list from that copy, so it must be called before filter. Rows are bound by list type: JOINED
 * rows hide the invite button, and NEW rows show it and send an email or SMS invitation. The
 * header shows the title given at construction.
 */
package com.evdevel.hifi.settings.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.evdevel.hifi.R;
import com.evdevel.hifi.model.Contact;
import com.evdevel.hifi.util.ToastHelper;
import com.evdevel.hifi.util.Validation;
import com.evdevel.hifi.util.sectionheaderrecyclerview.StatelessSectionRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingContactSyncAdapter extends StatelessSectionRecyclerView {

    private Context mContext;
    private String mTitle;
    /**
     * Displayed list. It is the same object the caller passed in, so the clear and add calls in
     * filter change the caller's list too.
     */
    private List<Contact> mNewContactList;
    /**
     * Source copy that filter reads from. It stays null until setContactSearchList runs.
     */
    private ArrayList<Contact> mUsersFilteredList;

    public SettingContactSyncAdapter(Context mContext,
                                     String mTitle,
                                     List<Contact> mNewContactList) {
        super(R.layout.f_profile_settings_contactsectionheader, R.layout.f_profile_settings_contact_item);
        this.mContext = mContext;
        this.mTitle = mTitle;
        this.mNewContactList = mNewContactList;
    }

    public void setContactSearchList(List<Contact> mNewContactList) {
        // Each call builds a fresh list, so later changes to the argument do not reach this copy,
        // and a second call replaces it.
        mUsersFilteredList = new ArrayList<>();
        mUsersFilteredList.addAll(mNewContactList);
    }

    @Override
    public int getContentItemsTotal() {
        // Both counts come from the displayed list, so they shrink when filter narrows it.
        return mNewContactList.size();
    }

    public int getItemCount() {
        return mNewContactList.size();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ItemActivityHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ItemActivityHolder itemHolder = (ItemActivityHolder) holder;

        // position indexes the displayed list, so after filter it refers to the filtered contacts.
        final Contact contact = mNewContactList.get(position);

        // Rows whose list type is neither JOINED nor NEW get only the name set at the end of this
        // method.
        if (contact.getmListType().equals("JOINED")) {
            itemHolder.mTxt_Name.setText(contact.getmName());
            itemHolder.mTxt_PhoneNumber.setText(contact.getmPhoneNumber());

            // An empty avatar string clears the image with a null Uri, so a recycled row does not
            // keep another contact's picture.
            if (!contact.getmAvatar().isEmpty()) {
                Uri imageURI = Uri.parse(contact.getmAvatar());
                itemHolder.mImg_Avatar.setImageURI(imageURI);
            } else {
                itemHolder.mImg_Avatar.setImageURI((Uri) null);
            }

            // Hidden explicitly because this holder may be a recycled NEW row whose invite button
            // was made visible.
            itemHolder.mTxt_Invite.setVisibility(View.GONE);

        } else if (contact.getmListType().equals("NEW")) {
            itemHolder.mTxt_Invite.setVisibility(View.VISIBLE);

            itemHolder.mTxt_Name.setText(contact.getmName());
            itemHolder.mTxt_PhoneNumber.setText(contact.getmPhoneNumber());

            // This branch tests only for null, so a non-null avatar is parsed and set even when it
            // is empty.
            if (contact.getmAvatar() != null) {
                Uri imageURI = Uri.parse(contact.getmAvatar());
                itemHolder.mImg_Avatar.setImageURI(imageURI);
            } else {
                itemHolder.mImg_Avatar.setImageURI((Uri) null);
            }

            // A new listener is set on each bind, replacing the one from the holder's previous
            // contact, and it captures this row's contact.
            itemHolder.mTxt_Invite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The phone number field decides the channel. If it passes the email check the
                    // invite goes by mail, otherwise it goes by SMS to that value.
                    if (Validation.isEmailValid(contact.getmPhoneNumber())) {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        emailIntent.setType("vnd.android.cursor.item/email");
                        // EXTRA_EMAIL takes an array of recipients; here it holds the single
                        // address.
                        emailIntent.putExtra(Intent.EXTRA_EMAIL,
                                new String[]{contact.getmPhoneNumber()});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                mContext.getResources().getString(R.string.txt_contact_mail_subject));
                        emailIntent.putExtra(Intent.EXTRA_TEXT,
                                mContext.getResources().getString(R.string.txt_contact_mail));

                        PackageManager packageManager = mContext.getPackageManager();

                        // resolveActivity returns null when no installed app handles the intent,
                        // so the chooser is started only when one exists.
                        if (emailIntent.resolveActivity(packageManager) != null) {
                            mContext.startActivity(Intent.createChooser(emailIntent, "Send mail using..."));
                        } else {
                            ToastHelper.show(mContext,
                                    mContext.getResources().getString(R.string.txt_no_application));
                        }
                    } else {
                        // An smsto: Uri with the number targets an SMS composer, and the sms_body
                        // extra prefills the message text.
                        Uri smsUri = Uri.parse("smsto:" + contact.getmPhoneNumber());
                        Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
                        intent.putExtra("sms_body",
                                mContext.getResources().getString(R.string.txt_contact_sms));
                        // Without an SMS app a toast is shown, as for mail.
                        try {
                            mContext.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            ToastHelper.show(mContext,
                                    mContext.getResources().getString(R.string.txt_no_application));
                        }
                    }
                }
            });
        }
        itemHolder.mTxt_Name.setText(contact.getmName());
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new SettingContactSyncAdapter.HeaderHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        HeaderHolder headerHolder = (HeaderHolder) holder;
        headerHolder.header.setText(mTitle);
    }

    public void filter(String charText) {

        // Both the query and each name are lower-cased with the default locale, so matching
        // ignores case. For example, the query "Ann" becomes "ann" and matches the name "Joanna"
        // through "joanna".
        String newText = charText.toLowerCase(Locale.getDefault());
        // The displayed list is cleared and rebuilt from the copy on each call, so a new query
        // does not narrow an already filtered result.
        mNewContactList.clear();

        // An empty query restores every contact from the copy in its original order.
        if (newText.length() == 0) {
            mNewContactList.addAll(mUsersFilteredList);
        } else {
            for (Contact users : mUsersFilteredList) {
                if (users.getmName().toLowerCase(Locale.getDefault()).contains(newText)) {
                    mNewContactList.add(users);
                }
            }
        }
    }

    private class HeaderHolder extends RecyclerView.ViewHolder {

        private TextView header;

        HeaderHolder(View itemView) {
            super(itemView);
            header = (TextView) itemView.findViewById(R.id.txt_header);
        }
    }

    private class ItemActivityHolder extends RecyclerView.ViewHolder {
        private TextView mTxt_Name, mTxt_PhoneNumber, mTxt_Invite;
        private SimpleDraweeView mImg_Avatar;

        ItemActivityHolder(View itemView) {
            super(itemView);
            mTxt_Name = (TextView) itemView.findViewById(R.id.new_contact_txt_name);
            mTxt_PhoneNumber = (TextView) itemView.findViewById(R.id.new_contact_txt_phone_number);
            mImg_Avatar = (SimpleDraweeView) itemView.findViewById(R.id.new_contact_img_avatar);
            mTxt_Invite = (TextView) itemView.findViewById(R.id.new_contact_txt_invite);
        }
    }
}
