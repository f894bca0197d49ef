/*
 * Holds one contact's data and maps it to and from a local table of contacts. Different
 * constructors fill different subsets of fields, and fields that are not passed stay null.
 * fromCursor reads seven columns by position, while contentValues writes the same seven fields
 * under named keys. The query projection must therefore list the columns in exactly the order
 * fromCursor expects.
 */
package com.evdevel.hifi.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;

/**
 * Represents a contact
 */
public class Contact {

    /*FIELDS*/
    private String mName;
    private String mAvatar;
    private String mPhoneNumber;
    private String mListType;
    private String mVersion;
    private String mUsrID;
    private String mDigitsID;
    private String number;
    /**
     * Kept only through its getter and setter and never used by the cursor or ContentValues
     * mapping.
     */
    private List<Contact> mNewContactList;

    /*COLUMN NAMES FOR CONTACTS*/
    public static final String TABLE_NAME = "CONTACTS";
    public static final String VERSION = "version";
    public static final String NAME = "name";
    public static final String USRID = "USRID";
    public static final String PHONE = "phone";
    public static final String AVATAR = "avatar";
    public static final String FRIENDS = "friends";
    public static final String CONTACT = "contact";
    public static final String DIGITSID = "DIGITSID";

    /*OTHER CONSTANTS*/
    public static final String ID = "ID";
    public static final String SMS_TO = "smsto:";
    public static final String SMS_BODY = "sms_body";
    public static final String TYPE = "vnd.android.cursor.item/email";
    public static final String SEND = "Send mail using...";
    public static final String USERID = "userid";
    public static final String JOINED = "JOINED";
    public static final String NEW = "NEW";
    public static final String LISTTYPE = "LISTTYPE";
    public static final String DATA = "data";

    public Contact() {
    }

    /**
     * Constructs a new contact item
     */
    public Contact(String name, String avatar, String number, String listType) {
        mName = name;
        mPhoneNumber = number;
        mAvatar = avatar;
        mListType = listType;
    }

    /*CONSTRUCTOR FOR ALL CONTACTS*/
    public Contact(String version, String name, String usrID, String phone, String avatar, String digitsId, String listType) {
        mVersion = version;
        mName = name;
        mUsrID = usrID;
        mPhoneNumber = phone;
        mAvatar = avatar;
        mDigitsID = digitsId;
        mListType = listType;
    }

    /*CONSTRUCTOR FOR DISPLAY LIST CONTACTS FOR CREATE MESSAGE*/
    public Contact(String avatar, String name, String usrID, String digitsId, String version) {
        mAvatar = avatar;
        mName = name;
        mUsrID = usrID;
        mDigitsID = digitsId;
        mVersion = version;

    }

    /*BUILDS CONTACTS FROM COLUMNS IN TABLE ORDER*/
    public static Contact fromCursor(Cursor cursor) {
        String version = cursor.getString(0);
        String name = cursor.getString(1);
        String usrId = cursor.getString(2);
        String phone = cursor.getString(3);
        String avatar = cursor.getString(4);
        String digitsid = cursor.getString(5);
        String listtype = cursor.getString(6);

        return new Contact(version, name, usrId, phone, avatar, digitsid, listtype);
    }

    /*CONTACT VALUES*/
    public ContentValues contentValues() {
        ContentValues values = new ContentValues();
        values.put(Contact.VERSION, mVersion);
        values.put(Contact.NAME, mName);
        values.put(Contact.USRID, mUsrID);
        values.put(Contact.PHONE, mPhoneNumber);
        values.put(Contact.AVATAR, mAvatar);
        values.put(Contact.DIGITSID, mDigitsID);
        values.put(Contact.LISTTYPE, mListType);
        return values;
    }
    /*GETTERS AND SETTERS*/

    public List<Contact> getmNewContactList() {
        return mNewContactList;
    }

    public void setmNewContactList(List<Contact> mNewContactList) {
        this.mNewContactList = mNewContactList;
    }

    public String getmPhoneNumber() {
        return mPhoneNumber;
    }

    public void setmPhoneNumber(String mPhoneNumber) {
        this.mPhoneNumber = mPhoneNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getmVersion() {
        return mVersion;
    }

    public String getmAvatar() {
        return mAvatar;
    }

    public String getmName() {
        return mName;
    }

    public String getmUsrID() {
        return mUsrID;
    }

    public String getmDigitsID() {
        return mDigitsID;
    }

    public String getmListType() {
        return mListType;
    }
}
