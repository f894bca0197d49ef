/*
 * Shows a RecyclerView of store rows built from an adapter-owned list of DiscoversInterests.
 * addAllItem replaces the list and removeAllItem empties it, and each notifies the view.
 * onBindViewHolder fills each row's image, distance, name and address. The distance helper clears
 * its text first, so a recycled row does not keep an old value.
 */
package com.evdevel.hifi.home.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.evdevel.hifi.R;
import com.evdevel.hifi.model.DiscoversInterests;
import com.evdevel.hifi.util.ImageHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StoreDealsAdapter extends RecyclerView.Adapter {

    private Context mContext;
    /**
     * Rows in display order; getItemCount and each bind read only this list.
     */
    private List<DiscoversInterests> mDiscoversInterestsList;

    public StoreDealsAdapter(Context context){
        mContext = context;
        mDiscoversInterestsList = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.b_home_item_store_deals, parent,false);
        RecyclerView.ViewHolder vh = new ItemHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any exception while binding is only logged, and the row keeps what it showed before.
        try {
            DiscoversInterests discoversInterests = mDiscoversInterestsList.get(position);

            showDistance((ItemHolder) holder, discoversInterests);
            showAvatar((ItemHolder) holder, discoversInterests);
            ((ItemHolder) holder).mTxtStoreName.setText(discoversInterests.getmName());
            ((ItemHolder) holder).mTxtStoreAddress.setText(discoversInterests.getmAddress());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDistance(ItemHolder holder, DiscoversInterests discoversInterests) {
        // A null or non-numeric distance shows no km text, not the recycled row's previous one,
        // and the image, name and address are still bound.
        holder.mTxtStoreKm.setText("");
        if (discoversInterests.getmDistance() != null) {
            // Distance arrives as a string in metres.
            try {
                double dist = Double.valueOf(discoversInterests.getmDistance());
                // The metres value is divided by 1000 and shown with at most two decimals and no
                // trailing zeros, e.g. "1234.5" gives 1.2345 and so "1.23 km", and "1500" gives
                // "1.5 km"; the decimal separator follows the default locale.
                holder.mTxtStoreKm.setText(new DecimalFormat("##.##").format((dist / 1000)) + " km");
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }
    
    private void showAvatar(ItemHolder holder, DiscoversInterests discoversInterests) {
        // An empty avatar string uses the store logo decoded at 50x50. A URL is loaded by Picasso,
        // which shows the same logo while loading and on failure, without resizing.
        if (!discoversInterests.getmAvatar().isEmpty())
            Picasso
                    .with(mContext)
                    .load(discoversInterests.getmAvatar())
                    .placeholder(R.drawable.ic_logo_discover_store)
                    .error(R.drawable.ic_logo_discover_store)
                    .into(holder.mImgProfilePhoto);
        else
            holder.mImgProfilePhoto.setImageBitmap(ImageHelper.compressFromResource(mContext.getResources(),R.drawable.ic_logo_discover_store, 50, 50));
    }

    @Override
    public int getItemCount() {
        return mDiscoversInterestsList.size();
    }

    /**
     * Adding items to view
     * @param discoversInterestsList is the list of items
     */
    public void addAllItem(List<DiscoversInterests> discoversInterestsList) {
        // Replaces rather than appends, and the items are copied into the adapter's own list, so
        // the caller's list can change afterwards without affecting the rows.
        mDiscoversInterestsList.clear();
        mDiscoversInterestsList.addAll(discoversInterestsList);
        notifyDataSetChanged();
    }

    /**
     * Cleaning view
     */
    public void removeAllItem() {
        // An already empty list needs no redraw, so the refresh is signalled only when rows were
        // actually removed.
        if (mDiscoversInterestsList.size() > 0) {
            mDiscoversInterestsList.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * View Holder with widgets
     */
    private class ItemHolder extends RecyclerView.ViewHolder {

        private ImageView mImgProfilePhoto;
        private TextView mTxtStoreKm;
        private TextView mTxtStoreName;
        private TextView mTxtStoreAddress;

        /**
         * Looks up the four widgets once per inflated row, so each bind only sets their contents.
         */
        ItemHolder(View itemView) {
            super(itemView);

            // Defining elements
            mImgProfilePhoto = itemView.findViewById(R.id.store_image);
            mTxtStoreKm = itemView.findViewById(R.id.store_km);
            mTxtStoreName = itemView.findViewById(R.id.store_name);
            mTxtStoreAddress = itemView.findViewById(R.id.store_address);
        }
    }

}
