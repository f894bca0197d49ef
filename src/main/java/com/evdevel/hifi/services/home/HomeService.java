/*
 * Handles home-feed and comment work for the app on the IntentService worker thread, choosing a
 * job from each intent's action string. Fetch jobs (home feed, posting one comment, loading a
 * post's comments) block on an AsyncTask's get(), so the response can be stored in the local
 * database or passed back through a local broadcast or a ResultReceiver. Sync jobs (like, block,
 * delete, report, up and down votes, pending comments) read rows the DAOs list as not yet synced
 * and post each one. A row is updated or removed only when the response's status parses as true;
 * the comment delete and report jobs ignore the response. Most requests take the user id stored in
 * shared preferences under "DIGITSID", but the comment jobs take it from the comment or the
 * intent.
 */
package com.evdevel.hifi.services.home;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;

import com.evdevel.hifi.model.Comments;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.MessageForYou;
import com.evdevel.hifi.persistence.CommentsDAO;
import com.evdevel.hifi.persistence.MessagesForYouDAO;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.util.HTTPClientHelper;
import com.evdevel.hifi.util.JSONHelper;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class HomeService extends IntentService {

    /**
     * The name passed to super names the IntentService's worker thread.
     */
    public HomeService() {
        super("HOMESERVICES");
    }

    /**
     * IntentService delivers queued intents here one at a time on its single worker thread, so a
     * job that blocks on get() holds back the intents queued after it.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            // Both the notification view action and the home action lead to the same feed refresh.
            // An action that matches none of the branches does no work.
            if(intent.getAction().equals("android.intent.action.notification.view"))
            {
                updateHome();
            }
            else if(intent.getAction().equals("android.intent.action.homeintent"))
            {
                updateHome();
            }
            else if(intent.getAction().equals("android.intent.action.likehomeintent"))
            {
                updateLike();
            }
            else if(intent.getAction().equals("android.intent.action.blockedhomeintent"))
            {
                updateBlocked();
            }
            else if(intent.getAction().equals("android.intent.action.deletehomeintent"))
            {
                updateDelete();
            }
            else if(intent.getAction().equals("android.intent.action.reporthomeintent"))
            {
                updateReport();
            }
            else if(intent.getAction().equals("android.intent.action.upvotehomeintent"))
            {
                upVote();
            }
            else if(intent.getAction().equals("android.intent.action.downvotehomeintent"))
            {
                downVote();
            }
            else if(intent.getAction().equals("android.intent.action.commentsintent"))
            {
                comments(intent);
            }
            else if(intent.getAction().equals("android.intent.action.commentsnotificationintent"))
            {
                commentsLoad(intent);
            }
            else if(intent.getAction().equals("android.intent.action.commentsdeleteintent"))
            {
                commentsDelete(intent);
            }
            else if(intent.getAction().equals("android.intent.action.commentsreportintent"))
            {
                commentsReport(intent);
            }
        }
    }

    /**
     * Fetches page 1 of the feed, merges any new messages into the local table, and then notifies
     * listeners.
     */
    private void updateHome()
    {
        try
        {
            HomeAsyncTask mHomeAsyncTask = new HomeAsyncTask();
            // execute() queues the task on AsyncTask's default serial executor, and get() blocks
            // this worker thread until doInBackground returns. That wait lets the response be used
            // in order here. A null result means the request threw, and nothing is changed.
            String jsonData = mHomeAsyncTask.execute().get();
            if(jsonData != null)
            {
                List<MessageForYou> newList = MessageForYou.jsonToNewList(getApplicationContext(),jsonData,null);
                // When the parsed list is empty, nothing is written and no broadcast is sent, so
                // listeners only hear about a refresh that brought messages.
                if(newList.size() > 0)
                {
                    MessagesForYouDAO messagesForYouDAO = new MessagesForYouDAO(getApplicationContext());
                    messagesForYouDAO.updateMessageList(newList);
                    sendBroadcast();
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process for the
     * home action get it. It carries no extras, and receivers are expected to reload from the
     * database.
     */
    private void sendBroadcast()
    {
        Intent intentUpdate = new Intent();
        intentUpdate.setAction("android.intent.action.homeintent");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentUpdate);
    }
    /**
     * Starts the upload without waiting for it, so onHandleIntent returns at once and the next
     * intent can be handled while the upload runs. Tasks on THREAD_POOL_EXECUTOR may run at the
     * same time as other tasks on that pool. The same holds for the block, delete, report and vote
     * methods below.
     */
    private void updateLike()
    {
        LikeAsyncTask mLikeAsyncTask = new LikeAsyncTask();
        mLikeAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateBlocked()
    {
        BlockedAsyncTask mBlockedAsyncTask = new BlockedAsyncTask();
        mBlockedAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    private void updateDelete()
    {
        DeleteMessageAsyncTask mDeleteMessageAsyncTask = new DeleteMessageAsyncTask();
        mDeleteMessageAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    private void updateReport()
    {
        ReportMessageAsyncTask mReportMessageAsyncTask = new ReportMessageAsyncTask();
        mReportMessageAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    private void upVote()
    {
        UpVoteAsyncTask mUpVoteAsyncTask = new UpVoteAsyncTask();
        mUpVoteAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    private void downVote()
    {
        DownVoteAsyncTask mDownVoteAsyncTask = new DownVoteAsyncTask();
        mDownVoteAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    private void comments(Intent intent)
    {
        try
        {
            // STATUS picks the path: "ONLINE" posts the comment passed in, and "OFFLINE" uploads
            // the pending ones. Any other value does nothing. If the extra is missing, equals
            // throws and the catch below swallows it.
            String status = intent.getStringExtra("STATUS");
            String comments_type = intent.getStringExtra("type");
            if(status.equals("ONLINE"))
            {
                // The comment arrives as a Serializable inside a nested Bundle stored under the
                // same "COMMENTS_OBJ" key. The receiver is the only way the result reaches the
                // caller.
                ResultReceiver resultReceiver = intent.getParcelableExtra("receiver");
                Bundle bundle1 = intent.getBundleExtra("COMMENTS_OBJ");
                Comments mComments = (Comments) bundle1.getSerializable("COMMENTS_OBJ");
                CommentsAsyncTask mCommentsAsyncTask = new CommentsAsyncTask(mComments);
                // The "type" extra becomes post_type in the request. get() blocks until the post
                // finishes, even though the task runs on the thread pool.
                String json = mCommentsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,comments_type).get();
                boolean jsonStatus = JSONHelper.convertJSONToBoolean(json);
                if(jsonStatus)
                {
                    Comments jsonComments = Comments.jsonToComments(json);
                    // The local row is found by the id of the caller's comment and is overwritten
                    // with the server's copy. This happens only when the server returned a comment
                    // id. With no id, no reply is sent to the receiver.
                    if(jsonComments.getmCommentsID() != null)
                    {
                        CommentsDAO mCommentsDAO = new CommentsDAO(getApplicationContext());
                        mCommentsDAO.updateComment(jsonComments,mComments.getmCommentsID());
                        // On success the reply reports STATUS "OFFLINE" together with the server's
                        // comment. A failed status, handled in the branch below, reports "ONLINE"
                        // with a null comment.
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("STATUS","OFFLINE");
                        bundle.putSerializable("COMMENTS_OBJ",jsonComments);
                        resultReceiver.send(Activity.RESULT_OK, bundle);
                    }
                }
                else
                {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("STATUS","ONLINE");
                    bundle.putSerializable("COMMENTS_OBJ",null);
                    resultReceiver.send(Activity.RESULT_OK, bundle);
                }
            }
            else if(status.equals("OFFLINE"))
            {
                // The OFFLINE path ignores the passed comment. It uploads every pending comment
                // from the database, all tagged with this one type. The uploads run one after the
                // other, so each reads the pending list only once the one before has updated it.
                CommentsNotSyncAsyncTask mCommentsNotSyncAsyncTask = new CommentsNotSyncAsyncTask();
                mCommentsNotSyncAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,comments_type);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Loads page 1 of a post's comments and passes the raw JSON on. When the status check fails,
     * nothing is broadcast.
     */
    private void commentsLoad(Intent intent)
    {
        try
        {
            String postID = intent.getStringExtra("POSTID");
            CommentsLoadAsyncTask mCommentsLoadAsyncTask = new CommentsLoadAsyncTask();
            String json = mCommentsLoadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,postID).get();
            boolean status = JSONHelper.convertJSONToBoolean(json);
            if(status)
            {
                sendCommentsBroadcast(json,postID);
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Uses the same action that started commentsLoad. POSTID lets a receiver ignore replies meant
     * for a different post, and POST holds the unparsed response.
     */
    private void sendCommentsBroadcast(String json,String postID)
    {
        Intent intentUpdate = new Intent();
        intentUpdate.setAction("android.intent.action.commentsnotificationintent");
        intentUpdate.putExtra("POSTID",postID);
        intentUpdate.putExtra("POST",json);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentUpdate);
    }
    /**
     * Asks for page 1 of the home feed. Any exception is swallowed and leaves the result null,
     * which updateHome treats as nothing to do.
     */
    private class HomeAsyncTask extends AsyncTask<String,Void,String>
    {

        @Override
        protected String doInBackground(String... params) {
            String namePairResponse = null;
            try {
                List<NameValuePair> nvps = new ArrayList<>();
                String digits_id = SharedPreferenceHelper.getStringText(getApplicationContext(),"DIGITSID");
                nvps.add(new BasicNameValuePair("digits_id",digits_id));
                nvps.add(new BasicNameValuePair("page","1"));
                namePairResponse = HTTPClientHelper.getNamePairResponse(Constants.HOME_NEW_LINK, nvps);
            }catch (Exception e)
            {
            }
            return namePairResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
    /**
     * Replays every like change that the DAO lists as not yet synced, one request per message, in
     * list order.
     */
    private class LikeAsyncTask extends AsyncTask<String,String,String>
    {

        @Override
        protected String doInBackground(String... params) {
            MessagesForYouDAO messagesForYouDAO = new MessagesForYouDAO(getApplicationContext());
            try {
                List<MessageForYou> messageForYouList = messagesForYouDAO.getNotSyncLikeList();
                int size = messageForYouList.size();
                if(size > 0) {
                    for(int i=0;i<size;i++) {
                        MessageForYou messageForYou = messageForYouList.get(i);
                        List<NameValuePair> nvps = new ArrayList<>();
                        // The user id is read again for each row. It is sent with the post id and
                        // the row's own like flag.
                        String digits_id = SharedPreferenceHelper.getStringText(getApplicationContext(), "DIGITSID");
                        nvps.add(new BasicNameValuePair("digits_id", digits_id));
                        nvps.add(new BasicNameValuePair("post_id", messageForYou.getmPostID()));
                        nvps.add(new BasicNameValuePair("like_flag", messageForYou.getmLike()));
                        String jsonData = HTTPClientHelper.getNamePairResponse(Constants.HOME_LIKELINK, nvps);
                        // A null response leaves the row's status as it was. A false status sets
                        // it to "WAITING", and a true status sets it to "SENT".
                        if (jsonData != null) {
                            boolean status = JSONHelper.convertJSONToBoolean(jsonData);
                            if(status)
                            {
                                messagesForYouDAO.updateLikeStatus(messageForYou.getmMsgID(),"SENT");
                            }
                            else
                            {
                                messagesForYouDAO.updateLikeStatus(messageForYou.getmMsgID(),"WAITING");
                            }
                        }
                    }
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
    /**
     * Replays pending block and unblock changes. Each one is keyed by the other user's id rather
     * than by a message id.
     */
    private class BlockedAsyncTask extends AsyncTask<String,String,String>
    {

        @Override
        protected String doInBackground(String... params) {
            MessagesForYouDAO messagesForYouDAO = new MessagesForYouDAO(getApplicationContext());
            try {
                String jsonData = null;
                List<MessageForYou> blockedList = messagesForYouDAO.getBlockedList();
                int size = blockedList.size();
                if(size > 0) {
                    for(int i=0;i<size;i++) {
                        MessageForYou blocked = blockedList.get(i);
                        List<NameValuePair> nvps = new ArrayList<>();
                        String digits_id = SharedPreferenceHelper.getStringText(getApplicationContext(), "DIGITSID");
                        nvps.add(new BasicNameValuePair("user_id", blocked.getmUsersID()));
                        nvps.add(new BasicNameValuePair("digits_id", digits_id));
                        // The stored block value picks the endpoint. "BLOCK" goes to the block
                        // link and "UNBLOCK" goes to the unblock link.
                        if(blocked.getmBlock().equals("BLOCK"))
                        {
                            jsonData = HTTPClientHelper.getNamePairResponse(Constants.HOME_BLOCKLINK, nvps);
                        }
                        else if(blocked.getmBlock().equals("UNBLOCK"))
                        {
                            jsonData = HTTPClientHelper.getNamePairResponse(Constants.HOME_UNBLOCKLINK, nvps);
                        }
                        if (jsonData != null) {
                            boolean status = JSONHelper.convertJSONToBoolean(jsonData);
                            if(status)
                            {
                                // On success the stored flag becomes "true" for a block or "false"
                                // for an unblock. The third argument is null.
                                if(blocked.getmBlock().equals("BLOCK"))
                                {
                                    messagesForYouDAO.updateBlockedStatus(blocked.getmUsersID(),"true",null);
                                }
                                else if(blocked.getmBlock().equals("UNBLOCK"))
                                {
                                    messagesForYouDAO.updateBlockedStatus(blocked.getmUsersID(),"false",null);
                                }
                            }
                        }
                    }
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
    /**
     * Sends a delete for each message id the DAO lists as pending deletion. The local row is
     * removed only when the server reports success, so a failed row stays listed for the next run.
     */
    private class DeleteMessageAsyncTask extends AsyncTask<String,Void,String>
    {

        @Override
        protected String doInBackground(String... params) {
            MessagesForYouDAO messagesForYouDAO = new MessagesForYouDAO(getApplicationContext());
            try {
                List<String> homeList = messagesForYouDAO.getNotSyncDeleteList();
                int size = homeList.size();
                if(size > 0) {
                    for(int i=0;i<size;i++) {
                        List<NameValuePair> nvps = new ArrayList<>();
                        nvps.add(new BasicNameValuePair("hifi_id", homeList.get(i)));
                        String digits_id = SharedPreferenceHelper.getStringText(getApplicationContext(), "DIGITSID");
                        nvps.add(new BasicNameValuePair("digits_id", digits_id));
                        String jsonData = HTTPClientHelper.getNamePairResponse(Constants.HOME_DELETELINK, nvps);
                        if (jsonData != null) {
                            boolean status = JSONHelper.convertJSONToBoolean(jsonData);
                            if(status)
                            {
                                messagesForYouDAO.deleteMessage(homeList.get(i));
                            }
                        }
                    }
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
    /**
     * Sends a report for each pending message id, the same way as the delete task. On success the
     * row's report status is updated with a null second argument. A failed row stays pending.
     */
    private class ReportMessageAsyncTask extends AsyncTask<String,Void,String>
    {

        @Override
        protected String doInBackground(String... params) {
            MessagesForYouDAO messagesForYouDAO = new MessagesForYouDAO(getApplicationContext());
            try {
                List<String> homeList = messagesForYouDAO.getNotSyncReportList();
                int size = homeList.size();
                if(size > 0) {
                    for(int i=0;i<size;i++) {
                        List<NameValuePair> nvps = new ArrayList<>();
                        String digits_id = SharedPreferenceHelper.getStringText(getApplicationContext(), "DIGITSID");
                        nvps.add(new BasicNameValuePair("digits_id", digits_id));
                        nvps.add(new BasicNameValuePair("hifi_id", homeList.get(i)));
                        String jsonData = HTTPClientHelper.getNamePairResponse(Constants.HOME_REPORTLINK, nvps);
                        if (jsonData != null) {
                            boolean status = JSONHelper.convertJSONToBoolean(jsonData);
                            if(status)
                            {
                                messagesForYouDAO.updateReportStatus(homeList.get(i),null);
                            }
                        }
                    }
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
    /**
     * Uploads pending up votes, which the DAO selects with "1". The row's state picks the flag.
     * For example, a row in state "1" posts vote_flag=true, and a row in state "0" posts
     * vote_flag=false, which withdraws the vote. Any other state sends no vote_flag at all.
     */
    private class UpVoteAsyncTask extends AsyncTask<String,Void,String>
    {

        @Override
        protected String doInBackground(String... params) {
            MessagesForYouDAO messagesForYouDAO = new MessagesForYouDAO(getApplicationContext());
            try {
                List<MessageForYou> messageForYouList = messagesForYouDAO.getNotSyncVoteList("1");
                int size = messageForYouList.size();
                if(size > 0) {
                    for(int i=0;i<size;i++) {
                        MessageForYou vote = messageForYouList.get(i);
                        List<NameValuePair> nvps = new ArrayList<>();
                        String digits_id = SharedPreferenceHelper.getStringText(getApplicationContext(), "DIGITSID");
                        nvps.add(new BasicNameValuePair("postid", vote.getmPostID()));
                        nvps.add(new BasicNameValuePair("digits_id", digits_id));
                        if(vote.getmState().equals("1"))
                        {
                            nvps.add(new BasicNameValuePair("vote_flag","true"));
                        }
                        else if(vote.getmState().equals("0"))
                        {
                            nvps.add(new BasicNameValuePair("vote_flag","false"));
                        }
                        String jsonData = HTTPClientHelper.getNamePairResponse(Constants.HOME_UPVOTELINK, nvps);
                        if (jsonData != null) {
                            boolean status = JSONHelper.convertJSONToBoolean(jsonData);
                            if(status)
                            {
                                // The row is marked synced by its message id only after the server
                                // reports success.
                                messagesForYouDAO.updateVoteStatus(vote.getmMsgID());
                            }
                        }
                    }
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
    /**
     * Mirrors UpVoteAsyncTask for down votes. The DAO selects rows with "-1". A row in state "-1"
     * posts vote_flag=true to the down-vote link, and a row in state "0" posts vote_flag=false.
     */
    private class DownVoteAsyncTask extends AsyncTask<String,Void,String>
    {

        @Override
        protected String doInBackground(String... params) {
            MessagesForYouDAO messagesForYouDAO = new MessagesForYouDAO(getApplicationContext());
            try {
                List<MessageForYou> messageForYouList = messagesForYouDAO.getNotSyncVoteList("-1");
                int size = messageForYouList.size();
                if(size > 0) {
                    for(int i=0;i<size;i++) {
                        MessageForYou vote = messageForYouList.get(i);
                        List<NameValuePair> nvps = new ArrayList<>();
                        String digits_id = SharedPreferenceHelper.getStringText(getApplicationContext(), "DIGITSID");
                        nvps.add(new BasicNameValuePair("postid", vote.getmPostID()));
                        nvps.add(new BasicNameValuePair("digits_id", digits_id));
                        if(vote.getmState().equals("-1"))
                        {
                            nvps.add(new BasicNameValuePair("vote_flag","true"));
                        }
                        else if(vote.getmState().equals("0"))
                        {
                            nvps.add(new BasicNameValuePair("vote_flag","false"));
                        }
                        String jsonData = HTTPClientHelper.getNamePairResponse(Constants.HOME_DOWNVOTELINK, nvps);
                        if (jsonData != null) {
                            boolean status = JSONHelper.convertJSONToBoolean(jsonData);
                            if(status)
                            {
                                messagesForYouDAO.updateVoteStatus(vote.getmMsgID());
                            }
                        }
                    }
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
    /**
     * Posts one comment and returns the raw response. params[0] must hold the post type, and the
     * result is null if the request threw.
     */
    private class CommentsAsyncTask extends AsyncTask<String,Void,String>
    {
        private Comments mComments;

        CommentsAsyncTask(Comments comments)
        {
            this.mComments = comments;
        }

        @Override
        protected String doInBackground(String... params) {
            String namePairResponse = null;
            try {
                List<NameValuePair> nvps = new ArrayList<>();
                // The user id comes from the comment object rather than from shared preferences.
                String digits_id = mComments.getmDigitsID();
                nvps.add(new BasicNameValuePair("digits_id",digits_id));
                nvps.add(new BasicNameValuePair("post_id",mComments.getmPostID()));
                nvps.add(new BasicNameValuePair("comment",mComments.getmMessage()));
                nvps.add(new BasicNameValuePair("post_type",params[0]));
                namePairResponse = HTTPClientHelper.getNamePairResponse(Constants.HOME_COMMENTS_POST, nvps);
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            return namePairResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
    /**
     * Uploads every comment the DAO lists as upload-pending, one after another on one background
     * thread.
     */
    private class CommentsNotSyncAsyncTask extends AsyncTask<String,Void,Void>
    {
        CommentsDAO mCommentsDAO;

        public CommentsNotSyncAsyncTask()
        {
            // The constructor runs on the thread that creates the task, so the DAO is built on the
            // service's worker thread before the task starts.
            this.mCommentsDAO = new CommentsDAO(getApplicationContext());
        }

        @Override
        protected Void doInBackground(String... params) {
            try
            {
                List<Comments> mCommentsList = mCommentsDAO.getUploadPendingList();
                int size = mCommentsList.size();
                if(size > 0)
                {
                    for(int i=0;i<size;i++)
                    {
                        Comments comments = mCommentsList.get(i);
                        List<NameValuePair> nvps = new ArrayList<>();
                        nvps.add(new BasicNameValuePair("digits_id",comments.getmDigitsID()));
                        nvps.add(new BasicNameValuePair("post_id",comments.getmPostID()));
                        nvps.add(new BasicNameValuePair("comment",comments.getmMessage()));
                        // Every pending comment is tagged with the single post type passed to this
                        // run, whatever type it was first written with.
                        nvps.add(new BasicNameValuePair("post_type",params[0]));
                        String json = HTTPClientHelper.getNamePairResponse(Constants.HOME_COMMENTS_POST, nvps);
                        boolean status = JSONHelper.convertJSONToBoolean(json);
                        if(status)
                        {
                            Comments jsonComments = Comments.jsonToComments(json);
                            // Only a response that carries a comment id replaces the local row,
                            // which is found by the pending comment's own id. Rows that are not
                            // replaced stay pending.
                            if(jsonComments.getmCommentsID() != null)
                            {
                                mCommentsDAO.updateComment(jsonComments,comments.getmCommentsID());
                            }
                        }
                    }
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
    /**
     * Requests page 1 of comments for the post id in params[0]. It returns null if the request
     * threw.
     */
    private class CommentsLoadAsyncTask extends AsyncTask<String,Void,String>
    {
        @Override
        protected String doInBackground(String... params) {
            String namePairResponse = null;
            try {
                List<NameValuePair> nvps = new ArrayList<>();
                String digits_id = SharedPreferenceHelper.getStringText(getApplicationContext(),"DIGITSID");
                nvps.add(new BasicNameValuePair("digits_id",digits_id));
                nvps.add(new BasicNameValuePair("post_id",params[0]));
                nvps.add(new BasicNameValuePair("page","1"));
                namePairResponse = HTTPClientHelper.getNamePairResponse(Constants.HOME_COMMENTS_LIST, nvps);
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            return namePairResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
    /**
     * Passes the comment id and user id extras as params[0] and params[1]. The task does not
     * report back to the caller or change the local database.
     */
    private void commentsDelete(Intent intent)
    {
        try
        {
            DeleteCommentAsyncTask mDeleteCommentAsyncTask = new DeleteCommentAsyncTask();
            mDeleteCommentAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,intent.getStringExtra("comment_id"),intent.getStringExtra("digits_id"));
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Sends the delete request and discards the response. Success or failure has no effect here.
     */
    private class DeleteCommentAsyncTask extends AsyncTask<String,Void,String>
    {
        @Override
        protected String doInBackground(String... params) {
            try {
                List<NameValuePair> nvps = new ArrayList<>();
                String digits_id = params[1];
                nvps.add(new BasicNameValuePair("comment_id",params[0]));
                nvps.add(new BasicNameValuePair("digits_id",digits_id));
                HTTPClientHelper.getNamePairResponse(Constants.HOME_COMMENTS_DELETE, nvps);
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
    /**
     * Passes the extras in the same order as commentsDelete. The request runs without waiting, and
     * its outcome is not reported anywhere.
     */
    private void commentsReport(Intent intent)
    {
        try
        {
            ReportCommentAsyncTask mReportCommentAsyncTask = new ReportCommentAsyncTask();
            mReportCommentAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,intent.getStringExtra("comment_id"),intent.getStringExtra("digits_id"));
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Sends the report request and discards the response, the same way as DeleteCommentAsyncTask.
     */
    private class ReportCommentAsyncTask extends AsyncTask<String,Void,String>
    {
        @Override
        protected String doInBackground(String... params) {
            try {
                List<NameValuePair> nvps = new ArrayList<>();
                String digits_id = params[1];
                nvps.add(new BasicNameValuePair("comment_id",params[0]));
                nvps.add(new BasicNameValuePair("digits_id",digits_id));
                HTTPClientHelper.getNamePairResponse(Constants.HOME_COMMENTS_REPORT, nvps);
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
