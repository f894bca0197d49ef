/*
 * A RecyclerView adapter that shows each Profile in a caller-supplied list as a receiver row with
 * name, photo and received-on date. The photo comes from the avatar URL through Picasso, or from a
 * bundled default when the URL is empty. DateConversion turns the stored UTC timestamp into local
 * time for display.
 */
package com.evdevel.hifi.settings.adapter;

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
import com.evdevel.hifi.model.Profile;
import com.evdevel.hifi.util.DateConversion;
import com.evdevel.hifi.util.ImageHelper;

import java.util.List;

public class ProfileMyMessageReceivedOnAdapter extends RecyclerView.Adapter<ProfileMyMessageReceivedOnAdapter.ReceivedItemViewHolder> {

    private List<Profile> mContactList;
    private Context mContext;

    /**
     * The list reference is kept as is; the caller must notify the adapter about later changes to
     * it.
     */
    public ProfileMyMessageReceivedOnAdapter(Context context, List<Profile> contactList) {
        this.mContext = context;
        this.mContactList = contactList;
    }

    @Override
    public ReceivedItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.f_profile_item_received_on, viewGroup, false);
        return new ReceivedItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ReceivedItemViewHolder itemViewHolder, int i) {
        Profile profile = mContactList.get(i);
        itemViewHolder.mTxtName.setText(profile.getmReceiverName());
        // Picasso caches the 50x50 photo under the receiver's version string rather than its URL,
        // so it refetches only when that version changes.
        if (!profile.getmReceiverAvatar().isEmpty()) {
            Picasso.with(mContext).load(profile.getmReceiverAvatar()).stableKey(profile.getmReceiverVersion()).error(R.drawable.ic_logo_profile_image).placeholder(R.drawable.ic_logo_profile_image).resize(50,50).into(itemViewHolder.mImgPhoto);
        } else {
            // Cancelling any pending load stops a recycled row's old request from overwriting the
            // default bitmap set next.
            Picasso.with(mContext).cancelRequest(itemViewHolder.mImgPhoto);
            itemViewHolder.mImgPhoto.setImageBitmap(ImageHelper.compressFromResource(mContext.getResources(), R.drawable.ic_logo_profile_image,50,50));
        }
        // The received-on value is converted from UTC to local time on every bind.
        itemViewHolder.mTxtReceivedOn.setText(DateConversion.convertUTCToLocal(profile.getmReceiverReceivedOn()));
    }

    @Override
    public int getItemCount() {
        return mContactList.size();
    }

    class ReceivedItemViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout mContactRelativeLayout;
        private TextView mTxtName;
        private ImageView mImgPhoto;
        private TextView mTxtReceivedOn;

        private ReceivedItemViewHolder(View itemView) {
            super((itemView));
            // Marks the whole row clickable; this adapter attaches no click listener itself.
            itemView.setClickable(true);
            mContactRelativeLayout = (RelativeLayout) itemView.findViewById(R.id.received_on_relative_contact);
            mTxtName = (TextView) itemView.findViewById(R.id.received_on_txt_name);
            mImgPhoto = (ImageView) itemView.findViewById(R.id.received_on_img_profile_photo);
            mTxtReceivedOn = (TextView) itemView.findViewById(R.id.received_on_txt_date);
        }
    }
}
