/*
 * Shows one received message in full, taken either from a serialized object passed by the home
 * list or, when opened from a notification, from the local message store or a server request by
 * post ID. Once loaded, the message sits in mMessageForYou. The like, map and options actions read
 * it, write the new state through MessagesForYouDAO, and start HomeService with a matching action
 * string. A user with no stored DIGITSID is sent to the start screen instead. Back from a
 * notification-opened screen goes to HomeActivity rather than the default back behaviour.
 */
package com.evdevel.hifi.home.messageforyou;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.squareup.picasso.Picasso;
import com.evdevel.hifi.R;
import com.evdevel.hifi.home.ui.HomeActivity;
import com.evdevel.hifi.login.GetStartedActivity;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.MessageForYou;
import com.evdevel.hifi.persistence.MessagesForYouDAO;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.services.home.HomeService;
import com.evdevel.hifi.util.DateConversion;
import com.evdevel.hifi.util.GoogleAnalyticsHelper;
import com.evdevel.hifi.util.HTTPClientHelper;
import com.evdevel.hifi.util.JSONHelper;
import com.evdevel.hifi.util.NotificationHelper;
import com.evdevel.hifi.util.ToastHelper;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as the single click listener for all of its clickable views, dispatching on view id in
 * onClick.
 */
public class MessageForYouActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created in onCreate only when a DIGITSID is stored; every read and write of like, block,
     * report and delete state goes through it.
     */
    private MessagesForYouDAO mMessagesForYouDAO;

    /**
     * The message on screen, set by showIntent or showNotificationMessage; the menu, like and map
     * clicks act on it only when its message ID is non-null.
     */
    private MessageForYou mMessageForYou;
    /**
     * Kept so the retry row can rerun showIntent; retry does nothing when no post ID was obtained.
     */
    private String postID;

    private TextView mTxtHead, mTxtPost, mTxtLocation, mTxtReceivedOn, mTxtReceivedOnHead, mTxtCreatedOn, mTxtCreatedOnHead;
    private TextView mTxt_Like;
    private ImageView mImgAvatar,mImgAttachment, mImg_BgMap, mImgLocation;
    private ImageView mImg_Like;

    /**
     * mTryAgain is made visible when the server request reports failure and hidden again on retry
     * or success.
     */
    private RelativeLayout mTryAgain, mRl_Settings;

    /**
     * Hidden by showChat when the signed-in user wrote the message; nothing here makes it visible
     * again.
     */
    public RelativeLayout mRlChat;
    private View mView1, mView2;

    private ProgressBar mProgressBar;

    /**
     * Sends a screen-view hit under a fixed screen name.
     */
    private void analytics(){
        GoogleAnalyticsHelper.googleAnalyticsHelper(this,"MESSAGEFORYOU_ACTIVITY");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its custom fonts to views
        // inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        // When opened from a notification, back opens HomeActivity without animation and finishes
        // this screen. It does not return to whatever was below. Any other launch uses the default
        // back behaviour.
        if (intent != null && intent.getAction().equals("android.intent.action.notification.view")) {
            Intent mIntent = new Intent(MessageForYouActivity.this, HomeActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(mIntent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Each case is guarded so an action runs only when the data it needs is present.
        switch (v.getId()) {
            case R.id.rl_retry:
                mTryAgain.setVisibility(View.GONE);
                // Hides the retry row first and reloads by the same launching intent, so a
                // notification launch repeats the local lookup or server fetch.
                if (postID != null) {
                    showIntent();
                }
                break;
            case R.id.img_back:
                onBackPressed();
                break;
            case R.id.img_menu:
                // Menu, like and map all need a loaded message with an ID, since each uses the
                // message ID or its coordinates.
                if (mMessageForYou.getmMsgID() != null) {
                    showOptionsDialog(mMessageForYou);
                }
                break;
            case R.id.rl_like:
                if (mMessageForYou.getmMsgID() != null) {
                    updateLike(mMessageForYou);
                }
                break;
            case R.id.img_address:
                if (mMessageForYou.getmMsgID() != null) {
                    openMap(mMessageForYou);
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null stored DIGITSID is the only check for a signed-in user here; without it no
        // layout is set and the user is sent to the start screen.
        String digitID = SharedPreferenceHelper.getStringText(this, "DIGITSID");

        if(digitID!=null) {

            setContentView(R.layout.b_home_item_messageforyou_activity);
            mMessagesForYouDAO = new MessagesForYouDAO(MessageForYouActivity.this);

            analytics();

            // setStatusBarColor exists only from API 21, so older devices keep the default status
            // bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window mWindow = getWindow();
                mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                mWindow.setStatusBarColor(getResources().getColor(R.color.color_main_bg));
            }

            ImageView mImgBack = (ImageView) findViewById(R.id.img_back);
            mTxtHead = (TextView) findViewById(R.id.txt_head);
            mImgAvatar = (ImageView) findViewById(R.id.img_profile);
            mImgAttachment = (ImageView) findViewById(R.id.img_sharephoto);
            mTxtPost = (TextView) findViewById(R.id.txt_content);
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
            mTryAgain = (RelativeLayout) findViewById(R.id.rl_retry);
            mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
            mTxtCreatedOnHead = (TextView) findViewById(R.id.txt_createdon_head);
            mTxtCreatedOn = (TextView) findViewById(R.id.txt_createdon);
            mTxtReceivedOnHead = (TextView) findViewById(R.id.txt_receivedon_head);
            mTxtReceivedOn = (TextView) findViewById(R.id.txt_receivedon);
            mRlChat = (RelativeLayout) findViewById(R.id.rl_chat);

            // MULTIPLY tints the indeterminate spinner drawable with the main background colour.
            mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_main_bg), PorterDuff.Mode.MULTIPLY);

            // Every listener is this activity, so clicks reach the onClick switch.
            mTryAgain.setOnClickListener(this);
            mImgBack.setOnClickListener(this);
            mImgSettings.setOnClickListener(this);
            mRl_Like.setOnClickListener(this);
            mRlChat.setOnClickListener(this);
            mImgLocation.setOnClickListener(this);


            // Must run after the views are found, because both content paths write into them.
            showIntent();
        }else{
            backToGetStarted();
        }
    }

    /**
     * NEW_TASK with CLEAR_TASK empties the current task before the start screen opens. This
     * activity is removed without an explicit finish.
     */
    private void backToGetStarted(){
        ToastHelper.show(MessageForYouActivity.this, getResources().getString(R.string.txt_continue));

        Intent mIntent = new Intent(MessageForYouActivity.this, GetStartedActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mIntent);
    }


    /**
     * Two launch actions are handled. A plain view intent carries the whole message in a bundle
     * under the same key, while a notification intent carries only POSTID. Any other action leaves
     * the screen empty.
     */
    private void showIntent(){

        Intent intent = getIntent();
        if (intent!=null && intent.getAction().equals("android.intent.action.view")) {

            mMessageForYou = (MessageForYou) getIntent().getBundleExtra("HOMEVIEWACTIVITY").getSerializable("HOMEVIEWACTIVITY");
            // Get Post ID
            postID = mMessageForYou.getmPostID();

            updateContent(mMessageForYou);

        } else if (intent != null && intent.getAction().equals("android.intent.action.notification.view")) {

            postID = intent.getStringExtra("POSTID");

            // The local store is tried first. A stored row with a post ID is shown at once;
            // otherwise the async task fetches the message from the server by post ID.
            mMessageForYou = mMessagesForYouDAO.getMessage(postID);

            if(mMessageForYou.getmPostID()!=null){
                updateServerContent(mMessageForYou);
            }else {
                new NotificationMessageAsyncTask().execute(postID);
            }
        }
    }

    /**
     * Fills the screen from a message handed over by the home list. It shows the avatar, menu,
     * dividers and location icon, and converts both dates from UTC to local without null checks.
     * It then clears any notification for this post.
     */
    private void updateContent(MessageForYou messageForYou){

        mImgAvatar.setVisibility(View.VISIBLE);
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

        showLike(messageForYou);
        showChat(messageForYou);

        showDateHeaderText();

        mTxtCreatedOn.setText(DateConversion.convertUTCToLocal(messageForYou.getmCreatedOn()));
        mTxtReceivedOn.setText(DateConversion.convertUTCToLocal(messageForYou.getmReceivedOn()));

        NotificationHelper.clearNotification(this, messageForYou.getmPostID());
    }

    /**
     * Same rendering as updateContent, used for the local-store and server paths. Like and chat
     * state are read from mMessageForYou. Each date is set only when present; a missing date
     * leaves its previous text in place.
     */
    private void updateServerContent(MessageForYou messageForYou){

        mImgAvatar.setVisibility(View.VISIBLE);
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

        // Both callers pass mMessageForYou itself, so reading the field here gives the same object
        // as the parameter.
        showLike(mMessageForYou);
        showChat(mMessageForYou);

        showDateHeaderText();

        if(messageForYou.getmCreatedOn()!=null){
            mTxtCreatedOn.setText(DateConversion.convertUTCToLocal(messageForYou.getmCreatedOn()));
        }

        if(messageForYou.getmReceivedOn()!=null){
            mTxtReceivedOn.setText(DateConversion.convertUTCToLocal(messageForYou.getmReceivedOn()));
        }

        // Clearing by post ID removes the notification that opened this screen, if one is still
        // shown.
        NotificationHelper.clearNotification(this, messageForYou.getmPostID());
    }

    /**
     * The header labels are set only when content is rendered, so they stay as laid out until a
     * message is shown.
     */
    private void showDateHeaderText(){
        mTxtCreatedOnHead.setText(getResources().getString(R.string.txt_profile_view_created_on));
        mTxtReceivedOnHead.setText(getResources().getString(R.string.txt_profile_view_received_on));
    }

    /**
     * Only a non-empty avatar string is loaded. Evicting the URI from Fresco's memory cache first
     * makes a changed image at the same URL load fresh rather than from memory.
     */
    private void showAvatar(String avatar){
        if(!avatar.isEmpty()){

            Uri highResImage = Uri.parse(avatar);

            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            imagePipeline.evictFromMemoryCache(highResImage);

            mImgAvatar.setImageURI(highResImage);
        }
    }

    /**
     * A grey colour fills the view while the image loads and if loading fails. With no attachment
     * the view is removed from layout with GONE.
     */
    private void showAttachment(String attachment){
        if(attachment!=null && !attachment.isEmpty()) {
            mImgAttachment.setVisibility(View.VISIBLE);
            Picasso.with(this).load(attachment).placeholder(R.color.color_grey).error(R.color.color_grey).into(mImgAttachment);
        }else{
            mImgAttachment.setVisibility(View.GONE);
        }
    }

    /**
     * Loads a static map image centred on lat,lng at zoom 17 and 1000x1000 pixels. If either value
     * is null or empty, the map view keeps whatever it already shows.
     */
    private void showMap(String lat,String lng){
        if((lat!=null && lng!=null) && (!lat.isEmpty() && !lng.isEmpty())) {
            Picasso.with(this).load("https://maps.googleapis.com/maps/api/staticmap?center=" + lat + "," + lng + "&zoom=17&size=1000x1000").placeholder(R.color.color_grey).error(R.color.color_grey).into(mImg_BgMap);
        }
    }

    /**
     * The like flag comes from the DAO by message ID, and only "1" counts as liked. The tag
     * records which drawable is shown so updateLike can toggle by reading the tag instead of
     * comparing drawables.
     */
    private void showLike(MessageForYou messageForYou){
        String like = mMessagesForYouDAO.getLike(messageForYou.getmMsgID());
        if(like!=null && like.equals("1")) {
            mTxt_Like.setText(getResources().getText(R.string.txt_msg_liked));
            mImg_Like.setTag(R.drawable.ic_message_like_color);
            mImg_Like.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_like_color));
        }else{
            mTxt_Like.setText(getResources().getText(R.string.txt_msg_like));
            mImg_Like.setTag(R.drawable.ic_message_like);
            mImg_Like.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_like));
        }
    }

    /**
     * Builds a navigation request to the message coordinates, restricted to the Maps app package.
     * resolveActivity returns null when no such app can handle it, and a toast is shown instead.
     */
    private void openMap(MessageForYou messageForYou){
        Intent mapIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?daddr="+messageForYou.getmLat()+","+messageForYou.getmLng()));
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        }else{
            ToastHelper.show(MessageForYouActivity.this,getResources().getString(R.string.txt_home_app_notinstalled));
        }
    }

    /**
     * Hides chat only when the stored USERID equals the message author's ID, so users cannot chat
     * with themselves.
     */
    private void showChat(MessageForYou messageForYou){

        String usrID = SharedPreferenceHelper.getStringText(this, "USERID");

        if(usrID!=null && messageForYou.getmUsersID()!=null && usrID.equals(messageForYou.getmUsersID())){
            mRlChat.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles by the drawable id stored in the tag. For example, a tag of ic_message_like switches
     * to the coloured icon, stores "1" and marks the status WAITING. A null tag becomes -1,
     * matches no case and changes nothing in the DAO.
     */
    private void updateLike(MessageForYou messageForYou) {

        Object intimg = mImg_Like.getTag();
        int imgID;

        if (intimg == null) {
            imgID = -1;
        } else {
            imgID = (Integer) intimg;
        }

        switch (imgID) {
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

        // The service is started after every toggle, and also when no case matched.
        Intent mIntent = new Intent(MessageForYouActivity.this, HomeService.class);
        mIntent.setAction("android.intent.action.likehomeintent");
        startService(mIntent);
    }

    /**
     * Delete is always offered. Report and block or unblock appear only when the stored USERID is
     * known and differs from the author. A block value of "true" offers unblock and "false" offers
     * block; any other value leaves both as laid out.
     */
    private void showOptionsDialog(final MessageForYou messageForYou){

        final Dialog dialog =new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.util_menu_options_dialog);

        // Dialog Options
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
        if(usrID!=null && messageForYou.getmUsersID()!=null && !usrID.equals(messageForYou.getmUsersID())){

            String block = mMessagesForYouDAO.getBlock(messageForYou.getmMsgID());

            // Set Visibility
            txt_Report.setVisibility(View.VISIBLE);
            v_Report.setVisibility(View.VISIBLE);

            if(block.equals("true")){
                v_Block.setVisibility(View.GONE);
                v_UnBlock.setVisibility(View.VISIBLE);

                txt_Block.setVisibility(View.GONE);
                txt_UnBlock.setVisibility(View.VISIBLE);

            }else if(block.equals("false")){
                v_Block.setVisibility(View.VISIBLE);
                v_UnBlock.setVisibility(View.GONE);

                txt_Block.setVisibility(View.VISIBLE);
                txt_UnBlock.setVisibility(View.GONE);
            }
        }

        // Each option closes this menu and opens a confirmation. Report and delete pass the
        // message ID, while block and unblock pass the author's user ID.
        txt_Report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();
                showDialog("REPORT",messageForYou.getmMsgID());
            }
        });

        txt_Block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                showDialog("BLOCK",messageForYou.getmUsersID());
            }
        });

        txt_UnBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                showDialog("UNBLOCK",messageForYou.getmUsersID());
            }
        });

        txt_Delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                showDialog("DELETE",messageForYou.getmMsgID());
            }
        });

        dialog.show();
    }

    /**
     * The type selects the texts shown and the action run on yes. msgID holds a user ID for BLOCK
     * and UNBLOCK, as passed from the options menu.
     */
    private void showDialog(final String type,final String msgID){
        final Dialog dialog =new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.util_dialog);

        TextView txt_Head = (TextView) dialog.findViewById(R.id.home_dialog_head);
        TextView txt_Content = (TextView) dialog.findViewById(R.id.home_dialog_content);
        TextView txt_Yes = (TextView) dialog.findViewById(R.id.home_dialog_yes);
        TextView txt_No = (TextView) dialog.findViewById(R.id.home_dialog_no);

        switch (type){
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
            public void onClick(View v) {
                dialog.cancel();

                switch (type){
                    case "REPORT":

                        // Marks the message for reporting in the DAO, then starts HomeService with
                        // the report action.
                        mMessagesForYouDAO.updateReportStatus(msgID, "REPORT");

                        ToastHelper.show(MessageForYouActivity.this, getResources().getString(R.string.txt_msg_report_success));

                        Intent reportIntent = new Intent(MessageForYouActivity.this, HomeService.class).setAction("android.intent.action.reporthomeintent");
                        startService(reportIntent);
                        break;

                    case "BLOCK":
                        // Block and unblock both store the flag and the pending action, then start
                        // the same blocked action on HomeService.
                        mMessagesForYouDAO.updateBlockedStatus(msgID, "true", "BLOCK");

                        ToastHelper.show(MessageForYouActivity.this, getResources().getString(R.string.txt_msg_blocked_success));

                        Intent blockIntent = new Intent(MessageForYouActivity.this, HomeService.class).setAction("android.intent.action.blockedhomeintent");
                        startService(blockIntent);

                        break;

                    case "UNBLOCK":
                        mMessagesForYouDAO.updateBlockedStatus(msgID,"false","UNBLOCK");

                        ToastHelper.show(MessageForYouActivity.this, getResources().getString(R.string.txt_msg_unblocked_success));

                        Intent unBlockIntent = new Intent(MessageForYouActivity.this, HomeService.class).setAction("android.intent.action.blockedhomeintent");
                        startService(unBlockIntent);
                        break;

                    case "DELETE":
                        // Delete uses mMessageForYou's ID, the same value the menu passed as
                        // msgID. After the DAO update, onBackPressed leaves the screen, going to
                        // HomeActivity when opened from a notification.
                        Intent deleteIntent = new Intent(MessageForYouActivity.this, HomeService.class).setAction("android.intent.action.deletehomeintent");
                        startService(deleteIntent);

                        // Update Delete Status
                        mMessagesForYouDAO.updateDeleteStatus(mMessageForYou.getmMsgID());

                        ToastHelper.show(MessageForYouActivity.this, getResources().getString(R.string.txt_msg_delete_success));

                        onBackPressed();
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
     * Fetches a message by post ID off the main thread. The spinner is shown before the request
     * and hidden after, both on the main thread.
     */
    private class NotificationMessageAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // A null post ID or any exception makes the task return null, and that null is
                // passed on to showNotificationMessage.
                if(params[0] != null) {
                    List<NameValuePair> nvps = new ArrayList<>();
                    // The request sends the stored DIGITSID and the post ID as form name-value
                    // pairs.
                    nvps.add(new BasicNameValuePair("digits_id",SharedPreferenceHelper.getStringText(getApplicationContext(), "DIGITSID")));
                    nvps.add(new BasicNameValuePair("post_id",params[0]));
                    return HTTPClientHelper.getNamePairResponse(Constants.HOME_NOTIFICATION_LINK, nvps);
                }
                return null;
            } catch(Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Hides the spinner before rendering, so it disappears whether the request succeeded
            // or not.
            mProgressBar.setVisibility(View.GONE);
            showNotificationMessage(result);
        }
    }

    private void showNotificationMessage(String result) {
        // A false status shows the retry row, whose click reruns showIntent. If the status is true
        // but parsing yields null, the screen and the message it holds are left unchanged.
        boolean status = JSONHelper.convertJSONToBoolean(result);
        if (status) {
            mTryAgain.setVisibility(View.GONE);

            // Parse the message from the response
            MessageForYou messageForYou = MessageForYou.jsonToNotificationList(result);

            if(messageForYou != null) {
                // Replacing the field makes later like, map and menu clicks act on the fetched
                // message; it is also written back through the DAO.
                mMessageForYou = messageForYou;

                // Update In DB
                mMessagesForYouDAO.updateMessage(mMessageForYou);

                // Update UI
                updateServerContent(mMessageForYou);
            }
        } else {
            mTryAgain.setVisibility(View.VISIBLE);
            ToastHelper.show(MessageForYouActivity.this, getResources().getString(R.string.txt_error));
        }
    }

}
