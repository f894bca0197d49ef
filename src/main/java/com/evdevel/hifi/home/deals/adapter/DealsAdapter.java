/*
 * Feeds a RecyclerView with store deal rows and adds more rows as the user scrolls near the end.
 * The rows come from a list of DiscoversInterests in which a null entry stands for the bottom
 * progress row. getItemViewType maps each entry to one of the two holder types, and
 * onBindViewHolder fills item rows through the show helpers and wires their follow and map
 * buttons. A scroll listener added by setRecyclerView calls OnLoadMoreListener and sets the
 * loading flag. The caller then adds a progress row with setProgressMore(true), appends items with
 * loadMoreItem, drops the progress row with setProgressMore(false) and clears the flag with
 * setMoreLoading(false), in that order, because the removal only runs while the flag is set.
 */
package com.evdevel.hifi.home.deals.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.evdevel.hifi.R;
import com.evdevel.hifi.model.DiscoversInterests;
import com.evdevel.hifi.services.settings.SettingsService;
import com.evdevel.hifi.util.ImageHelper;
import com.evdevel.hifi.util.NetworkHelper;
import com.evdevel.hifi.util.ToastHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Deals Adapter
 *
 */
public class DealsAdapter extends RecyclerView.Adapter {

    /* Set one view type */
    private final int VIEW_ITEM = 1;
    /**
     * View type for null entries, which show the bottom progress bar; every non-null entry uses
     * VIEW_ITEM.
     */
    private final int VIEW_PROG = 0;

    /**
     * Rows in display order. A null element is the progress row, so code reading an entry has to
     * allow for null, as getItemViewType does.
     */
    private List<DiscoversInterests> interestsList;

    // The minimum amount of items to have below your current scroll position
    private int visibleThreshold = 1;
    /**
     * Scroll figures refreshed on each onScrolled call and read only by its load-more test.
     */
    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;

    /**
     * True from the moment a load is requested until setMoreLoading(false); while true the scroll
     * listener asks for nothing more.
     */
    private boolean loading = false;
    /**
     * May be null; the scroll listener checks it before calling.
     */
    private OnLoadMoreListener onLoadMoreListener;

    /**
     * Used for Picasso, resources, toasts, starting the settings service and opening the map app.
     */
    private Context context;

    /**
     * Set by setLinearLayoutManager and read on every scroll event, so it has to be set before the
     * RecyclerView first scrolls.
     */
    private LinearLayoutManager mLayoutManager;

    /**
     * Starts with an empty list; rows arrive later through addAllItem or loadMoreItem.
     */
    public DealsAdapter(Context context, OnLoadMoreListener onLoadMoreListener) {
        this.context = context;
        interestsList = new ArrayList<>();
        this.onLoadMoreListener = onLoadMoreListener;
    }

    //set linear layout
    public void setLinearLayoutManager(LinearLayoutManager linearLayoutManager) {
        this.mLayoutManager = linearLayoutManager;
    }

    //Set recycler view
    public void setRecyclerView(RecyclerView recyclerView) {
        //region Set on scroll listener
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // getChildCount counts the attached row views, partly visible ones included.
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItem = mLayoutManager
                        .findFirstVisibleItemPosition();
                // Fires when the items past the visible window number no more than
                // visibleThreshold. With 20 items, 5 attached children and first visible position
                // 14: 20 - 5 = 15 and 14 + 1 = 15, so 15 <= 15 and it loads; at position 13 it
                // does not.
                if (loading == false && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    // Set even when there is no listener, so no later scroll triggers a load until
                    // setMoreLoading(false) is called.
                    loading = true;
                }

            }

        });
        //endregion
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries become the progress type, non-null ones the item type.
        return interestsList.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    /**
     * Add all recycleview item
     *
     * @param interestsList
     */
    public void addAllItem(List<DiscoversInterests> interestsList) {
        // Replaces the whole list instead of appending. addAll copies the element references, so
        // later changes to the caller's list do not reach the adapter.
        this.interestsList.clear();
        this.interestsList.addAll(interestsList);
        notifyDataSetChanged();
    }

    /**
     * Add one item
     *
     * @param discoversInterests obj
     */
    public void loadMoreItem(DiscoversInterests discoversInterests) {
        interestsList.add(discoversInterests);
        // The new item sits at the last index, so only that position is announced.
        notifyItemInserted(interestsList.size() - 1);
    }

    /**
     * Clear all item
     */
    public void removeAllItem() {
        // On an empty list nothing is cleared or notified.
        if (interestsList.size() > 0) {
            interestsList.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Clear all item for refresh
     */
    public void removeAllItemRefresh() {
        if (interestsList.size() > 0) {
            interestsList.clear();
            notifyDataSetChanged();
            // Setting loading stops the scroll listener from requesting a page while the list is
            // empty after a refresh. This only happens when something was cleared; on an empty
            // list the flag keeps its value.
            setMoreLoading(true);
        }
    }

    /**
     * Show loading progress item
     *
     * @param isProgress if true show progress bar otherwise not show
     */
    public void setProgressMore(final boolean isProgress) {
        if (isProgress) {
            // new Handler() binds to the calling thread's looper, so the null row is added on a
            // later turn of that loop rather than during the current call, for example inside a
            // scroll callback, where RecyclerView rejects adapter changes.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    interestsList.add(null);
                    notifyItemInserted(interestsList.size() - 1);
                }
            });
        } else if (loading && interestsList.size() > 0) {
            // Removes the last entry as the progress row; this runs only while loading is true and
            // the list is not empty. After the removal the size equals the old last index, which
            // is the position passed to notifyItemRemoved.
            interestsList.remove(interestsList.size()
                    - 1);
            notifyItemRemoved(interestsList.size());
        }
    }

    /**
     * Set loading
     *
     * @param loading
     */
    public void setMoreLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * The interface Load more.
     */
    public interface OnLoadMoreListener {
        /**
         * Called from the scroll listener each time the threshold is reached while loading is
         * false.
         */
        void onLoadMore();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Any type other than VIEW_ITEM gets the progress layout.
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.b_home_item_deals, parent, false);
            vh = new ItemHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.util_bottomprogress_loadmore, parent, false);
            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any exception while binding is only logged. The row keeps whatever it showed before.
        try {
            if (holder instanceof ItemHolder) {
                // Non-null here, because item holders are only bound at positions whose entry is
                // not null.
                final DiscoversInterests discoversInterests = interestsList.get(position);

                //Show campagin
                showCampaignImage((ItemHolder) holder, discoversInterests);

                //Show store followed
                showFollowed((ItemHolder) holder, discoversInterests);

                //Show store distance
                showDistance((ItemHolder) holder, discoversInterests);

                //Show profile photo
                showAvatar((ItemHolder) holder, discoversInterests);

                //Show map
                showMap((ItemHolder) holder, discoversInterests);

                //Show store name
                ((ItemHolder) holder).mTxtStoreName.setText(discoversInterests.getmName());

                //Show store address
                ((ItemHolder) holder).mTxtStoreAddress.setText(discoversInterests.getmAddress());

                //Show store description
                ((ItemHolder) holder).mTxtStoreDesp.setText(discoversInterests.getmMessage());

                //Turn on notification
                ((ItemHolder) holder).mTxtNotify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a connection only the error toast is shown, and the label and
                        // service are left alone.
                        boolean isNetwork = NetworkHelper.isNetworkConnected(context);
                        if (isNetwork) {
                            Intent intentStartService = new Intent(context,
                                    SettingsService.class);
                            // The service always receives the store id. FOLLOWED is added only
                            // when the label still shows the notify text, and the label switches
                            // to the followed text at the same moment, so a later tap starts the
                            // service without FOLLOWED.
                            intentStartService.setAction("android.intent.action.settingssubsribeintent");
                            intentStartService.putExtra("STOREID", discoversInterests.getmStoreID());
                            if (((ItemHolder) holder).mTxtNotify.getText().toString().equals(context.getResources().getString(R.string.txt_discover_notify_code))) {
                                ((ItemHolder) holder).mTxtNotify.setText(context.getResources().getText(R.string.txt_discover_notifyed));
                                intentStartService.putExtra("FOLLOWED", "1");
                            }
                            context.startService(intentStartService);
                        } else {
                            ToastHelper.show(context, context.getResources().getString(R.string.txt_error));
                        }
                    }
                });

                //Open map
                ((ItemHolder) holder).mImgMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openMap(discoversInterests);
                    }
                });

            } else {
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }
        } catch (Exception e) {
            // Only logged: fields set before the failing step keep their new values, and the rest
            // keep what the recycled view showed.
            e.printStackTrace();
        }
    }

    /**
     * Show static map of the store location
     *
     * @param itemHolder         obj
     * @param discoversInterests obj
     */
    private void showMap(ItemHolder itemHolder, DiscoversInterests discoversInterests) {
        // Loads a static map image centred on the store's latitude and longitude at zoom 16 and
        // 400x400, shown grey while loading and on error. A rebind needs no cancel here, because
        // Picasso's load into an ImageView replaces the earlier request for that view.
        Picasso.with(context)
                .load("https://maps.googleapis.com/maps/api/staticmap?center=" + discoversInterests.getmLat() + "," + discoversInterests.getmLng() + "&zoom=16&size=400x400")
                .placeholder(R.color.color_grey)
                .error(R.color.color_grey)
                .into(itemHolder.mImgMapShow);
    }

    /**
     * Show Campaign photo
     *
     * @param holder             obj
     * @param discoversInterests obj
     */
    private void showCampaignImage(ItemHolder holder, DiscoversInterests discoversInterests) {
        // An empty image string hides the campaign view, so a recycled row does not keep the
        // previous store's banner; a non-empty one makes the view visible again.
        if (!discoversInterests.getmImage().isEmpty()) {
            holder.mImgCampaign.setVisibility(View.VISIBLE);
            Picasso.with(context)
                    .load(discoversInterests.getmImage())
                    .into(holder.mImgCampaign);
        } else {
            holder.mImgCampaign.setVisibility(View.GONE);
        }
    }

    /**
     * Show store distance
     *
     * @param holder             obj
     * @param discoversInterests obj
     */
    private void showDistance(ItemHolder holder, DiscoversInterests discoversInterests) {
        // A null or non-numeric distance shows no km text, not the recycled view's previous one,
        // and the rest of the row is still bound.
        holder.mTxtStoreKm.setText("");
        if (discoversInterests.getmDistance() != null) {
            // The distance string is in metres. For example, "1234" becomes 1.234, which is shown
            // as "1.23 km", and "1500" is shown as "1.5 km".
            try {
                double distance = Double.valueOf(discoversInterests.getmDistance());

                holder.mTxtStoreKm.setText(new DecimalFormat("##.##").format(distance / 1000) + " km");
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Show store follow.
     *
     * @param holder             obj
     * @param discoversInterests obj
     */
    private void showFollowed(ItemHolder holder, DiscoversInterests discoversInterests) {
        // Only the exact strings "true" and "false" set the label; null or any other value leaves
        // whatever text the recycled view already had.
        if ((discoversInterests.getmFollowed() != null) && (discoversInterests.getmFollowed().equals("true"))) {
            holder.mTxtNotify.setText(context.getResources().getText(R.string.txt_discover_notifyed));
        } else if ((discoversInterests.getmFollowed() != null) && discoversInterests.getmFollowed().equals("false")) {
            holder.mTxtNotify.setText(context.getResources().getText(R.string.txt_discover_notify_code));
        }
    }

    /**
     * Show store photo.
     *
     * @param holder             obj
     * @param discoversInterests obj
     */
    private void showAvatar(ItemHolder holder, final DiscoversInterests discoversInterests) {
        // Picasso holds a target only weakly, so the row keeps its own; the load of the store this
        // row showed before is cancelled, so it cannot paint over this store's avatar.
        if (holder.mAvatarTarget != null) {
            Picasso.with(context).cancelRequest(holder.mAvatarTarget);
        }
        // An empty avatar string skips loading and shows the bundled logo.
        if (!discoversInterests.getmAvatar().isEmpty()) {
            // NO_CACHE makes Picasso neither read nor write its memory cache for this avatar; the
            // placeholder reaches the view through onPrepareLoad.
            Picasso.with(context).load(discoversInterests.getmAvatar())
                    .placeholder(R.drawable.ic_logo_discover_store)
                    .error(R.drawable.ic_logo_discover_store)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(holder.mAvatarTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            assert holder.mImgProfilePhoto != null;
                            holder.mImgProfilePhoto.setImageBitmap(bitmap);
                            // Palette works asynchronously. When a vibrant swatch exists, its
                            // colour fills the follow label's background, which has to be a
                            // GradientDrawable for the cast. Without one, the background keeps its
                            // earlier colour, which may come from another store.
                            Palette.from(bitmap)
                                    .generate(new Palette.PaletteAsyncListener() {
                                        @Override
                                        public void onGenerated(Palette palette) {
                                            Palette.Swatch textSwatch = palette.getVibrantSwatch();
                                            if (textSwatch != null) {
                                                GradientDrawable gradientDrawable = (GradientDrawable) holder.mTxtNotify
                                                        .getBackground();
                                                gradientDrawable.setColor(textSwatch.getRgb());

                                            }
                                        }
                                    });
                        }

                        // Left empty, so after a failed load the placeholder from onPrepareLoad
                        // stays and the error drawable is never shown.
                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {

                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            holder.mImgProfilePhoto.setImageDrawable(placeHolderDrawable);
                        }
                    });
        } else {
            // The logo bitmap comes from ImageHelper.compressFromResource with 50 and 50; any
            // earlier avatar load was cancelled above, so it cannot replace this image.
            holder.mImgProfilePhoto.setImageBitmap(ImageHelper
                    .compressFromResource(context.getResources(), R.drawable.ic_logo_discover_store, 50, 50));
        }
    }

    /**
     * Open Map.
     *
     * @param discoversInterests obj
     */
    private void openMap(DiscoversInterests discoversInterests) {
        // daddr sets the store's coordinates as the route destination. setPackage limits the
        // intent to the Maps app, and resolveActivity returns null when nothing can handle it, in
        // which case a toast is shown instead of starting an activity that would not be found.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?daddr=" + discoversInterests.getmLat() + "," + discoversInterests.getmLng()));
        intent.setPackage("com.google.android.apps.maps");
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            ToastHelper.show(context, context.getResources().getString(R.string.txt_home_app_notinstalled));
        }
    }

    @Override
    public int getItemCount() {
        // Includes the progress row while one is present.
        return interestsList.size();
    }

    /**
     * Item holder
     */
    private class ItemHolder extends RecyclerView.ViewHolder {
        private LinearLayout mRLContainerLayout;
        private ImageView mImgCampaign;
        private ImageView mImgProfilePhoto;
        private ImageView mImgMapShow;
        private TextView mTxtStoreKm;
        private TextView mTxtStoreName;
        private TextView mTxtStoreAddress;
        private TextView mTxtStoreDesp;
        private TextView mTxtNotify;
        private ImageView mImgMap;
        /**
         * Target for this row's current avatar load; it is replaced on each bind that loads an
         * avatar and is used to cancel that load on the next bind.
         */
        private Target mAvatarTarget;

        ItemHolder(View itemView) {
            super(itemView);
            mRLContainerLayout = (LinearLayout) itemView.findViewById(R.id.container);
            mImgCampaign = (ImageView) itemView.findViewById(R.id.campaign_image);
            mImgProfilePhoto = (ImageView) itemView.findViewById(R.id.store_image);
            mImgMapShow = (ImageView) itemView.findViewById(R.id.img_map_show);
            mTxtStoreKm = (TextView) itemView.findViewById(R.id.store_km);
            mTxtStoreName = (TextView) itemView.findViewById(R.id.store_name);
            mTxtStoreAddress = (TextView) itemView.findViewById(R.id.store_address);
            mTxtStoreDesp = (TextView) itemView.findViewById(R.id.store_description);
            mTxtNotify = (TextView) itemView.findViewById(R.id.discover_txt_follow);
            mImgMap = (ImageView) itemView.findViewById(R.id.img_map);
        }
    }

    /**
     * Progress loadmore
     */
    private class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
            // Multiplies the spinner's indeterminate drawable by color_main_bg.
            progressBar.getIndeterminateDrawable()
                    .setColorFilter(context.getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);
        }
    }

}
