/*
 * Lists ProfilePublic receivers with their name, their avatar and the time each one received the
 * item, converted from UTC to local time for display. The list is held by reference and read on
 * every bind. A non-empty avatar URL is loaded with Picasso; otherwise the pending request is
 * cancelled and a 50x50 default bitmap is set.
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
import com.evdevel.hifi.model.ProfilePublic;
import com.evdevel.hifi.util.DateConversion;
import com.evdevel.hifi.util.ImageHelper;

import java.util.List;

public class ProfileMyPublicReceivedOnAdapter extends RecyclerView.Adapter<ProfileMyPublicReceivedOnAdapter.ReceivedItemViewHolder>
{
    private Context mContext;
    private List<ProfilePublic> mContactList;
    public ProfileMyPublicReceivedOnAdapter(Context context, List<ProfilePublic> contactList)
    {
        mContext = context;
        mContactList = contactList;
    }
    @Override
    public ReceivedItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.f_profile_item_received_on, viewGroup, false);
        return new ReceivedItemViewHolder(view);
    }
    @Override
    public void onBindViewHolder(ReceivedItemViewHolder itemViewHolder, int i)
    {

        ProfilePublic mProfilePublic = mContactList.get(i);
        itemViewHolder.mTxtName.setText(mProfilePublic.getmReceiverName());
        if(!mProfilePublic.getmReceiverAvatar().isEmpty())
        {
            // The receiver version is the cache key, so the same version reuses the cached avatar
            // and a new version loads it again.
            Picasso.with(mContext).load(mProfilePublic.getmReceiverAvatar()).stableKey(mProfilePublic.getmReceiverVersion()).error(R.drawable.ic_logo_profile_image).placeholder(R.drawable.ic_logo_profile_image).resize(50, 50).into(itemViewHolder.mImgPhoto);
        }
        else
        {
            // Cancelling stops an earlier request on this recycled view from overwriting the
            // default image.
            Picasso.with(mContext).cancelRequest(itemViewHolder.mImgPhoto);
            itemViewHolder.mImgPhoto.setImageBitmap(ImageHelper.compressFromResource(mContext.getResources(), R.drawable.ic_logo_profile_image, 50, 50 ));
        }
        // The stored received-on value is in UTC, and DateConversion turns it into local time
        // text.
        itemViewHolder.mTxtReceivedOn.setText(DateConversion.convertUTCToLocal(mProfilePublic.getmReceiverReceivedOn()));
    }
    @Override
    public int getItemCount() {
        return mContactList.size();
    }
    class ReceivedItemViewHolder extends RecyclerView.ViewHolder
    {
        private RelativeLayout mContactRelativeLayout;
        private TextView mTxtName;
        private ImageView mImgPhoto;
        private TextView mTxtReceivedOn;

        private ReceivedItemViewHolder(View itemView)
        {
            super(itemView);
            // Marks each row clickable so it takes touches and can show pressed states.
            itemView.setClickable(true);
            mContactRelativeLayout = (RelativeLayout)itemView.findViewById(R.id.received_on_relative_contact);
            mTxtName = (TextView)itemView.findViewById(R.id.received_on_txt_name);
            mImgPhoto = (ImageView) itemView.findViewById(R.id.received_on_img_profile_photo);
            mTxtReceivedOn = (TextView)itemView.findViewById(R.id.received_on_txt_date);
        }
    }
}
