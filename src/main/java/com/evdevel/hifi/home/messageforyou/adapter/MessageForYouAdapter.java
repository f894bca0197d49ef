/*
 * Shows a scrolling feed of messages of three kinds, "public", "business" and "private", in a
 * RecyclerView, with a null list entry standing for a loading row at the bottom. The list is
 * replaced by addAllItem or grown by loadMoreItem, and a scroll listener asks the owner for more
 * items when the user nears the end. Each row reads its like, vote, comment-count and block state
 * from MessagesForYouDAO, and each tap writes the new state back there. After writing, it starts
 * HomeService with an action that names the change. setLinearLayoutManager must be called before
 * the list scrolls, because the listener installed by setRecyclerView reads the layout manager on
 * every scroll event.
 */
package com.evdevel.hifi.home.messageforyou.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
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
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;
import com.evdevel.hifi.R;
import com.evdevel.hifi.home.messageforyou.MessageForYouActivity;
import com.evdevel.hifi.home.messageforyou.MessageInterestActivity;
import com.evdevel.hifi.home.messageforyou.MessagePublicActivity;
import com.evdevel.hifi.model.MessageForYou;
import com.evdevel.hifi.persistence.MessagesForYouDAO;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.services.home.HomeService;
import com.evdevel.hifi.settings.SettingsUserNameActivity;
import com.evdevel.hifi.util.NotificationHelper;
import com.evdevel.hifi.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class MessageForYouAdapter extends RecyclerView.Adapter {
    /**
     * View type for a real message row; getItemViewType returns it for every non-null list entry.
     */
    private final int VIEW_ITEM = 1;
    /**
     * View type for the bottom loading row; it is chosen when the list entry at that position is
     * null.
     */
    private final int VIEW_PROG = 0;
    /**
     * Extra slack in the load-more test: a load starts once the items not on screen are no more
     * than the first visible position plus this value.
     */
    private int mVisibleThreshold = 1;

    private Context mContext;
    private SlidingUpPanelLayout mLayout;
    private LinearLayoutManager mLinearLayoutManager;
    private OnLoadMoreListener onLoadMoreListener;

    private String mUsername;
    /**
     * Scroll metrics refreshed on each onScrolled call and used only in the load-more test.
     */
    private int mVisibleItemCount, mTotalItemCount, mFirstVisibleItem;
    /**
     * Guards against repeated load requests. The scroll listener sets it to true, and only
     * setMoreLoading clears it. setProgressMore(false) also reads it to decide whether a footer
     * needs removing.
     */
    private boolean isMoreLoading = false;
    /**
     * Current user's id, read once from shared preferences. showOptionsDialog compares it with a
     * message's sender id to decide whether report and block options appear.
     */
    private String usrID = null;

    /**
     * Rows in display order; a null entry is the loading footer added by setProgressMore(true).
     */
    private List<MessageForYou> mMessageList;
    private MessagesForYouDAO mMessagesForYouDAO;

    /**
     * Builds the DAO and reads the user id and user name from shared preferences once; the vote
     * handlers check this cached name for every later tap.
     */
    public MessageForYouAdapter(Context context, OnLoadMoreListener onLoadMoreListener) {
        this.mContext = context;
        this.onLoadMoreListener = onLoadMoreListener;
        mMessagesForYouDAO = new MessagesForYouDAO(mContext);
        mMessageList = new ArrayList<>();
        usrID = SharedPreferenceHelper.getStringText(mContext, "USERID");
        mUsername = SharedPreferenceHelper.getStringText(mContext, "USERNAME");
    }

    /**
     * Sliding panel whose state gates row taps; while it is null, tapping a row opens nothing.
     */
    public void setBottomLayout(SlidingUpPanelLayout layout) {
        this.mLayout = layout;
    }

    /**
     * Needed by the scroll listener, which calls getChildCount, getItemCount and
     * findFirstVisibleItemPosition on it with no null check.
     */
    public void setLinearLayoutManager(LinearLayoutManager linearLayoutManager) {
        this.mLinearLayoutManager = linearLayoutManager;
    }


    /**
     * Hooks load-more into the given list. The listener fires at most once until the owner calls
     * setMoreLoading(false).
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mVisibleItemCount = mLinearLayoutManager.getChildCount();
                mTotalItemCount = mLinearLayoutManager.getItemCount();
                mFirstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
                // Example: 20 items in total, 5 on screen, first visible at 14 and threshold 1
                // gives 20 - 5 = 15 and 14 + 1 = 15, and 15 <= 15, so a load starts; with the
                // first visible item at 13 it does not.
                if (!isMoreLoading && (mTotalItemCount - mVisibleItemCount) <= (mFirstVisibleItem + mVisibleThreshold)) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    // Set even when no listener is registered, so scrolling never triggers again
                    // until setMoreLoading(false) is called.
                    isMoreLoading = true;
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is the progress footer; any other entry is a message row.
        return mMessageList.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    /**
     * Returns null when the position holds the loading footer.
     */
    public MessageForYou getItem(int position) {
        return mMessageList.get(position);
    }

    /**
     * Drops every current row, including any footer, before copying the new list, then redraws
     * everything.
     */
    public void addAllItem(List<MessageForYou> list) {
        mMessageList.clear();
        mMessageList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Appends one message at the end and marks every position from 0 to the new size as changed.
     */
    public void loadMoreItem(MessageForYou notifyModels) {
        mMessageList.add(notifyModels);
        notifyItemRangeChanged(0, mMessageList.size());
    }

    public void removeAllItem() {
        mMessageList.clear();
        notifyDataSetChanged();
    }

    /**
     * true appends the null footer; false removes the last entry, but only while a load is marked
     * in progress.
     */
    public void setProgressMore(final boolean isProgress) {
        if (isProgress) {
            // The insert is posted to the current thread's Handler, so the list changes in a later
            // message rather than inside the current call, for example while a scroll callback is
            // running.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mMessageList.add(null);
                    notifyItemInserted(mMessageList.size() - 1);
                }
            });
        } else {
            if (isMoreLoading) {
                // Assumes the last entry is the footer added earlier, so call this before
                // setMoreLoading(false); once the flag is false this branch does nothing.
                mMessageList.remove(mMessageList.size() - 1);
                // After the removal, size() equals the index the footer had, so this reports the
                // correct removed position.
                notifyItemRemoved(mMessageList.size());
            }
        }
    }

    public void setMoreLoading(boolean isMoreLoading) {
        this.isMoreLoading = isMoreLoading;
    }

    /**
     * Inflates the message row layout for VIEW_ITEM and the progress layout for any other type,
     * wrapping each in its matching holder.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.b_home_item_messageforyou, parent, false);

            vh = new ItemHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.util_bottomprogress_loadmore, parent, false);

            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    /**
     * For a message row, fills every section through the show methods, then attaches fresh click
     * listeners that capture this bind's message and position. Any exception during binding is
     * printed and swallowed, so a bad entry leaves its row partly filled instead of stopping the
     * list.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        try {
            if (holder instanceof ItemHolder) {
                final MessageForYou messageForYou = mMessageList.get(position);

                showType((ItemHolder) holder, messageForYou);
                showAvatar((ItemHolder) holder, messageForYou);
                showName((ItemHolder) holder, messageForYou);
                showAddress((ItemHolder) holder, messageForYou);
                showMap((ItemHolder) holder, messageForYou);
                showContent((ItemHolder) holder, messageForYou);
                showAttachment((ItemHolder) holder, messageForYou);
                showCoupon((ItemHolder) holder, messageForYou);
                showPublic((ItemHolder) holder, messageForYou);
                showLike((ItemHolder) holder, messageForYou);
                showComment((ItemHolder) holder, messageForYou);

                ((ItemHolder) holder).mRl_Like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateLike((ItemHolder) holder, messageForYou);
                    }
                });

                ((ItemHolder) holder).mImg_Like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateLike((ItemHolder) holder, messageForYou);
                    }
                });

                ((ItemHolder) holder).mImg_UpVote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mUsername == null) {
                            checkUsername();
                        } else if (mUsername.length() == 0) {
                            checkUsername();
                        } else {
                            updateUpVote((ItemHolder) holder, messageForYou);
                        }
                    }
                });

                ((ItemHolder) holder).mImg_DownVote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mUsername == null) {
                            checkUsername();
                        } else if (mUsername.length() == 0) {
                            checkUsername();
                        } else {
                            updateDownVote((ItemHolder) holder, messageForYou);
                        }
                    }
                });

                ((ItemHolder) holder).mLinearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mLayout != null) {
                            if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                                openActivity(messageForYou);
                            }
                        }
                    }
                });

                ((ItemHolder) holder).mRl_Comment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCommentsActivity(messageForYou);
                    }
                });

                ((ItemHolder) holder).mImg_Menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showOptionsDialog(messageForYou, position);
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
     * Sets the type label. Public rows get the public colour and text, business rows get the deals
     * colour and the interest name (hidden when that name is empty), and private rows hide the
     * label. A null or other type changes nothing, so a recycled view keeps its previous label.
     */
    private void showType(final ItemHolder holder, final MessageForYou messageForYou) {
        if (messageForYou.getmType() != null && messageForYou.getmType().equals("public")) {
            holder.mTxt_Type.setVisibility(View.VISIBLE);
            holder.mTxt_Type.setTextColor(mContext.getResources().getColor(R.color.color_public));
            holder.mTxt_Type.setText(mContext.getResources().getText(R.string.txt_home_public_message));
        } else if (messageForYou.getmType() != null && messageForYou.getmType().equals("business")) {
            holder.mTxt_Type.setTextColor(mContext.getResources().getColor(R.color.color_deals));

            // Calls isEmpty on the interest name directly, so that name must be non-null for
            // business messages.
            if (!messageForYou.getmInterestName().isEmpty()) {
                holder.mTxt_Type.setVisibility(View.VISIBLE);
                holder.mTxt_Type.setText(messageForYou.getmInterestName());
            } else {
                holder.mTxt_Type.setVisibility(View.GONE);
            }
        } else if (messageForYou.getmType() != null && messageForYou.getmType().equals("private")) {
            holder.mTxt_Type.setVisibility(View.GONE);
        }
    }

    /**
     * Public and private rows show the round avatar, and business rows show the interest image
     * instead. The border colour (public, deals or main background) marks the type. An empty
     * avatar URL leaves whatever image the recycled view already had.
     */
    private void showAvatar(final ItemHolder holder, final MessageForYou messageForYou) {
        if (messageForYou.getmType().equals("public")) {
            holder.mImg_Interest.setVisibility(View.GONE);
            holder.mImg_Avatar.setVisibility(View.VISIBLE);

            if (!messageForYou.getmAvatar().isEmpty()) {
                Uri uri = Uri.parse(messageForYou.getmAvatar());
                holder.mImg_Avatar.setImageURI(uri);
                final GenericDraweeHierarchy draweeHierarchy = holder.mImg_Avatar.getHierarchy();
                // getTypeColor builds round-image parameters with a 4-pixel border in the given
                // colour.
                draweeHierarchy.setRoundingParams(getTypeColor(mContext.getResources().getColor(R.color.color_public)));
            }

        } else if (messageForYou.getmType().equals("business")) {
            holder.mImg_Interest.setVisibility(View.VISIBLE);
            holder.mImg_Avatar.setVisibility(View.GONE);

            if (!messageForYou.getmAvatar().isEmpty()) {
                Uri uri = Uri.parse(messageForYou.getmAvatar());
                holder.mImg_Interest.setImageURI(uri);
                final GenericDraweeHierarchy draweeHierarchy = holder.mImg_Interest.getHierarchy();
                draweeHierarchy.setRoundingParams(getTypeColor(mContext.getResources().getColor(R.color.color_deals)));
            }

        } else if (messageForYou.getmType().equals("private")) {
            holder.mImg_Interest.setVisibility(View.GONE);
            holder.mImg_Avatar.setVisibility(View.VISIBLE);

            if (!messageForYou.getmAvatar().isEmpty()) {
                Uri uri = Uri.parse(messageForYou.getmAvatar());
                holder.mImg_Avatar.setImageURI(uri);
                final GenericDraweeHierarchy draweeHierarchy = holder.mImg_Avatar.getHierarchy();
                draweeHierarchy.setRoundingParams(getTypeColor(mContext.getResources().getColor(R.color.color_main_bg)));
            }

        }
    }

    private void showName(final ItemHolder holder, final MessageForYou notifyModel) {
        holder.mTxt_Name.setText(notifyModel.getmName());
    }

    private void showAddress(final ItemHolder holder, final MessageForYou notifyModel) {
        holder.mTxt_Address.setText(notifyModel.getmLocation());
    }

    /**
     * Loads a static map centred on the message's latitude and longitude from the Google Static
     * Maps URL, at zoom 16 and 400x400 pixels. The grey colour shows while loading and if the load
     * fails.
     */
    private void showMap(final ItemHolder holder, final MessageForYou notifyModel) {
        Picasso.with(mContext)
                .load("https://maps.googleapis.com/maps/api/staticmap?center=" + notifyModel.getmLat() + "," + notifyModel.getmLng() + "&zoom=16&size=400x400")
                .placeholder(R.color.color_grey)
                .error(R.color.color_grey)
                .into(holder.mImg_Map);
    }

    private void showContent(final ItemHolder holder, final MessageForYou notifyModel) {
        holder.mTxt_Post.setText(notifyModel.getmPost());
    }

    /**
     * Shows and loads the attachment image only when its URL is non-empty; otherwise the image
     * view is removed from the layout.
     */
    private void showAttachment(final ItemHolder holder, final MessageForYou notifyModel) {
        if (!notifyModel.getmAttachment().isEmpty()) {
            holder.mImg_Attachment.setVisibility(View.VISIBLE);
            Picasso.with(mContext)
                    .load(notifyModel.getmAttachment())
                    .into(holder.mImg_Attachment);
        } else {
            holder.mImg_Attachment.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the barcode block only when a barcode image URL exists. The coupon text is written
     * only when it is non-empty; otherwise the text view keeps what it held before.
     */
    private void showCoupon(final ItemHolder holder, final MessageForYou notifyModel) {
        if (notifyModel.getmBarCode() != null && !notifyModel.getmBarCode().isEmpty()) {
            holder.mRl_BarCode.setVisibility(View.VISIBLE);

            Picasso.with(mContext)
                    .load(notifyModel.getmBarCode())
                    .into(holder.mImg_Barcode);

            if (notifyModel.getmCoupon() != null && !notifyModel.getmCoupon().isEmpty()) {
                holder.mTxt_Coupon.setText(notifyModel.getmCoupon());
            }

        } else {
            holder.mRl_BarCode.setVisibility(View.GONE);
        }
    }

    /**
     * The like row appears for business and private messages. The DAO's stored like state "1"
     * means liked, and anything else, including null, means not liked.
     */
    private void showLike(final ItemHolder holder, final MessageForYou notifyModel) {
        if ((notifyModel.getmType() != null && notifyModel.getmType().equals("business")) || notifyModel.getmType().equals("private")) {
            holder.mRl_Like.setVisibility(View.VISIBLE);

            String state = mMessagesForYouDAO.getLike(notifyModel.getmMsgID());
            if (state != null && state.equals("1")) {
                holder.mTxt_Like.setText(mContext.getResources().getText(R.string.txt_msg_liked));
                // The drawable id is stored as the view's tag so that updateLike can read the
                // current state from the view instead of querying the DAO again.
                holder.mImg_Like.setTag(R.drawable.ic_message_like_color);
                holder.mImg_Like.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_message_like_color));
            } else {
                holder.mTxt_Like.setText(mContext.getResources().getText(R.string.txt_msg_like));
                holder.mImg_Like.setTag(R.drawable.ic_message_like);
                holder.mImg_Like.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_message_like));
            }
        } else {
            holder.mRl_Like.setVisibility(View.GONE);
        }
    }

    /**
     * The vote row appears only for public messages. The DAO returns the user's vote state ("1"
     * up, "-1" down, "0" none) and the current count, which set the arrow icons and count colour.
     */
    private void showPublic(final ItemHolder holder, final MessageForYou notifyModel) {
        if (notifyModel.getmType() != null && notifyModel.getmType().equals("public")) {
            holder.mRl_Vote.setVisibility(View.VISIBLE);

            MessageForYou countMessageForYou = mMessagesForYouDAO.getVote(notifyModel.getmMsgID());

            if (countMessageForYou.getmState().equals("0")) {
                holder.mImg_UpVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_message_upvote));
                holder.mImg_DownVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_message_downvote));
                holder.mTxt_VoteCount.setTextColor(mContext.getResources().getColor(R.color.color_novote));
            } else if (countMessageForYou.getmState().equals("-1")) {
                holder.mImg_UpVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_message_upvote));
                holder.mImg_DownVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_message_downvote_color));
                holder.mTxt_VoteCount.setTextColor(mContext.getResources().getColor(R.color.color_downvote));
            } else if (countMessageForYou.getmState().equals("1")) {
                holder.mImg_UpVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_message_upvote_color));
                holder.mImg_DownVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_message_downvote));
                holder.mTxt_VoteCount.setTextColor(mContext.getResources().getColor(R.color.color_upvote));
            }

            holder.mTxt_VoteCount.setText(countMessageForYou.getmCount());
        } else {
            holder.mRl_Vote.setVisibility(View.GONE);
        }
    }

    /**
     * The comment row appears for public and business messages. The stored count picks the label:
     * "2" or more gives the plural text, and "1" or "0" gives the singular. A null or empty count
     * hides the number and shows the singular text.
     */
    private void showComment(final ItemHolder holder, final MessageForYou notifyModel) {
        if ((notifyModel.getmType() != null && notifyModel.getmType().equals("public")) || notifyModel.getmType().equals("business")) {
            holder.mRl_Comment.setVisibility(View.VISIBLE);

            String commentCount = mMessagesForYouDAO.getCommentCount(notifyModel.getmMsgID());

            if (commentCount != null && !commentCount.isEmpty()) {
                holder.mTxt_CommentsCount.setVisibility(View.VISIBLE);

                holder.mTxt_CommentsCount.setText(commentCount);
                // Integer.valueOf throws on a non-numeric count, and onBindViewHolder's catch
                // absorbs it.
                if (Integer.valueOf(commentCount) > 1) {
                    holder.mTxt_Comments.setText(mContext.getResources().getString(R.string.txt_msg_comments));
                } else {
                    holder.mTxt_Comments.setText(mContext.getResources().getString(R.string.txt_msg_comment));
                }
            } else {
                holder.mTxt_Comments.setText(mContext.getResources().getString(R.string.txt_msg_comment));
                holder.mTxt_CommentsCount.setVisibility(View.GONE);
            }
        } else {
            holder.mRl_Comment.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the like based on the icon tag. It flips the text and icon, stores "1" or "0" as the
     * like state, and marks the like status "WAITING" in the DAO. When the tag is missing (-1) or
     * unknown, no case matches and nothing is stored, but the service is still started.
     */
    private void updateLike(final ItemHolder holder, final MessageForYou notifyModel) {
        int resImg = holder.mImg_Like.getTag() == null ? -1 : (int) holder.mImg_Like.getTag();
        switch (resImg) {
            case R.drawable.ic_message_like:
                holder.mTxt_Like.setText(mContext.getResources().getText(R.string.txt_msg_liked));
                holder.mImg_Like.setTag(R.drawable.ic_message_like_color);
                holder.mImg_Like.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_message_like_color));

                mMessagesForYouDAO.updateLike(notifyModel.getmMsgID(), "1");
                mMessagesForYouDAO.updateLikeStatus(notifyModel.getmMsgID(), "WAITING");
                break;

            case R.drawable.ic_message_like_color:
                holder.mTxt_Like.setText(mContext.getResources().getText(R.string.txt_msg_like));
                holder.mImg_Like.setTag(R.drawable.ic_message_like);
                holder.mImg_Like.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_message_like));

                mMessagesForYouDAO.updateLike(notifyModel.getmMsgID(), "0");
                mMessagesForYouDAO.updateLikeStatus(notifyModel.getmMsgID(), "WAITING");
                break;
        }

        // Starts HomeService with the like action whatever branch ran above.
        Intent mIntent = new Intent(mContext, HomeService.class);
        mIntent.setAction("android.intent.action.likehomeintent");
        mContext.startService(mIntent);
    }

    /**
     * Applies an up-vote tap using the stored state. 0 goes to 1 with count + 1, 1 goes to 0 with
     * count - 1 (undo), and -1 goes to 1 with count + 2 (the down vote is removed and an up vote
     * added). Example: count 3 with state -1 becomes 5. The count turns black-grey when it reaches
     * 0 and the up-vote colour otherwise.
     */
    private void updateUpVote(final ItemHolder holder, final MessageForYou notifyModel) {
        MessageForYou countMessageForYou = mMessagesForYouDAO.getVote(notifyModel.getmMsgID());

        if (countMessageForYou.getmState().equals("0")) {
            holder.mImg_UpVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_message_upvote_color));

            // Long.valueOf throws if the stored count is not a number; this runs in a click
            // handler, outside the bind-time try block.
            long _count = Long.valueOf(countMessageForYou.getmCount()) + 1;
            if (_count == 0) {
                holder.mTxt_VoteCount.setTextColor(mContext.getResources().getColor(R.color.color_black_grey));
            } else {
                holder.mTxt_VoteCount.setTextColor(mContext.getResources().getColor(R.color.color_upvote));
            }
            holder.mTxt_VoteCount.setText(String.valueOf(_count));
            // Arguments are message id, new state, new count as text, and the vote direction "1"
            // used by every up-vote branch.
            mMessagesForYouDAO.updateVoteStatus(notifyModel.getmMsgID(), "1", String.valueOf(_count), "1");
        } else if (countMessageForYou.getmState().equals("1")) {
            holder.mImg_UpVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_message_upvote));

            long _count = Long.valueOf(countMessageForYou.getmCount()) - 1;
            if (_count == 0) {
                holder.mTxt_VoteCount.setTextColor(mContext.getResources().getColor(R.color.color_black_grey));
            } else {
                holder.mTxt_VoteCount.setTextColor(mContext.getResources().getColor(R.color.color_upvote));
            }
            holder.mTxt_VoteCount.setText(String.valueOf(_count));
            mMessagesForYouDAO.updateVoteStatus(notifyModel.getmMsgID(), "0", String.valueOf(_count), "1");
        } else if (countMessageForYou.getmState().equals("-1")) {
            holder.mImg_UpVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_message_upvote_color));
            holder.mImg_DownVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_message_downvote));

            long _count = Long.valueOf(countMessageForYou.getmCount()) + 2;
            if (_count == 0) {
                holder.mTxt_VoteCount.setTextColor(mContext.getResources().getColor(R.color.color_black_grey));
            } else {
                holder.mTxt_VoteCount.setTextColor(mContext.getResources().getColor(R.color.color_upvote));
            }
            holder.mTxt_VoteCount.setText(String.valueOf(_count));
            mMessagesForYouDAO.updateVoteStatus(notifyModel.getmMsgID(), "1", String.valueOf(_count), "1");
        }

        Intent mIntent = new Intent(mContext, HomeService.class);
        mIntent.setAction("android.intent.action.upvotehomeintent");
        mContext.startService(mIntent);
    }

    /**
     * Mirror of updateUpVote. 0 goes to -1 with count - 1, -1 goes to 0 with count + 1 (undo), and
     * 1 goes to -1 with count - 2. Example: count 5 with state 1 becomes 3. The count turns
     * black-grey at 0 and the down-vote colour otherwise, and every branch passes direction "-1".
     */
    private void updateDownVote(final ItemHolder holder, final MessageForYou notifyModel) {
        MessageForYou countMessageForYou = mMessagesForYouDAO.getVote(notifyModel.getmMsgID());

        if (countMessageForYou.getmState().equals("0")) {
            holder.mImg_DownVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_message_downvote_color));

            long _count = Long.valueOf(countMessageForYou.getmCount()) - 1;
            if (_count == 0) {
                holder.mTxt_VoteCount.setTextColor(mContext.getResources().getColor(R.color.color_black_grey));
            } else {
                holder.mTxt_VoteCount.setTextColor(mContext.getResources().getColor(R.color.color_downvote));
            }
            holder.mTxt_VoteCount.setText(String.valueOf(_count));

            mMessagesForYouDAO.updateVoteStatus(notifyModel.getmMsgID(), "-1", String.valueOf(_count), "-1");
        } else if (countMessageForYou.getmState().equals("-1")) {
            holder.mImg_DownVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_message_downvote));

            long _count = Long.valueOf(countMessageForYou.getmCount()) + 1;
            if (_count == 0) {
                holder.mTxt_VoteCount.setTextColor(mContext.getResources().getColor(R.color.color_black_grey));
            } else {
                holder.mTxt_VoteCount.setTextColor(mContext.getResources().getColor(R.color.color_downvote));
            }
            holder.mTxt_VoteCount.setText(String.valueOf(_count));
            mMessagesForYouDAO.updateVoteStatus(notifyModel.getmMsgID(), "0", String.valueOf(_count), "-1");
        } else if (countMessageForYou.getmState().equals("1")) {
            holder.mImg_DownVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_message_downvote_color));
            holder.mImg_UpVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_message_upvote));

            long _count = Long.valueOf(countMessageForYou.getmCount()) - 2;
            if (_count == 0) {
                holder.mTxt_VoteCount.setTextColor(mContext.getResources().getColor(R.color.color_black_grey));
            } else {
                holder.mTxt_VoteCount.setTextColor(mContext.getResources().getColor(R.color.color_downvote));
            }
            holder.mTxt_VoteCount.setText(String.valueOf(_count));
            mMessagesForYouDAO.updateVoteStatus(notifyModel.getmMsgID(), "-1", String.valueOf(_count), "-1");
        }

        Intent mIntent = new Intent(mContext, HomeService.class);
        mIntent.setAction("android.intent.action.downvotehomeintent");
        mContext.startService(mIntent);
    }

    /**
     * Builds the row's options menu. Delete is always shown, and report is always shown for
     * business messages. For private and public messages, report and block/unblock appear only
     * when both ids are known and the sender differs from the current user. A stored block state
     * "true" offers unblock, "false" offers block, and any other value leaves both at their layout
     * defaults.
     */
    private void showOptionsDialog(final MessageForYou notifyModel, final int position) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.util_menu_options_dialog);

        TextView txt_Report = (TextView) dialog.findViewById(R.id.txt_report);
        TextView txt_Block = (TextView) dialog.findViewById(R.id.txt_block);
        TextView txt_UnBlock = (TextView) dialog.findViewById(R.id.txt_unblock);
        TextView txt_Delete = (TextView) dialog.findViewById(R.id.txt_delete);
        View v_Report = dialog.findViewById(R.id.txt_report_v);
        View v_Block = dialog.findViewById(R.id.txt_block_v);
        View v_UnBlock = dialog.findViewById(R.id.txt_unblock_v);
        View v_Delete = dialog.findViewById(R.id.txt_delete_v);

        txt_Delete.setVisibility(View.VISIBLE);
        v_Delete.setVisibility(View.VISIBLE);

        if (notifyModel.getmType().equals("private")) {
            if (usrID != null && notifyModel.getmUsersID() != null && !usrID.equals(notifyModel.getmUsersID())) {
                txt_Report.setVisibility(View.VISIBLE);
                v_Report.setVisibility(View.VISIBLE);

                String blockState = mMessagesForYouDAO.getBlock(notifyModel.getmMsgID());
                if (blockState.equals("true")) {
                    v_Block.setVisibility(View.GONE);
                    v_UnBlock.setVisibility(View.VISIBLE);

                    txt_Block.setVisibility(View.GONE);
                    txt_UnBlock.setVisibility(View.VISIBLE);
                } else if (blockState.equals("false")) {
                    v_Block.setVisibility(View.VISIBLE);
                    v_UnBlock.setVisibility(View.GONE);

                    txt_Block.setVisibility(View.VISIBLE);
                    txt_UnBlock.setVisibility(View.GONE);
                }
            }
        } else if (notifyModel.getmType().equals("business")) {
            txt_Report.setVisibility(View.VISIBLE);
            v_Report.setVisibility(View.VISIBLE);
        } else if (notifyModel.getmType().equals("public")) {
            if (usrID != null && notifyModel.getmUsersID() != null && !usrID.equals(notifyModel.getmUsersID())) {
                txt_Report.setVisibility(View.VISIBLE);
                v_Report.setVisibility(View.VISIBLE);

                String blockState = mMessagesForYouDAO.getBlock(notifyModel.getmMsgID());
                if (blockState.equals("true")) {
                    v_Block.setVisibility(View.GONE);
                    v_UnBlock.setVisibility(View.VISIBLE);

                    txt_Block.setVisibility(View.GONE);
                    txt_UnBlock.setVisibility(View.VISIBLE);
                } else if (blockState.equals("false")) {
                    v_Block.setVisibility(View.VISIBLE);
                    v_UnBlock.setVisibility(View.GONE);

                    txt_Block.setVisibility(View.VISIBLE);
                    txt_UnBlock.setVisibility(View.GONE);
                }
            }
        }

        txt_Report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();

                // Report and delete act on the message id, while block and unblock act on the
                // sender's user id.
                showDialog("REPORT", notifyModel.getmMsgID(), 0, null);
            }
        });

        txt_Block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();

                showDialog("BLOCK", notifyModel.getmUsersID(), 0, null);
            }
        });

        txt_UnBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();

                showDialog("UNBLOCK", notifyModel.getmUsersID(), 0, null);
            }
        });

        txt_Delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();

                // Passes the bound position and post id so that a confirmed delete can remove the
                // row and clear its notification.
                showDialog("DELETE", notifyModel.getmMsgID(), position, notifyModel.getmPostID());
            }
        });

        dialog.show();
    }

    /**
     * Shows a yes/no confirmation whose title, body and confirm text depend on the option. Yes
     * records the change in the DAO, shows a toast and starts HomeService with the matching
     * action; block and unblock share one action and differ only in the stored state. No just
     * closes the dialog.
     */
    private void showDialog(final String optionsMenu, final String messageID, final int position, final String postID) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.util_dialog);

        TextView txt_Head = (TextView) dialog.findViewById(R.id.home_dialog_head);
        TextView txt_Content = (TextView) dialog.findViewById(R.id.home_dialog_content);
        TextView txt_Yes = (TextView) dialog.findViewById(R.id.home_dialog_yes);
        TextView txt_No = (TextView) dialog.findViewById(R.id.home_dialog_no);

        switch (optionsMenu) {
            case "REPORT":
                txt_Head.setText(mContext.getResources().getString(R.string.txt_msg_report_title));
                txt_Content.setText(mContext.getResources().getString(R.string.txt_msg_report_message));
                txt_Yes.setText(mContext.getResources().getString(R.string.txt_msg_report));
                break;

            case "BLOCK":
                txt_Head.setText(mContext.getResources().getString(R.string.txt_msg_block_title));
                txt_Content.setText(mContext.getResources().getString(R.string.txt_msg_block_message));
                txt_Yes.setText(mContext.getResources().getString(R.string.txt_msg_block));
                break;

            case "UNBLOCK":
                txt_Head.setText(mContext.getResources().getString(R.string.txt_msg_unblock_title));
                txt_Content.setText(mContext.getResources().getString(R.string.txt_msg_unblock_message));
                txt_Yes.setText(mContext.getResources().getString(R.string.txt_msg_unblock));
                break;

            case "DELETE":
                txt_Head.setText(mContext.getResources().getString(R.string.txt_msg_delete_title));
                txt_Content.setText(mContext.getResources().getString(R.string.txt_msg_delete_message));
                txt_Yes.setText(mContext.getResources().getString(R.string.txt_msg_delete));
                break;
        }

        txt_Yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();

                switch (optionsMenu) {
                    case "REPORT":
                        mMessagesForYouDAO.updateReportStatus(messageID, "REPORT");

                        ToastHelper.show(mContext, mContext.getResources().getString(R.string.txt_msg_report_success));

                        Intent reportIntent = new Intent(mContext, HomeService.class);
                        reportIntent.setAction("android.intent.action.reporthomeintent");
                        mContext.startService(reportIntent);

                        break;

                    case "BLOCK":
                        mMessagesForYouDAO.updateBlockedStatus(messageID, "true", "BLOCK");

                        ToastHelper.show(mContext, mContext.getResources().getString(R.string.txt_msg_blocked_success));

                        Intent blockIntent = new Intent(mContext, HomeService.class);
                        blockIntent.setAction("android.intent.action.blockedhomeintent");
                        mContext.startService(blockIntent);

                        break;

                    case "UNBLOCK":
                        mMessagesForYouDAO.updateBlockedStatus(messageID, "false", "UNBLOCK");

                        ToastHelper.show(mContext, mContext.getResources().getString(R.string.txt_msg_unblocked_success));

                        Intent unBlockIntent = new Intent(mContext, HomeService.class);
                        unBlockIntent.setAction("android.intent.action.blockedhomeintent");
                        mContext.startService(unBlockIntent);

                        break;

                    // Delete first clears the notification for the post id, then starts the delete
                    // service action, removes the row at the captured position, and marks the
                    // message deleted in the DAO.
                    case "DELETE":
                        NotificationHelper.clearNotification(mContext, postID);
                        Intent deleteIntent = new Intent(mContext, HomeService.class);
                        deleteIntent.setAction("android.intent.action.deletehomeintent");
                        mContext.startService(deleteIntent);
                        removeItem(position);
                        mMessagesForYouDAO.updateDeleteStatus(messageID);

                        ToastHelper.show(mContext, mContext.getResources().getString(R.string.txt_msg_delete_success));
                        break;
                }

            }
        });

        txt_No.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Chooses the detail screen by type: public, business (interest) or private. The message is
     * serialised into a bundle under "HOMEVIEWACTIVITY", and that bundle is passed as an extra
     * under the same key. Any other type starts nothing.
     */
    private void openActivity(MessageForYou messageForYou) {
        Bundle _bundle = new Bundle();
        _bundle.putSerializable("HOMEVIEWACTIVITY", messageForYou);

        if (messageForYou.getmType().equals("public")) {
            Intent intent = new Intent(mContext, MessagePublicActivity.class);
            intent.setAction("android.intent.action.view");
            intent.putExtra("HOMEVIEWACTIVITY", _bundle);
            mContext.startActivity(intent);
        } else if (messageForYou.getmType().equals("business")) {
            Intent intent = new Intent(mContext, MessageInterestActivity.class);
            intent.setAction("android.intent.action.view");
            intent.putExtra("HOMEVIEWACTIVITY", _bundle);
            mContext.startActivity(intent);
        } else if (messageForYou.getmType().equals("private")) {
            Intent intent = new Intent(mContext, MessageForYouActivity.class);
            intent.setAction("android.intent.action.view");
            intent.putExtra("HOMEVIEWACTIVITY", _bundle);
            mContext.startActivity(intent);
        }
    }

    /**
     * Same hand-off as openActivity, but with the comments action and only for public and business
     * messages; private messages have no comments screen, matching showComment hiding that row.
     */
    private void openCommentsActivity(MessageForYou messageForYou) {
        Bundle _bundle = new Bundle();
        _bundle.putSerializable("HOMEVIEWACTIVITY", messageForYou);

        if (messageForYou.getmType().equals("public")) {
            Intent intent = new Intent(mContext, MessagePublicActivity.class);
            intent.setAction("android.intent.commentsbp.view");
            intent.putExtra("HOMEVIEWACTIVITY", _bundle);
            mContext.startActivity(intent);
        } else if (messageForYou.getmType().equals("business")) {
            Intent intent = new Intent(mContext, MessageInterestActivity.class);
            intent.setAction("android.intent.commentsbp.view");
            intent.putExtra("HOMEVIEWACTIVITY", _bundle);
            mContext.startActivity(intent);
        }
    }

    @Override
    public int getItemCount() {
        return mMessageList.size();
    }

    /**
     * notifyDataSetChanged after the removal rebinds every row, which replaces click listeners
     * that still held the old positions of the rows below.
     */
    private void removeItem(int position) {
        mMessageList.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    /**
     * Round image parameters for avatars: a circle with a 4-pixel border in the given colour. With
     * round-as-circle set, the circle sets the shape.
     */
    private RoundingParams getTypeColor(int color) {
        final float cornerRadius = 5;
        final float borderWidth = 4f;
        final RoundingParams roundingParams = RoundingParams.fromCornersRadius(cornerRadius);
        roundingParams.setBorder(color, borderWidth);
        roundingParams.setRoundAsCircle(true);
        return roundingParams;
    }

    /**
     * Opens the user-name settings screen without a transition animation, passing "@" under the
     * "NAME" extra.
     */
    private void checkUsername() {
        final Intent mIntent = new Intent(mContext, SettingsUserNameActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        mIntent.putExtra("NAME", "@");
        mContext.startActivity(mIntent);
    }

    /**
     * Holds the row's views, looked up once when the holder is created so that binding does not
     * search the layout again.
     */
    private class ItemHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView mImg_Avatar;
        private SimpleDraweeView mImg_Interest;
        private TextView mTxt_Name;
        private TextView mTxt_Address;
        private TextView mTxt_Type;

        private ImageView mImg_Map;
        private TextView mTxt_Post;
        private RelativeLayout mRl_BarCode;
        private TextView mTxt_Coupon;
        private ImageView mImg_Barcode;

        private ImageView mImg_Attachment;

        private LinearLayout mLinearLayout;

        private RelativeLayout mRl_Like;
        private ImageView mImg_Like;
        private TextView mTxt_Like;

        private ImageView mImg_Menu;

        private RelativeLayout mRl_Vote;
        private ImageView mImg_UpVote;
        private TextView mTxt_VoteCount;
        private ImageView mImg_DownVote;

        private RelativeLayout mRl_Comment;
        private TextView mTxt_CommentsCount;
        private TextView mTxt_Comments;


        public ItemHolder(View itemView) {
            super(itemView);
            mLinearLayout = (LinearLayout) itemView.findViewById(R.id.container);

            mImg_Avatar = (SimpleDraweeView) itemView.findViewById(R.id.img_sender);
            mImg_Interest = (SimpleDraweeView) itemView.findViewById(R.id.img_profile);

            mTxt_Name = (TextView) itemView.findViewById(R.id.txt_name);
            mTxt_Address = (TextView) itemView.findViewById(R.id.txt_address);
            mTxt_Type = (TextView) itemView.findViewById(R.id.txt_type);

            mImg_Map = (ImageView) itemView.findViewById(R.id.img_map);
            mTxt_Post = (TextView) itemView.findViewById(R.id.txt_content);

            mRl_BarCode = (RelativeLayout) itemView.findViewById(R.id.rl_barcode);
            mTxt_Coupon = (TextView) itemView.findViewById(R.id.txt_coupon);
            mImg_Barcode = (ImageView) itemView.findViewById(R.id.img_barcode);

            mImg_Attachment = (ImageView) itemView.findViewById(R.id.img_sharephoto);

            mRl_Like = (RelativeLayout) itemView.findViewById(R.id.rl_like);
            mImg_Like = (ImageView) itemView.findViewById(R.id.img_like);
            mTxt_Like = (TextView) itemView.findViewById(R.id.txt_like);

            mImg_Menu = (ImageView) itemView.findViewById(R.id.img_menu);

            mRl_Vote = (RelativeLayout) itemView.findViewById(R.id.rl_vote);
            mImg_UpVote = (ImageView) itemView.findViewById(R.id.img_up_vote);
            mTxt_VoteCount = (TextView) itemView.findViewById(R.id.txt_vote_count);
            mImg_DownVote = (ImageView) itemView.findViewById(R.id.img_down_vote);

            mRl_Comment = (RelativeLayout) itemView.findViewById(R.id.rl_comment);
            mTxt_CommentsCount = (TextView) itemView.findViewById(R.id.txt_comments_count);
            mTxt_Comments = (TextView) itemView.findViewById(R.id.txt_comments);
        }
    }

    /**
     * Footer holder. The indeterminate spinner is tinted once here with the main background colour
     * using multiply blending.
     */
    private class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);

            progressBar.getIndeterminateDrawable().setColorFilter(mContext.getResources().getColor(R.color.color_main_bg), android.graphics.PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Implemented by the owner to fetch the next page. The owner is expected to add rows with
     * loadMoreItem and then reset the flag with setMoreLoading(false).
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
