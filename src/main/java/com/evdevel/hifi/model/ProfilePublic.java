/*
 * ProfilePublic turns server JSON into objects, writes them to SQLite as ContentValues and reads
 * them back from cursors. jsonToList parses each hifi into a full post object, including sender
 * fields and a nested list of receiver objects, and also saves paging state in shared preferences.
 * The same class has two shapes: a post, stored through createMessage and read by getMessage, and
 * a receiver entry holding only receiver fields plus a post ID, stored through
 * createReceiverMessage and read by getReceiverMessage. The column-name constants connect these
 * paths, so the keys written and the columns read must stay identical.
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
 * Entity mapping the table "PROFILEPUBLIC" of database.
 */
public class ProfilePublic implements Serializable {

    /**
     * Receivers of this post, set only by the full constructor or the setter. createMessage does
     * not store this list; each receiver is written as its own row through createReceiverMessage,
     * keyed by the parent post ID.
     */
    private List<ProfilePublic> mListViewReceiverItems;
    private String mColor;
    private String mPostID;
    private String mLat;
    private String mLng;
    private String mLocation;
    private String mTagImage;
    private String mCreatedOn;
    private String mPost;
    private String mAttachment;
    private String mToUsers;
    private String mMapImage;
    private String mState;

    /**
     * Receiver fields are filled only on receiver-shaped instances, by the four-argument
     * constructor or getReceiverMessage. They are not columns of the profile table, so
     * createMessage and getMessage ignore them.
     */
    private String mReceiverName;//extra table
    private String mReceiverVersion;
    private String mReceiverAvatar;
    private String mReceiverReceivedOn;

    private String mSenderEmail;
    private String mSenderAvatar;
    private String mSenderVersion;
    private String mSenderDigitsId;
    private String mSenderName;
    private String mSenderUsrID;
    private String mSenderPhone;
    private String mSenderEmailVerified;

    /**
     * Holds the "public" flag as text exactly as received. checkPublicMessage compares that text
     * against TRUE to decide whether count and state are read.
     */
    private String mPublic;

    /**
     * When built by jsonToList, count and state are null unless the hifi's "public" value is
     * exactly "true".
     */
    private String mCount;

    public ProfilePublic() {
        // Empty Constructor.
    }

    /**
     * Builds a receiver entry only; every post and sender field stays null, including mPostID.
     * getReceiverMessage sets the post ID separately from the cursor.
     */
    public ProfilePublic(String mReceiverName, String mReceiverVersion, String mReceiverAvatar, String mReceiverReceivedOn) {
        this.mReceiverName = mReceiverName;
        this.mReceiverVersion = mReceiverVersion;
        this.mReceiverAvatar = mReceiverAvatar;
        this.mReceiverReceivedOn = mReceiverReceivedOn;
    }

    /**
     * Parameter order differs from field order: count, state, color and public come first, and the
     * receiver list sits between mapImage and the sender fields. jsonToList passes arguments by
     * position, so any reorder must change both places together.
     */
    public ProfilePublic(String Count,String State,String color, String mPublic ,String postID, String lat, String lng, String location, String tagImage, String createdOn, String post, String attachment, String toUsers, String mapImage, List<ProfilePublic> listViewItems, String senderEmail, String senderAvatar, String senderVersion, String senderDigitsId, String senderName, String senderUsrID, String senderPhone, String senderEmailVerified) {

        this.mCount = Count;
        this.mState = State;
        this.mColor = color;
        this.mPublic = mPublic;
        this.mPostID = postID;
        this.mLat = lat;
        this.mLng = lng;
        this.mLocation = location;
        this.mTagImage = tagImage;
        this.mCreatedOn = createdOn;
        this.mPost = post;
        this.mAttachment = attachment;
        this.mToUsers = toUsers;
        this.mMapImage = mapImage;
        this.mListViewReceiverItems = listViewItems;
        this.mSenderEmail = senderEmail;
        this.mSenderAvatar = senderAvatar;
        this.mSenderVersion = senderVersion;
        this.mSenderDigitsId = senderDigitsId;
        this.mSenderName = senderName;
        this.mSenderUsrID = senderUsrID;
        this.mSenderPhone = senderPhone;
        this.mSenderEmailVerified = senderEmailVerified;
    }

    //Table fields
    public static final String COLUMN_PROFILE = "ID INTEGER PRIMARY KEY AUTOINCREMENT, COLOR TEXT NULL, POST_ID TEXT NULL, LAT TEXT NULL, LNG TEXT NULL, LOCATION TEXT NULL, TAG_IMAGE TEXT NULL, CREATED_AT TEXT NULL, POST TEXT NULL, ATTACHMENT TEXT NULL, TO_USERS TEXT NULL, MAP_IMAGE TEXT NULL, SENDER_EMAIL TEXT NULL, SENDER_AVATAR TEXT NULL, SENDER_VERSION TEXT NULL, SENDER_DIGITSID TEXT NULL, SENDER_NAME TEXT NULL, SENDER_USERID TEXT NULL, SENDER_PHONE TEXT NULL, DELETESTATUS TEXT NULL, PUBLIC TEXT NULL, COUNT TEXT NULL, STATE TEXT NULL, SENDER_EMAIL_VERIFIED TEXT NULL )";
    /**
     * Each column constant must match a column name in COLUMN_PROFILE and PROFILE_QUERY, because
     * createMessage uses them as ContentValues keys and getMessage passes them to getColumnIndex.
     */
    public static final String COLOR = "COLOR";

    public static final String COUNT = "COUNT";
    public static final String STATE = "STATE";

    public static final String PUBLIC = "PUBLIC";
    public static final String POST_ID = "POST_ID";
    public static final String LAT = "LAT";
    public static final String LNG = "LNG";
    public static final String LOCATION = "LOCATION";
    public static final String TAG_IMAGE = "TAG_IMAGE";
    public static final String CREATED_AT = "CREATED_AT";
    public static final String MAP_IMAGE = "MAP_IMAGE";
    public static final String POST = "POST";
    public static final String ATTACHMENT = "ATTACHMENT";
    public static final String TO_USERS = "TO_USERS";
    public static final String SENDER_USERID = "SENDER_USERID";
    public static final String SENDER_PHONE = "SENDER_PHONE";
    public static final String SENDER_EMAIL = "SENDER_EMAIL";
    public static final String SENDER_EMAIL_VERIFIED = "SENDER_EMAIL_VERIFIED";
    public static final String SENDER_AVATAR = "SENDER_AVATAR";
    public static final String SENDER_VERSION = "SENDER_VERSION";
    public static final String SENDER_DIGITSID = "SENDER_DIGITSID";
    public static final String SENDER_NAME = "SENDER_NAME";

    /**
     * ID is the autoincrementing primary key; no method here writes or reads it, so SQLite assigns
     * it on insert.
     */
    public static final String ID = "ID";
    /**
     * TRUE is compared case-sensitively against the "public" text, so "True" or "1" counts as not
     * public.
     */
    public static final String FALSE = "false";
    public static final String TRUE = "true";


    //Extra table fields
    public static final String TABLE_RECEIVER = "RECEIVERPUBLIC";
    /**
     * Temporary receiver table name, used alongside TABLE_RECEIVER.
     */
    public static final String TABLE_RECEIVER_TEMP = "RECEIVERPUBLICTEMP";
    public static final String RECEIVER_RECEIVED_AT = "RECEIVER_RECEIVED_AT";
    public static final String RECEIVER_NAME = "RECEIVER_NAME";
    public static final String RECEIVER_VERSION = "RECEIVER_VERSION";
    public static final String RECEIVER_AVATAR = "RECEIVER_AVATAR";
    /**
     * The receiver table links rows to a post only through the POST_ID text column.
     */
    public static final String COLUMN_RECEIVER = "ID INTEGER PRIMARY KEY AUTOINCREMENT, POST_ID TEXT NULL, RECEIVER_NAME TEXT NULL, RECEIVER_VERSION TEXT NULL, RECEIVER_AVATAR TEXT NULL, RECEIVER_RECEIVED_AT TEXT NULL )";
    /**
     * Only a SELECT clause, with no FROM, so callers must append the table. These five columns are
     * exactly the ones getReceiverMessage reads.
     */
    public static final String RECEIVER_QUERY = "SELECT POST_ID , RECEIVER_NAME , RECEIVER_VERSION , RECEIVER_AVATAR , RECEIVER_RECEIVED_AT";

    //Query
    public static final String PROFILE_QUERY = "SELECT COLOR , POST_ID , LAT , LNG , LOCATION , TAG_IMAGE , CREATED_AT , POST , ATTACHMENT , TO_USERS , MAP_IMAGE , SENDER_EMAIL  , SENDER_AVATAR , SENDER_VERSION , SENDER_DIGITSID , SENDER_NAME , SENDER_USERID  , SENDER_PHONE , SENDER_EMAIL_VERIFIED , PUBLIC , COUNT , STATE";


    public static final String TABLE_PROFILE_TEMP = "PROFILEPUBLICTEMP";//Temporary Database
    public static final String TABLE_PROFILE = "PROFILEPUBLIC";
    public static final int DISTANCE_SYNC = 300;
    public static final String INTENT_FILTER = "android.intent.action.profileintent";
    public static final String DELETE_INTENT_FILTER = "android.intent.action.deletehomeintent";
    public static final String VIEW_ACTIVITY = "PROFILEVIEWACTIVITY";

    public static final String DELETE = "DELETE";
    public static final int ZERO = 0;
    public static final String CONNECTION_FAILED = "NO_INTERNET";
    public static final String SERVICES = "PROFILEPUBLICERVICES";

    /**
     * NEXT_PAGE and TOTAL_PAGE are shared-preference keys written by jsonToList. STARTPAGE and
     * FIRST_PAGE are page numbers kept as strings, because jsonToList parses its startPage
     * argument with Integer.valueOf.
     */
    public static final String NEXT_PAGE = "NEXT_PAGE_PUBLIC";
    public static final String TOTAL_PAGE = "PROFILEPUBLICPAGE";
    public static final String STARTPAGE = "1";
    public static final String FIRST_PAGE = "1";
    public static final String DELETESTATUS = "DELETESTATUS";

    /**
     * This method converts JSON data to list & returns it.
     *
     * @param data JSON data.
     * @return List
     */
    public static List<ProfilePublic> jsonToList(Context mContext, String data, String startPage) {
        // The list is always returned, even after a failure. An exception ends the loop, so hifis
        // parsed earlier are kept and the rest are dropped. For example, if the second of three
        // hifis lacks "lat", the result holds one item.
        List<ProfilePublic> profileList = new ArrayList<>();
        try {
            JSONObject JMainObject = new JSONObject(data);
            JSONObject JDataObject = JMainObject.getJSONObject("data");
            // A null startPage skips paging bookkeeping. Otherwise the next page is stored as
            // startPage plus one, so "1" becomes "2". NEXT_PAGE is written before "pages" is read,
            // so a missing "pages" advances NEXT_PAGE, leaves TOTAL_PAGE unchanged and yields an
            // empty list. A non-numeric startPage throws NumberFormatException, which the generic
            // catch absorbs, also giving an empty list.
            if (startPage != null) {
                SharedPreferenceHelper.setStringText(mContext, NEXT_PAGE, String.valueOf(Integer.valueOf(startPage) + 1));
                SharedPreferenceHelper.setStringText(mContext, TOTAL_PAGE, JDataObject.getString("pages"));
            }
            // The expected shape is data containing pages and a hifis array; each hifi has its own
            // fields, a "sender" object and a "receivers" array. A missing "sender" fails the
            // whole call from that hifi onward.
            JSONArray JHIFIArray = JDataObject.getJSONArray("hifis");
            int size = JHIFIArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject JHIFIObject = JHIFIArray.getJSONObject(i);
                JSONObject jsonObjectSender = JHIFIObject.getJSONObject("sender");

                // Arguments follow the constructor's positional order exactly. Count and state go
                // through checkPublicMessage, and every other key is required, since getString
                // throws JSONException when the key is absent.
                ProfilePublic profile = new ProfilePublic(
                        checkPublicMessage(JHIFIObject, "count"),
                        checkPublicMessage(JHIFIObject, "state"),
                        JHIFIObject.getString("color"),
                        JHIFIObject.getString("public"),
                        JHIFIObject.getString("post_id"),
                        JHIFIObject.getString("lat"),
                        JHIFIObject.getString("lng"),
                        JHIFIObject.getString("location"),
                        JHIFIObject.getString("tag_image"),
                        JHIFIObject.getString("created_at"),
                        JHIFIObject.getString("post"),
                        JHIFIObject.getString("attachment"),
                        JHIFIObject.getString("to_users"),
                        JHIFIObject.getString("map_image"),
                        getReceiverList(JHIFIObject),
                        jsonObjectSender.getString("email"),
                        jsonObjectSender.getString("avatar"),
                        jsonObjectSender.getString("version"),
                        jsonObjectSender.getString("digits_id"),
                        jsonObjectSender.getString("name"),
                        jsonObjectSender.getString("userid"),
                        jsonObjectSender.getString("phone"),
                        jsonObjectSender.getString("email_verified")
                );
                // Added only after every field and the receiver list parsed, so a partly read hifi
                // never enters the list.
                profileList.add(profile);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return profileList;
    }

    /**
     * Returns the value of the given field only if the hifi is public, otherwise null.
     *
     * @param JHIFIObject JSON data.
     * @return String
     */
    private static String checkPublicMessage(JSONObject JHIFIObject, String columnName) throws JSONException {
        // Reads "public" again and returns null unless it equals "true". For example, public
        // "false" gives null even if "count" is present. With public "true" and "count" absent,
        // the JSONException propagates and stops jsonToList at that hifi.
        String returnValue = null;
        if (JHIFIObject.getString("public").equals(TRUE))
            returnValue = JHIFIObject.getString(columnName);
        return returnValue;
    }

    /**
     * This method converts receiver list of hifi JSON data to list & returns it.
     *
     * @param JHIFIObject JSON data.
     * @return List
     */
    private static List<ProfilePublic> getReceiverList(JSONObject JHIFIObject) throws JSONException {
        List<ProfilePublic> mListViewReceiverItems = new ArrayList<>();
        // "receivers" is required: if it is absent the exception loses the whole hifi, while an
        // empty array gives an empty list.
        JSONArray JReceiverArray = JHIFIObject.getJSONArray("receivers");
        int size = JReceiverArray.length();
        for (int j = 0; j < size; j++) {
            JSONObject JReceiverObject = JReceiverArray.getJSONObject(j);
            // The JSON key "received" maps to mReceiverReceivedOn. The post ID is not set here;
            // createReceiverMessage takes it from the caller.
            mListViewReceiverItems.add(new ProfilePublic(
                    JReceiverObject.getString("name"),
                    JReceiverObject.getString("version"),
                    JReceiverObject.getString("avatar"),
                    JReceiverObject.getString("received")
            ));
        }
        return mListViewReceiverItems;
    }

    /**
     * This method is used to create row in the database.
     *
     * @param profile Object of HIFI.
     */
    public static ContentValues createMessage(ProfilePublic profile) {
        // Keys mirror the COLUMN_PROFILE column names. ID is omitted so the row gets an
        // autoincremented key, and the receiver list is not included. Null field values, such as
        // count and state on non-public posts, are stored as SQL NULL.
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLOR, profile.getmColor());
        contentValues.put(POST_ID, profile.getmPostID());
        contentValues.put(LAT, profile.getmLat());
        contentValues.put(LNG, profile.getmLng());
        contentValues.put(LOCATION, profile.getmLocation());
        contentValues.put(TAG_IMAGE, profile.getmTagImage());
        contentValues.put(CREATED_AT, profile.getmCreatedOn());
        contentValues.put(POST, profile.getmPost());
        contentValues.put(ATTACHMENT, profile.getmAttachment());
        contentValues.put(TO_USERS, profile.getmToUsers());
        contentValues.put(MAP_IMAGE, profile.getmMapImage());
        contentValues.put(SENDER_EMAIL, profile.getmSenderEmail());
        contentValues.put(SENDER_AVATAR, profile.getmSenderAvatar());
        contentValues.put(SENDER_VERSION, profile.getmSenderVersion());
        contentValues.put(SENDER_DIGITSID, profile.getmSenderDigitsId());
        contentValues.put(SENDER_NAME, profile.getmSenderName());
        contentValues.put(SENDER_USERID, profile.getmSenderUsrID());
        contentValues.put(SENDER_PHONE, profile.getmSenderPhone());
        contentValues.put(SENDER_EMAIL_VERIFIED, profile.getmSenderEmailVerified());
        contentValues.put(PUBLIC, profile.getmPublic());
        contentValues.put(COUNT, profile.getmCount());
        contentValues.put(STATE, profile.getmState());
        return contentValues;
    }

    /**
     * This method is used to create row in the extra database table.
     *
     * @param profile Object of HIFI.
     */
    public static ContentValues createReceiverMessage(ProfilePublic profile, String postId) {
        // postId is a separate argument because receiver objects parsed from JSON have no post ID.
        // The caller passes the parent post's mPostID, so these rows can later be matched back to
        // their post.
        ContentValues contentValues = new ContentValues();
        contentValues.put(POST_ID, postId);
        contentValues.put(RECEIVER_NAME, profile.getmReceiverName());
        contentValues.put(RECEIVER_VERSION, profile.getmReceiverVersion());
        contentValues.put(RECEIVER_AVATAR, profile.getmReceiverAvatar());
        contentValues.put(RECEIVER_RECEIVED_AT, profile.getmReceiverReceivedOn());
        return contentValues;
    }

    /**
     * This method is used to fetch value from database into ProfilePublic object.
     *
     * @param profile Object of ProfilePublic.class
     * @param cursor  Object of Cursor.class Contain database data.
     */
    public static void getMessage(ProfilePublic profile, Cursor cursor) {
        // Fills an existing object instead of creating one. The cursor must be on a row whose
        // result includes all 22 columns read here, which are exactly the columns PROFILE_QUERY
        // selects; getColumnIndex returns -1 for any column not in the result. The receiver list
        // is not set here.
        profile.setmColor(cursor.getString(cursor.getColumnIndex(COLOR)));
        profile.setmPostID(cursor.getString(cursor.getColumnIndex(POST_ID)));
        profile.setmLat(cursor.getString(cursor.getColumnIndex(LAT)));
        profile.setmLng(cursor.getString(cursor.getColumnIndex(LNG)));
        profile.setmLocation(cursor.getString(cursor.getColumnIndex(LOCATION)));
        profile.setmTagImage(cursor.getString(cursor.getColumnIndex(TAG_IMAGE)));
        profile.setmCreatedOn(cursor.getString(cursor.getColumnIndex(CREATED_AT)));
        profile.setmPost(cursor.getString(cursor.getColumnIndex(POST)));
        profile.setmAttachment(cursor.getString(cursor.getColumnIndex(ATTACHMENT)));
        profile.setmToUsers(cursor.getString(cursor.getColumnIndex(TO_USERS)));
        profile.setmMapImage(cursor.getString(cursor.getColumnIndex(MAP_IMAGE)));
        profile.setmSenderEmail(cursor.getString(cursor.getColumnIndex(SENDER_EMAIL)));
        profile.setmSenderAvatar(cursor.getString(cursor.getColumnIndex(SENDER_AVATAR)));
        profile.setmSenderVersion(cursor.getString(cursor.getColumnIndex(SENDER_VERSION)));
        profile.setmSenderDigitsId(cursor.getString(cursor.getColumnIndex(SENDER_DIGITSID)));
        profile.setmSenderName(cursor.getString(cursor.getColumnIndex(SENDER_NAME)));
        profile.setmSenderUsrID(cursor.getString(cursor.getColumnIndex(SENDER_USERID)));
        profile.setmSenderPhone(cursor.getString(cursor.getColumnIndex(SENDER_PHONE)));
        profile.setmSenderEmailVerified(cursor.getString(cursor.getColumnIndex(SENDER_EMAIL_VERIFIED)));
        profile.setmPublic(cursor.getString(cursor.getColumnIndex(PUBLIC)));
        profile.setmCount(cursor.getString(cursor.getColumnIndex(COUNT)));
        profile.setmState(cursor.getString(cursor.getColumnIndex(STATE)));
    }

    /**
     * This method is used to fetch value from extra database table into ProfilePublic object.
     *
     * @param cursor Object of Cursor.class Contain database data.
     * @return Object of ProfilePublic.class
     */
    public static ProfilePublic getReceiverMessage(Cursor cursor) {
        // Creates a fresh receiver-shaped object from the current cursor row. It needs the five
        // columns of RECEIVER_QUERY, and every post and sender field is left null.
        ProfilePublic profile = new ProfilePublic();
        profile.setmPostID(cursor.getString(cursor.getColumnIndex(POST_ID)));
        profile.setmReceiverName(cursor.getString(cursor.getColumnIndex(RECEIVER_NAME)));
        profile.setmReceiverVersion(cursor.getString(cursor.getColumnIndex(RECEIVER_VERSION)));
        profile.setmReceiverAvatar(cursor.getString(cursor.getColumnIndex(RECEIVER_AVATAR)));
        profile.setmReceiverReceivedOn(cursor.getString(cursor.getColumnIndex(RECEIVER_RECEIVED_AT)));
        return profile;
    }

    public String getmColor() {
        return mColor;
    }

    public void setmColor(String mColor) {
        this.mColor = mColor;
    }

    public String getmPostID() {
        return mPostID;
    }

    public void setmPostID(String mPostID) {
        this.mPostID = mPostID;
    }

    public String getmLat() {
        return mLat;
    }

    public void setmLat(String mLat) {
        this.mLat = mLat;
    }

    public String getmLng() {
        return mLng;
    }

    public void setmLng(String mLng) {
        this.mLng = mLng;
    }

    public String getmLocation() {
        return mLocation;
    }

    public void setmLocation(String mLocation) {
        this.mLocation = mLocation;
    }

    public String getmTagImage() {
        return mTagImage;
    }

    public void setmTagImage(String mTagImage) {
        this.mTagImage = mTagImage;
    }

    /**
     * Backed by the CREATED_AT column and the JSON key "created_at".
     */
    public String getmCreatedOn() {
        return mCreatedOn;
    }

    public void setmCreatedOn(String mCreatedOn) {
        this.mCreatedOn = mCreatedOn;
    }

    public String getmPost() {
        return mPost;
    }

    public void setmPost(String mPost) {
        this.mPost = mPost;
    }

    public String getmAttachment() {
        return mAttachment;
    }

    public void setmAttachment(String mAttachment) {
        this.mAttachment = mAttachment;
    }

    public String getmToUsers() {
        return mToUsers;
    }

    public void setmToUsers(String mToUsers) {
        this.mToUsers = mToUsers;
    }

    public String getmMapImage() {
        return mMapImage;
    }

    public void setmMapImage(String mMapImage) {
        this.mMapImage = mMapImage;
    }

    public String getmReceiverName() {
        return mReceiverName;
    }

    public void setmReceiverName(String mReceiverName) {
        this.mReceiverName = mReceiverName;
    }

    public String getmReceiverVersion() {
        return mReceiverVersion;
    }

    public void setmReceiverVersion(String mReceiverVersion) {
        this.mReceiverVersion = mReceiverVersion;
    }

    public String getmReceiverAvatar() {
        return mReceiverAvatar;
    }

    public void setmReceiverAvatar(String mReceiverAvatar) {
        this.mReceiverAvatar = mReceiverAvatar;
    }

    /**
     * Backed by the RECEIVER_RECEIVED_AT column and the JSON key "received".
     */
    public String getmReceiverReceivedOn() {
        return mReceiverReceivedOn;
    }

    public void setmReceiverReceivedOn(String mReceiverReceivedOn) {
        this.mReceiverReceivedOn = mReceiverReceivedOn;
    }

    public String getmSenderEmail() {
        return mSenderEmail;
    }

    public void setmSenderEmail(String mSenderEmail) {
        this.mSenderEmail = mSenderEmail;
    }

    public String getmSenderAvatar() {
        return mSenderAvatar;
    }

    public void setmSenderAvatar(String mSenderAvatar) {
        this.mSenderAvatar = mSenderAvatar;
    }

    public String getmSenderVersion() {
        return mSenderVersion;
    }

    public void setmSenderVersion(String mSenderVersion) {
        this.mSenderVersion = mSenderVersion;
    }

    public String getmSenderDigitsId() {
        return mSenderDigitsId;
    }

    public void setmSenderDigitsId(String mSenderDigitsId) {
        this.mSenderDigitsId = mSenderDigitsId;
    }

    public String getmSenderName() {
        return mSenderName;
    }

    public void setmSenderName(String mSenderName) {
        this.mSenderName = mSenderName;
    }

    /**
     * Backed by the SENDER_USERID column and the sender's "userid" key.
     */
    public String getmSenderUsrID() {
        return mSenderUsrID;
    }

    public void setmSenderUsrID(String mSenderUsrID) {
        this.mSenderUsrID = mSenderUsrID;
    }

    public String getmSenderPhone() {
        return mSenderPhone;
    }

    public void setmSenderPhone(String mSenderPhone) {
        this.mSenderPhone = mSenderPhone;
    }

    public String getmSenderEmailVerified() {
        return mSenderEmailVerified;
    }

    public void setmSenderEmailVerified(String mSenderEmailVerified) {
        this.mSenderEmailVerified = mSenderEmailVerified;
    }

    /**
     * Returns the stored list reference itself, so changes to it affect this object. It is null
     * for objects built by getMessage, by the receiver constructor or by the empty constructor.
     */
    public List<ProfilePublic> getmListViewReceiverItems() {
        return mListViewReceiverItems;
    }

    public void setmListViewReceiverItems(List<ProfilePublic> mListViewReceiverItems) {
        this.mListViewReceiverItems = mListViewReceiverItems;
    }

    /**
     * Text flag as received or stored, compared against TRUE by checkPublicMessage.
     */
    public String getmPublic() {
        return mPublic;
    }

    public void setmPublic(String mPublic) {
        this.mPublic = mPublic;
    }

    /**
     * May be null for posts that are not public, both when parsed and when read back from the
     * COUNT column.
     */
    public String getmCount() {
        return mCount;
    }

    public void setmCount(String mCount) {
        this.mCount = mCount;
    }

    /**
     * Like count, null unless the post was public when parsed.
     */
    public String getmState() {
        return mState;
    }

    public void setmState(String mState) {
        this.mState = mState;
    }
}
