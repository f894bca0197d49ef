/*
 * Shows one public message post with its author, attachment, map, votes and paged comments, and
 * handles commenting, voting and moderation. onCreate checks the stored login ID, builds the views
 * and calls showIntent. showIntent takes the message from the intent, the local message DAO or a
 * server fetch, and updateContent then fills the screen and loads comment page one. Comment pages
 * are fetched in async tasks, stored in the comments DAO and read back from it for the adapter,
 * with paging state in shared preferences. Votes and moderation update the DAO and start
 * HomeService, and three receivers, live from onStart to onStop, refresh comments and votes.
 */
package com.evdevel.hifi.home.messageforyou;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.squareup.picasso.Picasso;
import com.evdevel.hifi.R;
import com.evdevel.hifi.home.messageforyou.adapter.AutoCompleteAdapter;
import com.evdevel.hifi.home.messageforyou.adapter.CommentAdapter;
import com.evdevel.hifi.home.ui.HomeActivity;
import com.evdevel.hifi.login.GetStartedActivity;
import com.evdevel.hifi.model.Comments;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.MessageForYou;
import com.evdevel.hifi.persistence.CommentsDAO;
import com.evdevel.hifi.persistence.MessagesForYouDAO;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.services.home.HomeService;
import com.evdevel.hifi.settings.SettingsUserNameActivity;
import com.evdevel.hifi.util.GoogleAnalyticsHelper;
import com.evdevel.hifi.util.HTTPClientHelper;
import com.evdevel.hifi.util.JSONHelper;
import com.evdevel.hifi.util.NetworkHelper;
import com.evdevel.hifi.util.NotificationHelper;
import com.evdevel.hifi.util.RecyclerViewEmptySupport;
import com.evdevel.hifi.util.ToastHelper;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity is its own click listener, and onClick routes by view ID. The post actions there
 * (menu, votes, map and send) wait until mMessageForYou holds a message ID, which showIntent or
 * notificationMessage supplies.
 */
public class MessagePublicActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView mImg_BgMap, mImgAvatar, mImgAttachment, mImgLocation, mImg_UpVote, mImg_DownVote, mImg_Comments;
    private ImageView mImg_LoadMore;
    private TextView mTxt_VoteCount, mTxt_Comments, mTxtHead, mTxtLocation, mTxtPost, mTxtSend, mTxt_CommentsCount;
    private MultiAutoCompleteTextView mMultiAutoCompleteTextView;
    private RelativeLayout mRl_Bottom, mRl_Settings, mRl_LoadMore, mTryAgain, mTryAgainComments;
    private View mView1, mView2;
    private NestedScrollView mNestedScrollView;
    private ProgressBar mCommentsProgressBar, mProgressBar;

    private CommentAdapter mAdapter;
    private AutoCompleteAdapter mAutoCompleteAdapter;

    private NetworkReceiver mNetworkReceiver;
    private VoteCountReceiver mVoteCountReceiver;
    private CommentsReceiver mCommentsReceiver;
    private MessageForYou mMessageForYou;
    private MessagesForYouDAO mMessagesForYouDAO;
    private CommentsDAO mCommentsDAO;

    /**
     * Holds the latest comment page as read back from the DAO. Each load clears it and then
     * replaces it with the list the DAO returns, rather than filling the same object.
     */
    private List<Comments> mCommentsList = new ArrayList<>();
    /**
     * Names offered in the @ suggestions. The AutoCompleteAdapter is built on the first list
     * object, and later lists are passed to it through addAllItem or addLoadMoreAll.
     */
    private List<Comments> mAutoCompleteList = new ArrayList<>();
    /**
     * Post ID of the shown message, set by showIntent. The retry controls and the vote count
     * receiver skip their work while it is null, and load more sends it as the post_id parameter.
     */
    private String postID;
    private String mUsername;

    /**
     * Reports this screen to the analytics helper under the name PUBLIC_ACTIVITY, once per
     * onCreate that finds a login ID.
     */
    private void analytics() {
        GoogleAnalyticsHelper.googleAnalyticsHelper(this, "PUBLIC_ACTIVITY");
    }

    /**
     * Wraps the base context with the Calligraphy wrapper so that library's font handling applies
     * to this activity's views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * When the screen was opened by the notification action, back starts HomeActivity without
     * animation and finishes this activity, so back leads to the home screen. Other entries use
     * the normal back handling. The delete confirmation also leaves through this method.
     */
    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        if (intent != null && intent.getAction().equals("android.intent.action.notification.view")) {
            Intent holoIntent = new Intent(MessagePublicActivity.this, HomeActivity.class);
            holoIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(holoIntent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_retry:
                // The retry control hides itself before showIntent runs again; a failed server
                // fetch in notificationMessage shows it again.
                mTryAgain.setVisibility(View.GONE);
                if (postID != null) {
                    showIntent();
                }
                break;
            case R.id.img_back:
                onBackPressed();
                break;
            case R.id.img_menu:
                if (mMessageForYou.getmMsgID() != null) {
                    showOptionsDialog(mMessageForYou);
                }
                break;
            case R.id.img_up_vote:
                if (mMessageForYou.getmMsgID() != null) {
                    updateUpVote(mMessageForYou);
                }
                break;
            case R.id.img_down_vote:
                if (mMessageForYou.getmMsgID() != null) {
                    updateDownVote(mMessageForYou);
                }
                break;
            case R.id.img_address:
                if (mMessageForYou.getmMsgID() != null) {
                    openMap(mMessageForYou);
                }
                break;
            case R.id.txt_send:
                if (mMessageForYou.getmMsgID() != null) {
                    send(mMessageForYou.getmPostID());
                }
                break;
            case R.id.img_loadmore:
                onClickLoadMore();
                break;
            case R.id.rl_retry_comments:
                // Hides the comments retry control and reloads page one for the current post;
                // commentsFirstPage shows the control again if this attempt fails as well.
                mTryAgainComments.setVisibility(View.GONE);
                if (postID != null) {
                    new CommentsAsyncTask(postID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Receivers are registered here and dropped in onStop, so updates only reach the screen while
     * it is visible. The null checks in registerReceiver and unRegisterReceiver keep each receiver
     * registered at most once.
     */
    @Override
    public void onStart() {
        super.onStart();
        registerReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unRegisterReceiver();
    }

    /**
     * The screen is only built when a DIGITSID is stored; without one, the user is sent to the
     * start screen with a toast. showIntent is called last because it relies on the DAOs, the
     * adapter and the views set up before it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String digitID = SharedPreferenceHelper.getStringText(this, "DIGITSID");
        if (digitID != null) {
            setContentView(R.layout.b_home_item_messagepublic_activity);

            mMessagesForYouDAO = new MessagesForYouDAO(this);
            mCommentsDAO = new CommentsDAO(this);
            mUsername = SharedPreferenceHelper.getStringText(this, "USERNAME");
            analytics();

            // The colored status bar needs the system bar background flag, which exists from
            // Lollipop on; older versions keep their default bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.color_public));
            }
            mNestedScrollView = (NestedScrollView) findViewById(R.id.ll_top);
            ImageView mImgBack = (ImageView) findViewById(R.id.img_back);
            mTxtHead = (TextView) findViewById(R.id.txt_head);
            mImgAvatar = (ImageView) findViewById(R.id.img_profile);
            mImgAttachment = (ImageView) findViewById(R.id.img_sharephoto);
            mTxtPost = (TextView) findViewById(R.id.txt_content);
            mImg_BgMap = (ImageView) findViewById(R.id.img_map);
            mTxtLocation = (TextView) findViewById(R.id.txt_address);
            mImgLocation = (ImageView) findViewById(R.id.img_address);
            mImg_UpVote = (ImageView) findViewById(R.id.img_up_vote);
            mTxt_VoteCount = (TextView) findViewById(R.id.txt_vote_count);
            mImg_DownVote = (ImageView) findViewById(R.id.img_down_vote);
            mRl_Settings = (RelativeLayout) findViewById(R.id.rl_settings);
            mView1 = findViewById(R.id.view1);
            mView2 = findViewById(R.id.view2);
            ImageView mImgSettings = (ImageView) findViewById(R.id.img_menu);
            RelativeLayout mRl_Comment = (RelativeLayout) findViewById(R.id.rl_comment);
            mTxt_Comments = (TextView) findViewById(R.id.txt_comments);
            mImg_Comments = (ImageView) findViewById(R.id.img_comment);
            mTxt_CommentsCount = (TextView) findViewById(R.id.comments_count);
            mRl_Bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
            mRl_LoadMore = (RelativeLayout) findViewById(R.id.rl_loadmore);
            mImg_LoadMore = (ImageView) findViewById(R.id.img_loadmore);
            mMultiAutoCompleteTextView = (MultiAutoCompleteTextView) findViewById(R.id.multiAutoCompleteTextView);
            RecyclerViewEmptySupport mRecyclerView = (RecyclerViewEmptySupport) findViewById(R.id.recyclerView);
            mTxtSend = (TextView) findViewById(R.id.txt_send);
            mTryAgain = (RelativeLayout) findViewById(R.id.rl_retry);
            mTryAgainComments = (RelativeLayout) findViewById(R.id.rl_retry_comments);
            mCommentsProgressBar = (ProgressBar) findViewById(R.id.comments_progressBar);
            mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

            LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            // The comment adapter is handed the input box and the type string "public"; its
            // message ID is set later by updateContent.
            mAdapter = new CommentAdapter(this, mMultiAutoCompleteTextView, "public");

            // Both spinners are tinted by multiplying their drawable with the main background
            // color.
            mCommentsProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_main_bg),
                    PorterDuff.Mode.MULTIPLY);
            mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_main_bg),
                    PorterDuff.Mode.MULTIPLY);

            mTxtSend.setTextColor(getResources().getColor(R.color.color_heading));
            // With threshold 1 and the tokenizer below, suggestions start after one character that
            // follows an @, for example after typing "@a".
            mMultiAutoCompleteTextView.setThreshold(1);
            mMultiAutoCompleteTextView.setTokenizer(new CommentsUserTagTokenizer());

            mRecyclerView.setLayoutManager(mLinearLayoutManager);
            mRecyclerView.setAdapter(mAdapter);

            mAutoCompleteAdapter = new AutoCompleteAdapter(this, mAutoCompleteList);
            mMultiAutoCompleteTextView.setAdapter(mAutoCompleteAdapter);

            mTryAgainComments.setOnClickListener(this);
            mTryAgain.setOnClickListener(this);
            mImgBack.setOnClickListener(this);
            mImgSettings.setOnClickListener(this);
            mImg_UpVote.setOnClickListener(this);
            mImg_DownVote.setOnClickListener(this);
            mRl_Comment.setOnClickListener(this);
            mTxtSend.setOnClickListener(this);
            mImg_LoadMore.setOnClickListener(this);
            mImgLocation.setOnClickListener(this);

            mMultiAutoCompleteTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The send label turns to the public color as soon as the box holds any
                    // character, and back to the heading color when it is emptied, matching the
                    // starting color set above.
                    if (s.length() > 0) {
                        mTxtSend.setTextColor(getResources().getColor(R.color.color_public));
                    } else {
                        mTxtSend.setTextColor(getResources().getColor(R.color.color_heading));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            showIntent();
        } else {
            backToGetStarted();
        }
    }

    /**
     * This method does not finish the activity itself; the NEW_TASK and CLEAR_TASK flags clear the
     * current task when GetStartedActivity starts.
     */
    private void backToGetStarted() {
        ToastHelper.show(this, getResources().getString(R.string.txt_continue));
        Intent logoutIntent = new Intent(this, GetStartedActivity.class);
        logoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(logoutIntent);
    }

    /**
     * Asks for the soft keyboard to be shown when this window gets focus. It is used only for the
     * comments action in showIntent.
     */
    private void openKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * The connectivity receiver is registered with the system, because connectivity changes come
     * from the platform. The comments and vote receivers use LocalBroadcastManager, so only
     * broadcasts sent inside this app reach them. Each receiver is created only when its field is
     * null.
     */
    private void registerReceiver() {
        if (mNetworkReceiver == null) {
            IntentFilter activityIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            activityIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mNetworkReceiver = new NetworkReceiver();
            registerReceiver(mNetworkReceiver, activityIntentFilter);
        }
        if (mCommentsReceiver == null) {
            IntentFilter activityIntentFilter = new IntentFilter("android.intent.action.commentsnotificationintent");
            activityIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mCommentsReceiver = new CommentsReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(mCommentsReceiver, activityIntentFilter);
        }
        if (mVoteCountReceiver == null) {
            IntentFilter homeIntentFilter = new IntentFilter("android.intent.action.homeintent");
            homeIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mVoteCountReceiver = new VoteCountReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(mVoteCountReceiver, homeIntentFilter);
        }
    }

    /**
     * Mirrors registerReceiver, using the matching manager for each receiver, and nulls the fields
     * so the next onStart registers fresh instances.
     */
    private void unRegisterReceiver() {
        if (mNetworkReceiver != null) {
            unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
        if (mCommentsReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommentsReceiver);
            mCommentsReceiver = null;
        }
        if (mVoteCountReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mVoteCountReceiver);
            mVoteCountReceiver = null;
        }
    }

    /**
     * Picks the message source by intent action. The view and comments actions carry a serialized
     * MessageForYou in the bundle extra "HOMEVIEWACTIVITY", and the comments action also opens the
     * keyboard. The notification action carries only POSTID, so the message is looked up in the
     * local DAO. Any other action loads nothing.
     */
    private void showIntent() {
        Intent intent = getIntent();
        if (intent != null && intent.getAction().equals("android.intent.action.view")) {
            mMessageForYou = (MessageForYou) getIntent().getBundleExtra("HOMEVIEWACTIVITY").getSerializable("HOMEVIEWACTIVITY");
            postID = mMessageForYou.getmPostID();
            updateContent(mMessageForYou);
        } else if (intent != null && intent.getAction().equals("android.intent.commentsbp.view")) {
            mMessageForYou = (MessageForYou) getIntent().getBundleExtra("HOMEVIEWACTIVITY").getSerializable("HOMEVIEWACTIVITY");
            postID = mMessageForYou.getmPostID();
            updateContent(mMessageForYou);
            openKeyboard();
        } else if (intent != null && intent.getAction().equals("android.intent.action.notification.view")) {
            postID = intent.getStringExtra("POSTID");
            mMessageForYou = mMessagesForYouDAO.getMessage(postID);
            // A stored copy without a post ID is treated as absent, so
            // NotificationMessageAsyncTask fetches the post and notificationMessage fills the
            // screen once it arrives.
            if (mMessageForYou.getmPostID() != null) {
                updateContent(mMessageForYou);
            } else {
                new NotificationMessageAsyncTask().execute(postID);
            }
        }
    }

    /**
     * Turns on the avatar, settings, divider, bottom bar and location views, fills texts and
     * images, then reads the vote state and starts comment page one. The adapter receives the
     * message ID, and any notification for this post is cleared since the post is now on screen.
     */
    private void updateContent(MessageForYou messageForYou) {
        mImgAvatar.setVisibility(View.VISIBLE);
        mRl_Settings.setVisibility(View.VISIBLE);
        mView1.setVisibility(View.VISIBLE);
        mView2.setVisibility(View.VISIBLE);
        mRl_Bottom.setVisibility(View.VISIBLE);
        mImgLocation.setVisibility(View.VISIBLE);

        mTxtHead.setText(messageForYou.getmName());
        showAvatar(messageForYou.getmAvatar());
        showAttachment(messageForYou.getmAttachment());
        mTxtPost.setText(messageForYou.getmPost());
        showMap(messageForYou.getmLat(), messageForYou.getmLng());
        mTxtLocation.setText(messageForYou.getmLocation());
        showPublic(messageForYou);
        showComments(messageForYou);

        mAdapter.setMsgID(messageForYou.getmMsgID());
        NotificationHelper.clearNotification(this, messageForYou.getmPostID());
    }

    /**
     * Runs the same steps as updateContent, for a message just fetched from the server by
     * notificationMessage.
     */
    private void updateServerContent(MessageForYou messageForYou) {
        mImgAvatar.setVisibility(View.VISIBLE);
        mRl_Settings.setVisibility(View.VISIBLE);
        mView1.setVisibility(View.VISIBLE);
        mView2.setVisibility(View.VISIBLE);
        mRl_Bottom.setVisibility(View.VISIBLE);
        mImgLocation.setVisibility(View.VISIBLE);

        mTxtHead.setText(messageForYou.getmName());
        showAvatar(messageForYou.getmAvatar());
        showAttachment(messageForYou.getmAttachment());
        mTxtPost.setText(messageForYou.getmPost());
        showMap(messageForYou.getmLat(), messageForYou.getmLng());
        mTxtLocation.setText(messageForYou.getmLocation());
        showPublic(messageForYou);
        showComments(messageForYou);

        mAdapter.setMsgID(messageForYou.getmMsgID());
        NotificationHelper.clearNotification(this, messageForYou.getmPostID());
    }

    /**
     * The avatar URI is evicted from Fresco's memory cache first, so the view loads the image anew
     * instead of reusing the bitmap held in memory. An empty avatar string leaves the view
     * unchanged.
     */
    private void showAvatar(String avatar) {
        if (!avatar.isEmpty()) {
            Uri imageUri = Uri.parse(avatar);
            Fresco.getImagePipeline().evictFromMemoryCache(imageUri);
            mImgAvatar.setImageURI(imageUri);
        }
    }

    /**
     * Picasso loads the attachment with grey as both the placeholder and the error image. A null
     * or empty attachment hides the view so no empty frame is left.
     */
    private void showAttachment(String attachment) {
        if (attachment != null && !attachment.isEmpty()) {
            mImgAttachment.setVisibility(View.VISIBLE);
            Picasso.with(this)
                    .load(attachment)
                    .placeholder(R.color.color_grey)
                    .error(R.color.color_grey)
                    .into(mImgAttachment);
        } else {
            mImgAttachment.setVisibility(View.GONE);
        }
    }

    /**
     * Loads a static map image centred on the coordinates, at zoom 17 and 1000 by 1000 pixels, as
     * the header background. When either coordinate is null or empty, the view keeps its current
     * image.
     */
    private void showMap(String lat, String lng) {
        if (lat != null && lng != null) {
            if (!lat.isEmpty() && !lng.isEmpty()) {
                Picasso.with(this)
                        .load("https://maps.googleapis.com/maps/api/staticmap?center=" + lat + "," + lng
                                + "&zoom=17&size=1000x1000")
                        .placeholder(R.color.color_grey)
                        .error(R.color.color_grey)
                        .into(mImg_BgMap);
            }
        }
    }

    /**
     * Vote state comes from the DAO, not from the message passed in. "0" means no vote, "1" an up
     * vote and "-1" a down vote, and each has its own icon pair and count color. A null state
     * leaves the vote views untouched, and an unknown state still sets the count text.
     */
    private void showPublic(MessageForYou messageForYou) {
        MessageForYou stateMessageForYou = mMessagesForYouDAO.getVote(messageForYou.getmMsgID());
        if (stateMessageForYou.getmState() != null) {
            if (stateMessageForYou.getmState().equals("0")) {
                mImg_UpVote.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_upvote));
                mImg_DownVote.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_downvote));
                mTxt_VoteCount.setTextColor(getResources().getColor(R.color.color_novote));
            } else if (stateMessageForYou.getmState().equals("-1")) {
                mImg_UpVote.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_upvote));
                mImg_DownVote.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_downvote_color));
                mTxt_VoteCount.setTextColor(getResources().getColor(R.color.color_downvote));
            } else if (stateMessageForYou.getmState().equals("1")) {
                mImg_UpVote.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_upvote_color));
                mImg_DownVote.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_downvote));
                mTxt_VoteCount.setTextColor(getResources().getColor(R.color.color_upvote));
            }
            mTxt_VoteCount.setText(stateMessageForYou.getmCount());
        }
    }

    /**
     * Clears TOTAL_PAGE and NEXT_PAGE before page one is requested, so paging values left over
     * from another post are not reused for this post's load more control.
     */
    private void showComments(MessageForYou messageForYou) {
        SharedPreferenceHelper.setStringText(MessagePublicActivity.this, "TOTAL_PAGE", null);
        SharedPreferenceHelper.setStringText(MessagePublicActivity.this, "NEXT_PAGE", null);
        new CommentsAsyncTask(messageForYou.getmPostID()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hides the load more button at once so it cannot be tapped again while the request runs.
     * commentsLoadMore shows it again when pages remain or the request failed.
     */
    private void onClickLoadMore() {
        mImg_LoadMore.setVisibility(View.GONE);
        new CommentsLoadMoreAsyncTask(postID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Tokenizer that lets the suggestion box complete user names typed after an @.
     */
    private class CommentsUserTagTokenizer implements MultiAutoCompleteTextView.Tokenizer {
        public int findTokenStart(CharSequence text, int cursor) {
            // A token starts right after an '@'; otherwise nothing is completed
            for (int i = cursor; i > 0; i--) {
                if (text.charAt(i - 1) == '@') {
                    return i;
                }
                // The walk also stops at a position carrying a span of this activity's type, and
                // then the cursor is returned as the token start.
                if (text instanceof Spanned && ((Spanned) text).getSpans(i,
                        i, MessagePublicActivity.class).length > 0) {
                    break;
                }
            }
            return cursor;
        }

        /**
         * The token ends at the cursor, so text after the cursor is kept when a name is chosen.
         */
        public int findTokenEnd(CharSequence text, int cursor) {
            return cursor;
        }

        /**
         * Returns the chosen name with one space appended so typing can go on after it; for "jo"
         * the result is "jo ". A Spanned name has its spans copied onto the longer string so they
         * survive the added space.
         */
        public CharSequence terminateToken(CharSequence text) {
            int i = text.length();
            while (i > 0 && text.charAt(i - 1) == ' ') {
                i--;
            }
            if (i > 0 && text.charAt(i - 1) == ' ') {
                return text;
            } else {
                if (text instanceof Spanned) {
                    SpannableString sp = new SpannableString(text + " ");
                    TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                            Object.class, sp, 0);
                    return sp;
                } else {
                    return text + " ";
                }
            }
        }
    }

    /**
     * Opens directions to the message coordinates in the maps app package set below. When no
     * activity resolves for that package, a toast says the app is not installed.
     */
    private void openMap(MessageForYou messageForYou) {
        Intent mapIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?daddr=" + messageForYou.getmLat() + "," + messageForYou.getmLng()));
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        } else {
            ToastHelper.show(this, getResources().getString(R.string.txt_home_app_notinstalled));
        }
    }

    /**
     * Waits 100 ms on a worker thread so the new layout can settle, then scrolls on the calling
     * thread through the Handler made there. Callers must therefore run on a thread with a looper,
     * as the main thread has.
     */
    private void smoothScroll() {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This moves the scroll to its bottom-most state (last child)
                        View lastChild = mNestedScrollView.getChildAt(mNestedScrollView.getChildCount() - 1);
                        int bottom = lastChild.getBottom() + mNestedScrollView.getPaddingBottom();
                        int sy = mNestedScrollView.getScrollY();
                        int sh = mNestedScrollView.getHeight();
                        // The delta is the gap between the last child's bottom plus padding and
                        // the bottom of the visible area. With bottom 2400, scrollY 600 and height
                        // 1200, the delta is 600; a negative delta scrolls up.
                        int delta = bottom - (sy + sh);

                        mNestedScrollView.smoothScrollBy(0, delta);
                    }
                });
            }
        }).start();
    }

    /**
     * Re-reads USERNAME at send time rather than using mUsername, so a name set in the username
     * screen counts without restarting this activity. A null or empty name opens that screen.
     * Otherwise, non-empty text becomes a comment that is added to the adapter, saved in the
     * comments DAO, cleared from the box and scrolled into view. Empty text does nothing.
     */
    private void send(String postID) {
        String username = SharedPreferenceHelper.getStringText(this, "USERNAME");
        if (username == null) {
            //Open UserName
            showUsername();
        } else if (username.length() == 0) {
            //Open UserName
            showUsername();
        } else if (mMultiAutoCompleteTextView.getText().toString().length() > 0) {
            Comments comments = Comments.createComments(this, mMultiAutoCompleteTextView.getText().toString(), postID);
            mAdapter.loadMoreItem(comments);
            mCommentsDAO.createComment(comments);

            mMultiAutoCompleteTextView.setText("");
            smoothScroll();
        }
    }

    /**
     * Opens the username settings screen without animation, with "@" in the NAME extra.
     */
    private void showUsername() {
        Intent userIntent = new Intent(this, SettingsUserNameActivity.class);
        userIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        userIntent.putExtra("NAME", "@");
        startActivity(userIntent);
    }

    /**
     * Delete is always shown. Report appears only when the signed-in USERID is known and differs
     * from the poster's ID, and in that case a block flag of "true" shows unblock while "false"
     * shows block. Report and delete pass the message ID on; block and unblock pass the poster's
     * user ID.
     */
    private void showOptionsDialog(final MessageForYou messageForYou) {
        final Dialog dialog = new Dialog(MessagePublicActivity.this);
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
        String usrID = SharedPreferenceHelper.getStringText(this, "USERID");
        if (usrID != null && messageForYou.getmUsersID() != null) {
            if (!usrID.equals(messageForYou.getmUsersID())) {
                //Blocked
                String block = mMessagesForYouDAO.getBlock(messageForYou.getmMsgID());
                txt_Report.setVisibility(View.VISIBLE);
                v_Report.setVisibility(View.VISIBLE);
                if (block.equals("true")) {
                    //Unblock True
                    v_Block.setVisibility(View.GONE);
                    v_UnBlock.setVisibility(View.VISIBLE);
                    txt_Block.setVisibility(View.GONE);
                    txt_UnBlock.setVisibility(View.VISIBLE);
                } else if (block.equals("false")) {
                    //Block True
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
                showDialog("REPORT", messageForYou.getmMsgID());
            }
        });
        txt_Block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                showDialog("BLOCK", messageForYou.getmUsersID());
            }
        });
        txt_UnBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                showDialog("UNBLOCK", messageForYou.getmUsersID());
            }
        });
        txt_Delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                showDialog("DELETE", messageForYou.getmMsgID());
            }
        });

        dialog.show();
    }

    /**
     * Confirmation dialog keyed by type. The same string picks the texts before the dialog is
     * shown and the action once yes is tapped, so the two switches must keep matching cases. An
     * unknown type shows the layout's default texts, and yes then only closes the dialog.
     */
    private void showDialog(final String type, final String msgID) {
        final Dialog dialog = new Dialog(MessagePublicActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.util_dialog);
        TextView txt_Head = (TextView) dialog.findViewById(R.id.home_dialog_head);
        TextView txt_Content = (TextView) dialog.findViewById(R.id.home_dialog_content);
        TextView txt_Yes = (TextView) dialog.findViewById(R.id.home_dialog_yes);
        TextView txt_No = (TextView) dialog.findViewById(R.id.home_dialog_no);

        switch (type) {
            case "REPORT":
                txt_Head.setText(getResources().getString(R.string.txt_msg_report_title));
                txt_Content.setText(getResources().getString(R.string.txt_msg_report_message));
                txt_Yes.setText(getResources().getString(R.string.txt_msg_report));
                break;
            case "BLOCK":
                txt_Head.setText(getResources().getString(R.string.txt_msg_block_title));
                txt_Content.setText(getResources().getString(R.string.txt_msg_block_message));
                txt_Yes.setText(getResources().getString(R.string.txt_msg_block));
                break;
            case "UNBLOCK":
                txt_Head.setText(getResources().getString(R.string.txt_msg_unblock_title));
                txt_Content.setText(getResources().getString(R.string.txt_msg_unblock_message));
                txt_Yes.setText(getResources().getString(R.string.txt_msg_unblock));
                break;
            case "DELETE":
                txt_Head.setText(getResources().getString(R.string.txt_msg_delete_title));
                txt_Content.setText(getResources().getString(R.string.txt_msg_delete_message));
                txt_Yes.setText(getResources().getString(R.string.txt_msg_delete));
                break;
            default:
                break;
        }
        // Report, block and unblock update the DAO, show a toast and start HomeService with their
        // action; block and unblock start the same blocked action.
        txt_Yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                switch (type) {
                    case "REPORT":
                        mMessagesForYouDAO.updateReportStatus(msgID, "REPORT");
                        ToastHelper.show(MessagePublicActivity.this, getResources().getString(R.string.txt_msg_report_success));
                        startService(new Intent(MessagePublicActivity.this, HomeService.class)
                                .setAction("android.intent.action.reporthomeintent"));
                        break;
                    case "BLOCK":
                        mMessagesForYouDAO.updateBlockedStatus(msgID, "true", "BLOCK");
                        ToastHelper.show(MessagePublicActivity.this, getResources().getString(R.string.txt_msg_blocked_success));
                        startService(new Intent(MessagePublicActivity.this, HomeService.class)
                                .setAction("android.intent.action.blockedhomeintent"));
                        break;
                    case "UNBLOCK":
                        mMessagesForYouDAO.updateBlockedStatus(msgID, "false", "UNBLOCK");
                        ToastHelper.show(MessagePublicActivity.this, getResources().getString(R.string.txt_msg_unblocked_success));
                        startService(new Intent(MessagePublicActivity.this, HomeService.class)
                                .setAction("android.intent.action.blockedhomeintent"));
                        break;
                    case "DELETE":
                        startService(new Intent(MessagePublicActivity.this, HomeService.class)
                                .setAction("android.intent.action.deletehomeintent"));
                        // Delete marks the held message by mMessageForYou's own ID and then leaves
                        // through onBackPressed, so a screen opened from a notification returns to
                        // HomeActivity.
                        mMessagesForYouDAO.updateDeleteStatus(mMessageForYou.getmMsgID());
                        ToastHelper.show(MessagePublicActivity.this, getResources().getString(R.string.txt_msg_delete_success));
                        onBackPressed();
                        break;
                    default:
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
     * Toggles the up vote from the DAO state and adjusts the stored count. "0" becomes "1" with
     * count +1, "1" becomes "0" with count -1, and "-1" becomes "1" with count +2 because the down
     * vote is taken back too. For count "3" and state "-1", the result is 5. The count turns grey
     * at exactly 0 and otherwise takes the up vote color.
     */
    private void updateUpVote(MessageForYou messageForYou) {
        MessageForYou stateMessageForYou = mMessagesForYouDAO.getVote(messageForYou.getmMsgID());
        if (stateMessageForYou.getmState().equals("0")) {
            //Grey -> Blue
            mImg_UpVote.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_upvote_color));
            long count = Long.valueOf(stateMessageForYou.getmCount()) + 1;
            if (count == 0) {
                mTxt_VoteCount.setTextColor(getResources().getColor(R.color.color_black_grey));
            } else {
                mTxt_VoteCount.setTextColor(getResources().getColor(R.color.color_upvote));
            }
            mTxt_VoteCount.setText(String.valueOf(count));
            mMessagesForYouDAO.updateVoteStatus(messageForYou.getmMsgID(), "1", String.valueOf(count), "1");
        } else if (stateMessageForYou.getmState().equals("1")) {
            //Blue -> Grey
            mImg_UpVote.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_upvote));
            long count = Long.valueOf(stateMessageForYou.getmCount()) - 1;
            if (count == 0) {
                mTxt_VoteCount.setTextColor(getResources().getColor(R.color.color_black_grey));
            } else {
                mTxt_VoteCount.setTextColor(getResources().getColor(R.color.color_upvote));
            }
            mTxt_VoteCount.setText(String.valueOf(count));
            mMessagesForYouDAO.updateVoteStatus(messageForYou.getmMsgID(), "0", String.valueOf(count), "1");
        } else if (stateMessageForYou.getmState().equals("-1")) {
            //Red -> Blue
            mImg_UpVote.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_upvote_color));
            mImg_DownVote.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_downvote));
            long count = Long.valueOf(stateMessageForYou.getmCount()) + 2;
            if (count == 0) {
                mTxt_VoteCount.setTextColor(getResources().getColor(R.color.color_black_grey));
            } else {
                mTxt_VoteCount.setTextColor(getResources().getColor(R.color.color_upvote));
            }
            mTxt_VoteCount.setText(String.valueOf(count));
            mMessagesForYouDAO.updateVoteStatus(messageForYou.getmMsgID(), "1", String.valueOf(count), "1");
        }
        // HomeService is started with the up vote action after the DAO write, so it runs even when
        // the state matched none of the branches.
        Intent mIntent = new Intent(MessagePublicActivity.this, HomeService.class);
        mIntent.setAction("android.intent.action.upvotehomeintent");
        startService(mIntent);
    }

    /**
     * Mirror of updateUpVote for the down vote. "0" becomes "-1" with count -1, "-1" becomes "0"
     * with count +1, and "1" becomes "-1" with count -2. For count "2" and state "1", the result
     * is 0, shown in grey; any other result takes the down vote color. HomeService then starts
     * with the down vote action.
     */
    private void updateDownVote(MessageForYou messageForYou) {
        MessageForYou stateMessageForYou = mMessagesForYouDAO.getVote(messageForYou.getmMsgID());
        if (stateMessageForYou.getmState().equals("0")) {
            //Grey -> Red
            mImg_DownVote.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_downvote_color));
            long count = Long.valueOf(stateMessageForYou.getmCount()) - 1;
            if (count == 0) {
                mTxt_VoteCount.setTextColor(getResources().getColor(R.color.color_black_grey));
            } else {
                mTxt_VoteCount.setTextColor(getResources().getColor(R.color.color_downvote));
            }
            mTxt_VoteCount.setText(String.valueOf(count));
            mMessagesForYouDAO.updateVoteStatus(messageForYou.getmMsgID(), "-1", String.valueOf(count), "-1");
        } else if (stateMessageForYou.getmState().equals("-1")) {
            //Red -> Grey
            mImg_DownVote.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_downvote));
            long count = Long.valueOf(stateMessageForYou.getmCount()) + 1;
            if (count == 0) {
                mTxt_VoteCount.setTextColor(getResources().getColor(R.color.color_black_grey));
            } else {
                mTxt_VoteCount.setTextColor(getResources().getColor(R.color.color_downvote));
            }
            mTxt_VoteCount.setText(String.valueOf(count));
            mMessagesForYouDAO.updateVoteStatus(messageForYou.getmMsgID(), "0", String.valueOf(count), "-1");
        } else if (stateMessageForYou.getmState().equals("1")) {
            //Blue -> Red
            mImg_DownVote.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_downvote_color));
            mImg_UpVote.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_upvote));
            long count = Long.valueOf(stateMessageForYou.getmCount()) - 2;
            if (count == 0) {
                mTxt_VoteCount.setTextColor(getResources().getColor(R.color.color_black_grey));
            } else {
                mTxt_VoteCount.setTextColor(getResources().getColor(R.color.color_downvote));
            }
            mTxt_VoteCount.setText(String.valueOf(count));
            mMessagesForYouDAO.updateVoteStatus(messageForYou.getmMsgID(), "-1", String.valueOf(count), "-1");
        }
        Intent mIntent = new Intent(MessagePublicActivity.this, HomeService.class);
        mIntent.setAction("android.intent.action.downvotehomeintent");
        startService(mIntent);
    }

    /**
     * A successful response is cached and shown. A null parse result shows nothing, keeps the
     * retry hidden and leaves the message held as it was. A failure shows retry and an error toast.
     */
    private void notificationMessage(String result) {
        boolean status = JSONHelper.convertJSONToBoolean(result);
        if (status) {
            mTryAgain.setVisibility(View.GONE);
            MessageForYou messageForYou = MessageForYou.jsonToNotificationList(result);
            if (messageForYou != null) {
                mMessageForYou = messageForYou;
                // The message is stored through the DAO whose getMessage call showIntent uses when
                // the screen is opened by the notification action.
                mMessagesForYouDAO.updateMessage(mMessageForYou);
                updateServerContent(mMessageForYou);
            }
        } else {
            mTryAgain.setVisibility(View.VISIBLE);
            ToastHelper.show(MessagePublicActivity.this, getResources().getString(R.string.txt_error));
        }
    }

    /**
     * Fetches one post by ID for a notification open, showing the page spinner meanwhile. It runs
     * with execute, on the serial executor, unlike the comment tasks, which use the thread pool.
     */
    private class NotificationMessageAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                // A null post ID skips the request, and null is passed on to notificationMessage.
                if (params[0] != null) {
                    List<NameValuePair> nvps = new ArrayList<>();
                    nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText
                            (getApplicationContext(), "DIGITSID")));
                    nvps.add(new BasicNameValuePair("post_id", params[0]));

                    result = HTTPClientHelper.getNamePairResponse(Constants.HOME_NOTIFICATION_LINK, nvps);
                }
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            notificationMessage(result);
        }
    }

    /**
     * Handles page one. The parsed comments and the suggestion names are read back from the DAO
     * and fed to both adapters, and the saved comment count is the size of page one. TOTAL_PAGE,
     * read after parsing, decides the load more control: "3" shows it and "1" hides it. Whatever
     * the status, the adapter gets the count view and the suggestion adapter, and the comment
     * label is refreshed. When the screen was opened by the comments action, it also scrolls to
     * the bottom.
     */
    private void commentsFirstPage(String result, String postID) {
        boolean status = JSONHelper.convertJSONToBoolean(result);
        if (status) {
            mTryAgainComments.setVisibility(View.GONE);
            mCommentsList.clear();
            mCommentsList = Comments.jsonToList(this, result, "1");
            if (mCommentsList.size() > 0) {
                // The main table is cleared only when the page has comments, so the stored
                // comments are kept when the server returns none.
                mCommentsDAO.clearMainTable();
                mCommentsDAO.createComments(mCommentsList);
            }
            mCommentsList.clear();
            mAutoCompleteList.clear();
            //Get List
            mCommentsList = mCommentsDAO.getMainList(postID, "1");
            //AutoCompleteList
            mAutoCompleteList = mCommentsDAO.getAutoCompleteList(mUsername);
            if (mCommentsList.size() > 0) {
                int totalPage = Integer.valueOf(SharedPreferenceHelper.getStringText(this, "TOTAL_PAGE"));
                if (totalPage > 1) {
                    mRl_LoadMore.setVisibility(View.VISIBLE);
                    mImg_LoadMore.setVisibility(View.VISIBLE);
                } else {
                    mRl_LoadMore.setVisibility(View.GONE);
                    mImg_LoadMore.setVisibility(View.GONE);
                }
                //Update Count
                if (mMessageForYou.getmMsgID() != null) {
                    mMessagesForYouDAO.updateCommentCount(String.valueOf(mCommentsList.size()), mMessageForYou.getmMsgID());
                }
                mAutoCompleteAdapter.addAllItem(mAutoCompleteList);
                mAdapter.addAllItem(mCommentsList);
            }
        } else {
            mTryAgainComments.setVisibility(View.VISIBLE);
        }
        mAdapter.setCommentsCountTextView(mTxt_CommentsCount);
        mAdapter.setAutoCompleteAdapter(mAutoCompleteAdapter);
        viewComments(mMessageForYou);
        Intent intent = getIntent();
        if (intent != null && intent.getAction().equals("android.intent.commentsbp.view")) {
            smoothScroll();
        }
    }

    /**
     * Appends the page named by NEXT_PAGE to the store and the adapter. On failure the load-more
     * control is shown again.
     */
    private void commentsLoadMore(String result, String postID) {
        boolean status = JSONHelper.convertJSONToBoolean(result);
        if (status) {
            // NEXT_PAGE is read before parsing to tag and look up this page's rows, and read again
            // after parsing to decide whether more remain. With TOTAL_PAGE "3", a NEXT_PAGE of "3"
            // keeps load more visible while "4" hides it.
            String nextPage = SharedPreferenceHelper.getStringText(this, "NEXT_PAGE");
            mCommentsList.clear();
            mCommentsList = Comments.jsonToList(this, result, nextPage);
            if (mCommentsList.size() > 0) {
                mCommentsDAO.createComments(mCommentsList);
            }
            mCommentsList.clear();
            mAutoCompleteList.clear();
            //Get List
            mCommentsList = mCommentsDAO.getMainList(postID, nextPage);
            //AutoCompleteList
            mAutoCompleteList = mCommentsDAO.getAutoCompleteList(mUsername);
            if (mCommentsList.size() > 0) {
                int totalPage = Integer.valueOf(SharedPreferenceHelper.getStringText(this, "TOTAL_PAGE"));
                int currentPage = Integer.valueOf(SharedPreferenceHelper.getStringText(this, "NEXT_PAGE"));
                if (currentPage <= totalPage) {
                    mRl_LoadMore.setVisibility(View.VISIBLE);
                    mImg_LoadMore.setVisibility(View.VISIBLE);
                } else {
                    mRl_LoadMore.setVisibility(View.GONE);
                    mImg_LoadMore.setVisibility(View.GONE);
                }
                mAdapter.loadMoreAllItem(mCommentsList);
                mAutoCompleteAdapter.addLoadMoreAll(mAutoCompleteList);
                //Update Count
                if (mMessageForYou.getmMsgID() != null) {
                    // The stored count is the adapter's whole item count after loadMoreAllItem,
                    // not the size of this page.
                    mMessagesForYouDAO.updateCommentCount(String.valueOf(mAdapter.getItemCount()), mMessageForYou.getmMsgID());
                    viewComments(mMessageForYou);
                }
            } else if (Integer.valueOf(SharedPreferenceHelper.getStringText(this, "NEXT_PAGE"))
                    <= Integer.valueOf(SharedPreferenceHelper.getStringText(this, "TOTAL_PAGE"))) {
                // An empty page brings the control back while pages remain.
                mRl_LoadMore.setVisibility(View.VISIBLE);
                mImg_LoadMore.setVisibility(View.VISIBLE);
            }
        } else {
            // A failed page brings the control back, to ask for the same page again.
            mRl_LoadMore.setVisibility(View.VISIBLE);
            mImg_LoadMore.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles a comments payload pushed by broadcast. It is parsed with jsonToTopList as page one
     * and written through createReceiverComments. Page one is then read back from the DAO, given
     * to both adapters with its count saved, and the view scrolls down. A failed status changes
     * nothing.
     */
    private void notificationComments(String result, String postID) {
        boolean status = JSONHelper.convertJSONToBoolean(result);
        if (status) {
            mCommentsList.clear();
            mCommentsList = Comments.jsonToTopList(this, result, "1");
            if (mCommentsList.size() > 0) {
                mCommentsDAO.createReceiverComments(mCommentsList);
            }
            mCommentsList.clear();
            mAutoCompleteList.clear();
            //Get List
            mCommentsList = mCommentsDAO.getMainList(postID, "1");
            //AutoCompleteList
            mAutoCompleteList = mCommentsDAO.getAutoCompleteList(mUsername);
            if (mCommentsList.size() > 0) {
                //Update Count
                if (mMessageForYou.getmMsgID() != null) {
                    mMessagesForYouDAO.updateCommentCount(String.valueOf(mCommentsList.size()), mMessageForYou.getmMsgID());
                }
                mAutoCompleteAdapter.addAllItem(mAutoCompleteList);
                mAdapter.addAllItem(mCommentsList);
            }
            smoothScroll();
        }
    }

    /**
     * The comment count comes from the DAO, not the adapter. "2" or more uses the plural label and
     * "1" or "0" the singular; a null or empty count hides the number and shows the singular
     * label.
     */
    private void viewComments(MessageForYou messageForYou) {
        mImg_Comments.setVisibility(View.VISIBLE);
        String commentsCount = mMessagesForYouDAO.getCommentCount(messageForYou.getmMsgID());
        if (commentsCount != null && !commentsCount.isEmpty()) {
            mTxt_CommentsCount.setVisibility(View.VISIBLE);
            mTxt_CommentsCount.setText(commentsCount);
            if (Integer.valueOf(commentsCount) > 1) {
                mTxt_Comments.setText(getResources().getString(R.string.txt_msg_comments));
            } else {
                mTxt_Comments.setText(getResources().getString(R.string.txt_msg_comment));
            }
        } else {
            mTxt_Comments.setText(getResources().getString(R.string.txt_msg_comment));
            mTxt_CommentsCount.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the page named by NEXT_PAGE for the post given to the constructor; its postID field
     * shadows the activity's. The progress row shows while the task runs and is hidden in
     * onPostExecute before commentsLoadMore decides whether the load more control returns.
     */
    private class CommentsLoadMoreAsyncTask extends AsyncTask<String, Void, String> {
        private String postID;

        private CommentsLoadMoreAsyncTask(String postID) {
            this.postID = postID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mRl_LoadMore.setVisibility(View.VISIBLE);
            mCommentsProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                List<NameValuePair> nvps = new ArrayList<>();
                nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText
                        (MessagePublicActivity.this, "DIGITSID")));
                nvps.add(new BasicNameValuePair("post_id", postID));
                nvps.add(new BasicNameValuePair("page", SharedPreferenceHelper.getStringText
                        (MessagePublicActivity.this, "NEXT_PAGE")));

                result = HTTPClientHelper.getNamePairResponse(Constants.HOME_COMMENTS_LIST, nvps);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mRl_LoadMore.setVisibility(View.GONE);
            mCommentsProgressBar.setVisibility(View.GONE);
            commentsLoadMore(result, postID);
        }
    }

    /**
     * Like the load more task, but it always asks for page "1" and passes the result to
     * commentsFirstPage. Both tasks run on the thread pool executor, so they may overlap.
     */
    private class CommentsAsyncTask extends AsyncTask<String, Void, String> {
        private String postID;

        private CommentsAsyncTask(String postID) {
            this.postID = postID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mRl_LoadMore.setVisibility(View.VISIBLE);
            mCommentsProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                List<NameValuePair> nvps = new ArrayList<>();
                nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText
                        (MessagePublicActivity.this, "DIGITSID")));
                nvps.add(new BasicNameValuePair("post_id", postID));
                nvps.add(new BasicNameValuePair("page", "1"));

                result = HTTPClientHelper.getNamePairResponse(Constants.HOME_COMMENTS_LIST, nvps);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mRl_LoadMore.setVisibility(View.GONE);
            mCommentsProgressBar.setVisibility(View.GONE);
            commentsFirstPage(result, postID);
        }
    }

    /**
     * Handles only the home action. The vote count is re-read from the DAO by postID and shown,
     * and the post's notification is cleared; the vote icons and count color are left as they are.
     */
    private void updateVoteCount(Intent intent) {
        if (intent.getAction().equals("android.intent.action.homeintent")) {
            if (postID != null) {
                MessageForYou messageForYou = mMessagesForYouDAO.getVoteCount(postID);
                mTxt_VoteCount.setText(messageForYou.getmCount());
                NotificationHelper.clearNotification(this, mMessageForYou.getmPostID());
            }
        }
    }

    /**
     * Local receiver for comment pushes, registered in onStart under the comments notification
     * action.
     */
    public class CommentsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.commentsnotificationintent")) {
                String postID = intent.getStringExtra("POSTID");
                String result = intent.getStringExtra("POST");
                // Both the post ID and the payload are required, and only the shown post's
                // comments are taken; a broadcast for another post is left alone.
                if (result != null && postID != null && postID.equals(mMessageForYou.getmPostID())) {
                    notificationComments(result, postID);
                    NotificationHelper.clearNotification(MessagePublicActivity.this, mMessageForYou.getmPostID());
                }
            }
        }
    }

    /**
     * Local receiver for the home action; it hands every intent to updateVoteCount, which checks
     * the action again.
     */
    public class VoteCountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateVoteCount(intent);
        }
    }

    /**
     * System receiver for connectivity changes. When NetworkHelper reports a connection,
     * HomeService starts with the comments action, STATUS "OFFLINE" and type "public"; nothing
     * happens while offline.
     */
    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean checkNetwork = NetworkHelper.isNetworkConnected(MessagePublicActivity.this);
            if (checkNetwork) {
                //Online
                startService(new Intent(MessagePublicActivity.this, HomeService.class)
                        .setAction("android.intent.action.commentsintent")
                        .putExtra("STATUS", "OFFLINE")
                        .putExtra("type", "public"));
            }
        }
    }
}
