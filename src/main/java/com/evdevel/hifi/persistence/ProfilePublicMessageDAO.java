/*
 * Mirrors the private-message store for public posts, keeping each post and its receivers in
 * tables joined by POST_ID: PROFILEPUBLICTEMP with RECEIVERPUBLICTEMP, and PROFILEPUBLIC with
 * RECEIVERPUBLIC. Saving a post writes its receiver rows first, tagged with the post's id, then
 * the post row built by ProfilePublic.createMessage. Loading returns only posts whose DELETESTATUS
 * is null and fills each one's receivers with a per-post query. Removal of a permanent post is
 * staged: updateDeleteStatus flags it, getDeleteMessageList reports flagged ids, and deleteMessage
 * erases post and receiver rows. The private helpers call openDB without closeDB, relying on the
 * public method that called them to close the handle.
 */
package com.evdevel.hifi.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevel.hifi.model.ProfilePublic;

import java.util.ArrayList;
import java.util.List;

public class ProfilePublicMessageDAO {

    private HoloDB mHoloDB;
    private SQLiteDatabase sqLiteDatabase;



    public ProfilePublicMessageDAO(Context context) {
        mHoloDB = new HoloDB(context);

    }

    private void openDB() {
        sqLiteDatabase = mHoloDB.getWritableDatabase();
    } // get writable database

    private void closeDB() {
        sqLiteDatabase.close();
    } // closing database

    //------------------------------ TEMP --------------------------------------------//
    public void createProfileTemp(ProfilePublic profile) {
        openDB(); //open database

        // The receiver helper opens the database again and leaves it open; this method's closeDB
        // is the one that closes it.
        createReceiverTemp(profile.getmListViewReceiverItems(), profile.getmPostID());

        sqLiteDatabase.insert("PROFILEPUBLICTEMP",null,ProfilePublic.createMessage(profile)); //insert

        closeDB(); //close database
    }
    /**
     * Adds one RECEIVERPUBLICTEMP row for each entry, all carrying postID; an empty list adds no
     * rows.
     */
    private void createReceiverTemp(List<ProfilePublic> profilePageList, String postID) {
        int size = profilePageList.size();
        openDB();
        for (int i = 0; i < size; i++) {
            ProfilePublic profile = profilePageList.get(i);
            sqLiteDatabase.insert("RECEIVERPUBLICTEMP",null,ProfilePublic.createReceiverMessage( profile, postID));
        }
    }
    public List<ProfilePublic> getProfileTempList () {
        openDB(); //open database
        List<ProfilePublic> profilePageList = new ArrayList<>();
        // Rows that have any DELETESTATUS value are excluded; with no rows the method returns an
        // empty list.
        Cursor cursor = sqLiteDatabase.rawQuery(
                "SELECT COLOR , POST_ID , LAT , LNG , LOCATION , TAG_IMAGE , CREATED_AT , POST , ATTACHMENT , TO_USERS , MAP_IMAGE , " +
                        "SENDER_EMAIL  , SENDER_AVATAR , SENDER_VERSION , SENDER_DIGITSID , SENDER_NAME , SENDER_USERID  , SENDER_PHONE , " +
                        "SENDER_EMAIL_VERIFIED , PUBLIC , COUNT , STATE " +
                        "FROM PROFILEPUBLICTEMP WHERE DELETESTATUS IS NULL"  , null
        );

        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    ProfilePublic profile = new ProfilePublic();
                    ProfilePublic.getMessage( profile, cursor );
                    // The receiver query runs while this cursor is still being read, so
                    // getReceiverTempList must not close the database.
                    profile.setmListViewReceiverItems(getReceiverTempList(profile.getmPostID()));
                    profilePageList.add(profile);
                } while (cursor.moveToNext());

            }
        }
        cursor.close();

        closeDB(); //close database
        return profilePageList;
    }
    /**
     * Gives the receivers saved for one post, or an empty list when post_id has none.
     */
    private List<ProfilePublic> getReceiverTempList(String post_id) {
        openDB();
        List<ProfilePublic> profilePageList = new ArrayList<>();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT " +
                        "POST_ID , " +
                        "RECEIVER_NAME , " +
                        "RECEIVER_VERSION , " +
                        "RECEIVER_AVATAR , " +
                        "RECEIVER_RECEIVED_AT " +
                        "FROM RECEIVERPUBLICTEMP WHERE POST_ID = ? "  , new String[]{ post_id}
        );

        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    profilePageList.add(ProfilePublic.getReceiverMessage(cursor));
                } while (cursor.moveToNext());

            }
        }
        cursor.close();

        return profilePageList;
    }
    /**
     * Clears both public temp tables in one call, so receiver rows never remain without their post
     * rows.
     */
    public void clearTempTable( ) {
        openDB();
        sqLiteDatabase.delete("PROFILEPUBLICTEMP", null, null);
        sqLiteDatabase.delete("RECEIVERPUBLICTEMP", null, null);
        closeDB();
    }

//------------------------------ PROFILE --------------------------------------------//


    public void createProfile(List<ProfilePublic> profilePageList) {
        // Every post has its receivers written before its own row, and the whole list shares one
        // open/close pair.
        int size = profilePageList.size();
        openDB(); //open database

        for (int i = 0; i < size; i++) {
            ProfilePublic profile = profilePageList.get(i);
            createReceiver(profile.getmListViewReceiverItems(), profile.getmPostID());
            sqLiteDatabase.insert("PROFILEPUBLIC",null,ProfilePublic.createMessage(profile)); //insert
        }
        closeDB(); //close database
    }
    private void createReceiver(List<ProfilePublic> profilePageList, String postID) {
        int size = profilePageList.size();
        openDB();
        for (int i = 0; i < size; i++) {
            ProfilePublic profile = profilePageList.get(i);
            sqLiteDatabase.insert("RECEIVERPUBLIC",null,ProfilePublic.createReceiverMessage( profile, postID));
        }
    }
    /**
     * Single-post variant of createProfile, writing to PROFILEPUBLIC and RECEIVERPUBLIC.
     */
    public void loadMoreProfileList(ProfilePublic profile) {
        openDB(); //open database

        loadMoreReceiverList(profile.getmListViewReceiverItems(), profile.getmPostID());
        sqLiteDatabase.insert("PROFILEPUBLIC",null,ProfilePublic.createMessage(profile)); //insert

        closeDB(); //close database
    }
    private void loadMoreReceiverList(List<ProfilePublic> profilePageList, String postID) {
        int size = profilePageList.size();
        openDB();
        for (int i = 0; i < size; i++) {
            ProfilePublic profile = profilePageList.get(i);
            sqLiteDatabase.insert("RECEIVERPUBLIC",null,ProfilePublic.createReceiverMessage( profile, postID));
        }
    }

    public List<ProfilePublic> getProfileList () {
        openDB(); //open database
        List<ProfilePublic> profilePageList = new ArrayList<>();
        // Posts flagged by updateDeleteStatus are hidden here but remain in PROFILEPUBLIC until
        // deleteMessage runs.
        Cursor cursor = sqLiteDatabase.rawQuery(
                "SELECT COLOR , POST_ID , LAT , LNG , LOCATION , TAG_IMAGE , CREATED_AT , POST , ATTACHMENT , TO_USERS , MAP_IMAGE , " +
                        "SENDER_EMAIL  , SENDER_AVATAR , SENDER_VERSION , SENDER_DIGITSID , SENDER_NAME , SENDER_USERID  , SENDER_PHONE , " +
                        "SENDER_EMAIL_VERIFIED , PUBLIC , COUNT , STATE " +
                        "FROM PROFILEPUBLIC WHERE DELETESTATUS IS NULL"  , null
        );

        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    ProfilePublic profile = new ProfilePublic();
                    ProfilePublic.getMessage( profile, cursor );
                    // Receivers are loaded per post with the outer cursor open, which is why
                    // getReceiverList leaves the database open.
                    profile.setmListViewReceiverItems(getReceiverList(profile.getmPostID()));
                    profilePageList.add(profile);
                } while (cursor.moveToNext());

            }
        }
        cursor.close();

        closeDB(); //close database
        return profilePageList;
    }
    private List<ProfilePublic> getReceiverList(String post_id) {
        openDB();
        List<ProfilePublic> profilePageList = new ArrayList<>();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT " +
                        "POST_ID , " +
                        "RECEIVER_NAME , " +
                        "RECEIVER_VERSION , " +
                        "RECEIVER_AVATAR , " +
                        "RECEIVER_RECEIVED_AT " +
                        "FROM RECEIVERPUBLIC WHERE POST_ID = ? "  , new String[]{ post_id}
        );

        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    profilePageList.add(ProfilePublic.getReceiverMessage(cursor));
                } while (cursor.moveToNext());

            }
        }
        cursor.close();

        return profilePageList;
    }

    /**
     * Acts as an existence test: returns post_ID if PROFILEPUBLIC has a row with it, otherwise
     * null. Duplicate rows all hold the same id, so keeping the last read changes nothing.
     */
    public String checkPostID(String post_ID) {
        openDB();
        String postID = null;
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT "+
                "POST_ID " +
                "FROM PROFILEPUBLIC WHERE POST_ID = ? " , new String[]{post_ID});
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    postID = cursor.getString(cursor.getColumnIndex("POST_ID"));
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        closeDB();
        return postID;
    }
    /**
     * Flags matching PROFILEPUBLIC rows with DELETESTATUS "DELETE" instead of removing them; their
     * RECEIVERPUBLIC rows stay as they are.
     */
    public void updateDeleteStatus(String postID) {
        openDB();
        ContentValues contentValues = new ContentValues();
        contentValues.put("DELETESTATUS", "DELETE");
        sqLiteDatabase.update("PROFILEPUBLIC", contentValues, "POST_ID = ? ", new String[]{postID});
        closeDB();
    }
    /**
     * Returns the POST_ID of each PROFILEPUBLIC row flagged "DELETE", or an empty list if none are
     * flagged.
     */
    public List<String> getDeleteMessageList() {
        openDB();
        List<String> unSentList = new ArrayList<>();

        Cursor cursor = sqLiteDatabase.rawQuery(
                "SELECT " +
                        "POST_ID" +
                        " FROM PROFILEPUBLIC WHERE DELETESTATUS = ?", new String[]{"DELETE"}
        );
        if (cursor.moveToFirst()) {
            do {
                unSentList.add(cursor.getString(cursor.getColumnIndex("POST_ID")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return unSentList;
    }
    /**
     * Deletes both the post and its receivers for post_id, flagged or not; an id with no rows has
     * no effect.
     */
    public void deleteMessage(String post_id) {
        openDB();
        sqLiteDatabase.delete("PROFILEPUBLIC", "POST_ID = ? ", new String[]{post_id});
        sqLiteDatabase.delete("RECEIVERPUBLIC", "POST_ID = ? ", new String[]{post_id});
        closeDB();
    }

    /**
     * Clears PROFILEPUBLIC and RECEIVERPUBLIC entirely, flagged rows included, without touching
     * the temp tables.
     */
    public void clearTable( ) {
        openDB();
        sqLiteDatabase.delete("PROFILEPUBLIC", null, null);
        sqLiteDatabase.delete("RECEIVERPUBLIC", null, null);
        closeDB();
    }
}
