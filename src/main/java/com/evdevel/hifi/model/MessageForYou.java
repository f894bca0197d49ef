/*
 * Holds one feed message, together with the user or store it came from, and shares string
 * constants used as SQLite column names, shared-preference keys and broadcast actions. Server JSON
 * comes in through jsonToNewList, for a page of items, or jsonToNotificationList, for a single
 * item; each fills a new instance through its setters. createMessage turns an instance into
 * ContentValues keyed by column name for storage. getHomeMessage reads one cursor row back into an
 * instance by the same names. jsonToNewList also records paging state in shared preferences, so it
 * needs a Context and the requested page number.
 */
package com.evdevel.hifi.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evdevel.hifi.persistence.SharedPreferenceHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain Serializable holder with String fields and accessors, plus static parsers and database
 * mappers. The JSON parsers fill only some fields. mColor, mReceiverID, mCreated, mToUsers,
 * mEmail, mEmailVerified, mPhone, mTagImage, mMapImage, mFlag and mPublic stay null unless a
 * setter or getHomeMessage sets them, and createMessage then stores NULL for them.
 */
public class MessageForYou implements Serializable {
    /**
     * Like state is kept as the strings "1" and "0", not as booleans, so any comparison against a
     * String field such as mLike needs equals rather than ==.
     */
    public static final String CHECKLIKE = "1";
    public static final String CHECKUNLIKE = "0";
    /**
     * Every field is a String, counts and coordinates included, matching the TEXT columns. Nothing
     * is parsed or range-checked here, so code doing arithmetic on mLikeCount or mCount must
     * convert it first and handle non-numeric text.
     */
    private String mColor;
    private String mType;
    private String mBlock;
    private String mReceiverID;
    private String mCreated;
    private String mLat;
    private String mToUsers;
    private String mName;
    private String mVersion;
    private String mAvatar;
    private String mUsersID;
    private String mEmail;
    private String mEmailVerified;
    private String mDigitsID;
    private String mPhone;
    private String mAttachment;
    private String mPost;
    private String mLng;
    private String mCreatedOn;
    private String mTagImage;
    private String mPostID;
    private String mLocation;
    private String mMapImage;
    private String mMsgID;
    private String mReceivedOn;
    private String mFlag;
    private String mLike;
    private String mCoupon;
    private String mPublic;
    private String mCount;
    private String mState;
    private String mLikeCount;
    private String mCommentsCount;
    private String mIsReport;
    private String mInterestName;
    private String mBarCode;

    public static final String TABLE_NAME = "HOME";
    public static final String TEMP_TABLE_NAME = "HOMETEMP";

    public static final String CONNECTION_FAILED = "NO_INTERNET";

    /**
     * Only the constants that appear in COLUMN are table columns. Others in this block, such as
     * POSTID, STOREID and UNBLOCK, are not, and POSTID is a different string from the column name
     * POST_ID.
     */
    public static final String ID = "ID";
    public static final String COLOR = "COLOR";
    public static final String TYPE = "TYPE";
    public static final String POSTID = "POSTID";
    public static final String STOREID = "STOREID";
    public static final String SERVICES = "HOMESERVICES";
    public static final String CREATED = "CREATED";
    public static final String BLOCK = "BLOCK";
    public static final String UNBLOCK = "UNBLOCK";
    public static final String DELETE = "DELETE";
    public static final String SENT = "SENT";
    public static final String WAITING = "WAITING";
    public static final String REPORT = "REPORT";
    public static final String LIKE = "LIKE";
    public static final String RECEIVED = "RECEIVED";
    /**
     * Shared-preference keys written by jsonToNewList. NEXT_PAGE receives the requested page plus
     * one and TOTAL_PAGE the server's "pages" value, both stored as strings.
     */
    public static final String TOTAL_PAGE = "HOMEPAGE";
    public static final String NEXT_PAGE = "NEXT_PAGE_HOME";
    public static final String VIEW_ACTIVITY = "HOMEVIEWACTIVITY";
    public static final String ISREPORTED = "ISREPORTED";
    public static final String INTEREST_NAME = "INTERESTNAME";
    public static final String BARCODE = "BARCODE";


    /**
     * Broadcast action strings, so a receiver's IntentFilter must use exactly the same text,
     * because action matching is case-sensitive. INTENT_VIEW_FILTER is all lower case and is
     * therefore a different action from the platform's Intent.ACTION_VIEW.
     */
    public static final String INTENT_HOME_FILTER = "android.intent.action.homeintent";
    public static final String INTENT_BLOCKED_FILTER = "android.intent.action.blockedhomeintent";
    public static final String INTENT_DELETE_FILTER = "android.intent.action.deletehomeintent";
    public static final String INTENT_REPORT_FILTER = "android.intent.action.reporthomeintent";
    public static final String INTENT_LIKE_FILTER = "android.intent.action.likehomeintent";
    public static final String INTENT_UPVOTE_FILTER = "android.intent.action.upvotehomeintent";
    public static final String INTENT_DOWNVOTE_FILTER = "android.intent.action.downvotehomeintent";
    public static final String INTENT_COMMENTS_FILTER = "android.intent.action.commentsintent";
    public static final String INTENT_COMMENTS_DELETE_FILTER = "android.intent.action.commentsdeleteintent";
    public static final String INTENT_COMMENTS_REPORT_FILTER = "android.intent.action.commentsreportintent";
    public static final String INTENT_COMMENTS_VIEW_FILTER = "android.intent.commentsbp.view";
    public static final String INTENT_VIEW_FILTER = "android.intent.action.view";
    public static final String INTENT_COMMENTS_NOTIFY_FILTER = "android.intent.action.commentsnotificationintent";

    public static final String INTENT_NOTIFY_FILTER = "android.intent.action.notification.view";

    public static final String XIOAMI = "XIOAMI";
    /**
     * Page numbers travel as strings. Passing FIRST_PAGE to jsonToNewList, for example, stores "2"
     * under NEXT_PAGE.
     */
    public static final String FIRST_PAGE = "1";
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    /**
     * The parsers compare this with JSONObject and JSONArray lengths to detect an empty "data"
     * object or an empty "hifis" array.
     */
    public static final int ZERO = 0;
    public static final String ATTACHMENT = "ATTACHMENT";
    public static final String POST = "POST";
    public static final String LAT = "LAT";
    public static final String LNG = "LNG";
    /**
     * CREATED_AT stores mCreatedOn, which the parsers fill from the JSON "created" key. The
     * separate CREATED column stores mCreated, which neither parser sets.
     */
    public static final String CREATED_AT = "CREATED_AT";
    public static final String TAG_IMAGE = "TAG_IMAGE";
    public static final String POST_ID = "POST_ID";
    public static final String LOCATION = "LOCATION";
    public static final String MAP_IMAGE = "MAP_IMAGE";
    public static final String MSG_ID = "MSG_ID";
    public static final String FLAG = "FLAG";
    public static final String RECEIVER_ID = "RECEIVER_ID";
    public static final String TO_USERS = "TO_USERS";

    /**
     * Vote state as signed strings: "1" is up, "-1" is down and "0" is no vote.
     */
    public static final String NOVOTE = "0";
    public static final String DOWNVOTE = "-1";
    public static final String UPVOTE = "1";
    /**
     * The SENDER_ prefix does not always mean sender data. SENDER_COUNT holds mCount (JSON
     * "vote_count") and SENDER_STATE holds mState (JSON "vote_status"). SENDER_NAME and
     * SENDER_AVATAR hold a store's name and avatar when the message came from an interest rather
     * than a sender.
     */
    public static final String SENDER_NAME = "SENDER_NAME";
    public static final String SENDER_VERSION = "SENDER_VERSION";
    public static final String SENDER_BLOCK = "SENDER_BLOCK";
    public static final String SENDER_AVATAR = "SENDER_AVATAR";
    public static final String SENDER_USERID = "SENDER_USERID";
    public static final String SENDER_EMAIL = "SENDER_EMAIL";
    public static final String SENDER_EMAIL_VERIFIED = "SENDER_EMAIL_VERIFIED";
    public static final String SENDER_DIGITSID = "SENDER_DIGITSID";
    public static final String SENDER_PHONE = "SENDER_PHONE";
    public static final String SENDER_PUBLIC = "SENDER_PUBLIC";
    public static final String SENDER_COUNT = "SENDER_COUNT";
    public static final String SENDER_STATE = "SENDER_STATE";

    public static final String LIKESTATUS = "LIKESTATUS";
    public static final String VOTESTATUS = "VOTESTATUS";
    public static final String BLOCKEDSTATUS = "BLOCKEDSTATUS";
    public static final String REPORTSTATUS = "REPORTSTATUS";
    public static final String DELETESTATUS = "DELETESTATUS";
    public static final String COUPON = "COUPON";
    public static final String COMMENT_COUNT = "COMMENTCOUNT";
    public static final String LIKE_COUNT = "LIKECOUNT";
    /**
     * Column definitions for a CREATE TABLE statement. The closing parenthesis is included but the
     * opening one and the table name are not, so this text must follow "CREATE TABLE name (". ID
     * is the only non-text column, and SQLite assigns it. HOME is created from it, and
     * MessagesForYouDAO's HOMETEMP must keep the same columns in the same order, because HOME is
     * rebuilt with INSERT INTO HOME SELECT * FROM HOMETEMP.
     */
    public static final String COLUMN = ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            +COLOR + " TEXT NULL, "
            + RECEIVER_ID + " TEXT NULL, "
            + CREATED + " TEXT NULL, "
            + LAT + " TEXT NULL, "
            + TO_USERS + " TEXT NULL, "
            + TYPE + " TEXT NULL, "
            + SENDER_NAME + " TEXT NULL, "
            + SENDER_VERSION + " TEXT NULL, "
            + SENDER_BLOCK + " TEXT NULL, "
            + SENDER_AVATAR + " TEXT NULL, "
            + SENDER_USERID + " TEXT NULL, "
            + SENDER_EMAIL + " TEXT NULL, "
            + SENDER_EMAIL_VERIFIED + " TEXT NULL, "
            + SENDER_DIGITSID + " TEXT NULL, "
            + SENDER_PHONE + " TEXT NULL, "
            + ATTACHMENT + " TEXT NULL, "
            + POST + " TEXT NULL, "
            + LNG + " TEXT NULL, "
            + CREATED_AT + " TEXT NULL, "
            + TAG_IMAGE + " TEXT NULL, "
            + POST_ID + " TEXT NULL, "
            + LOCATION + " TEXT NULL, "
            + MAP_IMAGE + " TEXT NULL, "
            + MSG_ID + " TEXT NULL, "
            + RECEIVED + " TEXT NULL, "
            + FLAG + " TEXT NULL, "
            + LIKESTATUS + " TEXT NULL, "
            + DELETESTATUS + " TEXT NULL, "
            + REPORTSTATUS + " TEXT NULL, "
            + BLOCKEDSTATUS + " TEXT NULL, "
            + LIKE + " TEXT NULL, "
            + SENDER_PUBLIC + " TEXT NULL, "
            + SENDER_COUNT + " TEXT NULL, "
            + SENDER_STATE + " TEXT NULL, "
            + VOTESTATUS + " TEXT NULL, "
            + COUPON + " TEXT NULL, "
            + COMMENT_COUNT + " TEXT NULL, "
            + LIKE_COUNT + " TEXT NULL, "
            + ISREPORTED + " TEXT NULL, "
            + INTEREST_NAME + " TEXT NULL, "
            + BARCODE + " TEXT NULL)";

    /**
     * Only a SELECT list: it has no FROM clause, so a caller must append " FROM " and a table
     * name. It names the same 36 columns that createMessage writes and getHomeMessage reads.
     * getColumnIndex returns -1 for a column missing from the result, and reading index -1 throws,
     * so a column added to getHomeMessage must be added here too.
     */
    public static final String QUERY = "SELECT COLOR" + " , "
            +RECEIVER_ID + " , "
            + CREATED + " , "
            + LAT + " , "
            + TO_USERS + " , "
            + TYPE + " , "
            + SENDER_NAME + " , "
            + SENDER_VERSION + " , "
            + SENDER_BLOCK + " , "
            + SENDER_AVATAR + " , "
            + SENDER_USERID + " , "
            + SENDER_EMAIL + " , "
            + SENDER_EMAIL_VERIFIED + " , "
            + SENDER_DIGITSID + " , "
            + SENDER_PHONE + " , "
            + ATTACHMENT + " , "
            + POST + " , "
            + LNG + " , "
            + CREATED_AT + " , "
            + TAG_IMAGE + " , "
            + POST_ID + " , "
            + LOCATION + " , "
            + MAP_IMAGE + " , "
            + MSG_ID + " , "
            + RECEIVED + " , "
            + FLAG + " , "
            + LIKE + " , "
            + COUPON + " , "
            + SENDER_PUBLIC + " , "
            + SENDER_COUNT + " , "
            + SENDER_STATE + " , "
            + COMMENT_COUNT + " , "
            + LIKE_COUNT + " , "
            + ISREPORTED + " , "
            + INTEREST_NAME + " , "
            + BARCODE;

    /**
     * Appends a fixed domain suffix to the given id, so "123" becomes "123" followed by that
     * suffix. String concatenation turns a null argument into the text "null" plus the suffix
     * rather than throwing.
     */
    public static  String getJabberID(String digitsID){
        return digitsID+"@convers.im";
    }


    /**
     * Parses a single-item payload whose "data" object holds the per-user fields and a nested
     * "hifi" object with the message itself. Returns null on any parse failure, but an empty,
     * non-null instance when "data" has no keys. Callers must therefore check for null and cannot
     * tell an empty payload from a real item by null alone.
     */
    public static MessageForYou jsonToNotificationList(String jsonData){
        MessageForYou message;
        JSONObject jDataObject,jHifiObject,senderObject,interestObject;

        try {
            message = new MessageForYou();
            // Malformed text throws here, and the catch below turns that into a null result.
            JSONObject jsonObject = new JSONObject(jsonData);
            jDataObject=jsonObject.getJSONObject("data");
            // With "data" equal to {}, nothing is read and the method returns a fresh instance
            // whose fields are all null.
            if(jDataObject.length()!=ZERO) {
                // getString throws JSONException when a key is absent. That discards every field
                // read so far and returns null, so each key read in this block is required.
                message.setmCreatedOn(jDataObject.getString("created"));
                message.setmType(jDataObject.getString("type"));
                message.setmLike(jDataObject.getString("like"));
                message.setmMsgID(jDataObject.getString("msg_id"));
                message.setmLikeCount(jDataObject.getString("like_count"));
                message.setmState(jDataObject.getString("vote_status"));
                message.setmCommentsCount(jDataObject.getString("comments_count"));
                message.setmIsReport(jDataObject.getString("is_reported"));

                // vote_count and vote_status land in mCount and mState, which createMessage stores
                // as SENDER_COUNT and SENDER_STATE.
                message.setmCount(jDataObject.getString("vote_count"));
                message.setmReceivedOn(jDataObject.getString("received"));
                jHifiObject=jDataObject.getJSONObject("hifi");
                message.setmPostID(jHifiObject.getString("post_id"));
                message.setmLng(jHifiObject.getString("lng"));
                message.setmPost(jHifiObject.getString("message"));
                message.setmLat(jHifiObject.getString("lat"));
                message.setmLocation(jHifiObject.getString("location"));
                message.setmAttachment(jHifiObject.getString("attachment"));
                // "sender" and "interest" are first read as strings. An empty string means none,
                // while an object comes back from getString as its JSON text, which is non-empty.
                // So if "sender" holds an object it is re-read as one. A non-empty value that is
                // not an object makes getJSONObject throw, and the whole result becomes null.
                String typeSender=jHifiObject.getString("sender");
                String typeInterest=jHifiObject.getString("interest");
                if (!typeSender.isEmpty()) {
                    senderObject = jHifiObject.getJSONObject("sender");
                    message.setmUsersID(senderObject.getString("userid"));
                    message.setmBlock(senderObject.getString("blocked"));
                    message.setmVersion(senderObject.getString("version"));
                    message.setmName(senderObject.getString("name"));
                    message.setmAvatar(senderObject.getString("avatar"));
                    message.setmDigitsID(senderObject.getString("digits_id"));
                }
                else if (!typeInterest.isEmpty()) {
                    // Reached only when "sender" is empty, so sender takes priority when both are
                    // present. Store data reuses mAvatar and mName, and the store_name goes into
                    // mName.
                    interestObject = jHifiObject.getJSONObject("interest");
                    message.setmCoupon(interestObject.getString("coupon"));
                    message.setmAvatar(interestObject.getString("avatar"));
                    message.setmName(interestObject.getString("store_name"));
                    message.setmInterestName(interestObject.getString("interest_name"));
                    message.setmBarCode(interestObject.getString("barcode_image"));
                }
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
            // Both handlers behave the same way, printing the trace and returning null. A non-JSON
            // failure, such as a null jsonData, ends the same way.
            message = null;
        }
        catch (Exception e) {
            e.printStackTrace();
            message = null;
        }
        return message;
    }

    /**
     * Parses one page of feed items from data.hifis into a list, which is never null: an error
     * yields whatever was parsed before it. Each array element carries per-user fields, with the
     * message itself in its nested "hifi" object. The item field mapping and the
     * sender-or-interest choice match jsonToNotificationList.
     */
    public static List<MessageForYou> jsonToNewList(Context mContext,String jsonData,String pageNumber){

        List<MessageForYou> messageForYouList;
        JSONObject jsonObject,jDataObject,jHifiObject,senderObject,interestObject,hifi;
        JSONArray hifis;

        messageForYouList = new ArrayList<>();

        try {
            MessageForYou homeMessageForYou;
            jsonObject = new JSONObject(jsonData);
            jDataObject = jsonObject.getJSONObject("data");
            // A missing "data" or "hifis" key throws, and the catch returns the still-empty list.
            hifis = jDataObject.getJSONArray("hifis");
            // An empty array leaves both the list and the stored paging keys untouched, so earlier
            // NEXT_PAGE and TOTAL_PAGE values survive.
            if(hifis.length()!=ZERO) {
                if(pageNumber!=null) {
                    // pageNumber must be decimal integer text. For "3", NEXT_PAGE becomes "4".
                    // Non-numeric text throws NumberFormatException before anything is written,
                    // giving an empty list. "2147483647" wraps to "-2147483648" because the sum is
                    // int arithmetic. If "pages" is missing, NEXT_PAGE has already been written
                    // when the next line throws.
                    SharedPreferenceHelper.setStringText(mContext, MessageForYou.NEXT_PAGE, String.valueOf(Integer.valueOf(pageNumber)+1));
                    SharedPreferenceHelper.setStringText(mContext, MessageForYou.TOTAL_PAGE, jDataObject.getString("pages"));
                }
                // Items are appended in array order. One malformed item stops the loop, so items
                // after it are lost while those before it are returned. For example, if element 2
                // lacks "like", elements 0 and 1 come back.
                for (int i = 0; i < hifis.length(); i++) {
                    jHifiObject = hifis.getJSONObject(i);
                    // The nested "hifi" object is required. Its absence throws, and the current
                    // item is not added.
                    hifi = jHifiObject.getJSONObject("hifi");
                    homeMessageForYou = new MessageForYou();
                    homeMessageForYou.setmMsgID(jHifiObject.getString("msg_id"));
                    homeMessageForYou.setmLikeCount(jHifiObject.getString("like_count"));
                    homeMessageForYou.setmCommentsCount(jHifiObject.getString("comments_count"));
                    homeMessageForYou.setmCount(jHifiObject.getString("vote_count"));
                    homeMessageForYou.setmState(jHifiObject.getString("vote_status"));
                    homeMessageForYou.setmIsReport(jHifiObject.getString("is_reported"));
                    homeMessageForYou.setmReceivedOn(jHifiObject.getString("received"));
                    homeMessageForYou.setmCreatedOn(jHifiObject.getString("created"));
                    homeMessageForYou.setmLike(jHifiObject.getString("like"));
                    homeMessageForYou.setmType(jHifiObject.getString("type"));

                    homeMessageForYou.setmPost(hifi.getString("message"));
                    homeMessageForYou.setmLat(hifi.getString("lat"));
                    homeMessageForYou.setmAttachment(hifi.getString("attachment"));
                    homeMessageForYou.setmLng(hifi.getString("lng"));
                    homeMessageForYou.setmPostID(hifi.getString("post_id"));
                    homeMessageForYou.setmLocation(hifi.getString("location"));

                    // Same string-then-object test as the single-item parser. Sender wins over
                    // interest, and with both empty the item keeps null name and avatar.
                    String typeSender=hifi.getString("sender");
                    String typeInterest=hifi.getString("interest");
                    if (!typeSender.isEmpty()) {
                        senderObject = hifi.getJSONObject("sender");
                        homeMessageForYou.setmAvatar(senderObject.getString("avatar"));
                        homeMessageForYou.setmBlock(senderObject.getString("blocked"));
                        homeMessageForYou.setmName(senderObject.getString("name"));
                        homeMessageForYou.setmVersion(senderObject.getString("version"));
                        homeMessageForYou.setmDigitsID(senderObject.getString("digits_id"));
                        homeMessageForYou.setmUsersID(senderObject.getString("userid"));
                    }
                    else if (!typeInterest.isEmpty()) {
                        interestObject = hifi.getJSONObject("interest");
                        homeMessageForYou.setmAvatar(interestObject.getString("avatar"));
                        homeMessageForYou.setmName(interestObject.getString("store_name"));
                        homeMessageForYou.setmInterestName(interestObject.getString("interest_name"));
                        homeMessageForYou.setmCoupon(interestObject.getString("coupon"));
                        homeMessageForYou.setmBarCode(interestObject.getString("barcode_image"));

                    }
                    // Added only after every read succeeded, so a partly filled item never reaches
                    // the list.
                    messageForYouList.add(homeMessageForYou);
                }
            }
        } catch (JSONException ex) {
            // Exceptions are only printed. A caller sees a shorter or empty list rather than an
            // error and cannot tell a failed parse from an empty page.
            ex.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return messageForYouList;
    }


    /**
     * Leaves every field null. The static builders fill fields through the setters.
     */
    public MessageForYou() {
    }

    /**
     * Maps the 36 stored fields to ContentValues keyed by the column constants, for an insert or
     * update on a table built from COLUMN. ID is not included. Null fields are put as null, so
     * they are stored as SQL NULL rather than skipped.
     */
    public static ContentValues createMessage(MessageForYou message) {
        ContentValues messageContent=new ContentValues();

        messageContent.put(COLOR, message.getmColor());
        messageContent.put(RECEIVER_ID,message.getmReceiverID());
        messageContent.put(CREATED,message.getmCreated());
        messageContent.put(LAT,message.getmLat());
        messageContent.put(TO_USERS, message.getmToUsers());
        messageContent.put(TYPE,message.getmType());
        messageContent.put(SENDER_NAME,message.getmName());
        messageContent.put(SENDER_VERSION,message.getmVersion());
        messageContent.put(SENDER_BLOCK,message.getmBlock());
        messageContent.put(SENDER_AVATAR,message.getmAvatar());
        messageContent.put(SENDER_USERID,message.getmUsersID());
        messageContent.put(SENDER_EMAIL,message.getmEmail());
        messageContent.put(SENDER_EMAIL_VERIFIED,message.getmEmailVerified());
        messageContent.put(SENDER_DIGITSID,message.getmDigitsID());
        messageContent.put(SENDER_PHONE,message.getmPhone());
        messageContent.put(ATTACHMENT,message.getmAttachment());
        messageContent.put(POST, message.getmPost());
        messageContent.put(LNG,message.getmLng());
        // mCreatedOn goes into CREATED_AT, not CREATED. getHomeMessage must read it back from the
        // same column.
        messageContent.put(CREATED_AT,message.getmCreatedOn());
        messageContent.put(TAG_IMAGE,message.getmTagImage());
        messageContent.put(POST_ID, message.getmPostID());
        messageContent.put(LOCATION,message.getmLocation());
        messageContent.put(MAP_IMAGE,message.getmMapImage());
        messageContent.put(MSG_ID, message.getmMsgID());
        messageContent.put(RECEIVED, message.getmReceivedOn());
        messageContent.put(FLAG, message.getmFlag());
        messageContent.put(LIKE, message.getmLike());
        messageContent.put(COUPON, message.getmCoupon());
        messageContent.put(SENDER_PUBLIC,message.getmPublic());
        messageContent.put(SENDER_COUNT,message.getmCount());
        messageContent.put(SENDER_STATE,message.getmState());
        messageContent.put(COMMENT_COUNT,message.getmCommentsCount());
        messageContent.put(LIKE_COUNT,message.getmLikeCount());
        messageContent.put(ISREPORTED,message.getmIsReport());
        messageContent.put(INTEREST_NAME,message.getmInterestName());
        messageContent.put(BARCODE,message.getmBarCode());
        return messageContent;
    }

    /**
     * Builds an instance from the cursor's current row. The caller must already have moved the
     * cursor onto a row, since reading before the first row or after the last throws. The cursor
     * is neither moved nor closed here. Columns are found by name, so their order in the query
     * does not matter, but each name must be present, as QUERY provides.
     */
    public static MessageForYou getHomeMessage(Cursor messageCursor){

        MessageForYou message=new MessageForYou();
        // getString returns null for a NULL column, so fields that were never set before
        // createMessage come back as null.
        message.setmColor(messageCursor.getString(messageCursor.getColumnIndex(COLOR)));
        message.setmReceiverID(messageCursor.getString(messageCursor.getColumnIndex(RECEIVER_ID)));
        message.setmCreated(messageCursor.getString(messageCursor.getColumnIndex(CREATED)));
        message.setmLat(messageCursor.getString(messageCursor.getColumnIndex(LAT)));
        message.setmToUsers(messageCursor.getString(messageCursor.getColumnIndex(TO_USERS)));
        message.setmType(messageCursor.getString(messageCursor.getColumnIndex(TYPE)));
        message.setmName(messageCursor.getString(messageCursor.getColumnIndex(SENDER_NAME)));
        message.setmVersion(messageCursor.getString(messageCursor.getColumnIndex(SENDER_VERSION)));
        message.setmBlock(messageCursor.getString(messageCursor.getColumnIndex(SENDER_BLOCK)));
        message.setmAvatar(messageCursor.getString(messageCursor.getColumnIndex(SENDER_AVATAR)));
        message.setmUsersID(messageCursor.getString(messageCursor.getColumnIndex(SENDER_USERID)));
        message.setmEmail(messageCursor.getString(messageCursor.getColumnIndex(SENDER_EMAIL)));
        message.setmEmailVerified(messageCursor.getString(messageCursor.getColumnIndex(SENDER_EMAIL_VERIFIED)));
        message.setmDigitsID(messageCursor.getString(messageCursor.getColumnIndex(SENDER_DIGITSID)));
        message.setmPhone(messageCursor.getString(messageCursor.getColumnIndex(SENDER_PHONE)));
        message.setmAttachment(messageCursor.getString(messageCursor.getColumnIndex(ATTACHMENT)));
        message.setmPost(messageCursor.getString(messageCursor.getColumnIndex(POST)));
        message.setmLng(messageCursor.getString(messageCursor.getColumnIndex(LNG)));
        message.setmCreatedOn(messageCursor.getString(messageCursor.getColumnIndex(CREATED_AT)));
        message.setmTagImage(messageCursor.getString(messageCursor.getColumnIndex(TAG_IMAGE)));
        message.setmPostID(messageCursor.getString(messageCursor.getColumnIndex(POST_ID)));
        message.setmLocation(messageCursor.getString(messageCursor.getColumnIndex(LOCATION)));
        message.setmMapImage(messageCursor.getString(messageCursor.getColumnIndex(MAP_IMAGE)));
        message.setmMsgID(messageCursor.getString(messageCursor.getColumnIndex(MSG_ID)));
        message.setmReceivedOn(messageCursor.getString(messageCursor.getColumnIndex(RECEIVED)));
        message.setmFlag(messageCursor.getString(messageCursor.getColumnIndex(FLAG)));
        message.setmLike(messageCursor.getString(messageCursor.getColumnIndex(LIKE)));
        message.setmCoupon(messageCursor.getString(messageCursor.getColumnIndex(COUPON)));
        message.setmPublic(messageCursor.getString(messageCursor.getColumnIndex(SENDER_PUBLIC)));
        message.setmCount(messageCursor.getString(messageCursor.getColumnIndex(SENDER_COUNT)));
        message.setmState(messageCursor.getString(messageCursor.getColumnIndex(SENDER_STATE)));
        message.setmCommentsCount(messageCursor.getString(messageCursor.getColumnIndex(COMMENT_COUNT)));
        message.setmLikeCount(messageCursor.getString(messageCursor.getColumnIndex(LIKE_COUNT)));
        message.setmIsReport(messageCursor.getString(messageCursor.getColumnIndex(ISREPORTED)));
        message.setmInterestName(messageCursor.getString(messageCursor.getColumnIndex(INTEREST_NAME)));
        message.setmBarCode(messageCursor.getString(messageCursor.getColumnIndex(BARCODE)));
        return message;
    }

    public String getmLike() {
        return mLike;
    }

    public void setmLike(String mLike) {
        this.mLike = mLike;
    }

    public String getmColor() {
        return mColor;
    }

    public void setmColor(String mColor) {
        this.mColor = mColor;
    }

    public String getmType() {
        return mType;
    }

    public void setmType(String mType) {
        this.mType = mType;
    }

    public String getmBlock() {
        return mBlock;
    }

    public void setmBlock(String mBlock) {
        this.mBlock = mBlock;
    }

    public String getmReceiverID() {
        return mReceiverID;
    }

    public void setmReceiverID(String mReceiverID) {
        this.mReceiverID = mReceiverID;
    }

    public String getmCreated() {
        return mCreated;
    }

    public void setmCreated(String mCreated) {
        this.mCreated = mCreated;
    }

    public String getmLat() {
        return mLat;
    }

    public void setmLat(String mLat) {
        this.mLat = mLat;
    }

    public String getmToUsers() {
        return mToUsers;
    }

    public void setmToUsers(String mToUsers) {
        this.mToUsers = mToUsers;
    }

    /**
     * Holds the sender's name, or the store_name for an interest message.
     */
    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public String getmVersion() {
        return mVersion;
    }

    public void setmVersion(String mVersion) {
        this.mVersion = mVersion;
    }

    /**
     * Holds the sender's avatar, or the store's avatar for an interest message.
     */
    public String getmAvatar() {
        return mAvatar;
    }

    public void setmAvatar(String mAvatar) {
        this.mAvatar = mAvatar;
    }

    public String getmUsersID() {
        return mUsersID;
    }

    public void setmUsersID(String mUsersID) {
        this.mUsersID = mUsersID;
    }

    public String getmEmail() {
        return mEmail;
    }

    public void setmEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getmEmailVerified() {
        return mEmailVerified;
    }

    public void setmEmailVerified(String mEmailVerified) {
        this.mEmailVerified = mEmailVerified;
    }

    public String getmDigitsID() {
        return mDigitsID;
    }

    public void setmDigitsID(String mDigitsID) {
        this.mDigitsID = mDigitsID;
    }

    public String getmPhone() {
        return mPhone;
    }

    public void setmPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    public String getmAttachment() {
        return mAttachment;
    }

    public void setmAttachment(String mAttachment) {
        this.mAttachment = mAttachment;
    }

    public String getmPost() {
        return mPost;
    }

    public void setmPost(String mPost) {
        this.mPost = mPost;
    }

    public String getmLng() {
        return mLng;
    }

    public void setmLng(String mLng) {
        this.mLng = mLng;
    }

    /**
     * Filled from the JSON "created" key and stored in CREATED_AT. It is distinct from mCreated
     * and the CREATED column.
     */
    public String getmCreatedOn() {
        return mCreatedOn;
    }

    public void setmCreatedOn(String mCreatedOn) {
        this.mCreatedOn = mCreatedOn;
    }

    public String getmTagImage() {
        return mTagImage;
    }

    public void setmTagImage(String mTagImage) {
        this.mTagImage = mTagImage;
    }

    public String getmPostID() {
        return mPostID;
    }

    public void setmPostID(String mPostID) {
        this.mPostID = mPostID;
    }

    public String getmLocation() {
        return mLocation;
    }

    public void setmLocation(String mLocation) {
        this.mLocation = mLocation;
    }

    public String getmMapImage() {
        return mMapImage;
    }

    public void setmMapImage(String mMapImage) {
        this.mMapImage = mMapImage;
    }

    public String getmMsgID() {
        return mMsgID;
    }

    public void setmMsgID(String mMsgID) {
        this.mMsgID = mMsgID;
    }

    /**
     * Filled from the JSON "received" key and stored in the RECEIVED column.
     */
    public String getmReceivedOn() {
        return mReceivedOn;
    }

    public void setmReceivedOn(String mReceivedOn) {
        this.mReceivedOn = mReceivedOn;
    }

    public String getmFlag() {
        return mFlag;
    }

    public void setmFlag(String mFlag) {
        this.mFlag = mFlag;
    }

    public String getmPublic() {
        return mPublic;
    }

    public void setmPublic(String mPublic) {
        this.mPublic = mPublic;
    }

    /**
     * Holds the JSON "vote_count" as text and is persisted in the SENDER_COUNT column.
     */
    public String getmCount() {
        return mCount;
    }

    public void setmCount(String mCount) {
        this.mCount = mCount;
    }

    /**
     * Holds the JSON "vote_status" as text, which is persisted in the SENDER_STATE column.
     */
    public String getmState() {
        return mState;
    }

    public void setmState(String mState) {
        this.mState = mState;
    }

    public String getmCoupon() {
        return mCoupon;
    }

    public void setmCoupon(String mCoupon) {
        this.mCoupon = mCoupon;
    }

    public String getmLikeCount() {
        return mLikeCount;
    }

    public void setmLikeCount(String mLikeCount) {
        this.mLikeCount = mLikeCount;
    }

    public String getmCommentsCount() {
        return mCommentsCount;
    }

    public void setmCommentsCount(String mCommentsCount) {
        this.mCommentsCount = mCommentsCount;
    }

    public String getmIsReport() {
        return mIsReport;
    }

    public void setmIsReport(String mIsReport) {
        this.mIsReport = mIsReport;
    }

    public String getmInterestName() {
        return mInterestName;
    }

    public void setmInterestName(String mInterestName) {
        this.mInterestName = mInterestName;
    }

    /**
     * Holds the interest's "barcode_image" value and stays null for sender messages.
     */
    public String getmBarCode() {
        return mBarCode;
    }

    public void setmBarCode(String mBarCode) {
        this.mBarCode = mBarCode;
    }
}
