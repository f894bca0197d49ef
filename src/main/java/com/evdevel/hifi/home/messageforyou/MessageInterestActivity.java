/*
 * Shows one message post in full, with its avatar, attachment, coupon, map, like state and a paged
 * comment thread, and lets the user like, comment on, report or delete it. The post comes from the
 * launching intent's extras, from the local message table, or, when it is not stored yet, from a
 * server request by post id. Comments are fetched from the server a page at a time, written to the
 * comments table, and then reread from that table before they reach the adapter. The current and
 * total page counters sit in shared preferences, under NEXT_PAGE and TOTAL_PAGE, between calls. A
 * local broadcast receiver takes in comments that arrive while the screen is open, and a
 * connectivity receiver starts the home service when the network comes back.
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
import android.text.Spannable;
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
 * The activity is its own click listener: onClick dispatches on the view id for every clickable
 * control bound in onCreate.
 */
public class MessageInterestActivity extends AppCompatActivity implements View.OnClickListener
{

    // Custom Adapters
    private CommentAdapter mAdapter;
    /**
     * Feeds the @-tag suggestions in the comment box; refilled from the comments table after every
     * page or pushed comment.
     */
    private AutoCompleteAdapter mAutoCompleteAdapter;
    // Custom Receivers
    private NetworkReceiver mNetworkReceiver;
    /**
     * Non-null exactly while registered, which is what lets registerReceiver and
     * unRegisterReceiver skip a second register or unregister.
     */
    private CommentsReceiver mCommentsReceiver;
    // Custom DAO
    private MessagesForYouDAO mMessagesForYouDAO;
    private CommentsDAO mCommentsDAO;
    /**
     * The post on screen. It is set by showIntent and replaced by notificationMessage when the
     * server returns a fuller copy; most click actions first check that its message id is
     * non-null.
     */
    private MessageForYou mMessageForYou;
    // Custom ArrayList
    private List<Comments> mCommentsList = new ArrayList<>();
    /**
     * This list is handed to the auto-complete adapter in onCreate, but the field is later
     * reassigned to fresh lists from the DAO, which reach the adapter only through addAllItem or
     * addLoadMoreAll.
     */
    private List<Comments> mAutoCompleteList = new ArrayList<>();

    // Custom String
    private String mUsername;
    /**
     * Post id used by the retry buttons and load-more; set in showIntent from the serialized post
     * or from the notification's POSTID extra.
     */
    private String postID;

    // Custom ImageView
    private ImageView mImgAvatar;
    private ImageView mImgAttachment;
    private ImageView mImg_Barcode;
    private ImageView mImg_BgMap;
    private ImageView mImgLocation;
    private ImageView mImg_Like;
    private ImageView mImg_Comments;
    private ImageView mImg_LoadMore;

    // Custom TextView
    private TextView mTxtHead;
    private TextView mTxtPost;
    private TextView mTxtLocation;
    private TextView mTxt_Coupon;
    private TextView mTxt_Like;
    private TextView mTxt_CommentsCount;
    private TextView mTxt_Comments;

    // Custom TextView
    private TextView mTxtSend;

    // Custom View
    private View mView1;
    private View mView2;

    // Custom RL
    private RelativeLayout mRl_Settings;
    private RelativeLayout mRl_BarCode;
    private RelativeLayout mRl_Bottom;
    private RelativeLayout mRl_LoadMore;

    // Custom RLRetry
    private RelativeLayout mTryAgain;
    private RelativeLayout mTryAgainComments;

    // Custom ScrollView
    private NestedScrollView mNestedScrollView;

    // Comment Input
    private MultiAutoCompleteTextView mMultiAutoCompleteTextView;

    // Custom ProgressBar
    private ProgressBar mProgressBar;
    private ProgressBar mCommentsProgressBar;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wrapping the base context lets the Calligraphy library apply its custom fonts to the
        // views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void analytics()
    {
        GoogleAnalyticsHelper.googleAnalyticsHelper(this, "INTEREST_ACTIVITY");
    }

    @Override
    public void onBackPressed()
    {
        Intent mIntent = getIntent();
        // A screen opened from a notification has no app screen below it, so back starts
        // HomeActivity without animation and closes this one; any other launch takes the default
        // back behaviour.
        if (mIntent != null && mIntent.getAction().equals("android.intent.action.notification.view"))
        {
            Intent notificationIntent = new Intent(this, HomeActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(notificationIntent);
            finish();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v)
    {
        // The message-id checks below keep these actions off until a post with an id has been
        // loaded, for example while the notification fetch is still running.
        switch (v.getId())
        {
            case R.id.rl_retry:
                mTryAgain.setVisibility(View.GONE);
                if (postID != null)
                {
                    // Refetches the post after a failed notification load; the retry row was
                    // hidden first and comes back only if the fetch fails again.
                    new NotificationMessageAsyncTask().execute(postID);
                }
                break;
            case R.id.img_back:
                onBackPressed();
                break;
            case R.id.img_menu:
                if (mMessageForYou.getmMsgID() != null)
                {
                    showOptionsDialog(mMessageForYou);
                }
                break;
            case R.id.rl_like:
                if (mMessageForYou.getmMsgID() != null)
                {
                    updateLike(mMessageForYou);
                }
                break;
            case R.id.img_address:
                if (mMessageForYou.getmMsgID() != null)
                {
                    openMap(mMessageForYou);
                }
                break;
            case R.id.txt_send:
                if (mMessageForYou.getmMsgID() != null)
                {
                    send(mMessageForYou.getmPostID());
                }
                break;
            case R.id.img_loadmore:
                onClickLoadMore();
                break;
            case R.id.rl_retry_comments:
                mTryAgainComments.setVisibility(View.GONE);
                if (postID != null)
                {
                    // Retries page 1 only; later pages are retried through the load-more button,
                    // which commentsLoadMore shows again on failure.
                    new CommentsAsyncTask(postID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
        }
    }

    /**
     * Receivers register in onStart and unregister in onStop. The null checks in registerReceiver
     * prevent a second registration when onStart runs again.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // Registering here and not in onCreate means comment broadcasts are only handled while the
        // screen is visible.
        registerReceiver();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        unRegisterReceiver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // No stored DIGITSID is treated as signed out: the screen is not built and the user is
        // sent to the start screen instead.
        String digitID = SharedPreferenceHelper.getStringText(this, "DIGITSID");
        if (digitID == null)
        {
            backToGetStarted();
        }
        else
        {
            setContentView(R.layout.b_home_item_messageinterest_activity);
            analytics();
            // Status bar colouring exists only from API 21, so older devices keep the theme's
            // default bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(getResources().getColor(R.color.color_deals));
            }
            mMessagesForYouDAO = new MessagesForYouDAO(this);
            mCommentsDAO = new CommentsDAO(this);
            mUsername = SharedPreferenceHelper.getStringText(this, "USERNAME");
            mNestedScrollView = (NestedScrollView) findViewById(R.id.ll_top);
            ImageView mImgBack = (ImageView) findViewById(R.id.img_back);
            mTxtHead = (TextView) findViewById(R.id.txt_head);
            mImgAvatar = (ImageView) findViewById(R.id.img_profile);
            mImgAttachment = (ImageView) findViewById(R.id.img_sharephoto);
            mTxtPost = (TextView) findViewById(R.id.txt_content);
            mRl_BarCode = (RelativeLayout) findViewById(R.id.rl_barcode);
            mTxt_Coupon = (TextView) findViewById(R.id.txt_coupon);
            mImg_Barcode = (ImageView) findViewById(R.id.img_barcode);
            mImg_BgMap = (ImageView) findViewById(R.id.img_map);
            mTxtLocation = (TextView) findViewById(R.id.txt_address);
            mImgLocation = (ImageView) findViewById(R.id.img_address);
            RelativeLayout mRl_Like = (RelativeLayout) findViewById(R.id.rl_like);
            mImg_Like = (ImageView) findViewById(R.id.img_like);
            mTxt_Like = (TextView) findViewById(R.id.txt_like);
            mRl_Settings = (RelativeLayout) findViewById(R.id.rl_settings);
            mView1 = findViewById(R.id.view1);
            mView2 = findViewById(R.id.view2);
            ImageView mImgSettings = (ImageView) findViewById(R.id.img_menu);
            RelativeLayout mRl_Comment = (RelativeLayout) findViewById(R.id.rl_comment);
            mImg_Comments = (ImageView) findViewById(R.id.img_comment);
            mTxt_Comments = (TextView) findViewById(R.id.txt_comments);
            mTxt_CommentsCount = (TextView) findViewById(R.id.comments_count);
            mRl_LoadMore = (RelativeLayout) findViewById(R.id.rl_loadmore);
            mImg_LoadMore = (ImageView) findViewById(R.id.img_loadmore);
            mRl_Bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
            mMultiAutoCompleteTextView = (MultiAutoCompleteTextView) findViewById(R.id.multiAutoCompleteTextView);
            RecyclerViewEmptySupport mRecyclerView = (RecyclerViewEmptySupport) findViewById(R.id.recyclerView);
            mTxtSend = (TextView) findViewById(R.id.txt_send);
            mTryAgain = (RelativeLayout) findViewById(R.id.rl_retry);
            mTryAgainComments = (RelativeLayout) findViewById(R.id.rl_retry_comments);
            mCommentsProgressBar = (ProgressBar) findViewById(R.id.comments_progressBar);
            mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

            LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            mAdapter = new CommentAdapter(this, mMultiAutoCompleteTextView, "business");
            // MULTIPLY tints the spinner's drawable with the main background colour without
            // changing its shape.
            mCommentsProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);
            mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);
            mTxtSend.setTextColor(getResources().getColor(R.color.color_heading));
            // A threshold of 1 makes suggestions appear after a single character following '@'.
            mMultiAutoCompleteTextView.setThreshold(1);
            // The tokenizer decides which part of the text is matched against the suggestions, so
            // only the text after the nearest '@' is completed.
            mMultiAutoCompleteTextView.setTokenizer(new CommentsUserTagTokenizer());
            mRecyclerView.setLayoutManager(mLinearLayoutManager);
            mRecyclerView.setAdapter(mAdapter);
            mAutoCompleteAdapter = new AutoCompleteAdapter(this, mAutoCompleteList);
            mMultiAutoCompleteTextView.setAdapter(mAutoCompleteAdapter);

            mTryAgainComments.setOnClickListener(this);
            mTryAgain.setOnClickListener(this);
            mImgBack.setOnClickListener(this);
            mImgSettings.setOnClickListener(this);
            mRl_Like.setOnClickListener(this);
            mRl_Comment.setOnClickListener(this);
            mTxtSend.setOnClickListener(this);
            mImg_LoadMore.setOnClickListener(this);
            mImgLocation.setOnClickListener(this);
            // The send label turns to the active colour as soon as the box holds any character and
            // back to the heading colour when it is emptied.
            mMultiAutoCompleteTextView.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    if (s.length() > 0)
                    {
                        mTxtSend.setTextColor(getResources().getColor(R.color.color_deals));
                    }
                    else
                    {
                        mTxtSend.setTextColor(getResources().getColor(R.color.color_heading));
                    }
                }

                @Override
                public void afterTextChanged(Editable s)
                {

                }
            });

            // Runs last because it fills the views bound above and may start network tasks whose
            // callbacks use the adapters.
            showIntent();
        }

    }

    private void backToGetStarted()
    {
        ToastHelper.show(this, getResources().getString(R.string.txt_continue));
        Intent getStartedIntent = new Intent(this, GetStartedActivity.class);
        // CLEAR_TASK with NEW_TASK makes the start screen the only activity in the task, so back
        // cannot return here.
        getStartedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(getStartedIntent);
    }

    private void openKeyboard()
    {
        // Asks the window to show the soft keyboard whenever it gains focus; used when the screen
        // is opened to write a comment.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void registerReceiver()
    {
        // Connectivity changes are a system broadcast, so this receiver goes through the context
        // and not the local broadcast manager.
        if (mNetworkReceiver == null)
        {
            IntentFilter mActivityIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            mActivityIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mNetworkReceiver = new NetworkReceiver();
            registerReceiver(mNetworkReceiver, mActivityIntentFilter);
        }
        if (mCommentsReceiver == null)
        {
            // Comment pushes are sent in-app only, so this receiver is registered with
            // LocalBroadcastManager and must be unregistered there too.
            IntentFilter mActivityIntentFilter = new IntentFilter("android.intent.action.commentsnotificationintent");
            mActivityIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mCommentsReceiver = new CommentsReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(mCommentsReceiver, mActivityIntentFilter);
        }
    }

    private void unRegisterReceiver()
    {
        if (mNetworkReceiver != null)
        {
            // Nulling the field after unregistering lets the next onStart register a fresh
            // receiver.
            unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
        if (mCommentsReceiver != null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommentsReceiver);
            mCommentsReceiver = null;
        }
    }

    private void showIntent()
    {
        Intent mIntent = getIntent();
        // Three launch actions are handled; any other action leaves mMessageForYou and postID
        // unset and loads nothing.
        if (mIntent != null && mIntent.getAction().equals("android.intent.action.view"))
        {
            Bundle mBundle = getIntent().getBundleExtra("HOMEVIEWACTIVITY");
            mMessageForYou = (MessageForYou) mBundle.getSerializable("HOMEVIEWACTIVITY");
            postID = mMessageForYou.getmPostID();
            updateContent(mMessageForYou);
        }
        else if (mIntent != null && mIntent.getAction().equals("android.intent.commentsbp.view"))
        {
            Bundle mBundle = getIntent().getBundleExtra("HOMEVIEWACTIVITY");
            mMessageForYou = (MessageForYou) mBundle.getSerializable("HOMEVIEWACTIVITY");
            postID = mMessageForYou.getmPostID();
            updateContent(mMessageForYou);
            openKeyboard();
        }
        else if (mIntent != null && mIntent.getAction().equals("android.intent.action.notification.view"))
        {
            // A notification carries only the post id, so the post is looked up locally first.
            postID = mIntent.getStringExtra("POSTID");
            mMessageForYou = mMessagesForYouDAO.getMessage(postID);
            // A null post id on the stored copy is taken to mean the post is not in the local
            // table, so it is fetched from the server instead.
            if (mMessageForYou.getmPostID() != null)
            {
                updateContent(mMessageForYou);
            }
            else
            {
                new NotificationMessageAsyncTask().execute(postID);
            }
        }
    }

    /**
     * Fills every part of the post view from one message and starts the page-1 comment fetch
     * through showComments; it also clears the post's notification.
     */
    private void updateContent(MessageForYou messageForYou)
    {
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
        showCoupon(messageForYou);
        showMap(messageForYou.getmLat(), messageForYou.getmLng());
        mTxtLocation.setText(messageForYou.getmLocation());
        showLike(messageForYou);
        showComments(messageForYou);
        mAdapter.setMsgID(messageForYou.getmMsgID());
        NotificationHelper.clearNotification(this, messageForYou.getmPostID());
    }

    /**
     * Same steps as updateContent; coupon and like are read from the mMessageForYou field, which
     * notificationMessage sets to this same object just before the call.
     */
    private void updateServerContent(MessageForYou messageForYou)
    {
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
        showCoupon(this.mMessageForYou);
        showMap(messageForYou.getmLat(), messageForYou.getmLng());
        mTxtLocation.setText(messageForYou.getmLocation());
        showLike(this.mMessageForYou);
        showComments(messageForYou);
        mAdapter.setMsgID(messageForYou.getmMsgID());
        NotificationHelper.clearNotification(this, messageForYou.getmPostID());
    }

    private void showAvatar(String mAvatar)
    {
        // The avatar URL is parsed and shown only when non-empty; an empty string leaves the image
        // view as it was.
        if (!mAvatar.isEmpty())
        {
            Uri mUri = Uri.parse(mAvatar);
            // Evicting the URI from memory first makes the pipeline reload the avatar and not
            // reuse an older image held under the same URL.
            Fresco.getImagePipeline().evictFromMemoryCache(mUri);
            mImgAvatar.setImageURI(mUri);
        }
    }

    private void showAttachment(String mAttachment)
    {
        // A null or empty attachment hides the image; otherwise Picasso loads it with grey as both
        // placeholder and error image.
        if (mAttachment == null || mAttachment.isEmpty())
        {
            mImgAttachment.setVisibility(View.GONE);
        }
        else
        {
            mImgAttachment.setVisibility(View.VISIBLE);
            Picasso
                    .with(this)
                    .load(mAttachment)
                    .placeholder(R.color.color_grey)
                    .error(R.color.color_grey)
                    .into(mImgAttachment);

        }
    }

    private void showMap(String mLat, String mLng)
    {
        // Both coordinates must be non-null and non-empty, or the map background is left
        // untouched; they go as text straight into the static map query.
        if (mLat != null && mLng != null && !mLat.isEmpty() && !mLng.isEmpty())
        {
            Picasso
                    .with(this)
                    .load("https://maps.googleapis.com/maps/api/staticmap?center=" + mLat + "," + mLng + "&zoom=17&size=1000x1000")
                    .placeholder(R.color.color_grey)
                    .error(R.color.color_grey)
                    .into(mImg_BgMap);
        }
    }

    private void showLike(MessageForYou messageForYou)
    {
        // Like state is read from the local table, not the message object, so a like toggled
        // earlier on this device shows correctly; only "1" counts as liked.
        String mLike = mMessagesForYouDAO.getLike(messageForYou.getmMsgID());
        if (mLike != null && mLike.equals("1"))
        {
            mTxt_Like.setText(getResources().getText(R.string.txt_msg_liked));
            // The drawable id is also kept as the view's tag, which is how updateLike later tells
            // liked from not liked.
            mImg_Like.setTag(R.drawable.ic_message_like_color);
            mImg_Like.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_like_color));
        }
        else
        {
            mTxt_Like.setText(getResources().getText(R.string.txt_msg_like));
            mImg_Like.setTag(R.drawable.ic_message_like);
            mImg_Like.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_like));
        }
    }

    private void showCoupon(MessageForYou messageForYou)
    {
        if (messageForYou.getmBarCode() == null || messageForYou.getmBarCode().isEmpty())
        {
            mRl_BarCode.setVisibility(View.GONE);
        }
        else
        {
            mRl_BarCode.setVisibility(View.VISIBLE);
            Picasso
                    .with(MessageInterestActivity.this)
                    .load(messageForYou.getmBarCode())
                    .into(mImg_Barcode);

            // An empty coupon keeps whatever text the coupon view already had, while the barcode
            // image still loads.
            if (messageForYou.getmCoupon() != null && !messageForYou.getmCoupon().isEmpty())
            {
                mTxt_Coupon.setText(messageForYou.getmCoupon());
            }
        }
    }

    private void showComments(MessageForYou mMsg)
    {
        // Both page counters are set to null before page 1 is requested, so values left from
        // another post cannot drive this post's paging.
        SharedPreferenceHelper.setStringText(this, "TOTAL_PAGE", null);
        SharedPreferenceHelper.setStringText(this, "NEXT_PAGE", null);
        new CommentsAsyncTask(mMsg.getmPostID()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onClickLoadMore()
    {
        // Hidden at once so a second tap cannot start a second request for the same page; the
        // result handler decides whether it returns.
        mImg_LoadMore.setVisibility(View.GONE);
        new CommentsLoadMoreAsyncTask(postID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void openMap(MessageForYou messageForYou)
    {
        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + messageForYou.getmLat() + "," + messageForYou.getmLng()));
        // Binding to the maps package makes resolveActivity fail when that app is missing, and
        // then a toast is shown in place of the navigation.
        mIntent.setPackage("com.google.android.apps.maps");
        if (mIntent.resolveActivity(getPackageManager()) != null)
        {
            startActivity(mIntent);
        }
        else
        {
            ToastHelper.show(this, getResources().getString(R.string.txt_home_app_notinstalled));
        }
    }

    private void smoothScroll()
    {
        // Scrolls to the bottom of the content after a short delay
        final Handler mHandler = new Handler();
        // The 100 ms sleep runs on a separate thread so the UI thread is free to lay out the new
        // comment before the scroll distance is measured.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {

                }

                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int height;
                        // The last child's bottom plus bottom padding is the full content height.
                        // For example, bottom 2000 and padding 16 give 2016; with scrollY 500 and
                        // view height 1200, diff is 2016 - 1700 = 316 pixels down.
                        View contentView = mNestedScrollView.getChildAt(mNestedScrollView.getChildCount() - 1);
                        height = contentView.getBottom() + mNestedScrollView.getPaddingBottom();
                        int scrollY = mNestedScrollView.getScrollY();
                        int scrollViewHeight = mNestedScrollView.getHeight();
                        int diff = height - (scrollY + scrollViewHeight);
                        mNestedScrollView.smoothScrollBy(0, diff);
                    }
                });
            }
        }).start();
    }

    private void send(String mPostID)
    {
        // A null or empty username sends the user to the settings screen to pick one, and the
        // comment text stays in the box; with a name but an empty box nothing happens.
        String mName = SharedPreferenceHelper.getStringText(this, "USERNAME");
        if (mName == null)
        {
            showUsername();
        }
        else if (mName.length() == 0)
        {
            showUsername();
        }
        else if (mMultiAutoCompleteTextView.getText().toString().length() > 0)
        {
            // The new comment is shown and stored locally before the box is cleared; nothing here
            // sends it to the server.
            Comments mComments = Comments.createComments(this, mMultiAutoCompleteTextView.getText().toString(), mPostID);
            mAdapter.loadMoreItem(mComments);
            mCommentsDAO.createComment(mComments);
            mMultiAutoCompleteTextView.setText("");
            smoothScroll();
        }
    }

    private void showUsername()
    {
        Intent mIntent = new Intent(this, SettingsUserNameActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The "@" extra under NAME is passed to the username screen as it stands.
        mIntent.putExtra("NAME", "@");
        startActivity(mIntent);
    }

    private void updateLike(MessageForYou messageForYou)
    {
        // -1 matches neither case, so with no tag the like state is left unchanged, though the
        // home service is still started below.
        int id = -1;
        if (mImg_Like.getTag() != null)
        {
            id = (int) mImg_Like.getTag();
        }
        // Each tap flips the tag, icon, label and stored like value together and marks the like
        // WAITING, so the stored state always matches what is shown.
        switch (id)
        {
            case R.drawable.ic_message_like:
                mTxt_Like.setText(getResources().getText(R.string.txt_msg_liked));
                mImg_Like.setTag(R.drawable.ic_message_like_color);
                mImg_Like.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_like_color));
                mMessagesForYouDAO.updateLike(messageForYou.getmMsgID(), "1");
                mMessagesForYouDAO.updateLikeStatus(messageForYou.getmMsgID(), "WAITING");
                break;
            case R.drawable.ic_message_like_color:
                mTxt_Like.setText(getResources().getText(R.string.txt_msg_like));
                mImg_Like.setTag(R.drawable.ic_message_like);
                mImg_Like.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_like));
                mMessagesForYouDAO.updateLike(messageForYou.getmMsgID(), "0");
                mMessagesForYouDAO.updateLikeStatus(messageForYou.getmMsgID(), "WAITING");

                break;
        }
        // Started after every tap; the service gets only the action, so it has to find WAITING
        // likes in the table itself.
        Intent mIntent = new Intent(this, HomeService.class);
        mIntent.setAction("android.intent.action.likehomeintent");
        startService(mIntent);
    }

    private void showOptionsDialog(final MessageForYou messageForYou)
    {
        // Report and delete are both made visible here; each one closes this menu before opening
        // its confirmation dialog.
        final Dialog mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.util_menu_options_dialog);
        TextView txt_Report = (TextView) mDialog.findViewById(R.id.txt_report);
        TextView txt_Delete = (TextView) mDialog.findViewById(R.id.txt_delete);
        View v_Report = mDialog.findViewById(R.id.txt_report_v);
        View v_Delete = mDialog.findViewById(R.id.txt_delete_v);
        txt_Delete.setVisibility(View.VISIBLE);
        v_Delete.setVisibility(View.VISIBLE);
        txt_Report.setVisibility(View.VISIBLE);
        v_Report.setVisibility(View.VISIBLE);
        txt_Report.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.cancel();
                showDialog("REPORT", messageForYou.getmMsgID());
            }
        });
        txt_Delete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.cancel();
                showDialog("DELETE", messageForYou.getmMsgID());
            }
        });
        mDialog.show();
    }

    private void showDialog(final String type, final String msgID)
    {
        final Dialog mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.util_dialog);
        TextView txt_Head = (TextView) mDialog.findViewById(R.id.home_dialog_head);
        TextView txt_Content = (TextView) mDialog.findViewById(R.id.home_dialog_content);
        TextView txt_Yes = (TextView) mDialog.findViewById(R.id.home_dialog_yes);
        TextView txt_No = (TextView) mDialog.findViewById(R.id.home_dialog_no);
        // The same type string picks the dialog texts here and the action taken on Yes below; an
        // unknown type leaves the layout's default texts and does nothing on Yes.
        switch (type)
        {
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
        txt_Yes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.cancel();
                // Each action updates the local row first, with a status the home service can pick
                // up, and then starts the service with a matching action.
                switch (type)
                {
                    case "REPORT":
                        mMessagesForYouDAO.updateReportStatus(msgID, "REPORT");
                        ToastHelper.show(MessageInterestActivity.this, getResources().getString(R.string.txt_msg_report_success));
                        Intent reportIntent = new Intent(MessageInterestActivity.this, HomeService.class)
                                .setAction("android.intent.action.reporthomeintent");
                        startService(reportIntent);
                        break;
                    case "BLOCK":
                        mMessagesForYouDAO.updateBlockedStatus(msgID, "true", "BLOCK");
                        ToastHelper.show(MessageInterestActivity.this, getResources().getString(R.string.txt_msg_blocked_success));
                        Intent blockIntent = new Intent(MessageInterestActivity.this, HomeService.class)
                                .setAction("android.intent.action.blockedhomeintent");
                        startService(blockIntent);
                        break;
                    case "UNBLOCK":
                        mMessagesForYouDAO.updateBlockedStatus(msgID, "false", "UNBLOCK");
                        ToastHelper.show(MessageInterestActivity.this, getResources().getString(R.string.txt_msg_unblocked_success));
                        Intent unBlockIntent = new Intent(MessageInterestActivity.this, HomeService.class)
                                .setAction("android.intent.action.blockedhomeintent");
                        startService(unBlockIntent);
                        break;
                    case "DELETE":
                        Intent deleteIntent = new Intent(MessageInterestActivity.this, HomeService.class)
                                .setAction("android.intent.action.deletehomeintent");
                        startService(deleteIntent);
                        // Uses the post on screen and not msgID; both come from the same message
                        // when the dialog was opened from showOptionsDialog.
                        mMessagesForYouDAO.updateDeleteStatus(mMessageForYou.getmMsgID());
                        ToastHelper.show(MessageInterestActivity.this, getResources().getString(R.string.txt_msg_delete_success));
                        // Leaves the screen once the delete is recorded, through the same back
                        // handling a notification launch uses.
                        onBackPressed();
                        break;
                }
            }
        });
        txt_No.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.cancel();
            }
        });
        mDialog.show();
    }

    private void notificationMessage(String mResult)
    {
        // A false status, including a failed request, shows the retry row and an error toast; on
        // success the retry row is hidden.
        boolean status = JSONHelper.convertJSONToBoolean(mResult);
        if (status)
        {
            mTryAgain.setVisibility(View.GONE);
            MessageForYou messageForYou = MessageForYou.jsonToNotificationList(mResult);
            // A parsed message replaces the one on screen and is saved locally before the views
            // are filled, so a later notification for it can be served from the table.
            if (messageForYou != null)
            {
                mMessageForYou = messageForYou;
                mMessagesForYouDAO.updateMessage(mMessageForYou);
                updateServerContent(mMessageForYou);
            }
        }
        else
        {
            mTryAgain.setVisibility(View.VISIBLE);
            ToastHelper.show(this, getResources().getString(R.string.txt_error));
        }
    }

    /**
     * Handles the page-1 comment response. Parsed comments replace the stored ones, and the list is
     * then reread from the DAO, so the screen shows the stored rows. The count
     * text, the adapter wiring and the auto-scroll run on success and failure alike.
     */
    private void commentsFirstPage(String mResult, String mPostID)
    {
        boolean status = JSONHelper.convertJSONToBoolean(mResult);
        if (status)
        {
            mTryAgainComments.setVisibility(View.GONE);
            mCommentsList.clear();
            // The page is tagged "1", the same page key used to read the rows back below.
            mCommentsList = Comments.jsonToList(this, mResult, "1");
            if (mCommentsList.size() > 0)
            {
                // The main table is cleared only when the server sent comments, so an empty first
                // page keeps the stored rows.
                mCommentsDAO.clearMainTable();
                mCommentsDAO.createComments(mCommentsList);
            }
            mCommentsList.clear();
            mAutoCompleteList.clear();
            mCommentsList = mCommentsDAO.getMainList(mPostID, "1");
            mAutoCompleteList = mCommentsDAO.getAutoCompleteList(mUsername);
            if (mCommentsList.size() > 0)
            {
                // TOTAL_PAGE is read here as a number. With "3" the load-more button shows; with
                // "1" it is hidden.
                if (Integer.valueOf(SharedPreferenceHelper.getStringText(this, "TOTAL_PAGE")) > 1)
                {
                    mRl_LoadMore.setVisibility(View.VISIBLE);
                    mImg_LoadMore.setVisibility(View.VISIBLE);
                }
                else
                {
                    mRl_LoadMore.setVisibility(View.GONE);
                    mImg_LoadMore.setVisibility(View.GONE);
                }
                if (mMessageForYou.getmMsgID() != null)
                {
                    // Stores the number of page-1 rows as the post's comment count, which
                    // viewComments below then shows.
                    mMessagesForYouDAO.updateCommentCount(String.valueOf(mCommentsList.size()), mMessageForYou.getmMsgID());
                }
                mAutoCompleteAdapter.addAllItem(mAutoCompleteList);
                mAdapter.addAllItem(mCommentsList);
            }
        }
        else
        {
            mTryAgainComments.setVisibility(View.VISIBLE);
        }
        // These run after a failure too, so the adapter can still update the count text and the
        // suggestions from comments the user adds.
        mAdapter.setCommentsCountTextView(mTxt_CommentsCount);
        mAdapter.setAutoCompleteAdapter(mAutoCompleteAdapter);
        viewComments(mMessageForYou);
        Intent mActionIntent = getIntent();
        // A screen opened to write a comment scrolls to the end once the first page has loaded.
        if (mActionIntent != null && mActionIntent.getAction().equals("android.intent.commentsbp.view"))
        {
            smoothScroll();
        }
    }

    /**
     * Appends the next page. On a failed status the list is left as it is and the load-more button
     * is shown again.
     */
    private void commentsLoadMore(String mResult, String mPostID)
    {
        boolean status = JSONHelper.convertJSONToBoolean(mResult);
        if (status)
        {
            // NEXT_PAGE is read before parsing so the new rows are tagged with, and read back by,
            // the page number that was requested.
            String nextPage = SharedPreferenceHelper.getStringText(this, "NEXT_PAGE");
            mCommentsList.clear();
            mCommentsList = Comments.jsonToList(this, mResult, nextPage);
            if (mCommentsList.size() > 0)
            {
                mCommentsDAO.createComments(mCommentsList);
            }
            mCommentsList.clear();
            mAutoCompleteList.clear();
            // Only the rows of the requested page are read back, and they are appended after the
            // ones already shown.
            mCommentsList = mCommentsDAO.getMainList(mPostID, nextPage);
            mAutoCompleteList = mCommentsDAO.getAutoCompleteList(mUsername);
            if (mCommentsList.size() > 0)
            {
                int totalPage = Integer.valueOf(SharedPreferenceHelper.getStringText(this, "TOTAL_PAGE"));
                // NEXT_PAGE is read again after parsing. With TOTAL_PAGE 3, a value of 3 keeps the
                // button and 4 hides it.
                int currentPage = Integer.valueOf(SharedPreferenceHelper.getStringText(this, "NEXT_PAGE"));
                if (currentPage <= totalPage)
                {
                    mRl_LoadMore.setVisibility(View.VISIBLE);
                    mImg_LoadMore.setVisibility(View.VISIBLE);
                }
                else
                {
                    mRl_LoadMore.setVisibility(View.GONE);
                    mImg_LoadMore.setVisibility(View.GONE);
                }
                mAdapter.loadMoreAllItem(mCommentsList);
                mAutoCompleteAdapter.addLoadMoreAll(mAutoCompleteList);
                if (mMessageForYou.getmMsgID() != null)
                {
                    // The count saved here is the adapter's whole item count, not the size of this
                    // page, since pages add up.
                    mMessagesForYouDAO.updateCommentCount(String.valueOf(mAdapter.getItemCount()), mMessageForYou.getmMsgID());
                    viewComments(mMessageForYou);
                }
            }
            else if (Integer.valueOf(SharedPreferenceHelper.getStringText(this, "NEXT_PAGE"))
                    <= Integer.valueOf(SharedPreferenceHelper.getStringText(this, "TOTAL_PAGE")))
            {
                // An empty page brings the button back while pages remain.
                mRl_LoadMore.setVisibility(View.VISIBLE);
                mImg_LoadMore.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // A failed page brings the button back, to ask for the same page again.
            mRl_LoadMore.setVisibility(View.VISIBLE);
            mImg_LoadMore.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles a comment pushed by broadcast: its parsed comments are added to the stored page 1
     * without clearing it, then page 1 is reread and shown.
     */
    private void notificationComments(String mResult, String mPostID)
    {
        boolean status = JSONHelper.convertJSONToBoolean(mResult);
        if (status)
        {
            mCommentsList.clear();
            // Uses the top-list parser and createReceiverComments, where the first-page path uses
            // jsonToList and createComments.
            mCommentsList = Comments.jsonToTopList(this, mResult, "1");
            if (mCommentsList.size() > 0)
            {
                mCommentsDAO.createReceiverComments(mCommentsList);
            }
            mCommentsList.clear();
            mAutoCompleteList.clear();
            mCommentsList = mCommentsDAO.getMainList(mPostID, "1");
            mAutoCompleteList = mCommentsDAO.getAutoCompleteList(mUsername);
            if (mCommentsList.size() > 0)
            {
                if (mMessageForYou.getmMsgID() != null)
                {
                    mMessagesForYouDAO.updateCommentCount(String.valueOf(mCommentsList.size()), mMessageForYou.getmMsgID());
                }
                mAutoCompleteAdapter.addAllItem(mAutoCompleteList);
                mAdapter.addAllItem(mCommentsList);
            }
            // Scrolls down on any successful push, even when no rows came back, so the newest
            // comment comes into view.
            smoothScroll();
        }
    }

    private void viewComments(MessageForYou message)
    {
        mImg_Comments.setVisibility(View.VISIBLE);
        // Count comes from the stored message row. "1" gives the singular label and "2" the
        // plural; "0" shows 0 with the singular label.
        String count = mMessagesForYouDAO.getCommentCount(message.getmMsgID());
        if (count == null || count.isEmpty())
        {
            mTxt_Comments.setText(getResources().getString(R.string.txt_msg_comment));
            mTxt_CommentsCount.setVisibility(View.GONE);
        }
        else
        {
            mTxt_CommentsCount.setVisibility(View.VISIBLE);
            mTxt_CommentsCount.setText(count);
            if (Integer.valueOf(count) > 1)
            {
                mTxt_Comments.setText(getResources().getString(R.string.txt_msg_comments));
            }
            else
            {
                mTxt_Comments.setText(getResources().getString(R.string.txt_msg_comment));
            }
        }
    }

    // Completes user tags that start with '@'
    private class CommentsUserTagTokenizer implements MultiAutoCompleteTextView.Tokenizer
    {

        @Override
        public int findTokenStart(CharSequence text, int cursor)
        {

            int i = cursor;

            // With no '@' before the cursor, or when the walk stops early, the cursor itself is
            // returned, giving an empty token that brings no suggestions.
            while (i > 0)
            {
                if (text.charAt(i - 1) == '@')
                {
                    return i;
                }
                if (text instanceof Spanned && ((Spanned) text).getSpans(i, i, MessageInterestActivity.class).length > 0)
                {
                    break;
                }
                i--;
            }
            return cursor;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor)
        {
            // The token ends at the cursor, so text after the cursor is never part of a match.
            return cursor;
        }

        @Override
        public CharSequence terminateToken(CharSequence text)
        {
            // The token returned gets one trailing space added, so the next typed word starts
            // clear of the tag.
            int i = text.length();

            while (i > 0 && text.charAt(i - 1) == ' ')
            {
                i--;
            }

            if (i > 0 && text.charAt(i - 1) == ' ')
            {
                return text;
            }
            else
            {
                if (text instanceof Spanned)
                {
                    // For styled text, the spans are copied onto the new string so any formatting
                    // on the chosen name stays in place.
                    Spannable sp = new SpannableString(text + " ");
                    TextUtils.copySpansFrom(
                            (Spanned) text, 0, text.length(), Object.class, sp, 0);
                    return sp;
                }
                else
                {
                    return text + " ";
                }
            }
        }
    }

    /**
     * Listens for connectivity changes while the screen is started.
     */
    public class NetworkReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A broadcast fires on loss of network too, so the service is only started when a
            // connection is present.
            boolean checkNetwork = NetworkHelper.isNetworkConnected(MessageInterestActivity.this);
            if (checkNetwork)
            {
                // Asks the home service to run its comments action with STATUS OFFLINE and type
                // business.
                Intent mIntent = new Intent(MessageInterestActivity.this, HomeService.class).setAction("android.intent.action.commentsintent").putExtra("STATUS", "OFFLINE").putExtra("type", "business");
                startService(mIntent);
            }
        }
    }

    public class CommentsReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Checks the action again although the filter already matches it, then reads the post
            // id and comment payload from the extras.
            if (intent.getAction().equals("android.intent.action.commentsnotificationintent"))
            {
                String postID = intent.getStringExtra("POSTID");
                String result = intent.getStringExtra("POST");
                // Both extras must be present and name the shown post. Otherwise the broadcast is
                // ignored.
                if (result != null && postID != null && postID.equals(mMessageForYou.getmPostID()))
                {
                    notificationComments(result, postID);
                    NotificationHelper.clearNotification(MessageInterestActivity.this, mMessageForYou.getmPostID());
                }
            }
        }
    }

    /**
     * Runs on the default serial executor, unlike the comment tasks, which use the thread pool and
     * can overlap with it.
     */
    private class NotificationMessageAsyncTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings)
        {
            String result = null;
            try
            {
                // A null post id skips the request, so the task returns null and onPostExecute
                // shows the retry row.
                if (strings[0] != null)
                {
                    List<NameValuePair> nvps = new ArrayList<>();
                    nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(getApplicationContext(), "DIGITSID")));
                    nvps.add(new BasicNameValuePair("post_id", strings[0]));
                    result = HTTPClientHelper.getNamePairResponse(Constants.HOME_NOTIFICATION_LINK, nvps);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Any exception leaves the result null, and that null is passed to notificationMessage
            // like any other reply.
            return result;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            mProgressBar.setVisibility(View.GONE);
            // The spinner is hidden before the result is handled, so it goes away on failure too.
            notificationMessage(s);
        }
    }

    /**
     * Requests page 1 of a post's comments and hands the reply, with the post id it asked for, to
     * commentsFirstPage.
     */
    private class CommentsAsyncTask extends AsyncTask<String, Void, String>
    {
        /**
         * Kept per task so the reply is matched to the post that was asked for, even if the
         * activity's postID changes meanwhile.
         */
        private String postID;

        private CommentsAsyncTask(String postID)
        {
            this.postID = postID;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The load-more row is shown while loading and hidden in onPostExecute; the result
            // handler then decides whether it comes back.
            mRl_LoadMore.setVisibility(View.VISIBLE);
            mCommentsProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings)
        {
            String result = null;
            try
            {
                List<NameValuePair> nvps = new ArrayList<>();
                nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(MessageInterestActivity.this, "DIGITSID")));
                nvps.add(new BasicNameValuePair("post_id", postID));
                // Page is always "1" here; later pages go through CommentsLoadMoreAsyncTask and
                // NEXT_PAGE.
                nvps.add(new BasicNameValuePair("page", "1"));
                result = HTTPClientHelper.getNamePairResponse(Constants.HOME_COMMENTS_LIST, nvps);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            mRl_LoadMore.setVisibility(View.GONE);
            mCommentsProgressBar.setVisibility(View.GONE);
            // Called with a null reply after a failed request, which then takes the failure path
            // in commentsFirstPage.
            commentsFirstPage(s, postID);
        }
    }

    /**
     * Requests the page named by NEXT_PAGE and hands the reply to commentsLoadMore.
     */
    private class CommentsLoadMoreAsyncTask extends AsyncTask<String, Void, String>
    {
        private String postID;

        private CommentsLoadMoreAsyncTask(String postID)
        {
            this.postID = postID;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            mRl_LoadMore.setVisibility(View.VISIBLE);
            mCommentsProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings)
        {
            String result = null;
            try
            {
                List<NameValuePair> nvps = new ArrayList<>();
                nvps.add(new BasicNameValuePair("digits_id", SharedPreferenceHelper.getStringText(MessageInterestActivity.this, "DIGITSID")));
                nvps.add(new BasicNameValuePair("post_id", postID));
                // NEXT_PAGE is read on the background thread when the request is built, so it must
                // have been stored by an earlier page's parsing.
                nvps.add(new BasicNameValuePair("page", SharedPreferenceHelper.getStringText(MessageInterestActivity.this, "NEXT_PAGE")));
                result = HTTPClientHelper.getNamePairResponse(Constants.HOME_COMMENTS_LIST, nvps);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            mRl_LoadMore.setVisibility(View.GONE);
            mCommentsProgressBar.setVisibility(View.GONE);
            // The same post id used for the request is passed on, so the rows read back match the
            // fetched page.
            commentsLoadMore(s, postID);
        }
    }
}
