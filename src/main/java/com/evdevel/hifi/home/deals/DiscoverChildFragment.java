/*
 * Shows one store card built from a DiscoversInterests passed in the fragment arguments under
 * "OBJ": avatar, name, address, description and a follow button. The follow button's label text
 * holds its state. A tap flips the label at once and starts SettingsService with the store id and
 * "1" or "0", but only while the network is connected. Tapping the card opens StoreActivity for
 * the same store id.
 */
package com.evdevel.hifi.home.deals;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.evdevel.hifi.R;
import com.evdevel.hifi.home.ui.StoreActivity;
import com.evdevel.hifi.model.DiscoversInterests;
import com.evdevel.hifi.services.settings.SettingsService;
import com.evdevel.hifi.util.ImageHelper;
import com.evdevel.hifi.util.NetworkHelper;
import com.evdevel.hifi.util.ToastHelper;

/**
 * getArguments() must be non-null and hold a DiscoversInterests under "OBJ" before onCreateView
 * runs.
 */
public class DiscoverChildFragment extends Fragment {
    /**
     * Kept as a field because setFollow, setFollowing and the click listener all restyle it.
     */
    private TextView mTxt_Follow;
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View itemView = inflater.inflate(R.layout.b_home_item_discover, container, false);
        mContext = getActivity();
        final DiscoversInterests discoversInterests = (DiscoversInterests) getArguments().getSerializable("OBJ");

        ImageView mImg_ProfilePhoto = (ImageView) itemView.findViewById(R.id.discover_img_profile_photo);
        RelativeLayout rl_Container = (RelativeLayout) itemView.findViewById(R.id.rl_container);
        mTxt_Follow = (TextView) itemView.findViewById(R.id.discover_txt_follow);
        TextView mTxt_Name = (TextView) itemView.findViewById(R.id.discover_txt_name);
        TextView mTxt_Address = (TextView) itemView.findViewById(R.id.discover_txt_address);
        TextView mTxt_Content = (TextView) itemView.findViewById(R.id.discover_txt_content);

        // Only the exact string "false" shows "follow". Null or any other value, such as "true",
        // shows "following".
        if (discoversInterests.getmFollowed() !=null && discoversInterests.getmFollowed().equals("false"))
        {
            setFollow();
        }
        else {

            setFollowing();
        }
        // Picasso shows the store logo while loading and on error. A null or empty avatar shows
        // the logo at once instead, through ImageHelper with 50 and 50.
        if (discoversInterests.getmAvatar()!=null && !discoversInterests.getmAvatar().isEmpty()) {
            Picasso.with(getActivity())
                    .load(discoversInterests.getmAvatar())
                    .error(R.drawable.ic_logo_discover_store)
                    .placeholder(R.drawable.ic_logo_discover_store)
                    .into(mImg_ProfilePhoto);
        }
        else {
            mImg_ProfilePhoto.setImageBitmap(ImageHelper.compressFromResource(mContext.getResources(), R.drawable.ic_logo_discover_store, 50, 50));
        }
        mTxt_Name.setText(discoversInterests.getmName());
        mTxt_Address.setText(discoversInterests.getmAddress());
        mTxt_Content.setText(discoversInterests.getmDescription());

        mTxt_Follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isConnected = NetworkHelper.isNetworkConnected(mContext);
                // When offline, the label is left unchanged and only an error toast is shown.
                if (isConnected) {
                    Intent intent = new Intent(mContext, SettingsService.class);
                    intent.setAction("android.intent.action.settingssubsribeintent");
                    intent.putExtra("STOREID", discoversInterests.getmStoreID());
                    // The current label decides the direction. "Follow" becomes "following" and
                    // sends "1". Any other label becomes "follow" and sends "0".
                    if (mTxt_Follow.getText().toString().equals(mContext.getResources().getString(R.string.txt_discover_follow))) {
                        setFollowing();
                        intent.putExtra("FOLLOWED", "1");
                    } else {
                        setFollow();
                        intent.putExtra("FOLLOWED", "0");
                    }

                    mContext.startService(intent);
                } else {
                    ToastHelper.show(mContext, mContext.getResources().getString(R.string.txt_error));
                }
            }
        });

        rl_Container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, StoreActivity.class);
                intent.putExtra("STOREID", discoversInterests.getmStoreID());
                startActivity(intent);
            }
        });

        return itemView;
    }

    /**
     * Color, background and label change together, so the label comparison in the click handler
     * matches what the user sees.
     */
    private void setFollow()
    {
        mTxt_Follow.setTextColor(mContext.getResources().getColor(R.color.color_main_bg));
        mTxt_Follow.setBackground(mContext.getResources().getDrawable(R.drawable.roundededge_discover_follow));
        mTxt_Follow.setText(mContext.getResources().getString(R.string.txt_discover_follow));
    }

    /**
     * The "following" style is the counterpart of setFollow. Its label is what makes the next tap
     * send "0".
     */
    private void setFollowing()
    {
        mTxt_Follow.setTextColor(mContext.getResources().getColor(R.color.color_white));
        mTxt_Follow.setBackground(mContext.getResources().getDrawable(R.drawable.roundededge_discover_following));
        mTxt_Follow.setText(mContext.getResources().getString(R.string.txt_discover_following));
    }
}
