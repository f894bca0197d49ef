/*
 * Shows the user's own public posts in a RecyclerView as an endless list, where a null entry in
 * the backing list stands for a bottom progress row. The owning screen supplies the layout
 * manager, the swipe layout and the RecyclerView through the setters. A scroll listener then calls
 * OnLoadMoreListener when the last rows come near, and sets isMoreLoading so it won't fire again
 * until setMoreLoading(false) is called. Pages come in through addAllItem or loadMoreItem, and
 * setProgressMore adds and removes the placeholder around a load. Each post row opens
 * MyPublicActivity on tap and offers a delete menu that removes the row, starts
 * ProfilePublicService and marks the post deleted in both local DAOs.
 */
package com.evdevel.hifi.settings.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.picasso.Picasso;
import com.evdevel.hifi.R;
import com.evdevel.hifi.model.ProfilePublic;
import com.evdevel.hifi.persistence.ProfileMessageDAO;
import com.evdevel.hifi.persistence.ProfilePublicMessageDAO;
import com.evdevel.hifi.services.settings.ProfilePublicService;
import com.evdevel.hifi.settings.MyPublicActivity;
import com.evdevel.hifi.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class ProfileMyPublicAdapter extends RecyclerView.Adapter
{
    private Context mContext;
    private List<ProfilePublic> mMessageList;
    /**
     * View types returned by getItemViewType: VIEW_ITEM for a real post, VIEW_PROG for the null
     * placeholder row.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;
    /**
     * How close to the end a load is requested: with 1, loading starts when the first visible row
     * is within one row of the point where the last page of rows begins.
     */
    private int mVisibleThreshold = 1;
    private int mVisibleItemCount, mTotalItemCount, mFirstVisibleItem;
    /**
     * Keeps one load from being requested many times. The scroll listener sets it to true, and
     * only setMoreLoading clears it. setProgressMore(false) also reads it to decide whether to
     * remove the placeholder.
     */
    private boolean isMoreLoading = false;
    private ProfileMessageDAO mProfileMessageDAO;
    private ProfilePublicMessageDAO mProfilePublicMessageDAO;
    private LinearLayoutManager mLinearLayoutManager;
    private OnLoadMoreListener onLoadMoreListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Starts with an empty list. Both DAOs are built from the given context and are used only by
     * the delete confirmation.
     */
    public ProfileMyPublicAdapter(Context context, OnLoadMoreListener onLoadMoreListener)
    {
        mContext = context;
        this.onLoadMoreListener = onLoadMoreListener;
        mProfileMessageDAO = new ProfileMessageDAO(mContext);
        mProfilePublicMessageDAO = new ProfilePublicMessageDAO(mContext);
        mMessageList = new ArrayList<>();
    }
    /**
     * add swipe to refresh listener
     * @param swipeRefreshLayout
     */
    public void setSwipeToRefresh(SwipeRefreshLayout swipeRefreshLayout)
    {
        mSwipeRefreshLayout = swipeRefreshLayout;
    }
    /**
     * add linear layout manager
     * @param linearLayoutManager
     */
    public void setLinearLayoutManager(LinearLayoutManager linearLayoutManager)
    {
        // Must be set before the first scroll event, because onScrolled reads this manager without
        // a null check.
        mLinearLayoutManager = linearLayoutManager;
    }
    /**
     * add on scroll listener for recycler home
     * @param mView
     */
    public void setRecyclerView(RecyclerView mView)
    {
        // The check runs on every scroll callback, even for tiny moves, so the isMoreLoading flag
        // is what limits it to one request per load.
        mView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                // request more data when the end of the list is near
                mVisibleItemCount = mLinearLayoutManager.getChildCount();
                mTotalItemCount =  mLinearLayoutManager.getItemCount();
                mFirstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
                if (!isMoreLoading)
                {
                    // Example: 20 items, 5 attached children, first visible 14 and threshold 1
                    // give 15 <= 15, so a load is requested; at first visible 13 it is 15 <= 14
                    // and nothing happens.
                    if ((mTotalItemCount - mVisibleItemCount) <= (mFirstVisibleItem + mVisibleThreshold))
                    {
                        if (onLoadMoreListener != null)
                        {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered, so no further check passes
                        // until setMoreLoading(false).
                        isMoreLoading = true;
                    }
                }
                // stop the swipe refresh progress
                if(mSwipeRefreshLayout != null)
                {
                    // Any scroll clears the pull-to-refresh spinner, so the spinner never stays on
                    // once the list moves.
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }
    /**
     * listener to load more data
     */
    public interface OnLoadMoreListener
    {
        void onLoadMore();
    }
    /**
     * item view type, or progress view type for the load more placeholder.
     * @param position
     * @return
     */
    @Override
    public int getItemViewType(int position)
    {
        // A null entry, added by setProgressMore(true) or by loadMoreItem(null), is drawn as the
        // progress row.
        return mMessageList.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }
    /**
     * get item at position
     * @param position
     */
    public ProfilePublic getItem(int position)
    {
        // Returns null for the placeholder row and throws IndexOutOfBoundsException for a position
        // outside the list.
        return mMessageList.get(position);
    }
    /**
     * add items to arraylist
     * @param lst
     */
    public void addAllItem(List<ProfilePublic> lst)
    {
        // Replaces the whole list, including any placeholder, and redraws every row. The elements
        // are added one by one, so later changes to the given list do not reach the adapter.
        mMessageList.clear();
        mMessageList.addAll(lst);
        notifyDataSetChanged();
    }
    /**
     * load items to arraylist
     * @param home
     */
    public void loadMoreItem(ProfilePublic home)
    {
        // This appends one post and notifies its insertion. Passing null here would add a progress
        // row.
        mMessageList.add(home);
        // Index of the appended entry: with 10 items before the add, the new post sits at 10.
        notifyItemInserted(mMessageList.size() - 1);
    }
    /***
     * remove items from arraylist
     */
    public void removeAllItem()
    {
        mMessageList.clear();
        notifyDataSetChanged();
    }
    /**
     * load progress bar of loadmore.
     * @param isProgress
     */
    public void setProgressMore(final boolean isProgress)
    {
        if (isProgress)
        {
            // The insert is posted to a Handler on the calling thread's looper, so it runs after
            // the current call returns, for example after the scroll callback that asked for the
            // load, instead of changing the adapter in the middle of it.
            new Handler().post(new Runnable()
            {
                @Override
                public void run() {
                    mMessageList.add(null);
                    notifyItemInserted(mMessageList.size() - 1);
                }
            });
        }
        else
        {
            if (isMoreLoading)
            {
                // Assumes the last entry is the placeholder and removes it only while
                // isMoreLoading is still true, so setMoreLoading(false) must come after this call.
                // Example: with 11 entries the entry at 10 is removed, and notifyItemRemoved gets
                // the new size 10, which is the old last index.
                mMessageList.remove(mMessageList.size() - 1);
                notifyItemRemoved(mMessageList.size());
            }
        }
    }
    /**
     * set more loading
     * @param isMoreLoading
     */
    public void setMoreLoading(boolean isMoreLoading)
    {
        this.isMoreLoading = isMoreLoading;
    }
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder vh;
        // Posts get the item layout wrapped in ItemHolder. Any other type, which here means
        // VIEW_PROG, gets the bottom progress layout.
        if (viewType == VIEW_ITEM)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.f_profile_publicmessage_item, parent, false);
            vh = new ItemHolder(v);
        }
        else
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.util_bottomprogress_loadmore, parent, false);
            vh = new ProgressViewHolder(v);}
        return vh;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        // Any exception while binding is printed and swallowed, so a bad post leaves its row
        // partly filled instead of stopping the list.
        try
        {
            if (holder instanceof ItemHolder)
            {
            // The post is read once here and captured by both click listeners below.
            final ProfilePublic profilePublic = mMessageList.get(position);
                showAvatar(((ItemHolder) holder),profilePublic);
                showName(((ItemHolder) holder),profilePublic);
                showAddress(((ItemHolder) holder),profilePublic);
                showMap(((ItemHolder) holder),profilePublic);
                showContent(((ItemHolder) holder),profilePublic);
                showAttachment(((ItemHolder) holder),profilePublic);
                showPublic(((ItemHolder) holder),profilePublic);
                ((ItemHolder) holder).mLinearLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // show selected profile
                        Bundle mBundle = new Bundle();
                        // The post travels as a Serializable inside a Bundle, and the Bundle sits
                        // in the Intent under the same key. To read it back, first get the Bundle
                        // extra, then the Serializable under that key.
                        mBundle.putSerializable("PROFILEVIEWACTIVITY", profilePublic);
                        Intent mIntent = new Intent(mContext, MyPublicActivity.class);
                        mIntent.putExtra("PROFILEVIEWACTIVITY", mBundle);
                        mContext.startActivity(mIntent);
                    }
                });
                ((ItemHolder) holder).mImg_Menu.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The position is the one at bind time. removeItem's full refresh rebinds
                        // the rows, so their listeners pick up the shifted positions.
                        showOptionsDialog(profilePublic,position);
                    }
                });
            }
            else
            {
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * show profile avatar
     * @param itemHolder
     * @param profile
     */
    private void showAvatar(ItemHolder itemHolder, ProfilePublic profile)
    {
        // The avatar is set only for a non-empty string. A null value would throw here, and
        // onBindViewHolder's catch would absorb it.
        if(!profile.getmSenderAvatar().isEmpty())
        {
            Uri mUri = Uri.parse(profile.getmSenderAvatar());
            itemHolder.mImg_Avatar.setImageURI(mUri);
            GenericDraweeHierarchy mImgHierarchy = itemHolder.mImg_Avatar.getHierarchy();
            // Each bind reapplies the circular border, in the public color, on the view's drawee
            // hierarchy.
            mImgHierarchy.setRoundingParams(getTypeColor(mContext.getResources().getColor(R.color.color_public)));
        }
    }
    /**
     * show profile name
     * @param holder
     * @param profile
     */
    private void showName(ItemHolder holder, ProfilePublic profile)
    {
        holder.mTxt_Name.setText(profile.getmSenderName());
    }
    /**
     * show profile address
     * @param holder
     * @param profile
     */
    private void showAddress(ItemHolder holder, ProfilePublic profile)
    {
        holder.mTxt_Address.setText(profile.getmLocation());
    }
    /**
     * show static map of the profile location
     * @param itemHolder
     * @param profile
     */
    private void showMap(ItemHolder itemHolder, ProfilePublic profile)
    {
        // Loads a static map image centred on the post's latitude and longitude at zoom 16 and
        // 400x400 pixels. Grey is shown while it loads and on failure.
        Picasso.with(mContext).load("https://maps.googleapis.com/maps/api/staticmap?center="+profile.getmLat()+","+profile.getmLng()+"&zoom=16&size=400x400").placeholder(R.color.color_grey).error(R.color.color_grey).into(itemHolder.mImg_Map);
    }
    /**
     * show profile post content
     * @param holder
     * @param profile
     */
    private void showContent(ItemHolder holder, ProfilePublic profile)
    {
        holder.mTxt_Post.setText(profile.getmPost());
    }
    /**
     * show profile attachment
     * @param itemHolder
     * @param profile
     */
    private void showAttachment(ItemHolder itemHolder, ProfilePublic profile)
    {
        // An empty attachment hides the image with GONE, so recycled rows keep neither the space
        // nor the picture of a previous post.
        if(!profile.getmAttachment().isEmpty())
        {
            itemHolder.mImg_Attachment.setVisibility(View.VISIBLE);
            Picasso.with(mContext).load(profile.getmAttachment()).placeholder(R.color.color_grey).error(R.color.color_grey).into(itemHolder.mImg_Attachment);
        }
        else
        {
            itemHolder.mImg_Attachment.setVisibility(View.GONE);
        }
    }
    /**
     * show vote count of the post
     * @param holder
     * @param profile
     */
    private void showPublic(ItemHolder holder, ProfilePublic profile)
    {
        holder.mTxt_VoteCount.setText(profile.getmCount());
    }
    /**
     * show delete option
     */
    private void showOptionsDialog(final ProfilePublic profile, final int position)
    {
        // A menu dialog with no title bar; the delete entry and its view are made visible before
        // it is shown.
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.util_menu_options_dialog);
        TextView txt_Delete = (TextView)dialog.findViewById(R.id.txt_delete);
        View v_Delete = dialog.findViewById(R.id.txt_delete_v);
        txt_Delete.setVisibility(View.VISIBLE);
        v_Delete.setVisibility(View.VISIBLE);
        txt_Delete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The menu closes before the confirmation opens, so the two dialogs never stack.
                dialog.cancel();
                showDialog(profile.getmPostID(),position);
            }
        });
        dialog.show();
    }

    /**
     * show delete dialog
     */
    private void showDialog(final String postID, final int position)
    {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.util_dialog);
        TextView txt_Head = (TextView)dialog.findViewById(R.id.home_dialog_head);
        TextView txt_Content = (TextView)dialog.findViewById(R.id.home_dialog_content);
        TextView txt_Yes = (TextView)dialog.findViewById(R.id.home_dialog_yes);
        TextView txt_No = (TextView)dialog.findViewById(R.id.home_dialog_no);

        txt_Head.setText(mContext.getResources().getString(R.string.txt_msg_delete_title));
        txt_Content.setText(mContext.getResources().getString(R.string.txt_msg_delete_message));
        txt_Yes.setText(mContext.getResources().getString(R.string.txt_msg_delete));
        txt_Yes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.cancel();
                //delete post from cloud service
                mContext.startService(new Intent(mContext, ProfilePublicService.class).setAction("android.intent.action.deletehomeintent"));
                //delete post from local storage
                removeItem(position);
                mProfileMessageDAO.updateDeleteStatus(postID);
                mProfilePublicMessageDAO.updateDeleteStatus(postID);
                ToastHelper.show(mContext, mContext.getResources().getString(R.string.txt_msg_delete_success));
            }
        });
        txt_No.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.cancel();
            }
        });
        dialog.show();
    }
    @Override
    public int getItemCount()
    {
        // Placeholder rows are counted too, because they are null entries in the same list.
        return this.mMessageList.size();
    }
    /**
     * remove item from messagelist
     * @param position
     */
    private void removeItem(int position)
    {
        // notifyItemRemoved reports the single removal, and notifyDataSetChanged then rebinds
        // every row, so the position captured in each row's click listeners matches the shifted
        // list.
        mMessageList.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }
    /**
     * circular rounding with a border of the given color
     * @param color
     * @return
     */
    private RoundingParams getTypeColor(int color)
    {
        // Starts from a 5 px corner radius, but setRoundAsCircle(true) makes the avatar a circle.
        // The border is 4 px wide in the given color.
        RoundingParams mRoundingParams = RoundingParams.fromCornersRadius(5f);
        mRoundingParams.setBorder(color, 4.0f);
        mRoundingParams.setRoundAsCircle(true);
        return mRoundingParams;
    }
    /**
     * itemholder for inflating views.
     */
    private class ItemHolder extends RecyclerView.ViewHolder
    {
        private LinearLayout mLinearLayout;
        private SimpleDraweeView mImg_Avatar;
        private TextView mTxt_Name,mTxt_Address,mTxt_Post,mTxt_VoteCount;
        private ImageView mImg_Map,mImg_Attachment,mImg_UpVote, mImg_DownVote, mImg_Menu;
        private RelativeLayout mRl_Vote;
        ItemHolder(View itemView)
        {
            super(itemView);
            mLinearLayout = (LinearLayout)itemView.findViewById(R.id.container);
            mImg_Avatar = (SimpleDraweeView) itemView.findViewById(R.id.img_sender);
            mTxt_Name = (TextView) itemView.findViewById(R.id.txt_name);
            mTxt_Address = (TextView)itemView.findViewById(R.id.txt_address);
            mImg_Map = (ImageView)itemView.findViewById(R.id.img_map);
            mTxt_Post= (TextView)itemView.findViewById(R.id.txt_content);
            mImg_Attachment = (ImageView)itemView.findViewById(R.id.img_sharephoto);
            mImg_Menu = (ImageView)itemView.findViewById(R.id.img_menu);
            mRl_Vote = (RelativeLayout)itemView.findViewById(R.id.rl_vote);
            mImg_UpVote = (ImageView)itemView.findViewById(R.id.img_up_vote);
            mTxt_VoteCount = (TextView)itemView.findViewById(R.id.txt_vote_count);
            mImg_DownVote = (ImageView)itemView.findViewById(R.id.img_down_vote);
        }
    }
    /**
     * progressbar
     */
    private class ProgressViewHolder extends RecyclerView.ViewHolder
    {
        ProgressBar progressBar;
        ProgressViewHolder(final View v)
        {
            super(v);
            progressBar = (ProgressBar)v.findViewById(R.id.progressBar1);
            // Tints the spinner's indeterminate drawable with the main background color using
            // MULTIPLY blending, once for each new holder.
            progressBar.getIndeterminateDrawable().setColorFilter(mContext.getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);
        }
    }
}
