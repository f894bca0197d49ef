/*
 * A paged RecyclerView adapter for the user's own messages, showing each Profile as a message card
 * and each null entry as a bottom progress spinner row. setRecyclerView attaches a scroll listener
 * that calls OnLoadMoreListener once the list nears its end and sets isMoreLoading so it fires
 * only once per cycle. The caller adds the spinner with setProgressMore(true), removes it with
 * setProgressMore(false) when data arrives, and re-arms paging with setMoreLoading(false).
 * setLinearLayoutManager must be called before scrolling starts. Deleting a card goes through an
 * options dialog and a confirmation dialog, then starts ProfileService, drops the row and marks
 * the post deleted in both DAOs.
 */
package com.evdevel.hifi.settings.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.picasso.Picasso;
import com.evdevel.hifi.R;
import com.evdevel.hifi.model.Profile;
import com.evdevel.hifi.persistence.ProfileMessageDAO;
import com.evdevel.hifi.persistence.ProfilePublicMessageDAO;
import com.evdevel.hifi.services.settings.ProfileService;
import com.evdevel.hifi.settings.MyMessageActivity;
import com.evdevel.hifi.settings.MyMessagePublicActivity;
import com.evdevel.hifi.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class ProfileMyMessageAdapter extends RecyclerView.Adapter {

    /**
     * Row view types returned by getItemViewType: VIEW_ITEM for a real Profile, VIEW_PROG for a
     * null placeholder entry.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;
    private Context mContext;
    /**
     * Backing rows; a null element stands for the load-more spinner, so every reader must allow
     * for nulls.
     */
    private List<Profile> mProfileList;
    private ProfileMessageDAO mProfileMessageDAO;
    private ProfilePublicMessageDAO mProfilePublicMessageDAO;
    //To determine if the list has scrolled near its last position or not
    private LinearLayoutManager mLinearLayoutManager;
    //For SwipeToRefresh (Pull to refresh)
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * May be null; the scroll listener checks for that before calling it.
     */
    private OnLoadMoreListener onLoadMoreListener;
    // The minimum amount of items to have below your current scroll position before loading more.
    private int mVisibleThreshold = 1;
    /**
     * Snapshot of the scroll state, refreshed on every onScrolled call and read only by the
     * load-more test.
     */
    private int mVisibleItemCount, mTotalItemCount, mFirstVisibleItem;
    // True if we are still waiting for the last set of data to load.
    private boolean isMoreLoading = false;

    /**
     * The list starts empty and the DAOs are built once from the given context; rows arrive
     * through addAllItem or loadMoreItem.
     */
    public ProfileMyMessageAdapter(Context context, OnLoadMoreListener onLoadMoreListener) {
        this.mContext = context;
        this.onLoadMoreListener = onLoadMoreListener;
        mProfileMessageDAO = new ProfileMessageDAO(mContext);
        mProfilePublicMessageDAO = new ProfilePublicMessageDAO(mContext);
        mProfileList = new ArrayList<>();
    }

    /**
     * Required before the first scroll event, because onScrolled reads this manager with no null
     * check.
     */
    public void setLinearLayoutManager(LinearLayoutManager mLinearLayoutManager) {
        this.mLinearLayoutManager = mLinearLayoutManager;
    }

    public void setSwipeToRefresh(SwipeRefreshLayout mSwipeRefreshLayout) {
        this.mSwipeRefreshLayout = mSwipeRefreshLayout;
    }

    /**
     * Attaches the paging listener to the given RecyclerView, which should be the one this adapter
     * and the layout manager serve.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                mVisibleItemCount = recyclerView.getChildCount();
                mTotalItemCount = mLinearLayoutManager.getItemCount();
                mFirstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

                // Fires when the rows not on screen are no more than the first visible index plus
                // the threshold. Example: 20 rows, 5 on screen, first visible at index 14 gives 15
                // <= 15, so it loads. The flag is set even when no listener exists, so nothing
                // fires again until setMoreLoading(false).
                if (!isMoreLoading && (mTotalItemCount - mVisibleItemCount) <= (mFirstVisibleItem + mVisibleThreshold)) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    isMoreLoading = true;
                }

                // Each scroll event stops any pull-to-refresh spinner.
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries map to the progress row; the entry must exist at this position or get
        // throws.
        return mProfileList.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    /**
     * Replaces the whole list with a copy of the given rows, which also drops any pending null
     * spinner entry.
     */
    public void addAllItem(List<Profile> profileList) {
        mProfileList.clear();
        mProfileList.addAll(profileList);
        notifyDataSetChanged();
    }

    /**
     * Appends a single row and notifies its insertion.
     */
    public void loadMoreItem(Profile profile) {
        mProfileList.add(profile);
        notifyItemInserted(mProfileList.size() - 1);
    }

    public void removeAllItem() {
        mProfileList.clear();
        notifyDataSetChanged();
    }

    /**
     * May return null when the position holds the spinner placeholder.
     */
    public Profile getItem(int position) {
        return mProfileList.get(position);
    }

    /**
     * true appends a null entry, posted through a Handler on the calling thread's looper so the
     * insert runs on a later message-loop pass. false removes the last element, whatever it holds,
     * only while isMoreLoading is still true. So it must be called before setMoreLoading(false).
     */
    public void setProgressMore(final boolean isProgress) {
        if (isProgress) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mProfileList.add(null);
                    notifyItemInserted(mProfileList.size() - 1);
                }
            });
        } else {
            if (isMoreLoading) {
                mProfileList.remove(mProfileList.size() - 1);
                // After the removal, size() equals the old index of the removed last row.
                notifyItemRemoved(mProfileList.size());
            }
        }
    }

    /**
     * Passing false re-arms the scroll trigger in setRecyclerView for the next page.
     */
    public void setMoreLoading(boolean isMoreLoading) {
        this.isMoreLoading = isMoreLoading;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Cards use the message item layout and placeholders use the bottom progress layout,
        // matching getItemViewType.
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.f_profile_mymessage_item, parent, false);
            vh = new ItemHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.util_bottomprogress_loadmore, parent, false);
            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        try {
            if (holder instanceof ItemHolder) {
                final Profile profile = mProfileList.get(position);
                showType((ItemHolder) holder, profile);
                showSenderAvatar((ItemHolder) holder, profile);
                showAvatarName((ItemHolder) holder, profile);
                showAttachment((ItemHolder) holder, profile);
                ((ItemHolder) holder).mTxt_Post.setText(profile.getmPost());
                ((ItemHolder) holder).mTxt_Location.setText(profile.getmLocation());
                showPublic((ItemHolder) holder, profile);
                // Requests a 400x400 static map at zoom 16 centred on the profile's latitude and
                // longitude. Grey is shown while loading and on failure.
                Picasso.with(mContext)
                        .load("https://maps.googleapis.com/maps/api/staticmap" +
                                "?center=" + profile.getmLat() +
                                "," + profile.getmLng() +
                                "&zoom=16&size=400x400").placeholder(R.color.color_grey).error(R.color.color_grey)
                        .into(((ItemHolder) holder).mImg_Map);
                ((ItemHolder) holder).mImgMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position captured at bind time is the one later removed on delete;
                        // removeItem rebinds all rows so these captured values stay in step.
                        showOptionsDialog(profile, position);
                    }
                });
                ((ItemHolder) holder).mLinearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A public message, where getmPublic is exactly "true", opens
                        // MyMessagePublicActivity and anything else opens MyMessageActivity. Both
                        // put the Profile into a Bundle under "PROFILEVIEWACTIVITY" and pass it as
                        // an extra with the same key.
                        if (profile.getmPublic() != null && profile.getmPublic().equals("true")) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("PROFILEVIEWACTIVITY", profile);
                            Intent intent = new Intent(mContext, MyMessagePublicActivity.class);
                            intent.putExtra("PROFILEVIEWACTIVITY", bundle);
                            mContext.startActivity(intent);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("PROFILEVIEWACTIVITY", profile);
                            Intent intent = new Intent(mContext, MyMessageActivity.class);
                            intent.putExtra("PROFILEVIEWACTIVITY", bundle);
                            mContext.startActivity(intent);
                        }
                    }
                });
            } else {
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or non-"true" public flag hides the label with GONE, so recycled views don't keep a
     * previous row's label.
     */
    private void showType(ItemHolder itemHolder, Profile profile) {
        if (profile.getmPublic() != null && profile.getmPublic().equals("true")) {
            itemHolder.mTxt_Type.setVisibility(View.VISIBLE);
            itemHolder.mTxt_Type.setTextColor(mContext.getResources().getColor(R.color.color_public));
            itemHolder.mTxt_Type.setText(mContext.getResources().getText(R.string.txt_home_public_message));
        } else {
            itemHolder.mTxt_Type.setVisibility(View.GONE);
        }
    }

    /**
     * The shared options layout is reused with its delete entry and divider made visible. Tapping
     * delete closes this dialog before opening the confirmation.
     */
    private void showOptionsDialog(final Profile profile, final int position) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.util_menu_options_dialog);
        TextView txt_Delete = (TextView) dialog.findViewById(R.id.txt_delete);
        View v_Delete = dialog.findViewById(R.id.txt_delete_v);
        txt_Delete.setVisibility(View.VISIBLE);
        v_Delete.setVisibility(View.VISIBLE);
        txt_Delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                showDialog(profile.getmPostID(), position);
            }
        });
        dialog.show();
    }


    /**
     * On Yes, the steps run in this order: close the dialog, start ProfileService with the delete
     * action, remove the row, flag postID as deleted in both DAOs, and show a toast. No only
     * closes the dialog.
     */
    private void showDialog(final String postID, final int position) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.util_dialog);
        //Find the view from layout
        TextView txt_Head = (TextView) dialog.findViewById(R.id.home_dialog_head);
        TextView txt_Content = (TextView) dialog.findViewById(R.id.home_dialog_content);
        TextView txt_Yes = (TextView) dialog.findViewById(R.id.home_dialog_yes);
        TextView txt_No = (TextView) dialog.findViewById(R.id.home_dialog_no);
        //Assign the value from string to the view
        txt_Head.setText(mContext.getResources().getString(R.string.txt_msg_delete_title));
        txt_Content.setText(mContext.getResources().getString(R.string.txt_msg_delete_message));
        txt_Yes.setText(mContext.getResources().getString(R.string.txt_msg_delete));

        //When the yes have click
        txt_Yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                // Only the action string is put on this intent; neither postID nor position
                // travels with it.
                mContext.startService(new Intent(mContext, ProfileService.class).setAction("android.intent.action.deletehomeintent"));
                removeItem(position);
                mProfilePublicMessageDAO.updateDeleteStatus(postID);
                mProfileMessageDAO.updateDeleteStatus(postID);
                ToastHelper.show(mContext, mContext.getResources().getString(R.string.txt_msg_delete_success));
            }
        });

        //When the no have click
        txt_No.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    @Override
    public int getItemCount() {
        return mProfileList.size();
    }

    /**
     * The spinner drawable is tinted with the main background colour using MULTIPLY blending.
     */
    private class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
            progressBar.getIndeterminateDrawable().setColorFilter(mContext.getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Caches every card view once per holder. onBindViewHolder and the show* helpers set only
     * mRl_Vote and the count, not the arrow images.
     */
    private class ItemHolder extends RecyclerView.ViewHolder {
        private LinearLayout mLinearLayout;
        private SimpleDraweeView mImg_Avatar;
        private LinearLayout ll_layout;
        private TextView mTxt_Name, mTxt_Type, mTxt_Location;
        private ImageView mImg_Map;
        private TextView mTxt_Post;
        private ImageView mImg_Attachment;
        private RelativeLayout mRl_Vote;
        private ImageView mImg_UpVote;
        private TextView mTxt_VoteCount;
        private ImageView mImg_DownVote;
        private ImageView mImgMenu;

        ItemHolder(View itemView) {
            super(itemView);
            mLinearLayout = (LinearLayout) itemView.findViewById(R.id.container);
            mImg_Avatar = (SimpleDraweeView) itemView.findViewById(R.id.img_profile);
            ll_layout = (LinearLayout) itemView.findViewById(R.id.img_layout);
            mTxt_Name = (TextView) itemView.findViewById(R.id.txt_name);
            mTxt_Type = (TextView) itemView.findViewById(R.id.txt_type);
            mTxt_Location = (TextView) itemView.findViewById(R.id.txt_address);
            mImg_Map = (ImageView) itemView.findViewById(R.id.img_map);
            mTxt_Post = (TextView) itemView.findViewById(R.id.txt_content);
            mImg_Attachment = (ImageView) itemView.findViewById(R.id.img_sharephoto);
            mRl_Vote = (RelativeLayout) itemView.findViewById(R.id.rl_vote);
            mImg_UpVote = (ImageView) itemView.findViewById(R.id.img_up_vote);
            mTxt_VoteCount = (TextView) itemView.findViewById(R.id.txt_vote_count);
            mImg_DownVote = (ImageView) itemView.findViewById(R.id.img_down_vote);
            mImgMenu = (ImageView) itemView.findViewById(R.id.img_menu);
        }
    }

    /**
     * Besides the removal animation, notifyDataSetChanged rebinds every row, so positions captured
     * by other rows' click handlers match the shifted list.
     */
    private void removeItem(int position) {
        mProfileList.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    private void showAttachment(ItemHolder holder, Profile profile) {
        // getmAttachment must not be null. An empty value clears the image and hides the view, so
        // a recycled holder shows no earlier photo.
        if (!profile.getmAttachment().isEmpty()) {
            holder.mImg_Attachment.setVisibility(View.VISIBLE);
            Picasso.with(mContext).load(profile.getmAttachment()).placeholder(R.color.color_grey).error(R.color.color_grey).into(holder.mImg_Attachment);
        } else {
            holder.mImg_Attachment.setImageResource(0);
            holder.mImg_Attachment.setVisibility(View.GONE);
        }
    }

    private void showSenderAvatar(ItemHolder holder, Profile profile) {
        // Fresco loads the avatar from the parsed URI string; an empty string leaves the view as
        // it was.
        if (!profile.getmSenderAvatar().isEmpty()) {
            Uri uri = Uri.parse(profile.getmSenderAvatar());
            holder.mImg_Avatar.setImageURI(uri);
        }
    }

    private void showPublic(ItemHolder holder, Profile profile) {
        // The vote bar and its count appear only when the public flag is exactly "true".
        if (profile.getmPublic().equals("true")) {
            holder.mRl_Vote.setVisibility(View.VISIBLE);
            holder.mTxt_VoteCount.setText(profile.getmCount());
        } else {
            holder.mRl_Vote.setVisibility(View.GONE);
        }
    }

    /**
     * For a flag of exactly "false", rebuilds the receiver strip. It adds one circular avatar for
     * each receiver that has a non-empty avatar, checking at most the first seven receivers, and
     * sets the name line. Receivers without an avatar still count toward the seven. Any other flag
     * shows the sender's name and hides the strip. With zero receivers the strip stays visible but
     * is neither cleared nor refilled.
     */
    private void showAvatarName(ItemHolder holder, Profile profile) {
        int i = 0, size = 0;
        if (profile.getmPublic().equals("false")) {
            holder.ll_layout.setVisibility(View.VISIBLE);

            List<Profile> mListViewReceiverItems = profile.getmListViewReceiverItems();

            size = mListViewReceiverItems.size();
            if (size > 0) {
                Profile profileData;
                // Clearing first is needed because recycled holders still carry the avatars added
                // for an earlier row.
                holder.ll_layout.removeAllViews();
                for (i = 0; i < size; i++) {
                    profileData = mListViewReceiverItems.get(i);
                    if (!profileData.getmReceiverAvatar().isEmpty()) {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getHWValue(), getHWValue());
                        lp.gravity = Gravity.CENTER;
                        // Every avatar after the first gets a negative left margin so it overlaps
                        // the one before.
                        if (i > 0) {
                            lp.setMargins(getMarginValue(), 0, 0, 0);
                        }
                        SimpleDraweeView imgView = new SimpleDraweeView(mContext);
                        imgView.setLayoutParams(lp);
                        Uri uri = Uri.parse(profileData.getmReceiverAvatar());
                        imgView.setImageURI(uri);
                        imgView.getHierarchy().setRoundingParams(getTypeColor(mContext.getResources().getColor(R.color.color_white)));
                        holder.ll_layout.addView(imgView);
                    }
                    // Show the avatars of at most the first seven receivers
                    if (i == 6) {
                        break;
                    }
                }
                // One receiver reads "To" plus the name. For more, the rest are counted: with 4
                // receivers it reads "To <first name> & 3 Others ".
                if (size == 1) {
                    String to = mContext.getResources().getString(R.string.txt_profile_to) + " ";
                    String name = mListViewReceiverItems.get(0).getmReceiverName();
                    holder.mTxt_Name.setText(to + name);
                } else {
                    String to = mContext.getResources().getString(R.string.txt_profile_to) + " ";
                    String name = mListViewReceiverItems.get(0).getmReceiverName();
                    String othersCount = String.valueOf((size - 1));
                    holder.mTxt_Name.setText(to + name + " & " + othersCount + " Others ");
                }
            }
        } else {
            holder.mTxt_Name.setText(profile.getmSenderName());
            holder.ll_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Converts 30dp to whole pixels for the avatar's width and height; at density 2.0 that is 60,
     * and the cast truncates fractions.
     */
    private int getHWValue() {
        int value = 30;
        float d = mContext.getResources().getDisplayMetrics().density;
        return (int) (value * d);
    }

    /**
     * -15dp in pixels, which is -30 at density 2.0: each avatar slides half its width over the
     * previous one.
     */
    private int getMarginValue() {
        int value = -15;
        float d = mContext.getResources().getDisplayMetrics().density;
        return (int) (value * d);
    }

    /**
     * Builds a circular crop with a 4-pixel border in the given colour; with round-as-circle set,
     * the shape is a circle.
     */
    private RoundingParams getTypeColor(int color) {
        RoundingParams roundingParams = RoundingParams.fromCornersRadius(5f);
        roundingParams.setBorder(color, 4.0f);
        roundingParams.setRoundAsCircle(true);
        return roundingParams;
    }
}
