/*
 * Models one posted item with its sender, and doubles as a receiver record. It moves that data
 * between three forms: the web service's JSON, Android ContentValues for inserts, and Cursor rows
 * for reads. jsonToList walks the "hifis" array of a response and builds one full Profile per
 * item. Through getReceiverList it also builds a nested list of receiver-only Profiles, and it
 * writes paging state to shared preferences. createMessage and createReceiverMessage turn a post
 * and each of its receivers into rows for the PROFILE and RECEIVER tables, linked by POST_ID, and
 * getMessage and getReceiverMessage read them back. The column names, table definitions and query
 * strings declared here must stay in step with those four methods, because each reads or writes
 * columns by these exact names.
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

/**Model Class**/
public class Profile implements Serializable {

    //Webservice Constants
    public static final String SERVICES = "PROFILEERVICES";

    // UI Constants
    public static final String VIEW_ACTIVITY = "PROFILEVIEWACTIVITY";

    // Menu Constants
    public static final String TOTAL_PAGE = "PROFILEPAGE";
    /**
     * Shared-preference key under which jsonToList stores the page to request next; TOTAL_PAGE is
     * the key for the server's page count.
     */
    public static final String NEXT_PAGE = "NEXT_PAGE_PROFILE";

    // Menu Pagination Constants
    public static final String FIRST_PAGE = "1";
    /**
     * Paging starts from the text "1". jsonToList adds one to the page it is given, so a first
     * call with STARTPAGE stores "2" as the next page.
     */
    public static final String STARTPAGE = FIRST_PAGE;

    // Internet Connection Constants
    public static final String CONNECTION_FAILED = "NO_INTERNET";

    /**
     * DELETESTATUS is a PROFILE column that createMessage never puts and getMessage never reads,
     * so rows inserted through this class leave it null.
     */
    public static final String DELETESTATUS = "DELETESTATUS";
    /**
     * Flags are kept as text, not booleans; checkPublicMessage compares against the same literal
     * as TRUE.
     */
    public static final String FALSE = "false";
    public static final String TRUE = "true";

    /**
     * COUNT and STATE are PROFILE columns. When parsed from JSON they are only filled for public
     * posts, so non-public rows hold null in both.
     */
    public static final String COUNT = "COUNT";

    public static final String STATE = "STATE";

    // Intent Filter Constants
    public static final String INTENT_FILTER = "android.intent.action.profileintent";
    public static final String DELETE_INTENT_FILTER = "android.intent.action.deletehomeintent";
    public static final String DELETE ="DELETE";

    //Profile Table Constants
    public static final String TABLE_PROFILE = "PROFILE";
    /**
     * ID is assigned by SQLite on insert; createMessage does not put it and PROFILE_QUERY does not
     * select it.
     */
    public static final String ID = "ID";//INTEGER PRIMARY KEY AUTOINCREMENT
    public static final String COLOR = "COLOR"; //TEXT NULL
    public static final String POST_ID = "POST_ID"; //TEXT NULL
    public static final String LAT = "LAT"; //TEXT NULL
    public static final String LNG = "LNG"; //TEXT NULL
    public static final String LOCATION= "LOCATION"; //TEXT NULL
    public static final String TAG_IMAGE= "TAG_IMAGE"; //TEXT NULL
    public static final String CREATED_AT = "CREATED_AT";//TEXT NULL
    public static final String POST = "POST"; //TEXT NULL
    public static final String ATTACHMENT = "ATTACHMENT"; //TEXT NULL
    public static final String TO_USERS = "TO_USERS"; //TEXT NULL
    public static final String MAP_IMAGE = "MAP_IMAGE"; //TEXT NULL

    //Sender columns
    public static final String SENDER_EMAIL = "SENDER_EMAIL"; //TEXT NULL
    public static final String SENDER_AVATAR = "SENDER_AVATAR"; //TEXT NULL
    public static final String SENDER_VERSION = "SENDER_VERSION"; //TEXT NULL
    public static final String SENDER_DIGITSID = "SENDER_DIGITSID"; //TEXT NULL
    public static final String SENDER_NAME = "SENDER_NAME"; //TEXT NULL
    public static final String SENDER_USERID = "SENDER_USERID"; //TEXT NULL
    public static final String SENDER_PHONE = "SENDER_PHONE"; //TEXT NULL
    public static final String SENDER_EMAIL_VERIFIED = "SENDER_EMAIL_VERIFIED"; //TEXT NULL
    public static final String PUBLIC = "PUBLIC";

    //RECEIVER TABLE
    public static final String TABLE_RECEIVER = "RECEIVER";
    public static final String RECEIVER_NAME = "RECEIVER_NAME"; //TEXT NULL
    public static final String RECEIVER_VERSION = "RECEIVER_VERSION"; //TEXT NULL
    public static final String RECEIVER_AVATAR = "RECEIVER_AVATAR"; //TEXT NULL
    public static final String RECEIVER_RECEIVED_AT = "RECEIVER_RECEIVED_AT"; //TEXT NULL

    /**
     * Names for second copies of the PROFILE and RECEIVER tables; nothing in this class chooses
     * between them, so callers decide which table name goes with the column definitions.
     */
    public static final String TABLE_PROFILE_TEMP = "PROFILETEMP";
    public static final String TABLE_RECEIVER_TEMP = "RECEIVERTEMP";

    // COLUMN
    public static final String COLUMN_PROFILE = ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLOR + " TEXT NULL, "
            + POST_ID + " TEXT NULL, "
            + LAT + " TEXT NULL, "
            + LNG + " TEXT NULL, "
            + LOCATION + " TEXT NULL, "
            + TAG_IMAGE + " TEXT NULL, "
            + CREATED_AT + " TEXT NULL, "
            + POST + " TEXT NULL, "
            + ATTACHMENT + " TEXT NULL, "
            + TO_USERS + " TEXT NULL, "
            + MAP_IMAGE + " TEXT NULL, "
            + SENDER_EMAIL + " TEXT NULL, "
            + SENDER_AVATAR + " TEXT NULL, "
            + SENDER_VERSION + " TEXT NULL, "
            + SENDER_DIGITSID + " TEXT NULL, "
            + SENDER_NAME + " TEXT NULL, "
            + SENDER_USERID + " TEXT NULL, "
            + SENDER_PHONE + " TEXT NULL, "
            + SENDER_EMAIL_VERIFIED + " TEXT NULL, "
            + PUBLIC + " TEXT NULL, "
            + COUNT + " TEXT NULL, "
            + STATE + " TEXT NULL, "
            + DELETESTATUS + " TEXT NULL )";

    /**
     * Like COLUMN_PROFILE, this is only the column list without its opening bracket: it ends with
     * " )", so the caller supplies the CREATE TABLE prefix and the "(". Receiver rows point to
     * their post only through the POST_ID text, with no declared key between the tables.
     */
    public static final String COLUMN_RECEIVER = ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + POST_ID + " TEXT NULL, "
            + RECEIVER_NAME + " TEXT NULL, "
            + RECEIVER_VERSION + " TEXT NULL, "
            + RECEIVER_AVATAR + " TEXT NULL, "
            + RECEIVER_RECEIVED_AT + " TEXT NULL )";

    // GET PROFILE QUERY
    public static final String PROFILE_QUERY = "SELECT "
            + COLOR + " , "
            + POST_ID + " , "
            + LAT + " , "
            + LNG + " , "
            + LOCATION + " , "
            + TAG_IMAGE + " , "
            + CREATED_AT +  " , "
            + POST + " , "
            + ATTACHMENT + " , "
            + TO_USERS + " , "
            + MAP_IMAGE + " , "
            + SENDER_EMAIL +  "  , "
            + SENDER_AVATAR + " , "
            + SENDER_VERSION + " , "
            + SENDER_DIGITSID + " , "
            + SENDER_NAME + " , "
            + SENDER_USERID + "  , "
            + SENDER_PHONE + " , "
            + SENDER_EMAIL_VERIFIED + " , "
            + PUBLIC + " , "
            + COUNT + " , "
            + STATE;

    // GET RECEIVER QUERY
    public static final String RECEIVER_QUERY = "SELECT "
            + POST_ID + " , "
            + RECEIVER_NAME + " , "
            + RECEIVER_VERSION + " , "
            + RECEIVER_AVATAR + " , "
            + RECEIVER_RECEIVED_AT;

    // Number Constant
    public static final int DISTANCE_SYNC = 300;
    public static final int ZERO = 0;

    //Profile fields
    private String mCount;
    /**
     * mState and mCount come from checkPublicMessage and stay null for posts whose public flag is
     * not "true".
     */
    private String mState;
    private String mColor;
    /**
     * Holds the public flag as text exactly as received, for example "true". During parsing it
     * decides whether count and state are read at all.
     */
    private String mPublic;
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
    /**
     * Receiver-only Profiles for this post, built by getReceiverList. createMessage does not store
     * them; each one needs its own createReceiverMessage call with this post's id.
     */
    private List<Profile> mListViewReceiverItems;

    //Sender fields
    private String mSenderEmail;
    private String mSenderAvatar;
    private String mSenderVersion;
    private String mSenderDigitsId;
    private String mSenderName;
    private String mSenderUsrID;
    private String mSenderPhone;
    private String mSenderEmailVerified;

    //Receiver fields
    private String mReceiverName;
    /**
     * Receiver fields are set only by the four-argument constructor or getReceiverMessage; a full
     * post Profile leaves them null.
     */
    private String mReceiverVersion;
    private String mReceiverAvatar;
    private String mReceiverReceivedOn;

    //Constructor for receiver data
    public Profile(String mReceiverName, String mReceiverVersion, String mReceiverAvatar, String mReceiverReceivedOn){
        // Receiver entries carry no post id. Their link to a post is kept by nesting them in
        // mListViewReceiverItems and, in the database, by the postID passed to
        // createReceiverMessage.
        this.mReceiverName = mReceiverName;
        this.mReceiverVersion = mReceiverVersion;
        this.mReceiverAvatar = mReceiverAvatar;
        this.mReceiverReceivedOn = mReceiverReceivedOn;
    }

    //Constructor for setting data
    public Profile(String mCount, String mState, String mColor, String mPublic, String mPostID, String mLat, String mLng, String mLocation, String mTagImage, String mCreatedOn, String mPost, String mAttachment, String mToUsers, String mMapImage, List<Profile>  mListViewReceiverItems, String mSenderEmail, String mSenderAvatar, String mSenderVersion, String mSenderDigitsId, String mSenderName, String mSenderUsrID, String mSenderPhone, String mSenderEmailVerified) {
        // Stores every argument as given, including the receiver list reference, which is kept
        // rather than copied.
        this.mCount = mCount;
        this.mState = mState;
        this.mColor = mColor;
        this.mPublic = mPublic;
        this.mPostID = mPostID;
        this.mLat = mLat;
        this.mLng = mLng;
        this.mLocation = mLocation;
        this.mTagImage = mTagImage;
        this.mCreatedOn = mCreatedOn;
        this.mPost = mPost;
        this.mAttachment = mAttachment;
        this.mToUsers = mToUsers;
        this.mMapImage = mMapImage;
        this.mListViewReceiverItems = mListViewReceiverItems;
        this.mSenderEmail = mSenderEmail;
        this.mSenderAvatar = mSenderAvatar;
        this.mSenderVersion = mSenderVersion;
        this.mSenderDigitsId = mSenderDigitsId;
        this.mSenderName = mSenderName;
        this.mSenderUsrID = mSenderUsrID;
        this.mSenderPhone = mSenderPhone;
        this.mSenderEmailVerified = mSenderEmailVerified;
    }

    //Constructor for empty Data
    public Profile(){

    }

    /*** To convert JSON to List **/
    public static List<Profile> jsonToList(Context mContext, String jsonData,String nextPage) {
        // Starts empty and is returned even when parsing fails, holding whichever items were built
        // before the exception.
        List<Profile> profileList = new ArrayList<Profile>();
        try {
            // Expects a top-level object with a "data" object. If either is absent or jsonData is
            // not JSON, the JSONException is caught below and an empty list comes back.
            JSONObject JMainObject = new JSONObject(jsonData);
            JSONObject JDataObject = JMainObject.getJSONObject("data");

            // Paging state is written only when a page number is given: for nextPage "3" it stores
            // "4" under NEXT_PAGE and the response's "pages" value under TOTAL_PAGE. A non-numeric
            // nextPage makes Integer.valueOf throw NumberFormatException, which the general catch
            // absorbs, so the list stays empty.
            if(nextPage != null) {
                SharedPreferenceHelper.setStringText(mContext, Profile.NEXT_PAGE, String.valueOf(Integer.valueOf(nextPage) + 1));
                // NEXT_PAGE is already saved when this runs, so a response lacking "pages" still
                // advances the stored next page before the JSONException ends parsing.
                SharedPreferenceHelper.setStringText(mContext,Profile.TOTAL_PAGE, JDataObject.getString("pages"));
            }

            // Each element of "hifis" becomes one Profile; an empty array yields an empty list,
            // while the paging values above are still updated.
            JSONArray JHIFIArray = JDataObject.getJSONArray("hifis");

            int size = JHIFIArray.length();

            for (int i = 0; i < size; i++) {
                JSONObject JHIFIObject = JHIFIArray.getJSONObject(i);
                // Each item must carry a "sender" object and every key read below. A missing key
                // throws and stops the loop, so later items are dropped while earlier ones remain
                // in the list.
                JSONObject jsonObjectSender = JHIFIObject.getJSONObject("sender");

                // Argument order must match the long constructor: count and state first, then the
                // post fields, the receiver list, and the eight sender fields last.
                profileList.add(new Profile(
                        checkPublicMessage(JHIFIObject,"count"),
                        checkPublicMessage(JHIFIObject,"state"),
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
                        jsonObjectSender.getString("email_verified")));
            }

        } catch (JSONException e) {
            // Both catches only print the trace, so a failed parse and a page with no items both
            // reach the caller as an empty or shortened list.
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }

        return profileList;
    }

    // Returns the field only for public messages, otherwise null
    private static String checkPublicMessage(JSONObject JHIFIObject,String name) throws JSONException {

        // getString coerces a JSON boolean to its text, so both true and "true" match here. Any
        // other value, including "false", returns null without looking up name, so non-public
        // items may omit count and state without error. A missing "public" key throws
        // JSONException and aborts the item.
        String public_message = JHIFIObject.getString("public");

        if(public_message.equals("true")){
            return JHIFIObject.getString(name);
        }else{
            return null;
        }
    }

    /**
     * Builds receiver-only Profiles from the item's "receivers" array in array order. An empty
     * array gives an empty list, while a missing key throws and ends jsonToList's loop.
     */
    private static List<Profile> getReceiverList(JSONObject JHIFIObject) throws JSONException {
        List<Profile> mListViewReceiverItems = new ArrayList<Profile>();
        JSONArray JReceiverArray = JHIFIObject.getJSONArray("receivers");
        int size = JReceiverArray.length();

        for (int j = 0; j < size; j++) {
            JSONObject JReceiverObject = JReceiverArray.getJSONObject(j);

            // The JSON key "received" fills mReceiverReceivedOn, which createReceiverMessage
            // writes to RECEIVER_RECEIVED_AT.
            mListViewReceiverItems.add(new Profile(
                    JReceiverObject.getString("name"),
                    JReceiverObject.getString("version"),
                    JReceiverObject.getString("avatar"),
                    JReceiverObject.getString("received")));
        }

        return mListViewReceiverItems;
    }


    /** PROFILE **/

    /** Method To Create The Message to Insert **/
    public static ContentValues createMessage(Profile profile){
        // Fills one PROFILE row from the post fields, the eight sender fields, the public flag,
        // count and state, with null fields put as null. ID is left to AUTOINCREMENT, DELETESTATUS
        // is not set, and the receiver list is not stored here.
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLOR,profile.getmColor());
        contentValues.put(POST_ID,profile.getmPostID());
        contentValues.put(LAT,profile.getmLat());
        contentValues.put(LNG,profile.getmLng());
        contentValues.put(LOCATION,profile.getmLocation());
        contentValues.put(TAG_IMAGE,profile.getmTagImage());
        contentValues.put(CREATED_AT,profile.getmCreatedOn());
        contentValues.put(POST,profile.getmPost());
        contentValues.put(ATTACHMENT,profile.getmAttachment());
        contentValues.put(TO_USERS,profile.getmToUsers());
        contentValues.put(MAP_IMAGE,profile.getmMapImage());

        //SENDER
        contentValues.put(SENDER_EMAIL,profile.getmSenderEmail());
        contentValues.put(SENDER_AVATAR,profile.getmSenderAvatar());
        contentValues.put(SENDER_VERSION,profile.getmSenderVersion());
        contentValues.put(SENDER_DIGITSID,profile.getmSenderDigitsId());
        contentValues.put(SENDER_NAME,profile.getmSenderName());
        contentValues.put(SENDER_USERID, profile.getmSenderUsrID());
        contentValues.put(SENDER_PHONE,profile.getmSenderPhone());
        contentValues.put(SENDER_EMAIL_VERIFIED,profile.getmSenderEmailVerified());
        contentValues.put(PUBLIC,profile.getmPublic());

        contentValues.put(COUNT,profile.getmCount());
        contentValues.put(STATE, profile.getmState());

        return contentValues;
    }


    /**RECEIVERS **/

    public static ContentValues createReceiverMessage(Profile profile,String postID){
        // Uses the postID argument rather than profile.getmPostID(), because receiver entries
        // built by getReceiverList carry no post id. Callers pass the parent post's id so that
        // receiver rows match their post on POST_ID.
        ContentValues contentValues = new ContentValues();
        contentValues.put(POST_ID,postID);
        contentValues.put(RECEIVER_NAME,profile.getmReceiverName());
        contentValues.put(RECEIVER_VERSION,profile.getmReceiverVersion());
        contentValues.put(RECEIVER_AVATAR,profile.getmReceiverAvatar());
        contentValues.put(RECEIVER_RECEIVED_AT,profile.getmReceiverReceivedOn());
        return contentValues;
    }

    /** GET DATA FROM TABLE **/

    public static void getMessage(Profile profile,Cursor cursor){
        // Copies the cursor's current row into the given Profile, so the cursor must already be
        // positioned on a row. Columns are looked up by name with getColumnIndex, which returns -1
        // for any column absent from the result. The 22 columns read here are exactly those
        // PROFILE_QUERY selects; that query has no FROM clause, so the caller appends one.
        // Receiver list and receiver fields are left untouched.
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

        //SENDER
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

    /** Reads a receiver row **/
    public static Profile getReceiverMessage(Cursor cursor){
        // Returns a new Profile holding only POST_ID and the four receiver columns, the same five
        // that RECEIVER_QUERY selects. The caller must position the cursor on a row first.
        Profile profile = new Profile();
        profile.setmPostID(cursor.getString(cursor.getColumnIndex(POST_ID)));
        profile.setmReceiverName(cursor.getString(cursor.getColumnIndex(RECEIVER_NAME)));
        profile.setmReceiverVersion(cursor.getString(cursor.getColumnIndex(RECEIVER_VERSION)));
        profile.setmReceiverAvatar(cursor.getString(cursor.getColumnIndex(RECEIVER_AVATAR)));
        profile.setmReceiverReceivedOn(cursor.getString(cursor.getColumnIndex(RECEIVER_RECEIVED_AT)));
        return profile;
    }


    //Getters and Setters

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
        // Null unless this object is a receiver entry.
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

    public String getmReceiverReceivedOn() {
        // Holds the "received" value from JSON or the RECEIVER_RECEIVED_AT column, kept as text
        // without parsing.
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

    public List<Profile> getmListViewReceiverItems() {
        // Returns the list held by this object, not a copy, so changes made through it affect this
        // Profile.
        return mListViewReceiverItems;
    }

    public void setmListViewReceiverItems(List<Profile> mListViewReceiverItems) {
        this.mListViewReceiverItems = mListViewReceiverItems;
    }

    public String getmPublic() {
        // Text flag as stored; when parsing JSON, checkPublicMessage treats only "true" as public.
        return mPublic;
    }

    public void setmPublic(String mPublic) {
        this.mPublic = mPublic;
    }

    public String getmCount() {
        // Null for non-public posts parsed from JSON, and for rows whose COUNT column is null.
        return mCount;
    }

    public void setmCount(String mCount) {
        this.mCount = mCount;
    }

    public String getmState() {
        // Like count, null for non-public posts parsed from JSON.
        return mState;
    }

    public void setmState(String mState) {
        this.mState = mState;
    }

}
