/*
 * Shows the user's interests as rows with an image, a name, a description and a subscription
 * switch. Each bind sets the switch from the model's subscribed string and then attaches a
 * listener. When online, the listener starts SettingsService with the interest id and a status of
 * 1 or 0, and writes the new state back into the model so later binds show it. When offline, the
 * change is undone by rebinding the row.
 */
package com.evdevel.hifi.settings.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.evdevel.hifi.R;
import com.evdevel.hifi.model.DiscoversInterests;
import com.evdevel.hifi.services.settings.SettingsService;
import com.evdevel.hifi.util.NetworkHelper;
import com.evdevel.hifi.util.ToastHelper;

import java.util.List;

public class SettingsInterestAdapter extends RecyclerView.Adapter<SettingsInterestAdapter.ItemActivityHolder> {

    private List<DiscoversInterests> mNewSettingsDiscoversInterestsList;
    private Context mContext;

    public SettingsInterestAdapter(Context context, List<DiscoversInterests> settingsDiscoversInterestsList) {
        super();
        this.mContext = context;
        this.mNewSettingsDiscoversInterestsList = settingsDiscoversInterestsList;
    }

    @Override
    public ItemActivityHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.f_profile_settings_interest_item, parent, false);
        return new ItemActivityHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ItemActivityHolder holder, int position) {

        final DiscoversInterests discoversInterests = mNewSettingsDiscoversInterestsList.get(position);

        // Rows with no avatar load a fixed link instead. If that load fails, Picasso shows the
        // grey error color, as for any failed load.
        if (!discoversInterests.getmAvatar().isEmpty()) {
            interestImage(discoversInterests.getmAvatar(), holder.circleImageView);
        } else {
            interestImage("http://sample-service.example", holder.circleImageView);
        }
        holder.mTxt_TagName.setText(discoversInterests.getmName());
        holder.mTxt_TagDesp.setText(discoversInterests.getmDescription());

        // Detach the listener of a recycled row so restoring the state does not fire it
        holder.toggleButton.setOnCheckedChangeListener(null);

        //Setting toggle button
        if (discoversInterests.getmSubscribed().equals("true")) {
            // A subscribed value other than "true" or "false" leaves the switch in whatever state
            // the recycled holder had.
            holder.toggleButton.setChecked(true);
        } else if (discoversInterests.getmSubscribed().equals("false")) {
            holder.toggleButton.setChecked(false);
        }

        holder.toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

                // When offline, a toast is shown, no request is sent and the row is rebound to its
                // stored state.
                boolean isConnected = NetworkHelper.isNetworkConnected(mContext);

                if (isConnected) {
                    // The explicit intent names SettingsService. The service receives the action
                    // string and the SUBCRIBEID and STATUS extras.
                    Intent mIntent = new Intent(mContext, SettingsService.class);
                    mIntent.setAction("android.intent.action.settingsinterestintent");
                    mIntent.putExtra("SUBCRIBEID", discoversInterests.getmInterestID());
                    // STATUS is "1" when the switch is turned on and "0" when it is turned off.
                    if (checked) {
                        mIntent.putExtra("STATUS", "1");
                    } else {
                        mIntent.putExtra("STATUS", "0");
                    }
                    mContext.startService(mIntent);
                    // String.valueOf gives "true" or "false", the same strings the bind tests, so
                    // a rebound row keeps the new state.
                    discoversInterests.setmSubscribed(String.valueOf(checked));
                 } else {
                    ToastHelper.show(mContext,
                            mContext.getResources().getString(R.string.txt_error));
                    // getAdapterPosition is read when the switch changes, so it points at the
                    // row's current place even if items moved after the bind.
                    notifyItemChanged(holder.getAdapterPosition());
                }
            }
        });
    }

    private void interestImage(String link, ImageView circleImageView) {

        // Every image is resized to 80x80, with the grey color used as both placeholder and error
        // image.
        Picasso.with(mContext)
                .load(link)
                .resize(80, 80)
                .error(R.color.color_grey)
                .placeholder(R.color.color_grey)
                .into(circleImageView);
    }

    @Override
    public int getItemCount() {
        return mNewSettingsDiscoversInterestsList.size();
    }

    class ItemActivityHolder extends RecyclerView.ViewHolder {
        private TextView mTxt_TagName, mTxt_TagDesp;
        private ImageView circleImageView;
        private SwitchCompat toggleButton;

        ItemActivityHolder(View itemView) {
            super(itemView);
            circleImageView = (ImageView) itemView.findViewById(R.id.settings_interest_img_tag);

            toggleButton = (SwitchCompat) itemView.findViewById(R.id.toggle_repeat);

            mTxt_TagName = (TextView) itemView.findViewById(R.id.settings_interest_txt_tag_name);
            mTxt_TagDesp = (TextView) itemView.findViewById(R.id.settings_interest_txt_tag_desp);
        }
    }

}
