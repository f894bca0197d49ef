/*
 * Feeds a RecyclerView with user activity entries, plus a trailing null slot that renders as a
 * loading spinner. The scroll listener installed by setRecyclerView calls
 * OnLoadMoreListener.onLoadMore when the user nears the end. It then sets isMoreLoading so it
 * fires only once until setMoreLoading(false) re-arms it. Callers replace, append or prepend data
 * with addAllItem, loadMoreItem and addAllTopItem, and add or remove the spinner slot with
 * setProgressMore. Each row shows avatar, name, time, type text and an icon chosen by type. A tap
 * opens a message or user screen, but only while the panel passed to setBottomLayout is expanded.
 */
package com.evdevel.hifi.home.useractivity.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.evdevel.hifi.R;
import com.evdevel.hifi.home.messageforyou.MessageForYouActivity;
import com.evdevel.hifi.home.messageforyou.MessagePublicActivity;
import com.evdevel.hifi.home.useractivity.OtherUserActivity;
import com.evdevel.hifi.model.UserActivity;
import com.evdevel.hifi.util.DateConversion;

import java.util.ArrayList;
import java.util.List;

public class UserActivityAdapter extends RecyclerView.Adapter {
    /**
     * A non-null list entry maps to VIEW_ITEM and a null placeholder to VIEW_PROG, as
     * getItemViewType shows.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;
    private SlidingUpPanelLayout mLayout;
    private Context mContext;
    private OnLoadMoreListener onLoadMoreListener;
    private List<UserActivity> mUserActivityList;
    private int mVisibleItemCount, mTotalItemCount, mFirstVisibleItem;
    /**
     * How close to the end, in rows, the first visible position must get before more data is
     * requested.
     */
    private int mVisibleThreshold = 1;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Guards the scroll listener so it requests one page at a time; it stays true until
     * setMoreLoading(false).
     */
    private boolean isMoreLoading = false;

    public UserActivityAdapter(Context context, OnLoadMoreListener onLoadMoreListener) {
        mContext = context;
        this.onLoadMoreListener = onLoadMoreListener;
        mUserActivityList = new ArrayList<>();
    }

    public void setBottomLayout(SlidingUpPanelLayout mLayout) {
        this.mLayout = mLayout;
    }

    public void setLinearLayoutManager(LinearLayoutManager mLinearLayoutManager) {
        this.mLinearLayoutManager = mLinearLayoutManager;
    }

    /**
     * setLinearLayoutManager must be called before the first scroll event, because onScrolled
     * reads mLinearLayoutManager directly.
     */
    public void setRecyclerView(RecyclerView mView) {
        mView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mVisibleItemCount = recyclerView.getChildCount();
                mTotalItemCount = mLinearLayoutManager.getItemCount();
                mFirstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
                // Example: 20 items, 8 attached child views and first visible position 11 give 20
                // - 8 = 12 <= 11 + 1 = 12, so onLoadMore fires; at position 10 it would not.
                if (!isMoreLoading && ((mTotalItemCount - mVisibleItemCount) <= (mFirstVisibleItem + mVisibleThreshold))) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    isMoreLoading = true;
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return mUserActivityList.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    public void addAllItem(List<UserActivity> lst) {
        // Replaces everything, so any spinner slot is dropped too and the whole list is redrawn.
        mUserActivityList.clear();
        mUserActivityList.addAll(lst);
        notifyDataSetChanged();
    }

    public void loadMoreItem(List<UserActivity> lst) {
        // New entries go after whatever the list ends with, so a spinner slot still present stays
        // ahead of them; e.g. 10 rows plus 5 new gives size 15 and an inserted range starting at
        // 10 of length 5.
        mUserActivityList.addAll(lst);
        // Only the appended range is inserted.
        notifyItemRangeInserted(mUserActivityList.size() - lst.size(), lst.size());
    }

    public void addAllTopItem(List<UserActivity> lst) {
        // Prepending shifts every existing position up by lst.size(), and the notify call reports
        // exactly that block at the top.
        mUserActivityList.addAll(0, lst);
        notifyItemRangeInserted(0, lst.size());
    }

    public UserActivity getItem(int position) {
        return mUserActivityList.get(position);
    }

    public void setProgressMore(final boolean isProgress) {
        if (isProgress) {
            // new Handler() binds to the calling thread's looper, so the null slot is appended
            // after the current call returns instead of during it, e.g. not inside a scroll
            // callback.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mUserActivityList.add(null);
                    notifyItemInserted(mUserActivityList.size() - 1);
                }
            });
        } else {
            // Removal happens only while isMoreLoading is true, and it drops the last entry
            // whatever it is, so callers must hide the spinner before calling
            // setMoreLoading(false). Example: size 11 with null last removes index 10, leaving
            // size 10, and notifyItemRemoved(10) reports that old index.
            if (isMoreLoading) {
                mUserActivityList.remove(mUserActivityList.size() - 1);
                notifyItemRemoved(mUserActivityList.size());
            }
        }
    }

    /**
     * Setting false re-arms the scroll listener for the next page.
     */
    public void setMoreLoading(boolean isMoreLoading) {
        this.isMoreLoading = isMoreLoading;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.b_home_item_useractivity, parent, false);
            vh = new ItemHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.util_bottomprogress_loadmore, parent, false);
            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any exception while binding is printed and swallowed, so a row can stay partly filled
        // with whatever the recycled view showed before.
        try {
            if (holder instanceof ItemHolder) {
                final UserActivity userActivity = mUserActivityList.get(position);
                showAvatar((ItemHolder) holder, userActivity);
                ((ItemHolder) holder).mTxtName.setText(userActivity.getmName());
                ((ItemHolder) holder).mTxtTime.setText(DateConversion.convertUTCToTimeStamp(userActivity.getmTime()));
                ((ItemHolder) holder).mTxtType.setText(userActivity.getmType());
                showType((ItemHolder) holder, userActivity);
                ((ItemHolder) holder).mRLContainerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps do nothing when no panel was given or the panel is in any state
                        // other than EXPANDED.
                        if (mLayout != null && mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                            showIntent(userActivity);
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
     * getmAvatar() is called directly, so it must not be null; a non-empty value is parsed as a
     * URI for the drawee view.
     */
    private void showAvatar(ItemHolder itemHolder, UserActivity userActivity) {
        // With an empty avatar string, the view shows its placeholder, not the image it last
        // showed.
        if (!userActivity.getmAvatar().isEmpty()) {
            Uri uri = Uri.parse(userActivity.getmAvatar());
            itemHolder.mImgProfilePhoto.setImageURI(uri);
        } else {
            itemHolder.mImgProfilePhoto.setImageURI((Uri) null);
        }
    }

    private void showType(ItemHolder holder, UserActivity userActivity) {
        // Types are matched by exact, case-sensitive text. "liked", "received" and "others" rows
        // show the address, while "commented" and "you left" rows show the message text. An
        // unknown type leaves the icon and second line as the recycled view last had them.
        if (userActivity.getmType().equals("liked your message")) {
            holder.mImgCategory.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_user_liked));
            holder.mTxtAddress.setText(userActivity.getmAddress());
        } else if (userActivity.getmType().equals("commented on your message")) {
            holder.mImgCategory.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_user_comment));
            holder.mTxtAddress.setText(userActivity.getmMessage());
        } else if (userActivity.getmType().equals("you left a message")) {
            holder.mImgCategory.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_user_left_message));
            holder.mTxtAddress.setText(userActivity.getmMessage());
        } else if (userActivity.getmType().equals("received your message")) {
            holder.mImgCategory.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_user_received));
            holder.mTxtAddress.setText(userActivity.getmAddress());
        } else if (userActivity.getmType().equals("others left a message")) {
            holder.mImgCategory.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_user_others));
            holder.mTxtAddress.setText(userActivity.getmAddress());
        }
    }

    private void showIntent(UserActivity userActivity) {
        // Four message types go through checkMessageType, "others left a message" opens the other
        // user's screen, and any other type starts nothing.
        if (userActivity.getmType().equals("liked your message")) {
            checkMessageType(userActivity);
        } else if (userActivity.getmType().equals("commented on your message")) {
            checkMessageType(userActivity);
        } else if (userActivity.getmType().equals("you left a message")) {
            checkMessageType(userActivity);
        } else if (userActivity.getmType().equals("received your message")) {
            checkMessageType(userActivity);
        } else if (userActivity.getmType().equals("others left a message")) {
            openOthersActivity(userActivity);
        }
    }

    private void checkMessageType(UserActivity userActivity) {
        // Public and private messages open different screens with the same custom action and the
        // post ID under "POSTID"; any other message type starts nothing.
        if (userActivity.getmMessageType().equals("public")) {
            Intent intent = new Intent(mContext, MessagePublicActivity.class);
            intent.setAction("android.intent.action.notification.view");
            intent.putExtra("POSTID", userActivity.getmPostID());
            mContext.startActivity(intent);
        } else if (userActivity.getmMessageType().equals("private")) {
            Intent intent = new Intent(mContext, MessageForYouActivity.class);
            intent.setAction("android.intent.action.notification.view");
            intent.putExtra("POSTID", userActivity.getmPostID());
            mContext.startActivity(intent);
        }
    }

    private void openOthersActivity(UserActivity userActivity) {
        Bundle bundle = new Bundle();
        // The whole UserActivity is put into a Bundle as a Serializable, and that bundle becomes
        // the "JSON" extra, so the receiver reads a Bundle first and then its "JSON" entry.
        bundle.putSerializable("JSON", userActivity);
        Intent intent = new Intent(mContext, OtherUserActivity.class);
        intent.putExtra("JSON", bundle);
        mContext.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // The count includes the null spinner slot when present.
        return mUserActivityList.size();
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        private RelativeLayout mRLContainerLayout;
        private SimpleDraweeView mImgProfilePhoto;
        private TextView mTxtName, mTxtTime, mTxtType, mTxtAddress;
        private ImageView mImgCategory;

        ItemHolder(View itemView) {
            super(itemView);
            // Views are looked up once per holder and reused across binds.
            mRLContainerLayout = (RelativeLayout) itemView.findViewById(R.id.container);
            mImgProfilePhoto = (SimpleDraweeView) itemView.findViewById(R.id.img_profile_photo);
            mTxtName = (TextView) itemView.findViewById(R.id.txt_name);
            mTxtTime = (TextView) itemView.findViewById(R.id.txt_time);
            mImgCategory = (ImageView) itemView.findViewById(R.id.img_category);
            mTxtType = (TextView) itemView.findViewById(R.id.txt_type);
            mTxtAddress = (TextView) itemView.findViewById(R.id.txt_address);
        }
    }

    private class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
            // The spinner's indeterminate drawable is tinted with the main background color using
            // MULTIPLY.
            progressBar.getIndeterminateDrawable().setColorFilter(mContext.getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Implemented by the owner to fetch the next page; the owner then adds the data and calls
     * setMoreLoading(false).
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
