/*
 * Holds one comment on a post together with its author's profile fields, all as Strings, and
 * converts it between three forms. createComments(Comments) and fromCursor write and read it as a
 * COMMENTS row by column name, QUERY selects the same fifteen columns, and the jsonTo* methods
 * build it from server JSON. Before reading comments, the list parsers write the post owner to
 * shared preferences, and paged calls also write the next and total page there. Vote lists and
 * auto rows fill only avatar, username, user id, full name and version; every other field stays
 * null.
 */
package com.evdevel.hifi.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evdevel.hifi.persistence.SharedPreferenceHelper;
import com.evdevel.hifi.util.DateConversion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is a String, so default Java serialization covers the whole object.
 */
public class Comments implements Serializable {

    public static final String TABLE_NAME = "COMMENTS";
    public static final String TEMP_TABLE_NAME = "COMMENTSTEMP";
    public static final String INTENT_FILTER = "android.intent.action.countintent";
    public static final String FULLNAME = "FULLNAME";
    public static final String USERNAME = "USERNAME";
    public static final String AVATAR = "AVATAR";
    public static final String NEXT_PAGE = "NEXT_PAGE";
    public static final String TOTAL_PAGE = "TOTAL_PAGE";
    public static final String COMMENT_ID = "COMMENT_ID";
    public static final String COMMENT_MESSAGE = "COMMENT_MESSAGE";
    public static final String POST_ID = "POST_ID";
    public static final String USER_ID = "USER_ID";
    public static final String USR_ID = "USR_ID";
    public static final String DIGITSID = "DIGITSID";
    public static final String UPDATE_AT = "UPDATE_AT";
    public static final String CREATED_AT = "CREATED_AT";
    public static final String VERSION = "VERSION";
    public static final String STATUS = "STATUS";
    public static final String LAST_SEEN = "LAST_SEEN";
    public static final String OFFLINE = "OFFLINE";
    public static final String ONLINE = "ONLINE";
    public static final String COMMENTS_PUBLIC = "public";
    public static final String COMMENTS_INTEREST = "business";
    public static final String ID = "ID";
    public static final String COMMENTS_OBJ = "COMMENTS_OBJ";
    public static final String OWNER = "OWNER";
    /**
     * Page numbers are passed as Strings. Passing this value as next_page to jsonToList stores "2"
     * as NEXT_PAGE.
     */
    public static final String FIRST_PAGE = "1";

    /**
     * Selects from COMMENTS the fifteen columns that fromCursor looks up, in constructor order.
     * The spaces around each comma and around FROM keep the built SQL valid.
     */
    public static final String QUERY = "SELECT " + COMMENT_ID + " , " + COMMENT_MESSAGE + " , " +
            POST_ID + " , " + CREATED_AT + " , " + AVATAR + " , " +
            LAST_SEEN + " , " + USERNAME + " , " + USER_ID + " , " +
            USR_ID + " , " + DIGITSID + " , " + UPDATE_AT + " , " + FULLNAME + " , " +
            VERSION + " , " + NEXT_PAGE + " , "
            + STATUS + " " + "FROM" + " " + TABLE_NAME;


    /**
     * The comment's own fields come first, then the author's. Dates, ids and page numbers are kept
     * as the Strings received, with no parsing or checking.
     */
    private String mCommentsID;
    private String mMessage;
    private String mPostID;
    private String mUpdateAT;
    private String mCreatedAt;
    private String mLastSeen;
    private String mUserID;
    private String mUserName;
    private String mAvatar;
    private String mDigitsID;
    private String mFullName;
    private String mUsrID;
    private String mVersion;
    private String mNextPage;
    private String mStatus;


    /**
     * Exclusive upper bound for getID, so ids fall between 0 and 1999.
     */
    private static int COUNT = 2000;

    /**
     * Takes fifteen positional Strings that are easy to misorder: created-at is fourth, ahead of
     * the avatar, and username comes before user id. Every factory below passes them in this
     * order, so a new field has to be added to each call.
     */
    public Comments(String mCommentsID, String mMessage, String mPostID,String mCreatedAt, String mAvatar,
                    String mLastSeen, String mUserName, String mUserID,
                    String mUsrID, String mDigitsID, String mUpdateAT, String mFullName,
                    String mVersion, String mNextPage, String mStatus) {
        this.mCommentsID = mCommentsID;
        this.mMessage = mMessage;
        this.mPostID = mPostID;
        this.mCreatedAt = mCreatedAt;
        this.mAvatar = mAvatar;
        this.mLastSeen = mLastSeen;
        this.mUserName = mUserName;
        this.mUserID = mUserID;
        this.mUsrID = mUsrID;
        this.mDigitsID = mDigitsID;
        this.mUpdateAT = mUpdateAT;
        this.mFullName = mFullName;
        this.mVersion = mVersion;
        this.mNextPage = mNextPage;
        this.mStatus = mStatus;
    }

    /**
     * Puts the same fifteen keys that QUERY selects, so a row written here can be read back with
     * fromCursor. A null field is stored as a null column value.
     */
    public static ContentValues createComments(Comments obj) {
        ContentValues content = new ContentValues();
        content.put(COMMENT_ID, obj.getmCommentsID());
        content.put(COMMENT_MESSAGE, obj.getmMessage());
        content.put(POST_ID, obj.getmPostID());
        content.put(CREATED_AT, obj.getmCreatedAt());
        content.put(AVATAR, obj.getmAvatar());
        content.put(LAST_SEEN, obj.getmLastSeen());
        content.put(USERNAME, obj.getmUserName());
        content.put(USER_ID, obj.getmUserID());
        content.put(USR_ID, obj.getmUsrID());
        content.put(DIGITSID, obj.getmDigitsID());
        content.put(UPDATE_AT, obj.getmUpdateAT());
        content.put(FULLNAME, obj.getmFullName());
        content.put(VERSION, obj.getmVersion());
        content.put(NEXT_PAGE, obj.getmNextPage());
        content.put(STATUS, obj.getmStatus());
        return content;
    }


    /**
     * Looks up columns by name, so their order in the query doesn't matter, but all fifteen must
     * be present, because getColumnIndex gives -1 for a missing name. Reads the row the cursor
     * currently points at and does not move the cursor.
     */
    public static Comments fromCursor(Cursor cursor) {
        return new Comments(cursor.getString(cursor.getColumnIndex(COMMENT_ID)),
                cursor.getString(cursor.getColumnIndex(COMMENT_MESSAGE)),
                cursor.getString(cursor.getColumnIndex(POST_ID)),
                cursor.getString(cursor.getColumnIndex(CREATED_AT)),
                cursor.getString(cursor.getColumnIndex(AVATAR)),
                cursor.getString(cursor.getColumnIndex(LAST_SEEN)),
                cursor.getString(cursor.getColumnIndex(USERNAME)),
                cursor.getString(cursor.getColumnIndex(USER_ID)),
                cursor.getString(cursor.getColumnIndex(USR_ID)),
                cursor.getString(cursor.getColumnIndex(DIGITSID)),
                cursor.getString(cursor.getColumnIndex(UPDATE_AT)),
                cursor.getString(cursor.getColumnIndex(FULLNAME)),
                cursor.getString(cursor.getColumnIndex(VERSION)),
                cursor.getString(cursor.getColumnIndex(NEXT_PAGE)),
                cursor.getString(cursor.getColumnIndex(STATUS)));

    }

    /**
     * Needs only the avatar, username, user id, full name and version columns, the same five
     * fields the vote lists fill. Ids, message, dates and status stay null; status is null here,
     * whereas the vote lists set OFFLINE.
     */
    public static Comments fromAutoCursor(Cursor cursor) {
        return new Comments(null,
                null,
                null,
                null,
                cursor.getString(cursor.getColumnIndex(AVATAR)),
                null,
                cursor.getString(cursor.getColumnIndex(USERNAME)),
                cursor.getString(cursor.getColumnIndex(USER_ID)),
                null,
                null,
                null,
                cursor.getString(cursor.getColumnIndex(FULLNAME)),
                cursor.getString(cursor.getColumnIndex(VERSION)),
                null,
                null);

    }

    /**
     * Reads data.owner and data.curr_list.comments but leaves the paging prefs alone. Each
     * comment's own "id" becomes the comment id. The nested user's "id" goes to usr id and its
     * "userid" to user id. Every comment gets the given next_page and status OFFLINE.
     */
    public static List<Comments> jsonToTopList(Context context, String jsonData, String next_page) {

        List<Comments> mCommentsList = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(jsonData);
            JSONObject dObject = json.getJSONObject("data");

            // Written before the comments are parsed, so the new owner stays stored even if
            // parsing fails later.
            SharedPreferenceHelper.setStringText(context, Comments.OWNER, dObject.getString("owner"));
            JSONObject currentObject = dObject.getJSONObject("curr_list");
            JSONArray curCommentObject = currentObject.getJSONArray("comments");
            if (curCommentObject.length() != 0) {
                for (int i = 0; i < curCommentObject.length(); i++) {
                    JSONObject dataObject = curCommentObject.getJSONObject(i);
                    JSONObject usrObject = dataObject.getJSONObject("user");
                    mCommentsList.add(new Comments(dataObject.getString("id"),
                            dataObject.getString("comments_message"),
                            dataObject.getString("post_id"),
                            dataObject.getString("created_at"),
                            usrObject.getString("avatar"),
                            usrObject.getString("last_seen"),
                            usrObject.getString("username"),
                            usrObject.getString("userid"),
                            usrObject.getString("id"),
                            usrObject.getString("digitsid"),
                            usrObject.getString("updated_at"),
                            usrObject.getString("fullname"),
                            usrObject.getString("version"),
                            next_page, OFFLINE));
                }
            }

        } catch (JSONException e) {
            // A missing key or malformed JSON ends here with null. So null means failure, while an
            // empty comments array gives an empty list.
            e.printStackTrace();
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return mCommentsList;
    }


    /**
     * Does the same parse and owner write as jsonToTopList, and also stores paging state when
     * next_page is non-null.
     */
    public static List<Comments> jsonToList(Context context, String jsonData, String next_page) {

        List<Comments> mCommentsList = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(jsonData);
            JSONObject dObject = json.getJSONObject("data");

            SharedPreferenceHelper.setStringText(context, Comments.OWNER, dObject.getString("owner"));
            // With next_page "3", the stored NEXT_PAGE becomes "4", and TOTAL_PAGE takes
            // data.pages as given. A non-numeric next_page throws NumberFormatException, which is
            // caught below, so the method returns null. Both prefs are written before the comments
            // are read, so they stay advanced even if a later parse fails.
            if (next_page != null) {
                String nextPage = String.valueOf(Integer.valueOf(next_page) + 1);
                SharedPreferenceHelper.setStringText(context, NEXT_PAGE, nextPage);
                String totalPage = dObject.getString("pages");
                SharedPreferenceHelper.setStringText(context, TOTAL_PAGE, totalPage);
            }
            JSONObject currentObject = dObject.getJSONObject("curr_list");
            JSONArray curCommentObject = currentObject.getJSONArray("comments");
            if (curCommentObject.length() != 0) {
                for (int i = 0; i < curCommentObject.length(); i++) {
                    JSONObject dataObject = curCommentObject.getJSONObject(i);
                    JSONObject usrObject = dataObject.getJSONObject("user");
                    // Each comment keeps the next_page it was fetched with, not the advanced value
                    // stored in prefs.
                    mCommentsList.add(new Comments(dataObject.getString("id"),
                            dataObject.getString("comments_message"),
                            dataObject.getString("post_id"),
                            dataObject.getString("created_at"),
                            usrObject.getString("avatar"),
                            usrObject.getString("last_seen"),
                            usrObject.getString("username"),
                            usrObject.getString("userid"),
                            usrObject.getString("id"),
                            usrObject.getString("digitsid"),
                            usrObject.getString("updated_at"),
                            usrObject.getString("fullname"),
                            usrObject.getString("version"),
                            next_page, OFFLINE));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (Exception ex) {
            // A NumberFormatException from a bad next_page lands here and also gives null.
            ex.printStackTrace();
            return null;
        }
        return mCommentsList;
    }

    /**
     * Reads data.upvoted_users, a flat array of users keyed "user_id" rather than "userid". Each
     * user becomes a Comments with only the five user fields set and status OFFLINE. Writes no
     * prefs and needs no Context.
     */
    public static List<Comments> jsonToUpList(String jsonData) {

        List<Comments> mCommentsList = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(jsonData);
            JSONObject dObject = json.getJSONObject("data");

            JSONArray upVoteObject = dObject.getJSONArray("upvoted_users");
            if (upVoteObject.length() != 0) {
                for (int i = 0; i < upVoteObject.length(); i++) {
                    JSONObject usrObject = upVoteObject.getJSONObject(i);
                    mCommentsList.add(new Comments(
                            null,
                            null,
                            null,
                            null,
                            usrObject.getString("avatar"),
                            null,
                            usrObject.getString("username"),
                            usrObject.getString("user_id"),
                            null,
                            null,
                            null,
                            usrObject.getString("fullname"),
                            usrObject.getString("version"),
                            null, OFFLINE));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return mCommentsList;
    }

    /**
     * Mirrors jsonToUpList for data.downvoted_users, with the same keys, the same null fields and
     * status OFFLINE.
     */
    public static List<Comments> jsonToDownList(String jsonData) {

        List<Comments> mCommentsList = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(jsonData);
            JSONObject dObject = json.getJSONObject("data");

            JSONArray downVoteObject = dObject.getJSONArray("downvoted_users");
            if (downVoteObject.length() != 0) {
                for (int i = 0; i < downVoteObject.length(); i++) {
                    JSONObject usrObject = downVoteObject.getJSONObject(i);
                    mCommentsList.add(new Comments(null, null, null, null, usrObject.getString("avatar"), null,
                            usrObject.getString("username"),
                            usrObject.getString("user_id"),
                            null,
                            null,
                            null,
                            usrObject.getString("fullname"),
                            usrObject.getString("version"), null, OFFLINE));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return mCommentsList;
    }

    /**
     * Parses a single comment whose fields sit directly under data rather than in a list, with the
     * author under data.user. Next page is null and no prefs are written. Any missing key or bad
     * JSON returns null.
     */
    public static Comments jsonToComments(String jsonResult) {
        try {
            JSONObject json = new JSONObject(jsonResult);
            JSONObject dataObject = json.getJSONObject("data");
            JSONObject usrObject = dataObject.getJSONObject("user");
            return new Comments(dataObject.getString("id"),
                    dataObject.getString("comments_message"),
                    dataObject.getString("post_id"),
                    dataObject.getString("created_at"),
                    usrObject.getString("avatar"),
                    usrObject.getString("last_seen"),
                    usrObject.getString("username"),
                    usrObject.getString("userid"),
                    usrObject.getString("id"),
                    usrObject.getString("digitsid"),
                    usrObject.getString("updated_at"),
                    usrObject.getString("fullname"),
                    usrObject.getString("version"),
                    null,
                    OFFLINE);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Draws from a new Random on each call, giving 0 to COUNT minus one, so two calls can return
     * the same value.
     */
    public static int getID() {
        Random generator = new Random();
        return generator.nextInt(COUNT);
    }

    /**
     * Builds a comment written on this device from the stored profile values, dated today and
     * marked ONLINE, whereas parsed server comments are OFFLINE. "USERID" and "NAME" are literal
     * pref keys, not constants of this class. Last seen, usr id, update time and next page are
     * null. The id is a random UUID, so it matches no other comment, local or from the server.
     */
    public static Comments createComments(Context context, String message, String postID) {
        return new Comments(UUID.randomUUID().toString(),
                message,
                postID,
                DateConversion.getTodayDate(),
                SharedPreferenceHelper.getStringText(context, Comments.AVATAR),
                null,
                SharedPreferenceHelper.getStringText(context, Comments.USERNAME),
                SharedPreferenceHelper.getStringText(context, "USERID"),
                null,
                SharedPreferenceHelper.getStringText(context, Comments.DIGITSID),
                null,
                SharedPreferenceHelper.getStringText(context, "NAME"),
                SharedPreferenceHelper.getStringText(context, Comments.VERSION),
                null,
                ONLINE);
    }

    /**
     * Holds the server comment id for parsed comments, a UUID string for local ones, and null for
     * vote users and auto rows.
     */
    public String getmCommentsID() {
        return mCommentsID;
    }

    public void setmCommentsID(String mCommentsID) {
        this.mCommentsID = mCommentsID;
    }

    public String getmMessage() {
        return mMessage;
    }

    public void setmMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    public String getmPostID() {
        return mPostID;
    }

    public void setmPostID(String mPostID) {
        this.mPostID = mPostID;
    }

    public String getmUpdateAT() {
        return mUpdateAT;
    }

    public void setmUpdateAT(String mUpdateAT) {
        this.mUpdateAT = mUpdateAT;
    }

    public String getmLastSeen() {
        return mLastSeen;
    }

    public void setmLastSeen(String mLastSeen) {
        this.mLastSeen = mLastSeen;
    }

    /**
     * Holds "userid" from comment JSON, "user_id" from vote lists, and the USERID pref value for
     * local comments.
     */
    public String getmUserID() {
        return mUserID;
    }

    public void setmUserID(String mUserID) {
        this.mUserID = mUserID;
    }

    public String getmAvatar() {
        return mAvatar;
    }

    public void setmAvatar(String mAvatar) {
        this.mAvatar = mAvatar;
    }

    public String getmDigitsID() {
        return mDigitsID;
    }

    public void setmDigitsID(String mDigitsID) {
        this.mDigitsID = mDigitsID;
    }

    public String getmFullName() {
        return mFullName;
    }

    public void setmFullName(String mFullName) {
        this.mFullName = mFullName;
    }

    /**
     * Holds the user object's "id", kept separate from getmUserID; it is null for vote users, auto
     * rows and local comments.
     */
    public String getmUsrID() {
        return mUsrID;
    }

    public void setmUsrID(String mUsrID) {
        this.mUsrID = mUsrID;
    }

    public String getmCreatedAt() {
        return mCreatedAt;
    }

    public void setmCreatedAt(String mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }


    public String getmVersion() {
        return mVersion;
    }

    public void setmVersion(String mVersion) {
        this.mVersion = mVersion;
    }

    /**
     * Returns null for rows built by fromAutoCursor; fromCursor returns whatever the STATUS column
     * holds.
     */
    public String getmStatus() {
        return mStatus;
    }

    public void setmStatus(String mStatus) {
        this.mStatus = mStatus;
    }

    public String getmUserName() {
        return mUserName;
    }

    public void setmUserName(String mUserName) {
        this.mUserName = mUserName;
    }

    /**
     * For comments from jsonToList or jsonToTopList, this is the page passed in, not the advanced
     * value stored in prefs. It is null for single comments, vote users and local comments.
     */
    public String getmNextPage() {
        return mNextPage;
    }

    public void setmNextPage(String mNextPage) {
        this.mNextPage = mNextPage;
    }
}
