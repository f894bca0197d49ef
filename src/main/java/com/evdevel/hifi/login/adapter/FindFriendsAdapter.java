/*
 * Shows contacts in one headed section of a recycler list and lets the user invite contacts who
 * have not joined. The list given to the constructor is the list shown. filter changes it in
 * place, rebuilding it from a snapshot that setContactSearchList takes, so setContactSearchList
 * has to run before filter. Binding depends on each contact's list type. JOINED rows show name,
 * number and avatar and hide the invite button. NEW rows also show an invite button that sends
 * mail or SMS. The header row shows the title passed at construction.
 */
package com.evdevel.hifi.login.adapter;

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

public class FindFriendsAdapter extends StatelessSectionRecyclerView {

    private String mTitle;

    private Context mContext;

    /**
     * This is the caller's own list, not a copy. filter clears and refills it, so the caller sees
     * the filtered rows as well, and every count and bind reads from it.
     */
    private List<Contact> mContactList;

    /**
     * Full snapshot that filter searches. It is filled into a new list, so later adds or removes
     * on the argument list don't reach it.
     */
    private ArrayList<Contact> mUsersFilteredList;

    public FindFriendsAdapter(Context context, String title, List<Contact> contactList) {
        // The header layout comes first and the item layout second; the two holder classes below
        // look up their view ids in these layouts.
        super(R.layout.f_profile_settings_contactsectionheader, R.layout.f_profile_settings_contact_item);
        this.mContext = context;
        this.mTitle = title;
        this.mContactList = contactList;
    }

    public void setContactSearchList(List<Contact> usersFilteredList) {
        this.mUsersFilteredList = new ArrayList<Contact>();
        this.mUsersFilteredList.addAll(usersFilteredList);
    }

    /**
     * Matches names case-insensitively by substring, lowercasing both sides with the default
     * locale. Example: "AN" becomes "an", which keeps "Anna" and "Dan" but drops "Bob". An empty
     * query restores the whole snapshot. This method makes no notify call itself.
     */
    public void filter(final String charText) {
        String charText_Final = charText.toLowerCase(Locale.getDefault());
        // Clearing first means the result holds only the matches, not matches added after the rows
        // that were shown before.
        mContactList.clear();
        if (charText_Final.length() == 0) {
            mContactList.addAll(mUsersFilteredList);
        } else {
            for (Contact usermodel : mUsersFilteredList) {
                if (usermodel.getmName().toLowerCase(Locale.getDefault()).contains(charText_Final)) {
                    mContactList.add(usermodel);
                }
            }
        }
    }


    @Override
    public int getContentItemsTotal() {
        return mContactList.size();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ItemHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ItemHolder itemHolder = (ItemHolder) holder;
        final Contact contact = mContactList.get(position);
        // Only the types "JOINED" and "NEW" get phone, avatar and invite button set; a row of any
        // other type reaches only the name line after the branches.
        if (contact.getmListType().equals("JOINED")) {
            itemHolder.mTxt_Name.setText(mContactList.get(position).getmName());
            itemHolder.mTxt_PhoneNumber.setText(contact.getmPhoneNumber());
            // Joined rows load an avatar only for a non-empty string; otherwise the holder shows
            // its placeholder.
            if (!contact.getmAvatar().isEmpty()) {
                Uri uri = Uri.parse(contact.getmAvatar());
                itemHolder.mImg_Avatar.setImageURI(uri);
            } else {
                itemHolder.mImg_Avatar.setImageURI((Uri) null);
            }
            // Hidden so that a recycled view which last showed a NEW row loses its invite button.
            itemHolder.mTxt_Invite.setVisibility(View.GONE);
        } else if (contact.getmListType().equals("NEW")) {
            // Shown again because a recycled view may have been hidden by a JOINED bind. The click
            // listener set below replaces the previous one, so the button invites the contact this
            // row now shows.
            itemHolder.mTxt_Invite.setVisibility(View.VISIBLE);
            itemHolder.mTxt_Name.setText(mContactList.get(position).getmName());
            itemHolder.mTxt_PhoneNumber.setText(contact.getmPhoneNumber());
            // Unlike the JOINED branch, this tests only for null, so an empty string is still
            // parsed and passed to the view.
            if (contact.getmAvatar() != null) {
                Uri uri = Uri.parse(contact.getmAvatar());
                itemHolder.mImg_Avatar.setImageURI(uri);
            } else {
                itemHolder.mImg_Avatar.setImageURI((Uri) null);
            }

            // Invite by e-mail when the contact value is an address, otherwise by SMS
            itemHolder.mTxt_Invite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Validation.isEmailValid(contact.getmPhoneNumber())) {
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setType("vnd.android.cursor.item/email");
                        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{contact.getmPhoneNumber()});
                        intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getResources().getString(R.string.txt_contact_mail_subject));
                        intent.putExtra(Intent.EXTRA_TEXT, mContext.getResources().getString(R.string.txt_contact_mail));
                        PackageManager packageManager = mContext.getPackageManager();
                        // resolveActivity returns null when no installed app handles the mail
                        // intent, so the toast is shown in place of a start call that would throw.
                        if (null != intent.resolveActivity(packageManager))
                            mContext.startActivity(Intent.createChooser(intent, "Send mail using..."));
                        else
                            ToastHelper.show(mContext, mContext.getResources().getString(R.string.txt_no_application));
                    } else {
                        // The raw number value follows the smsto: scheme, and the invite text goes
                        // in the sms_body extra. For example, the value 5551234 gives the URI
                        // smsto:5551234.
                        Uri uri = Uri.parse("smsto:" + contact.getmPhoneNumber());
                        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                        intent.putExtra("sms_body", mContext.getResources().getString(R.string.txt_contact_sms));
                        // Without an SMS app a toast is shown, as for mail.
                        try {
                            mContext.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            ToastHelper.show(mContext, mContext.getResources().getString(R.string.txt_no_application));
                        }
                    }
                }
            });
        }
        // Runs for every row after the branches. For JOINED and NEW rows it repeats the name
        // already set; for any other type it is the only field bound.
        itemHolder.mTxt_Name.setText(contact.getmName());
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        final HeaderHolder headerHolder = (HeaderHolder) holder;
        headerHolder.header.setText(mTitle);
    }

    public void removeAllItem() {

    }

    private class HeaderHolder extends RecyclerView.ViewHolder {

        private TextView header;

        HeaderHolder(View itemView) {
            super(itemView);
            header = (TextView) itemView.findViewById(R.id.txt_header);
        }
    }

    public int getItemCount() {
        return mContactList.size();
    }

    /**
     * Looks up the four row views once, when the holder is created. Binding then only sets their
     * contents, which keeps findViewById out of each scroll step.
     */
    private class ItemHolder extends RecyclerView.ViewHolder {

        private TextView mTxt_Name, mTxt_PhoneNumber, mTxt_Invite;
        private SimpleDraweeView mImg_Avatar;

        ItemHolder(View itemView) {
            super(itemView);
            mTxt_Name = (TextView) itemView.findViewById(R.id.new_contact_txt_name);
            mTxt_PhoneNumber = (TextView) itemView.findViewById(R.id.new_contact_txt_phone_number);
            mImg_Avatar = (SimpleDraweeView) itemView.findViewById(R.id.new_contact_img_avatar);
            mTxt_Invite = (TextView) itemView.findViewById(R.id.new_contact_txt_invite);
        }
    }
}
