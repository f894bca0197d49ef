/*
 * Holds one blocked contact's profile values as Strings, fixed at construction because the class
 * has no setters. Only name, user id, avatar and version can be read through getters. The public
 * constants are key names kept next to the model.
 */
package com.evdevel.hifi.model;

public class BlockedContacts {

    public static final String DATA = "data";
    public static final String NAME = "name";
    public static final String EMAIL_VERIFIED = "email_verified";
    public static final String ID = "ID";
    public static final String USERID = "userid";
    public static final String AVATAR = "avatar";
    public static final String VERSION = "version";
    public static final String DIGITSID = "DIGITSID";
    public static final String EMAIL = "email";
    public static final String PHONE = "phone";


    private String mName;
    private String mEmail_Verified;
    private String mUSRID;
    private String mAvatar;
    private String mVersion;
    private String mDigitID;
    private String mEmail;
    private String mPhone;

    /**
     * Takes eight positional Strings in this order: name, email-verified, user id, avatar,
     * version, digits id, email, phone. Swapping two of them still compiles, so callers must match
     * this order exactly.
     */
    public BlockedContacts(String mName, String mEmail_Verified, String mUSRID, String mAvatar, String mVersion,
                           String mDigitID, String mEmail, String mPhone) {
        this.mName = mName;
        this.mEmail_Verified = mEmail_Verified;
        this.mUSRID = mUSRID;
        this.mAvatar = mAvatar;
        this.mVersion = mVersion;
        this.mDigitID = mDigitID;
        this.mEmail = mEmail;
        this.mPhone = mPhone;
    }

    public String getmName() {
        return mName;
    }

    public String getmUSRID() {
        return mUSRID;
    }

    public String getmAvatar() {
        return mAvatar;
    }

    public String getmVersion() {
        return mVersion;
    }
}
