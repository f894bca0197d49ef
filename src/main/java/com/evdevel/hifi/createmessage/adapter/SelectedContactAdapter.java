/*
 * Shows the contacts picked as recipients, and tapping one removes it. Removal also updates
 * CreatePageTwo.mContactNotifyList and rebuilds the draft's recipient ids from the rows that
 * remain. addAllItem appends without clearing, so a caller reloading the list must call
 * removeAllItem first.
 */
package com.evdevel.hifi.createmessage.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.evdevel.hifi.R;
import com.evdevel.hifi.createmessage.CreatePageTwo;
import com.evdevel.hifi.model.Contact;
import com.evdevel.hifi.model.CreateMessage;
import com.evdevel.hifi.persistence.CreateMessageDAO;
import com.evdevel.hifi.util.ImageHelper;

import java.util.ArrayList;
import java.util.List;

public class SelectedContactAdapter extends RecyclerView.Adapter<SelectedContactAdapter.SelectedItemViewHolder> {

    private List<Contact> mContactList;
    private Context mContext;

    public SelectedContactAdapter(Context context) {
        mContext = context;
        mContactList = new ArrayList<Contact>();
    }

    @Override
    public SelectedContactAdapter.SelectedItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.d_create_message_selected_contact_item, parent, false);
        return new SelectedContactAdapter.SelectedItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SelectedItemViewHolder selectedItemViewHolder, int i) {
        final Contact contact = mContactList.get(i);
        selectedItemViewHolder.txtName.setText(contact.getmName() );
        if (contact.getmAvatar() != null && contact.getmAvatar().length() != 0) {
            Picasso.with(mContext)
                    .load(contact.getmAvatar())
                    .resize(100,100)
                    .error(R.drawable.ic_logo_profile_image)
                    .placeholder(R.drawable.ic_logo_profile_image)
                    .into(selectedItemViewHolder.imgPhoto);
        } else {
            // The fallback avatar is decoded at 50x50, while the Picasso path resizes to 100x100.
            selectedItemViewHolder.imgPhoto.setImageBitmap(ImageHelper.compressFromResource(mContext.getResources(), R.drawable.ic_logo_profile_image, 50, 50));
        }

        // The listener captures this row's Contact, so removal matches by equals rather than by
        // position.
        selectedItemViewHolder.contactLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeItem(contact);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mContactList.size();
    }

    /**
     * Appends, keeping duplicates. A duplicated contact survives one removeItem call.
     */
    public void addAllItem(List<Contact> mList) {
        mContactList.addAll(mList);
        notifyDataSetChanged();
    }

    /**
     * Also removes the contact from the static CreatePageTwo.mContactNotifyList and from the
     * draft's recipient ids, which the upload sends, so all three stay in step. List.remove(Object)
     * uses equals and removes only the first match.
     */
    public void removeItem(Contact contact) {
        if (CreatePageTwo.mContactNotifyList.size() > 0) {
            CreatePageTwo.mContactNotifyList.remove(contact);
        }
        mContactList.remove(contact);
        StringBuilder ids = new StringBuilder();
        // Builds the ids in row order with a comma between each pair, so rows with ids 4 and 8
        // give "4,8". An empty list makes the next line write null.
        for (Contact c : mContactList) {
            ids.append(ids.length() == 0 ? "" : ",").append(c.getmUsrID());
        }
        new CreateMessageDAO(mContext).updateHfID(ids.length() == 0 ? null : ids.toString(), CreateMessage.MESSAGE_ID);
        notifyDataSetChanged();
    }

    /**
     * Clears only the rows. Unlike removeItem, it writes nothing to the draft or to
     * CreatePageTwo.mContactNotifyList.
     */
    public void removeAllItem() {
        mContactList.clear();
        notifyDataSetChanged();
    }

    class SelectedItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout contactLinearLayout;
        RelativeLayout rlTick;
        TextView txtName;
        ImageView imgPhoto;

        SelectedItemViewHolder(View v) {
            super(v);
            v.setClickable(true);

            contactLinearLayout = (RelativeLayout)v.findViewById(R.id.rl_contact);
            rlTick = (RelativeLayout)v.findViewById(R.id.tick);
            txtName = (TextView)v.findViewById(R.id.name);
            imgPhoto = (ImageView)v.findViewById(R.id.profile_photo);
        }
    }

}
