/*
 * Shows one public post with its author, text, photo, map, vote state and the first page of its
 * comments, and lets the user vote, open directions, retry failed loads, and report, block,
 * unblock or delete. onCreate requires a stored DIGITSID, inflates the views, then calls
 * showIntent, which picks the post by intent action: from a serialized extra, from
 * MessagesForYouDAO by POSTID, or from the server through NotificationMessageAsyncTask.
 * updateContent fills the views and starts CommentsAsyncTask, whose result goes to
 * commentsFirstPage to be stored in CommentsDAO and read back. Votes and confirmed menu actions
 * write to MessagesForYouDAO first, then start HomeService with an action string.
 */
package com.evdevel.hifi.home.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.squareup.picasso.Picasso;
import com.evdevel.hifi.R;
import com.evdevel.hifi.home.adapter.HomeCommentAdapter;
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
import com.evdevel.hifi.util.RecyclerViewEmptySupport;
import com.evdevel.hifi.util.ToastHelper;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity is its own click listener, so one switch in onClick handles back, map, both vote
 * icons and both retry panels; onCreate wires them.
 */
public class HomePublicActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView mTxtHead, mTxtPost, mTxtLocation;
    private ImageView mImgAvatar, mImgLocation, mImgAttachment;
    private ImageView mImg_BgMap, mImg_UpVote, mImg_DownVote;
    private ImageView mImg_Comments;
    private RelativeLayout mRl_Settings;
    private View mView1, mView2;
    private String mUsername;

    private TextView mTxt_Comments, mTxt_CommentsCount;
    private TextView mTxt_VoteCount;
    private NestedScrollView mNestedScrollView;
    private HomeCommentAdapter mAdapter;
    private MessagesForYouDAO mMessagesForYouDAO;
    /**
     * The post on screen, set by showIntent or notificationMessage; onClick, vote and the comment
     * callbacks dereference it, so it must be assigned before they run.
     */
    private MessageForYou mMessageForYou;
    /**
     * Server id of the shown post; the two retry buttons act only when it is set, and it keys the
     * comment fetch.
     */
    private String postID;
    /**
     * Reassigned rather than refilled: each load replaces it with the list the parser or the DAO
     * returns.
     */
    private List<Comments> mCommentsList = new ArrayList<>();
    private CommentsDAO mCommentsDAO;
    /**
     * Retry panels: mTryAgain is shown when the post fetch fails, mTryAgainComments when the
     * comment fetch fails.
     */
    private RelativeLayout mTryAgain, mTryAgainComments;
    private ProgressBar mProgressBar;
    private ProgressBar mCommentsProgressBar;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        // For the notification action, back starts HomeActivity without animation and finishes
        // this screen instead of only popping it; any other launch uses the default back
        // behaviour.
        if (intent != null && intent.getAction().equals("android.intent.action.notification.view")) {
            Intent mIntent = new Intent(HomePublicActivity.this, HomeActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(mIntent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.img_back:
                onBackPressed();
                break;

            case R.id.img_address:
                if (mMessageForYou.getmMsgID() != null) {
                    openMap(mMessageForYou);
                }
                break;

            case R.id.img_up_vote:
            case R.id.img_down_vote:
                // Votes too need the message ID.
                if (mMessageForYou.getmMsgID() != null) {
                    // The clicked id picks the vote value: "1" for the upvote icon, "-1" for the
                    // downvote icon.
                    vote(mMessageForYou, view.getId() == R.id.img_up_vote ? "1" : "-1");
                }
                break;

            case R.id.rl_retry:
                // The panel is hidden before retrying; a failed server fetch shows it again in
                // notificationMessage.
                mTryAgain.setVisibility(View.GONE);
                if (postID != null) {
                    showIntent();
                }
                break;

            case R.id.rl_retry_comments:
                mTryAgainComments.setVisibility(View.GONE);
                if (postID != null) {
                    // Retries only the comment fetch; the post content already drawn stays as it
                    // is.
                    new CommentsAsyncTask(postID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored DIGITSID acts as the signed-in check: without it no layout is inflated and the
        // user is sent to GetStartedActivity.
        String digitID = SharedPreferenceHelper.getStringText(HomePublicActivity.this, "DIGITSID");

        if (digitID != null) {

            setContentView(R.layout.b_home_public_activity);
            mMessagesForYouDAO = new MessagesForYouDAO(HomePublicActivity.this);
            mCommentsDAO = new CommentsDAO(HomePublicActivity.this);
            mUsername = SharedPreferenceHelper.getStringText(HomePublicActivity.this, "USERNAME");

            analytics();

            // setStatusBarColor exists only from API 21, and the window needs
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS for the color to take effect.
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
            mTxt_Comments = (TextView) findViewById(R.id.txt_comments);
            mImg_Comments = (ImageView) findViewById(R.id.img_comment);
            mTxt_CommentsCount = (TextView) findViewById(R.id.comments_count);
            RecyclerViewEmptySupport mRecyclerView = (RecyclerViewEmptySupport) findViewById(R.id.recyclerView);
            mTryAgain = (RelativeLayout) findViewById(R.id.rl_retry);
            mTryAgainComments = (RelativeLayout) findViewById(R.id.rl_retry_comments);
            mCommentsProgressBar = (ProgressBar) findViewById(R.id.comments_progressBar);
            mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

            LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            mAdapter = new HomeCommentAdapter(HomePublicActivity.this);

            // Tints both spinners with the main background color; MULTIPLY blends that color with
            // the drawable's own pixels.
            mCommentsProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);
            mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);

            mRecyclerView.setLayoutManager(mLinearLayoutManager);
            // The adapter starts empty; commentsFirstPage fills it through addAllItem once the
            // fetch returns.
            mRecyclerView.setAdapter(mAdapter);

            // Click listener
            mImgBack.setOnClickListener(HomePublicActivity.this);
            mImgLocation.setOnClickListener(HomePublicActivity.this);
            mTryAgainComments.setOnClickListener(HomePublicActivity.this);
            mTryAgain.setOnClickListener(HomePublicActivity.this);

            // Vote
            mImg_UpVote.setOnClickListener(HomePublicActivity.this);
            mImg_DownVote.setOnClickListener(HomePublicActivity.this);

            // Runs last, after every view, DAO and listener exists, because showIntent may draw
            // the post and start the comment load at once.
            showIntent();

        } else {
            backToGetStarted();
        }
    }

    /**
     * Go back to Start Activity
     */
    private void backToGetStarted() {
        // CLEAR_TASK with NEW_TASK drops the current task, this activity included, so
        // GetStartedActivity becomes the new root.
        ToastHelper.show(this, getResources().getString(R.string.txt_continue));
        Intent intent = new Intent(this, GetStartedActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    private void openKeyboard() {
        // SOFT_INPUT_STATE_ALWAYS_VISIBLE asks the window to show the soft keyboard when it gains
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * The two view actions carry the whole MessageForYou as a serializable under
     * "HOMEVIEWACTIVITY" in a bundle of the same name; the notification action carries only the
     * "POSTID" string. An action matching none of the three leaves the views as inflated.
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

            // Open Keyboard
            openKeyboard();

        } else if (intent != null && intent.getAction().equals("android.intent.action.notification.view")) {

            postID = intent.getStringExtra("POSTID");
            // Tries the local copy first; a result whose post id is null means the post is not
            // stored, so it is fetched from the server instead.
            mMessageForYou = mMessagesForYouDAO.getMessage(postID);

            if (mMessageForYou.getmPostID() != null) {
                updateContent(mMessageForYou);
            } else {
                // Uses the default serial executor, unlike the comment task, which runs on the
                // thread pool.
                new NotificationMessageAsyncTask().execute(postID);
            }
        }
    }

    /**
     * Reveals the avatar, settings row, dividers and location icon, then fills each part from the
     * message; showComments at the end starts a network comment load, so every call refetches
     * comments.
     */
    private void updateContent(MessageForYou messageForYou) {
        // Top
        mImgAvatar.setVisibility(View.VISIBLE);

        // Settings
        mRl_Settings.setVisibility(View.VISIBLE);
        mView1.setVisibility(View.VISIBLE);
        mView2.setVisibility(View.VISIBLE);

        mImgLocation.setVisibility(View.VISIBLE);
        mTxtHead.setText(messageForYou.getmName());
        showAvatar(messageForYou.getmAvatar());
        showAttachment(messageForYou.getmAttachment());
        mTxtPost.setText(messageForYou.getmPost());
        showMap(messageForYou.getmLat(), messageForYou.getmLng());
        mTxtLocation.setText(messageForYou.getmLocation());
        showPublic(messageForYou);
        showComments(messageForYou);
    }

    /**
     * Same steps as updateContent; called for a post that notificationMessage has just fetched and
     * saved.
     */
    private void updateServerContent(MessageForYou messageForYou) {
        // Top
        mImgAvatar.setVisibility(View.VISIBLE);

        // Settings
        mRl_Settings.setVisibility(View.VISIBLE);
        mView1.setVisibility(View.VISIBLE);
        mView2.setVisibility(View.VISIBLE);

        mImgLocation.setVisibility(View.VISIBLE);
        mTxtHead.setText(messageForYou.getmName());
        showAvatar(messageForYou.getmAvatar());
        showAttachment(messageForYou.getmAttachment());
        mTxtPost.setText(messageForYou.getmPost());
        showMap(messageForYou.getmLat(), messageForYou.getmLng());
        mTxtLocation.setText(messageForYou.getmLocation());
        showPublic(messageForYou);
        showComments(messageForYou);
    }

    // Top
    private void showAvatar(String avatar) {
        // An empty avatar string leaves the previous image; otherwise the URI is evicted from
        // Fresco's memory cache before it is set, so a bitmap Fresco cached for that URI is not
        // reused.
        if (!avatar.isEmpty()) {

            Uri uri = Uri.parse(avatar);
            Fresco.getImagePipeline().evictFromMemoryCache(uri);
            mImgAvatar.setImageURI(uri);
        }
    }

    private void showAttachment(String attachment) {
        // GONE rather than INVISIBLE, so a post without a photo takes no space in the layout.
        if (attachment != null && !attachment.isEmpty()) {
            mImgAttachment.setVisibility(View.VISIBLE);
            Picasso.with(HomePublicActivity.this)
                    .load(attachment)
                    .placeholder(R.color.color_grey)
                    .error(R.color.color_grey)
                    .into(mImgAttachment);
        } else {
            mImgAttachment.setVisibility(View.GONE);
        }
    }

    private void showMap(String lat, String lon) {
        // Missing coordinates leave the map image as it was.
        if (lat == null || lon == null) {
            return;
        }
        if (!lat.isEmpty() && !lon.isEmpty()) {
            // Builds a Static Maps image URL: lat "48.1" and lon "11.5" give center=48.1,11.5 at
            // zoom 17 and 1000x1000 pixels.
            String imageUrl = "https://maps.googleapis.com/maps/api/staticmap?center=" + lat + "," + lon + "&zoom=17&size=1000x1000";
            Picasso.with(HomePublicActivity.this)
                    .load(imageUrl)
                    .placeholder(R.color.color_grey)
                    .error(R.color.color_grey)
                    .into(mImg_BgMap);
        }
    }

    /**
     * Reads the stored vote row rather than the passed message, so after vote() the icons reflect
     * the new local state. State "0" is no vote, "-1" a downvote and "1" an upvote; each picks an
     * icon pair and a count color. Any other non-null state keeps the icons and only sets the
     * count, and a null state changes nothing.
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
     * vote is "1" for the upvote icon and "-1" for the downvote icon. Tapping the vote already
     * given takes it back, tapping the other one turns it over: for example, a count of 3 with a
     * downvote becomes 5 on an upvote. The local row is updated and drawn again, then HomeService
     * sends it.
     */
    private void vote(MessageForYou messageForYou, String vote) {
        // The stored row, not the copy in mMessageForYou, is the base for the arithmetic, so
        // repeated taps build on each other.
        MessageForYou stateMessageForYou = mMessagesForYouDAO.getVote(messageForYou.getmMsgID());
        // Taking a vote back: stored state "1" with count 4, tap up, gives state "0" and count 4 +
        // 0 - 1 = 3.
        String state = vote.equals(stateMessageForYou.getmState()) ? "0" : vote;
        // Subtracting the old state and adding the new one moves the count by the net change,
        // which lies between -2 and +2.
        long count = Long.valueOf(stateMessageForYou.getmCount()) + Long.valueOf(state) - Long.valueOf(stateMessageForYou.getmState());
        mMessagesForYouDAO.updateVoteStatus(messageForYou.getmMsgID(), state, String.valueOf(count), vote);
        showPublic(messageForYou);
        // The intent has no extras, and its action follows the tapped icon, not the new state:
        // taking back an upvote still sends the upvote action.
        startService(new Intent(HomePublicActivity.this, HomeService.class)
                .setAction(vote.equals("1") ? "android.intent.action.upvotehomeintent" : "android.intent.action.downvotehomeintent"));
    }

    // Comments
    private void showComments(MessageForYou messageForYou) {
        // Resets the comment paging keys in shared preferences before a fresh first-page load.
        SharedPreferenceHelper.setStringText(HomePublicActivity.this, "TOTAL_PAGE", null);
        SharedPreferenceHelper.setStringText(HomePublicActivity.this, "NEXT_PAGE", null);

        // The thread pool executor lets this run beside tasks on the serial executor, such as the
        // notification fetch.
        new CommentsAsyncTask(messageForYou.getmPostID()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void openMap(MessageForYou mMessageForYou) {

        // The daddr parameter asks Maps for directions to the post's coordinates; setPackage
        // restricts the intent to the Maps app, so without it resolveActivity returns null and a
        // toast is shown instead.
        String uri = "http://maps.google.com/maps?daddr=" + mMessageForYou.getmLat() + "," + mMessageForYou.getmLng();
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage("com.google.android.apps.maps");

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            ToastHelper.show(HomePublicActivity.this, getResources().getString(R.string.txt_home_app_notinstalled));
        }
    }

    // Notification message
    private class NotificationMessageAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner covers the server fetch and is hidden again in onPostExecute.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // Posts digits_id and post_id as form pairs to the notification endpoint; a null
                // post id or any exception yields null, which reaches notificationMessage like any
                // other result.
                if (args[0] != null) {
                    List<NameValuePair> nvps = new ArrayList<>();
                    nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(getApplicationContext(), "DIGITSID")));
                    nvps.add(new BasicNameValuePair("post_id", args[0]));
                    return HTTPClientHelper.getNamePairResponse(Constants.HOME_NOTIFICATION_LINK, nvps);
                }
            } catch (Exception e) {
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            // onPostExecute runs on the main thread, so notificationMessage may touch views
            // directly.
            notificationMessage(result);
        }
    }

    /**
     * Waits about 100 ms on a background thread, then scrolls to the bottom on the main thread, so
     * the distance is measured after the comments just added have had time to lay out.
     */
    private void smoothScroll() {

        // A Handler built with no arguments binds to the calling thread's Looper, here the main
        // thread, so the posted runnable may touch views.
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

                        View lastChild = mNestedScrollView.getChildAt(mNestedScrollView.getChildCount() - 1);
                        int bottom = lastChild.getBottom() + mNestedScrollView.getPaddingBottom();
                        int sy = mNestedScrollView.getScrollY();
                        int sh = mNestedScrollView.getHeight();
                        // Distance from the visible bottom edge to the end of the content: content
                        // bottom 2400 plus padding 0, scrollY 600 and height 1200 give 2400 - 1800
                        // = 600 pixels; a negative delta scrolls up.
                        int delta = bottom - (sy + sh);

                        mNestedScrollView.smoothScrollBy(0, delta);

                    }
                });
            }
        }).start();
    }

    /**
     * Opens the username setting screen with "@" passed as the NAME extra.
     */
    private void showUsername() {
        Intent intent = new Intent(HomePublicActivity.this, SettingsUserNameActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("NAME", "@");
        startActivity(intent);
    }

    /**
     * The post id is captured in the constructor, so callers execute it with no arguments and args
     * goes unread.
     */
    private class CommentsAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Shadows the activity's postID so the result is handled with the id this task started
         * with, even if the field changes meanwhile.
         */
        private String postID;

        /**
         * Comments async task constructor
         *
         * @param postID Post ID
         */
        private CommentsAsyncTask(String postID) {
            this.postID = postID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCommentsProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                List<NameValuePair> nvps = new ArrayList<>();
                nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(HomePublicActivity.this, "DIGITSID")));
                nvps.add(new BasicNameValuePair("post_id", postID));
                // Only the first page is ever requested by this task.
                nvps.add(new BasicNameValuePair("page", "1"));
                return HTTPClientHelper.getNamePairResponse(Constants.HOME_COMMENTS_LIST, nvps);
            } catch (Exception e) {
                // On failure the stack trace is printed and null is returned to onPostExecute.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mCommentsProgressBar.setVisibility(View.GONE);
            // Passes its own captured id, not the activity field, so the comments read back match
            // the post that was fetched.
            commentsFirstPage(result, postID);
        }
    }

    /**
     * Builds the options menu. Delete is always shown; report and block/unblock appear only when a
     * stored USERID exists and differs from the post's author id. A stored block flag of "true"
     * offers unblock, "false" offers block, and any other value leaves both as the layout sets
     * them.
     */
    private void showOptionsDialog(final MessageForYou messageForYou) {

        final Dialog dialog = new Dialog(HomePublicActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.util_menu_options_dialog);

        final TextView txt_Report, txt_Block, txt_UnBlock, txt_Delete;
        final View v_Report, v_Block, v_UnBlock, v_Delete;

        txt_Report = (TextView) dialog.findViewById(R.id.txt_report);
        txt_Block = (TextView) dialog.findViewById(R.id.txt_block);
        txt_UnBlock = (TextView) dialog.findViewById(R.id.txt_unblock);
        txt_Delete = (TextView) dialog.findViewById(R.id.txt_delete);

        v_Report = dialog.findViewById(R.id.txt_report_v);
        v_Block = dialog.findViewById(R.id.txt_block_v);
        v_UnBlock = dialog.findViewById(R.id.txt_unblock_v);
        v_Delete = dialog.findViewById(R.id.txt_delete_v);

        txt_Delete.setVisibility(View.VISIBLE);
        v_Delete.setVisibility(View.VISIBLE);

        String usrID = SharedPreferenceHelper.getStringText(HomePublicActivity.this, "USERID");

        if (usrID != null && messageForYou.getmUsersID() != null) {

            if (!usrID.equals(messageForYou.getmUsersID())) {

                String value = mMessagesForYouDAO.getBlock(messageForYou.getmMsgID());

                txt_Report.setVisibility(View.VISIBLE);
                v_Report.setVisibility(View.VISIBLE);

                if (value.equals("true")) {
                    v_Block.setVisibility(View.GONE);
                    v_UnBlock.setVisibility(View.VISIBLE);

                    txt_Block.setVisibility(View.GONE);
                    txt_UnBlock.setVisibility(View.VISIBLE);
                } else if (value.equals("false")) {
                    v_Block.setVisibility(View.VISIBLE);
                    v_UnBlock.setVisibility(View.GONE);

                    txt_Block.setVisibility(View.VISIBLE);
                    txt_UnBlock.setVisibility(View.GONE);
                }
            }
        }

        txt_Report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                // Report and delete pass the message id, while block and unblock pass the author's
                // user id.
                showDialog("REPORT", messageForYou.getmMsgID());
            }
        });

        txt_Block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                showDialog("BLOCK", messageForYou.getmUsersID());
            }
        });

        txt_UnBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                showDialog("UNBLOCK", messageForYou.getmUsersID());
            }
        });

        txt_Delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                showDialog("DELETE", messageForYou.getmMsgID());
            }
        });

        dialog.show();
    }

    /**
     * Confirmation dialog whose texts and Yes action are chosen by type; an unknown type keeps the
     * layout's texts, and Yes then only closes the dialog.
     */
    private void showDialog(final String type, final String msgID) {

        final Dialog dialog = new Dialog(HomePublicActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.util_dialog);

        TextView txt_Head, txt_Content, txt_Yes, txt_No;

        txt_Head = (TextView) dialog.findViewById(R.id.home_dialog_head);
        txt_Content = (TextView) dialog.findViewById(R.id.home_dialog_content);
        txt_Yes = (TextView) dialog.findViewById(R.id.home_dialog_yes);
        txt_No = (TextView) dialog.findViewById(R.id.home_dialog_no);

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
        }

        txt_Yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                switch (type) {

                    case "REPORT":
                        // Each confirmed action records its status in MessagesForYouDAO and starts
                        // HomeService with an action but no extras.
                        mMessagesForYouDAO.updateReportStatus(msgID, "REPORT");
                        ToastHelper.show(HomePublicActivity.this, getResources().getString(R.string.txt_msg_report_success));
                        // Send data
                        startService(new Intent(HomePublicActivity.this, HomeService.class).setAction("android.intent.action.reporthomeintent"));
                        break;

                    case "BLOCK":
                        // The block flag is stored as the string "true" or "false", the same
                        // values showOptionsDialog compares getBlock against.
                        mMessagesForYouDAO.updateBlockedStatus(msgID, "true", "BLOCK");
                        ToastHelper.show(HomePublicActivity.this, getResources().getString(R.string.txt_msg_blocked_success));
                        // Send data
                        startService(new Intent(HomePublicActivity.this, HomeService.class).setAction("android.intent.action.blockedhomeintent"));
                        break;

                    case "UNBLOCK":
                        mMessagesForYouDAO.updateBlockedStatus(msgID, "false", "UNBLOCK");
                        ToastHelper.show(HomePublicActivity.this, getResources().getString(R.string.txt_msg_unblocked_success));
                        // Send data
                        startService(new Intent(HomePublicActivity.this, HomeService.class).setAction("android.intent.action.blockedhomeintent"));
                        break;

                    case "DELETE":
                        // Send data
                        startService(new Intent(HomePublicActivity.this, HomeService.class).setAction("android.intent.action.deletehomeintent"));
                        mMessagesForYouDAO.updateDeleteStatus(mMessageForYou.getmMsgID());
                        ToastHelper.show(HomePublicActivity.this, getResources().getString(R.string.txt_msg_delete_success));
                        // Leaves the screen after deleting; for a notification launch this goes to
                        // HomeActivity.
                        onBackPressed();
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

    /**
     * On a true status the post is parsed, saved through updateMessage and drawn; otherwise the
     * retry panel and an error toast are shown.
     */
    private void notificationMessage(String result) {

        boolean status = JSONHelper.convertJSONToBoolean(result);

        if (status) {
            mTryAgain.setVisibility(View.GONE);

            mMessageForYou = MessageForYou.jsonToNotificationList(result);
            // A null parse result leaves the screen empty with the retry panel still hidden.
            if (mMessageForYou != null) {
                mMessagesForYouDAO.updateMessage(mMessageForYou);
                updateServerContent(mMessageForYou);
            }

        } else {
            mTryAgain.setVisibility(View.VISIBLE);
            ToastHelper.show(HomePublicActivity.this, getResources().getString(R.string.txt_error));
        }
    }

    /**
     * Parses the first page and, only if it is non-empty, replaces the main comments table with
     * it; the list handed to the adapter is then read back from CommentsDAO for this post.
     */
    private void commentsFirstPage(String result, String postID) {

        boolean status = JSONHelper.convertJSONToBoolean(result);

        if (status) {
            mTryAgainComments.setVisibility(View.GONE);

            mCommentsList.clear();
            mCommentsList = Comments.jsonToList(HomePublicActivity.this, result, "1");

            if (mCommentsList.size() > 0) {
                mCommentsDAO.clearMainTable();
                mCommentsDAO.createComments(mCommentsList);
            }

            mCommentsList.clear();
            mCommentsList = mCommentsDAO.getMainList(postID, "1");

            if (mCommentsList.size() > 0) {

                String commentsTotalPage = SharedPreferenceHelper.getStringText(HomePublicActivity.this, "TOTAL_PAGE");
                int page = Integer.valueOf(commentsTotalPage);

                if (mMessageForYou.getmMsgID() != null) {
                    // The comment count is stored as the size of the list read back: seven rows
                    // store "7", which viewComments then shows.
                    mMessagesForYouDAO.updateCommentCount(String.valueOf(mCommentsList.size()), mMessageForYou.getmMsgID());
                }

                mAdapter.addAllItem(mCommentsList);
            }
        } else {
            mTryAgainComments.setVisibility(View.VISIBLE);
        }
        // Runs on success and failure alike, so the count label is refreshed either way.
        viewComments(mMessageForYou);

        Intent intent = getIntent();
        // Only the comments action scrolls down to the comments, matching the keyboard that
        // showIntent opened for it.
        if (intent != null && intent.getAction().equals("android.intent.commentsbp.view")) {
            smoothScroll();
        }
    }

    /**
     * Like commentsFirstPage, but parses with jsonToTopList and stores with createReceiverComments
     * without clearing the table; a false status does nothing, and success always ends with a
     * scroll to the bottom.
     */
    private void notificationComments(String result, String postID) {
        boolean status = JSONHelper.convertJSONToBoolean(result);

        if (status) {
            mCommentsList.clear();
            mCommentsList = Comments.jsonToTopList(HomePublicActivity.this, result, "1");

            if (mCommentsList.size() > 0) {
                mCommentsDAO.createReceiverComments(mCommentsList);
            }

            mCommentsList.clear();
            mCommentsList = mCommentsDAO.getMainList(postID, "1");

            if (mCommentsList.size() > 0) {

                if (mMessageForYou.getmMsgID() != null) {
                    mMessagesForYouDAO.updateCommentCount(String.valueOf(mCommentsList.size()), mMessageForYou.getmMsgID());
                }
                mAdapter.addAllItem(mCommentsList);
            }
            smoothScroll();
        }
    }

    /**
     * Takes the count from the stored message row rather than from the adapter.
     */
    private void viewComments(MessageForYou messageForYou) {

        mImg_Comments.setVisibility(View.VISIBLE);

        String commentsCount = mMessagesForYouDAO.getCommentCount(messageForYou.getmMsgID());

        // No stored count shows the singular label with the number hidden.
        if (commentsCount == null || commentsCount.isEmpty()) {
            mTxt_Comments.setText(getResources().getString(R.string.txt_msg_comment));
            mTxt_CommentsCount.setVisibility(View.GONE);
            return;
        }

        mTxt_CommentsCount.setVisibility(View.VISIBLE);
        mTxt_CommentsCount.setText(commentsCount);

        // Above 1 takes the plural label: "5" shows 5 with the plural, while "1" and "0" keep the
        // singular.
        if (Integer.valueOf(commentsCount) > 1) {
            mTxt_Comments.setText(getResources().getString(R.string.txt_msg_comments));
        } else {
            mTxt_Comments.setText(getResources().getString(R.string.txt_msg_comment));
        }
    }

    /**
     * Reports this screen to analytics under the name "PUBLIC_ACTIVITY" each time onCreate runs
     * for a signed-in user.
     */
    private void analytics() {
        /* Analytics */
        GoogleAnalyticsHelper.googleAnalyticsHelper(HomePublicActivity.this, "PUBLIC_ACTIVITY");
    }
}
