/*
 * Shows the comments of one message in a RecyclerView and handles posting, reporting and deleting
 * them. Binding a row whose status is "ONLINE" starts HomeService to post it, at most once per
 * comment. The service answers through a ResultReceiver, and the adapter then copies the confirmed
 * data into the same Comments object, marks it "OFFLINE" and redraws. Long-pressing a row opens a
 * menu whose report and delete choices depend on the stored owner flag and user id, and confirming
 * a choice starts HomeService with the matching action. After a post or a delete, the count view,
 * the stored count and the mention suggestions are refreshed only where setCommentsCountTextView,
 * setMsgID and setAutoCompleteAdapter have supplied them.
 */
package com.evdevel.hifi.home.messageforyou.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.evdevel.hifi.R;
import com.evdevel.hifi.model.Comments;
import com.evdevel.hifi.persistence.CommentsDAO;
import com.evdevel.hifi.persistence.MessagesForYouDAO;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.services.home.HomeService;
import com.evdevel.hifi.util.DateConversion;
import com.evdevel.hifi.util.ImageHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CommentAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private MultiAutoCompleteTextView mMultiAutoCompleteTextView;
    /**
     * mComments_Type is sent to the service as the "type" extra with each post. mMsg_ID decides
     * whether counts are written back. mUsername is the current user's name, used to hide replying
     * to oneself.
     */
    private String mComments_Type, mMsg_ID, mUsername;
    private List<Comments> mMessageList;
    private TextView mTxt_CommentsCount;
    private AutoCompleteAdapter mAutoCompleteAdapter;
    // Comments whose posting service has been started; binding their rows again posts nothing.
    private Set<Comments> mPosting = new HashSet<>();

    public CommentAdapter(Context context, MultiAutoCompleteTextView autoCompleteTextView, String type) {
        this.mContext = context;
        this.mMultiAutoCompleteTextView = autoCompleteTextView;
        this.mComments_Type = type;
        mMessageList = new ArrayList<>();
        // Read only once, so a later change to the stored username is not seen by this adapter.
        mUsername = SharedPreferenceHelper.getStringText(mContext, "USERNAME");
    }

    public void setCommentsCountTextView(TextView textView) {
        mTxt_CommentsCount = textView;
    }

    public void setAutoCompleteAdapter(AutoCompleteAdapter autoCompleteAdapter) {
        this.mAutoCompleteAdapter = autoCompleteAdapter;
    }

    /**
     * An index outside the current list throws IndexOutOfBoundsException from List.get.
     */
    public Comments getItem(int pos) {
        return mMessageList.get(pos);
    }

    /**
     * Replaces the whole list and redraws every row. Binding a row may start posting for any
     * "ONLINE" entry that is not yet in mPosting.
     */
    public void addAllItem(List<Comments> lst) {
        mMessageList.clear();
        mMessageList.addAll(lst);
        notifyDataSetChanged();
    }

    /**
     * Inserts the batch at the front and keeps its order. For example, rows [C, D] plus the batch
     * [A, B] become [A, B, C, D].
     */
    public void loadMoreAllItem(List<Comments> lst) {
        mMessageList.addAll(0, lst);
        notifyDataSetChanged();
    }

    /**
     * Appends one comment at the end, then signals a change over positions 0 up to the new size
     * minus one.
     */
    public void loadMoreItem(Comments comments) {
        mMessageList.add(comments);
        notifyItemRangeChanged(0, mMessageList.size());
    }

    public void removeAllItem() {
        mMessageList.clear();
        notifyDataSetChanged();
    }

    /**
     * Without a message id, post results and deletions leave the count view and the stored count
     * untouched.
     */
    public void setMsgID(String msgID) {
        mMsg_ID = msgID;
    }

    // Create new views (invoked by the layout manager)
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.b_home_item_comments, parent, false);

        return new ItemHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The click listeners below capture this bind's comment and position. Any exception while
        // binding is printed, and the row keeps whatever was set before the failure.
        try {
            Comments comments = mMessageList.get(position);
            showNameUser((ItemHolder) holder, comments);
            showPost((ItemHolder) holder, comments);
            showAvatar((ItemHolder) holder, comments);
            // For a comment still pending, this call may also start the posting service.
            postComments((ItemHolder) holder, comments);
            showTimeStamp((ItemHolder) holder, comments);
            showReplay((ItemHolder) holder, comments);

            ((ItemHolder) holder).mTxt_Reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Nothing is added for the user's own comments or when no username is stored.
                    // Otherwise the name is appended with a space on each side, e.g. " @user1 ",
                    // so the next word starts apart from the mention.
                    if (mUsername != null && !mUsername.equals(comments.getmUserName())) {
                        mMultiAutoCompleteTextView.append(" @" + comments.getmUserName() + " ");
                    }
                }
            });

            ((ItemHolder) holder).mContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // position is the adapter position at bind time, and a confirmed delete later
                    // removes that position.
                    showOptionsDialog(comments, position);

                    // Returning false leaves the long click unconsumed.
                    return false;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a menu dialog without a title. The current user id and the owner flag are read from
     * shared preferences each time the menu opens.
     */
    private void showOptionsDialog(Comments comments, int position) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.util_menu_options_dialog);

        final TextView txt_Report = dialog.findViewById(R.id.txt_report);
        final TextView txt_Delete = dialog.findViewById(R.id.txt_delete);
        View v_Report = dialog.findViewById(R.id.txt_report_v);
        View v_Delete = dialog.findViewById(R.id.txt_delete_v);

        String usrID = SharedPreferenceHelper.getStringText(mContext, "USERID");
        String owner = SharedPreferenceHelper.getStringText(mContext, "OWNER");

        // When owner is "true", Delete shows for every comment and Report only for other users'
        // comments. When owner is "false", Delete shows only for the user's own comments and
        // Report only for others'. A missing or other owner value leaves the layout's own
        // visibility.
        if (owner != null && owner.equals("true")) {

            //show delete
            if (usrID.equals(comments.getmUserID())) {
                txt_Delete.setVisibility(View.VISIBLE);
                v_Delete.setVisibility(View.VISIBLE);
                txt_Report.setVisibility(View.GONE);
                v_Report.setVisibility(View.GONE);
            } else {
                txt_Delete.setVisibility(View.VISIBLE);
                v_Delete.setVisibility(View.VISIBLE);
                txt_Report.setVisibility(View.VISIBLE);
                v_Report.setVisibility(View.VISIBLE);
            }
        } else if (owner != null && owner.equals("false")) {
            if (usrID.equals(comments.getmUserID())) {
                txt_Delete.setVisibility(View.VISIBLE);
                v_Delete.setVisibility(View.VISIBLE);
                txt_Report.setVisibility(View.GONE);
                v_Report.setVisibility(View.GONE);
            } else {
                txt_Delete.setVisibility(View.GONE);
                v_Delete.setVisibility(View.GONE);
                txt_Report.setVisibility(View.VISIBLE);
                v_Report.setVisibility(View.VISIBLE);
            }
        }


        // Each choice closes the menu before opening the confirmation dialog for that action.
        txt_Report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                showDialog("REPORT", comments, position);
            }
        });

        txt_Delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                showDialog("DELETE", comments, position);
            }
        });

        dialog.show();
    }

    /**
     * Fills a shared confirmation layout for either "REPORT" or "DELETE". For any other type the
     * texts stay as the layout has them, and Yes only closes the dialog.
     */
    private void showDialog(String type, Comments comments, int position) {

        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.util_dialog);

        TextView txt_Head = dialog.findViewById(R.id.home_dialog_head);
        TextView txt_Content = dialog.findViewById(R.id.home_dialog_content);
        TextView txt_Yes = dialog.findViewById(R.id.home_dialog_yes);
        TextView txt_No = dialog.findViewById(R.id.home_dialog_no);

        switch (type) {

            case "REPORT":

                txt_Head.setText(mContext.getResources().getString(R.string.txt_comments_report_title));
                txt_Content.setText(mContext.getResources().getString(R.string.txt_comments_report_message));
                txt_Yes.setText(mContext.getResources().getString(R.string.txt_comments_report));

                break;
            case "DELETE":

                txt_Head.setText(mContext.getResources().getString(R.string.txt_comments_delete_title));
                txt_Content.setText(mContext.getResources().getString(R.string.txt_comments_delete_message));
                txt_Yes.setText(mContext.getResources().getString(R.string.txt_comments_delete));
                break;
        }

        txt_Yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                switch (type) {

                    // Report starts the service with the digits id and the comment id only; the
                    // list is not changed.
                    case "REPORT": {
                        Intent mIntent = new Intent(mContext, HomeService.class);
                        mIntent.setAction("android.intent.action.commentsreportintent");
                        mIntent.putExtra("digits_id", comments.getmDigitsID());
                        mIntent.putExtra("comment_id", comments.getmCommentsID());
                        mContext.startService(mIntent);
                    }
                    break;
                    // Delete starts the service and removes the row locally at once, without
                    // waiting for a result from the service.
                    case "DELETE": {
                        Intent dIntent = new Intent(mContext, HomeService.class);
                        dIntent.setAction("android.intent.action.commentsdeleteintent");
                        dIntent.putExtra("digits_id", comments.getmDigitsID());
                        dIntent.putExtra("comment_id", comments.getmCommentsID());
                        mContext.startService(dIntent);
                        removeItem(position);
                    }
                    break;
                }
            }
        });

        txt_No.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    private void showNameUser(ItemHolder itemHolder, Comments comments) {
        itemHolder.mTxt_Name.setText(comments.getmFullName());
        itemHolder.mTxt_User.setText("@" + comments.getmUserName());
    }

    private void showPost(ItemHolder itemHolder, Comments comments) {
        itemHolder.mTxt_Post.setText(comments.getmMessage());
    }

    /**
     * DateConversion turns the stored created-at value into the display text.
     */
    private void showTimeStamp(ItemHolder itemHolder, Comments comments) {
        itemHolder.mTxt_time.setText(DateConversion.convertUTCToTimeStamp(comments.getmCreatedAt()));
    }

    /**
     * An empty avatar uses the bundled drawable at 50 by 50. Otherwise Picasso loads the URL keyed
     * by version, with that drawable as placeholder and error image.
     */
    private void showAvatar(ItemHolder itemHolder, Comments comments) {

        if (!comments.getmAvatar().isEmpty()) {
            Picasso.with(mContext)
                    .load(comments.getmAvatar())
                    .stableKey(comments.getmVersion())
                    .error(R.drawable.ic_logo_profile_image)
                    .placeholder(R.drawable.ic_logo_profile_image)
                    .resize(50, 50)
                    .into(itemHolder.mImg_Avatar);
        } else {
            itemHolder.mImg_Avatar.setImageBitmap(ImageHelper.compressFromResource(
                    mContext.getResources(),
                    R.drawable.ic_logo_profile_image,
                    50,
                    50));
        }
    }

    /**
     * Hides the reply link on the user's own comments, matching the guard in the reply click
     * listener.
     */
    private void showReplay(ItemHolder holder, Comments comments) {
        if (mUsername != null && mUsername.equals(comments.getmUserName())) {
            holder.mTxt_Reply.setVisibility(View.GONE);
        } else {
            holder.mTxt_Reply.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on every bind, so each branch sets both the reply area and the posting label: a
     * recycled holder may still show the other state.
     */
    private void postComments(final ItemHolder itemHolder, final Comments comments) {

        // "ONLINE" marks a comment not yet confirmed; while it waits, the reply area is hidden and
        // the posting label is shown. The service is started once per comment.
        if (comments.getmStatus().equals("ONLINE")) {

            //Prevent click

            itemHolder.mRL_Reply.setVisibility(View.GONE);
            itemHolder.mTxt_Posting.setVisibility(View.VISIBLE);

            // HashSet.add returns false when the comment is already in the set. Later binds of a
            // pending row then only refresh its look and start no second service call.
            if (!mPosting.add(comments)) {
                return;
            }

            // The comment travels as a Serializable inside a Bundle, stored under "COMMENTS_OBJ".
            final Bundle bundle = new Bundle();
            bundle.putSerializable("COMMENTS_OBJ", comments);

            Intent mIntent = new Intent(mContext, HomeService.class);
            mIntent.setAction("android.intent.action.commentsintent");
            mIntent.putExtra("STATUS", "ONLINE");
            mIntent.putExtra("COMMENTS_OBJ", bundle);
            mIntent.putExtra("type", mComments_Type);
            // The Handler is created on the thread that runs the bind, the UI thread, so
            // onReceiveResult runs there and may change views and the list.
            mIntent.putExtra("receiver", new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);

                    // Any other result code changes nothing. The row keeps its posting label and,
                    // since it is in mPosting, this adapter does not send it again.
                    if (resultCode == Activity.RESULT_OK) {
                        String status = resultData.getString("STATUS");

                        // A returned status of "OFFLINE" means the post was accepted. Data is
                        // copied only when the returned comment has a comment id.
                        if (status.equals("OFFLINE")) {

                            final Comments mComments = (Comments) resultData.getSerializable("COMMENTS_OBJ");

                            if (mComments.getmCommentsID() != null) {
                                // Fields are copied into the existing object instead of replacing
                                // it, so mMessageList and mPosting still refer to the same
                                // instance. Setting the status to "OFFLINE" makes later binds take
                                // the posted branch.
                                comments.setmCommentsID(mComments.getmCommentsID());
                                comments.setmMessage(mComments.getmMessage());
                                comments.setmPostID(mComments.getmPostID());
                                comments.setmUserName(mComments.getmUserName());
                                comments.setmCreatedAt(mComments.getmCreatedAt());
                                comments.setmAvatar(mComments.getmAvatar());
                                comments.setmLastSeen(mComments.getmLastSeen());
                                comments.setmUserID(mComments.getmUserID());
                                comments.setmUsrID(mComments.getmUsrID());
                                comments.setmDigitsID(mComments.getmDigitsID());
                                comments.setmUpdateAT(mComments.getmUpdateAT());
                                comments.setmFullName(mComments.getmFullName());
                                comments.setmVersion(mComments.getmVersion());
                                comments.setmNextPage("1");
                                comments.setmStatus("OFFLINE");

                                // The count is the list size: 7 rows give "7", both on screen and
                                // in the stored message.
                                if (mMsg_ID != null) {
                                    MessagesForYouDAO messagesForYouDAO = new MessagesForYouDAO(mContext);

                                    if (mTxt_CommentsCount != null)
                                        mTxt_CommentsCount.setText(String.valueOf(mMessageList.size()));

                                    messagesForYouDAO.updateCommentCount(String.valueOf(mMessageList.size()), mMsg_ID);
                                }

                                // The DAO's suggestion list for the current user is appended to
                                // the mention adapter, not swapped in.
                                if(mAutoCompleteAdapter != null){
                                    CommentsDAO commentsDAO = new CommentsDAO(mContext);
                                    List<Comments> list = commentsDAO.getAutoCompleteList(mUsername);
                                    mAutoCompleteAdapter.addLoadMoreAll(list);
                                }
                            }

                            itemHolder.mRL_Reply.setVisibility(View.VISIBLE);
                            // The reply area comes back, with the link hidden again when the
                            // comment is the user's own.
                            if (mUsername != null && mUsername.equals(comments.getmUserName()))
                                itemHolder.mTxt_Reply.setVisibility(View.GONE);

                        } else if (status.equals("ONLINE")) {
                            // A returned status of "ONLINE" only flips the local status and copies
                            // no data. The row then shows as posted and is not sent again.
                            comments.setmStatus("OFFLINE");
                        }

                        // The posting label on the captured holder is hidden for either returned
                        // status.
                        itemHolder.mTxt_Posting.setVisibility(View.GONE);
                        // The row may have been bound to another holder meanwhile.
                        notifyDataSetChanged();

                    }
                }
            });

            // Started at most once per comment, guarded by mPosting; the answer arrives through
            // the receiver above.
            mContext.startService(mIntent);
        } else {
            // A holder last used for a pending comment gets the posted look back.
            itemHolder.mRL_Reply.setVisibility(View.VISIBLE);
            itemHolder.mTxt_Posting.setVisibility(View.GONE);
        }
    }

    // Return the size of your data set (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mMessageList.size();
    }

    /**
     * Removes the row at the position captured at bind time, then redraws every row. The count is
     * updated the same way as after a confirmed post. The mention suggestions, however, are
     * replaced wholesale by addAllItem rather than appended.
     */
    private void removeItem(int pos) {
        mMessageList.remove(pos);
        notifyItemRemoved(pos);
        notifyDataSetChanged();

        if (mMsg_ID != null) {
            MessagesForYouDAO messagesForYouDAO = new MessagesForYouDAO(mContext);

            if (mTxt_CommentsCount != null)
                mTxt_CommentsCount.setText(String.valueOf(mMessageList.size()));

            messagesForYouDAO.updateCommentCount(String.valueOf(mMessageList.size()), mMsg_ID);
        }

        if (mAutoCompleteAdapter != null) {

            CommentsDAO commentsDAO = new CommentsDAO(mContext);
            List<Comments> list = commentsDAO.getAutoCompleteList(mUsername);
            mAutoCompleteAdapter.addAllItem(list);

        }
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder

    private class ItemHolder extends RecyclerView.ViewHolder {

        /**
         * mContainer takes the long click. mRL_Reply holds the reply link and is hidden while a
         * comment is posting, when mTxt_Posting shows the posting label instead.
         */
        private RelativeLayout mContainer, mRL_Reply;
        private CircleImageView mImg_Avatar;
        private TextView mTxt_Name, mTxt_User, mTxt_Post, mTxt_time, mTxt_Posting, mTxt_Reply;

        ItemHolder(View itemView) {
            super(itemView);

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
