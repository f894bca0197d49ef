/*
 * Defines the app's SQLite schema at version 1: onCreate builds every table in one pass on the
 * first open, and onUpgrade has nothing to do. Columns are almost all nullable TEXT, so server
 * values are kept as strings. Several tables come in pairs with a TEMP twin that takes its column
 * list from the same model constant, which lets rows be moved between the two during merges.
 */
package com.evdevel.hifi.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.MessageForYou;
import com.evdevel.hifi.model.Profile;
import com.evdevel.hifi.model.ProfilePublic;

/**
 * The local database every DAO opens. It creates the tables ClearDB clears; HOMETEMP and
 * COMMENTSTEMP are created by their DAOs.
 */
public class HoloDB extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade instead of onCreate on existing
     * installs, so tables added to onCreate would then reach only fresh installs.
     */
    private static final int VERSION = 1;

    /**
     * The columns of CommentsDAO's COMMENTSTEMP, because rows are copied both ways by name. ID is
     * not a primary key here, and nothing reads it; the copies leave it out.
     */
    private static final String COMMENTS = "CREATE TABLE COMMENTS ( ID INTEGER NULL, "
            + "COMMENT_ID TEXT NULL, COMMENT_MESSAGE TEXT NULL, POST_ID TEXT NULL, CREATED_AT TEXT NULL, "
            + "AVATAR TEXT NULL, LAST_SEEN TEXT NULL, USERNAME TEXT NULL, USER_ID TEXT NULL, USR_ID TEXT NULL, "
            + "DIGITSID TEXT NULL, UPDATE_AT TEXT NULL, FULLNAME TEXT NULL, VERSION TEXT NULL, "
            + "STATUS TEXT NULL, NEXT_PAGE TEXT NULL )";

    public HoloDB(Context context) {
        // The file name is Constants.HIFIDB, the same string SharedPreferenceHelper uses for its
        // preferences file; the two are separate stores.
        super(context, Constants.HIFIDB, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE CONTACTS ( ID INTEGER PRIMARY KEY AUTOINCREMENT, version TEXT NULL, "
                + "name TEXT NULL, USRID TEXT NULL, phone TEXT NULL, avatar TEXT NULL, DIGITSID TEXT NULL, "
                + "LISTTYPE TEXT NULL )");
        // ID is the draft's own id, CreateMessage.MESSAGE_ID.
        db.execSQL("CREATE TABLE HYDEPOST ( ID TEXT NULL, CLAT TEXT NULL, CLNG TEXT NULL, ADDRESS TEXT NULL, "
                + "SAYSOMETHING TEXT NULL, HFID TEXT NULL, REPEAT TEXT NULL, DATETIME TEXT NULL, "
                + "REVEALNAME TEXT NULL, URI TEXT NULL, CONDITION TEXT NULL )");
        // The model constant supplies everything after "( ", column list and closing parenthesis
        // included, so it must form a complete definition on its own.
        db.execSQL("CREATE TABLE HOME ( " + MessageForYou.COLUMN);
        db.execSQL("CREATE TABLE PROFILE ( " + Profile.COLUMN_PROFILE);
        // Sharing Profile.COLUMN_PROFILE keeps PROFILE and PROFILETEMP column-for-column
        // identical, which the row copies between them depend on.
        db.execSQL("CREATE TABLE PROFILETEMP ( " + Profile.COLUMN_PROFILE);
        db.execSQL("CREATE TABLE RECEIVER ( " + Profile.COLUMN_RECEIVER);
        db.execSQL("CREATE TABLE RECEIVERTEMP ( " + Profile.COLUMN_RECEIVER);
        db.execSQL("CREATE TABLE PROFILEPUBLIC ( " + ProfilePublic.COLUMN_PROFILE);
        db.execSQL("CREATE TABLE PROFILEPUBLICTEMP ( " + ProfilePublic.COLUMN_PROFILE);
        db.execSQL("CREATE TABLE RECEIVERPUBLIC ( " + ProfilePublic.COLUMN_RECEIVER);
        db.execSQL("CREATE TABLE RECEIVERPUBLICTEMP ( " + ProfilePublic.COLUMN_RECEIVER);
        // INTEREST.ID is the server's interest id, STORE.ID the store id: one STORE row per
        // store and interest.
        db.execSQL("CREATE TABLE INTEREST ( ID TEXT NULL, NAME TEXT NULL )");
        db.execSQL("CREATE TABLE STORE ( INTEREST_ID TEXT NULL, ID TEXT NULL, ADDRESS TEXT NULL, "
                + "FOLLOWED TEXT NULL, AVATAR TEXT NULL, BRANDINTEREST TEXT NULL, NAME TEXT NULL, "
                + "VERSION TEXT NULL, LNG TEXT NULL, BUSINESS TEXT NULL, DESCRIPTION TEXT NULL, LAT TEXT NULL )");
        // Like CONTACTS and NOTIFICAITONID, this table has an auto-increment key; the other tables
        // have no primary key and can hold duplicate rows.
        db.execSQL("CREATE TABLE SERVERSETTINGS ( ID INTEGER PRIMARY KEY AUTOINCREMENT, setting_id TEXT NULL, "
                + "description TEXT NULL, flag TEXT NULL )");
        db.execSQL(COMMENTS);
        // The table name is spelled NOTIFICAITONID, and every query has to use that exact
        // spelling.
        db.execSQL("CREATE TABLE NOTIFICAITONID ( ID INTEGER PRIMARY KEY AUTOINCREMENT, POSTID TEXT NULL, "
                + "UNIQUEID TEXT NULL )");
    }

    /**
     * The first version: there is nothing older to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
