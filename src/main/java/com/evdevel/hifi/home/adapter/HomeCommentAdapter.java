/*
 * Feeds a RecyclerView of comment rows from an in-memory list. Callers replace, prepend, append or
 * clear items through the public methods, and each of these notifies the view. onBindViewHolder
 * then fills each row's name, handle, message, avatar and time. The list belongs to the adapter
 * and changes only through these methods, so the counts reported to the RecyclerView stay in step
 * with it.
 */
package com.evdevel.hifi.home.adapter;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.evdevel.hifi.R;
import com.evdevel.hifi.model.Comments;
import com.evdevel.hifi.util.DateConversion;
import com.evdevel.hifi.util.ImageHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class HomeCommentAdapter extends RecyclerView.Adapter {

    private Context mContext;
    /**
     * Backing rows in display order, with index 0 as the top row; getItemCount and every bind read
     * from it.
     */
    private List<Comments> mMessageList;

    public HomeCommentAdapter(Context context) {
        mContext = context;
        mMessageList = new ArrayList<>();
    }

    public Comments getItem(int position) {
        // Delegates straight to the list, so a position outside 0 to size-1 throws
        // IndexOutOfBoundsException.
        return mMessageList.get(position);
    }

    /**
     * Adding items to view
     *
     * @param objectList is the list of items
     */
    public void addAllItem(List<Comments> objectList) {
        // Replaces the contents rather than appending, and the elements are copied into the
        // adapter's own list, so later changes to the caller's list are not seen.
        mMessageList.clear();
        mMessageList.addAll(objectList);
        notifyDataSetChanged();
    }

    public void loadMoreAllItem(List<Comments> objectList) {
        // Inserts the batch ahead of the existing rows, so a full refresh is signalled instead of
        // an insert; e.g. 3 rows plus a batch of 2 puts the batch at positions 0 and 1 and the old
        // rows at 2 to 4.
        mMessageList.addAll(0, objectList);
        notifyDataSetChanged();
    }

    public void loadMoreItem(Comments objectList) {
        mMessageList.add(objectList);
        // Appends at the end, so after the add the new item sits at size-1 and only that row is
        // announced.
        notifyItemInserted(mMessageList.size() - 1);
    }

    /**
     * Cleaning view
     */
    public void removeAllItem() {
        mMessageList.clear();
        notifyDataSetChanged();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.b_home_item_comments, parent, false);
        RecyclerView.ViewHolder vh = new ItemHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any exception in the steps below is only printed, and the steps after the failing one
        // are skipped, so the row may keep a recycled row's earlier values.
        try {
            Comments comments = mMessageList.get(position);

            showNameUser((ItemHolder) holder, comments);
            showPost((ItemHolder) holder, comments);
            showAvatar((ItemHolder) holder, comments);
            showTimeStamp((ItemHolder) holder, comments);
            ((ItemHolder) holder).mTxt_Reply.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNameUser(ItemHolder itemHolder, Comments comments) {
        itemHolder.mTxt_Name.setText(comments.getmFullName());
        // The handle is shown with an @ prefix, e.g. a user name of abc becomes @abc.
        itemHolder.mTxt_User.setText("@" + comments.getmUserName());
    }

    private void showPost(ItemHolder itemHolder, Comments comments) {
        itemHolder.mTxt_Post.setText(comments.getmMessage());
    }

    private void showTimeStamp(ItemHolder itemHolder, Comments comments) {
        itemHolder.mTxt_time.setText(DateConversion.convertUTCToTimeStamp(comments.getmCreatedAt()));
    }

    private void showAvatar(ItemHolder itemHolder, Comments comments) {
        // An empty avatar string uses the bundled logo scaled to 50x50. Otherwise Picasso loads
        // the URL with the version as its cache key, so a changed version reloads the image even
        // when the URL is the same.
        if (!comments.getmAvatar().isEmpty())
            Picasso
                    .with(mContext)
                    .load(comments.getmAvatar())
                    .stableKey(comments.getmVersion())
                    .error(R.drawable.ic_logo_profile_image)
                    .placeholder(R.drawable.ic_logo_profile_image)
                    .resize(50, 50)
                    .into(itemHolder.mImg_Avatar);
        else
            itemHolder.mImg_Avatar.setImageBitmap(ImageHelper.compressFromResource(mContext.getResources(), R.drawable.ic_logo_profile_image, 50, 50));
    }

    @Override
    public int getItemCount() {
        return mMessageList.size();
    }

    /**
     * View Holder with widgets
     */
    private class ItemHolder extends RecyclerView.ViewHolder {

        private RelativeLayout mContainer;
        private CircleImageView mImg_Avatar;
        private TextView mTxt_Name;
        private TextView mTxt_User;
        private TextView mTxt_Post;
        private TextView mTxt_Posting;
        private RelativeLayout mRL_Reply;
        private TextView mTxt_time;
        private TextView mTxt_Reply;

        ItemHolder(View itemView) {
            super(itemView);

            // Defining elements
            mContainer = itemView.findViewById(R.id.container);
            mImg_Avatar = itemView.findViewById(R.id.img_profile_photo);
            mTxt_Name = itemView.findViewById(R.id.txt_name);
            mTxt_User = itemView.findViewById(R.id.txt_user);
            mTxt_Post = itemView.findViewById(R.id.txt_message);
            mTxt_Posting = itemView.findViewById(R.id.txt_posting);
            mRL_Reply = itemView.findViewById(R.id.rl_replay);
            mTxt_time = itemView.findViewById(R.id.txt_hour);
            mTxt_Reply = itemView.findViewById(R.id.txt_replay);
        }
    }
}
