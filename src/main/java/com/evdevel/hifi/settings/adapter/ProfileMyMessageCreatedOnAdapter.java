/*
 * A RecyclerView adapter that shows each Profile in a caller-supplied list as a row with the
 * receiver's name and round 50x50 photo. Rows with no avatar URL show a bundled default image.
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
import com.evdevel.hifi.model.Profile;
import com.evdevel.hifi.util.ImageHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ProfileMyMessageCreatedOnAdapter extends RecyclerView.Adapter<ProfileMyMessageCreatedOnAdapter.CreatedItemViewHolder>{

    private Context mContext;
    private List<Profile> mContactList;

    /**
     * The list is stored as given, so the caller owns it and must notify this adapter after
     * changing it.
     */
    public ProfileMyMessageCreatedOnAdapter(Context context, List<Profile> contactList) {
        this.mContext = context;
        this.mContactList = contactList;
    }

    @Override
    public CreatedItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.f_profile_item_created_on, viewGroup, false);
        return new CreatedItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CreatedItemViewHolder itemViewHolder, int i) {
        Profile profile = mContactList.get(i);
        itemViewHolder.mTxt_Name.setText(profile.getmReceiverName());
        // Picasso caches by the receiver's version string instead of the URL, so a new version
        // forces a reload. The default logo covers loading and failure.
        if (!profile.getmReceiverAvatar().isEmpty()) {
            Picasso.with(mContext).load(profile.getmReceiverAvatar()).stableKey(profile.getmReceiverVersion()).error(R.drawable.ic_logo_profile_image).placeholder(R.drawable.ic_logo_profile_image).resize(50,50).into(itemViewHolder.mImg_Photo);
        } else {
            // Cancelling first stops a still-running load from a recycled holder from replacing
            // the default image once it finishes.
            Picasso.with(mContext).cancelRequest(itemViewHolder.mImg_Photo);
            itemViewHolder.mImg_Photo.setImageBitmap(ImageHelper.compressFromResource(mContext.getResources(), R.drawable.ic_logo_profile_image, 50, 50));
        }
    }

    /**
     * Looks up the row views once per holder; only the name and photo are written during binding.
     */
    class CreatedItemViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout mContactRelativeLayout;
        private TextView mTxt_Name;
        private CircleImageView mImg_Photo;

        private CreatedItemViewHolder(View itemView) {
            super((itemView));
            mContactRelativeLayout = (RelativeLayout) itemView.findViewById(R.id.created_on_linear_contact);
            mTxt_Name = (TextView) itemView.findViewById(R.id.created_on_txt_name);
            mImg_Photo = (CircleImageView) itemView.findViewById(R.id.created_on_img_profile_photo);
        }
    }

    @Override
    public int getItemCount() {
        return mContactList.size();
    }
}
