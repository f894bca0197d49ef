/*
 * Holds a message being composed and maps it to and from a local post table. The message is built
 * up in separate steps: location, address, text, and recipient with timing options. Each partial
 * constructor pairs with one add…ContentValues method that returns only that step's columns, so
 * each step can update its own columns without clearing the others. fromCursor rebuilds a full
 * object from all ten columns, looked up by name.
 */
package com.evdevel.hifi.model;

import android.content.ContentValues;
import android.database.Cursor;

/*Build Create a Message*/
public class CreateMessage {

    /*PRIVATE FIELDS*/
    private String mLat;
    private String mLng;
    private String mAddress;
    private String mSaySomething;
    private String mHfId;
    private String mRepeat;
    private String mDateTime;
    private String mRevealName;
    private String mUri;
    private String mCondition;

    /*GLOBAL FIELDS*/
    public static final String TYPE = "text/plain";
    public static final String IMAGE = "image.jpg";
    public static final int MAP_ZOOM = 18;
    public static final int MAP_ANIMATION = 1050;
    public static final int SEARCHRESULTCODE = 0;
    public static final String EXTRA_TYPE = "TYPE";
    public static final String EXTRA_IMAGEURI = "IMAGEURI";
    public static final String INTENT_FILTER = "android.intent.action.createmessageintent";
    public static final String REQUEST_CAMERA = "REQUEST_CAMERA";
    public static final String REQUEST_PICK_IMAGE = "REQUEST_PICK_IMAGE";
    /**
     * A string, not a number, so any check against a condition value must use equals rather than
     * ==.
     */
    public static final String PUBLIC_CONDITION = "2";
    public static final int CROP_FILE = 4;

    /*COLUMN NAMES FOR CREATE MESSAGES*/
    public static final String CLAT = "CLAT";
    public static final String CLNG = "CLNG";
    public static final String ADDRESS = "ADDRESS";
    public static final String SAYSOMETHING = "SAYSOMETHING";
    public static final String HFID = "HFID";
    public static final String REPEAT = "REPEAT";
    public static final String DATETIME = "DATETIME";
    public static final String REVEALNAME = "REVEALNAME";
    public static final String URI = "URI";
    public static final String CONDITION = "CONDITION";
    /**
     * Neither fromCursor nor any ContentValues method here reads or writes this column.
     */
    public static final String ADDRESSRECEIVER = "ADDRESSRECEIVER";

    /*HIFI POST TABLE*/
    public static final String TABLE_NAME = "HYDEPOST";
    public static final String ID = "ID";

    /**
     * Public and not final, so its value is shared and can be reassigned by any class. It starts
     * at "1".
     */
    public static String MESSAGE_ID = "1";

    public CreateMessage() {}

    /**
     * Pairs with addLatLngContentValues and addAddressContentValues. Every other field stays null.
     */
    public CreateMessage(String lat, String lng, String address) {
        mLat = lat;
        mLng = lng;
        mAddress = address;
    }

    /**
     * Pairs with addPostContentValues, which writes only the text column.
     */
    public CreateMessage(String saySomething) {
        mSaySomething = saySomething;
    }

    /**
     * Pairs with addContactContentValues. Location, address, text, uri and condition stay null.
     */
    public CreateMessage(String hfId, String repeat, String dateTime, String revealName) {
        mHfId = hfId;
        mRepeat = repeat;
        mDateTime = dateTime;
        mRevealName = revealName;
    }

    /**
     * The only constructor that sets the uri and condition, so in this class those two come only
     * from here, for example through fromCursor.
     */
    public CreateMessage(String lat, String lng, String address, String saySomething, String hfId, String repeat, String dateTime, String revealName, String Uri, String condition) {
        mLat = lat;
        mLng = lng;
        mAddress = address;
        mSaySomething = saySomething;
        mHfId = hfId;
        mRepeat = repeat;
        mDateTime = dateTime;
        mRevealName = revealName;
        mUri = Uri;
        mCondition = condition;
    }

    public String getmLat() {
        return mLat;
    }

    public String getmLng() {
        return mLng;
    }

    public String getmAddress() {
        return mAddress;
    }

    public String getmSaySomething() {
        return mSaySomething;
    }

    public String getmHfId() {
        return mHfId;
    }

    public String getmRepeat() {
        return mRepeat;
    }

    public String getmDateTime() {
        return mDateTime;
    }

    public String getmRevealName() {
        return mRevealName;
    }


    /*BUILDS CREATE MESSAGE*/
    public static CreateMessage fromCursor(Cursor cursor) {
        String lat = cursor.getString(cursor.getColumnIndex(CreateMessage.CLAT));
        String lng = cursor.getString(cursor.getColumnIndex(CreateMessage.CLNG));
        String address = cursor.getString(cursor.getColumnIndex(CreateMessage.ADDRESS));
        String saysomething = cursor.getString(cursor.getColumnIndex(CreateMessage.SAYSOMETHING));
        String hfId = cursor.getString(cursor.getColumnIndex(CreateMessage.HFID));
        String repeat = cursor.getString(cursor.getColumnIndex(CreateMessage.REPEAT));
        String datetime = cursor.getString(cursor.getColumnIndex(CreateMessage.DATETIME));
        String revealname = cursor.getString(cursor.getColumnIndex(CreateMessage.REVEALNAME));
        String uri = cursor.getString(cursor.getColumnIndex(CreateMessage.URI));
        String condition = cursor.getString(cursor.getColumnIndex(CreateMessage.CONDITION));
        return new CreateMessage(lat, lng, address, saysomething, hfId, repeat, datetime, revealname, uri, condition);
    }

    /*ADD LATLNG*/
    public ContentValues addLatLngContentValues() {
        ContentValues values = new ContentValues();
        values.put(CreateMessage.CLAT, mLat);
        values.put(CreateMessage.CLNG, mLng);
        return values;
    }

    /*ADD ADDRESS*/
    public ContentValues addAddressContentValues() {
        ContentValues values = new ContentValues();
        values.put(CreateMessage.ADDRESS, mAddress);
        return values;
    }

    /*POST*/
    public ContentValues addPostContentValues() {
        ContentValues values = new ContentValues();
        values.put(CreateMessage.SAYSOMETHING, mSaySomething);
        return values;
    }

    /*ADD CONTACT*/
    public ContentValues addContactContentValues() {
        ContentValues values = new ContentValues();
        values.put(CreateMessage.HFID, mHfId);
        values.put(CreateMessage.REPEAT, mRepeat);
        values.put(CreateMessage.DATETIME, mDateTime);
        values.put(CreateMessage.REVEALNAME, mRevealName);
        return values;
    }

    public String getmUri() {
        return mUri;
    }

    public String getmCondition() {
        return mCondition;
    }

}
