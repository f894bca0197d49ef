/*
 * Binds a caller-supplied list of ProfilePublic entries to rows showing each receiver's name and a
 * 50x50 round avatar. The list is kept by reference, so the caller must notify the adapter after
 * changing it. Each bind either loads the avatar URL through Picasso or resets the view to the
 * bundled default image.
 */
package com.evdevel.hifi.settings.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.evdevel.hifi.R;
import com.evdevel.hifi.model.ProfilePublic;
import com.evdevel.hifi.util.ImageHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ProfileMyPublicCreatedOnAdapter extends RecyclerView.Adapter<ProfileMyPublicCreatedOnAdapter.CreatedItemViewHolder>
{
    private Context mContext;
    private List<ProfilePublic> mContactList;
    public ProfileMyPublicCreatedOnAdapter(Context context, List<ProfilePublic> contactList)
    {
        mContext = context;
        mContactList = contactList;
    }
    @Override
    public CreatedItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int position)
    {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.f_profile_item_created_on, viewGroup, false);
        return new CreatedItemViewHolder(view);
    }
    @Override
    public void onBindViewHolder(CreatedItemViewHolder itemViewHolder, int position)
    {
        ProfilePublic profile = mContactList.get(position);
        itemViewHolder.mTxt_Name.setText(profile.getmReceiverName());
        if(!profile.getmReceiverAvatar().isEmpty())
        {
            // stableKey makes Picasso cache the image under the receiver version instead of the
            // URL, so a new version fetches a fresh image. resize keeps the decoded bitmap at
            // 50x50.
            Picasso.with(mContext).load(profile.getmReceiverAvatar()).stableKey(profile.getmReceiverVersion()).error(R.drawable.ic_logo_profile_image).placeholder(R.drawable.ic_logo_profile_image).resize(50, 50).into(itemViewHolder.mImg_Photo);
        }
        else
        {
            // Cancelling first stops a load still pending on this recycled view from replacing the
            // default image set on the next line.
            Picasso.with(mContext).cancelRequest(itemViewHolder.mImg_Photo);
            itemViewHolder.mImg_Photo.setImageBitmap(ImageHelper.compressFromResource(mContext.getResources(), R.drawable.ic_logo_profile_image, 50, 50 ));
        }
    }
    @Override
    public int getItemCount()
    {
        return mContactList.size();
    }
    class CreatedItemViewHolder extends RecyclerView.ViewHolder
    {

        private RelativeLayout mContactRelativeLayout;
        private TextView mTxt_Name;
        private CircleImageView mImg_Photo;
        private CreatedItemViewHolder(View itemView)
        {
            super(itemView);
            mContactRelativeLayout = (RelativeLayout)itemView.findViewById(R.id.created_on_linear_contact);
            mTxt_Name = (TextView)itemView.findViewById(R.id.created_on_txt_name);
            mImg_Photo = (CircleImageView) itemView.findViewById(R.id.created_on_img_profile_photo);
        }
    }
}
