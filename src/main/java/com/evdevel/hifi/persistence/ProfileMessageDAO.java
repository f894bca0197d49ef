/*
 * Stores message posts and their receivers in SQLite through HoloDB, using two table pairs linked
 * by POST_ID: PROFILETEMP with RECEIVERTEMP, and PROFILE with RECEIVER. Writes insert each
 * receiver row under the post's id, then the post's message row. Reads load messages with no
 * DELETESTATUS and attach each one's receivers through a second query per row. On the PROFILE
 * side, deletion takes two steps: updateDeleteStatus marks a post, getDeleteMessageList lists
 * marked ids, and deleteMessage removes the post and its receivers. Public methods open the
 * database first and close it last, while the private helpers open it but leave closing to their
 * caller.
 */
package com.evdevel.hifi.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevel.hifi.model.Profile;

import java.util.ArrayList;
import java.util.List;

public class ProfileMessageDAO {

    private HoloDB mHoloDB;
    private SQLiteDatabase sqLiteDatabase;



    public ProfileMessageDAO(Context context) {
        mHoloDB = new HoloDB(context);

    }

    private void openDB() {
        sqLiteDatabase = mHoloDB.getWritableDatabase();
    } // get writable database

    private void closeDB() {
        sqLiteDatabase.close();
    } // closing database

    //------------------------------ TEMP --------------------------------------------//
    public void createProfileTemp(Profile profile) {
        openDB(); //open database

        // Receivers are inserted first under the post's id, then the message row. The helper
        // reopens the database and does not close it, so the closeDB below ends both.
        createReceiverTemp(profile.getmListViewReceiverItems(), profile.getmPostID());

        sqLiteDatabase.insert("PROFILETEMP",null,Profile.createMessage(profile)); //insert

        closeDB(); //close database
    }
    /**
     * One RECEIVERTEMP row per list entry, each tagged with postID; an empty list inserts nothing.
     */
    private void createReceiverTemp(List<Profile> profilePageList, String postID) {
        int size = profilePageList.size();
        openDB();
        for (int i = 0; i < size; i++) {
            Profile profile = profilePageList.get(i);
            sqLiteDatabase.insert("RECEIVERTEMP",null,Profile.createReceiverMessage( profile, postID));
        }
    }
    public List<Profile> getProfileTempList () {
        openDB(); //open database
        List<Profile> profilePageList = new ArrayList<>();
        // Only rows with no DELETESTATUS value are returned; an empty table yields an empty list.
        Cursor cursor = sqLiteDatabase.rawQuery(
                "SELECT COLOR , POST_ID , LAT , LNG , LOCATION , TAG_IMAGE , CREATED_AT , POST , ATTACHMENT , TO_USERS , MAP_IMAGE , " +
                        "SENDER_EMAIL  , SENDER_AVATAR , SENDER_VERSION , SENDER_DIGITSID , SENDER_NAME , SENDER_USERID  , SENDER_PHONE , " +
                        "SENDER_EMAIL_VERIFIED , PUBLIC , COUNT , STATE " +
                        "FROM PROFILETEMP WHERE DELETESTATUS IS NULL"  , null
        );

        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    Profile profile = new Profile();
                    Profile.getMessage( profile, cursor );
                    // Receivers are queried while this cursor is still open, so
                    // getReceiverTempList opens the database but leaves closing to this method.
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
     * Returns the receivers stored for one post, or an empty list when none match post_id.
     */
    private List<Profile> getReceiverTempList(String post_id) {
        openDB();
        List<Profile> profilePageList = new ArrayList<>();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT " +
                        "POST_ID , " +
                        "RECEIVER_NAME , " +
                        "RECEIVER_VERSION , " +
                        "RECEIVER_AVATAR , " +
                        "RECEIVER_RECEIVED_AT " +
                        "FROM RECEIVERTEMP WHERE POST_ID = ? "  , new String[]{ post_id}
        );

        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                  profilePageList.add(Profile.getReceiverMessage(cursor));
                } while (cursor.moveToNext());

            }
        }
        cursor.close();

        return profilePageList;
    }
    /**
     * Empties both temp tables together, so no receiver rows outlive their message rows.
     */
    public void clearTempTable( ) {
        openDB();
        sqLiteDatabase.delete("PROFILETEMP", null, null);
        sqLiteDatabase.delete("RECEIVERTEMP", null, null);
        closeDB();
    }

//------------------------------ PROFILE --------------------------------------------//


    public void createProfile(List<Profile> profilePageList) {
        // For each post, the receivers are inserted before the message row, all inside one
        // open/close pair around the whole list.
        int size = profilePageList.size();
        openDB(); //open database

        for (int i = 0; i < size; i++) {
            Profile profile = profilePageList.get(i);
            createReceiver(profile.getmListViewReceiverItems(), profile.getmPostID());
            sqLiteDatabase.insert("PROFILE",null,Profile.createMessage(profile)); //insert
        }
        closeDB(); //close database
    }
    private void createReceiver(List<Profile> profilePageList, String postID) {
        int size = profilePageList.size();
        openDB();
        for (int i = 0; i < size; i++) {
            Profile profile = profilePageList.get(i);
            sqLiteDatabase.insert("RECEIVER",null,Profile.createReceiverMessage( profile, postID));
        }
    }
    /**
     * Single-post form of createProfile, writing to the same PROFILE and RECEIVER tables.
     */
    public void loadMoreProfileList(Profile profile) {
        openDB(); //open database

        loadMoreReceiverList(profile.getmListViewReceiverItems(), profile.getmPostID());
        sqLiteDatabase.insert("PROFILE",null,Profile.createMessage(profile)); //insert

        closeDB(); //close database
    }
    private void loadMoreReceiverList(List<Profile> profilePageList, String postID) {
        int size = profilePageList.size();
        openDB();
        for (int i = 0; i < size; i++) {
            Profile profile = profilePageList.get(i);
            sqLiteDatabase.insert("RECEIVER",null,Profile.createReceiverMessage( profile, postID));
        }
    }

    public List<Profile> getProfileList () {
        openDB(); //open database
        List<Profile> profilePageList = new ArrayList<>();
        // A post passed to updateDeleteStatus drops out of this list but stays in the table until
        // deleteMessage removes it.
        Cursor cursor = sqLiteDatabase.rawQuery(
                "SELECT COLOR , POST_ID , LAT , LNG , LOCATION , TAG_IMAGE , CREATED_AT , POST , ATTACHMENT , TO_USERS , MAP_IMAGE , " +
                        "SENDER_EMAIL  , SENDER_AVATAR , SENDER_VERSION , SENDER_DIGITSID , SENDER_NAME , SENDER_USERID  , SENDER_PHONE , " +
                        "SENDER_EMAIL_VERIFIED , PUBLIC , COUNT , STATE " +
                        "FROM PROFILE WHERE DELETESTATUS IS NULL"  , null
        );

        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    Profile profile = new Profile();
                    Profile.getMessage( profile, cursor );
                    // Receiver lookup runs per message with this cursor still open, which is why
                    // getReceiverList never calls closeDB.
                    profile.setmListViewReceiverItems(getReceiverList(profile.getmPostID()));
                    profilePageList.add(profile);
                } while (cursor.moveToNext());

            }
        }
        cursor.close();

        closeDB(); //close database
        return profilePageList;
    }
    private List<Profile> getReceiverList(String post_id) {
        openDB();
        List<Profile> profilePageList = new ArrayList<>();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT " +
                        "POST_ID , " +
                        "RECEIVER_NAME , " +
                        "RECEIVER_VERSION , " +
                        "RECEIVER_AVATAR , " +
                        "RECEIVER_RECEIVED_AT " +
                        "FROM RECEIVER WHERE POST_ID = ? "  , new String[]{ post_id}
        );

        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    profilePageList.add(Profile.getReceiverMessage(cursor));
                } while (cursor.moveToNext());

            }
        }
        cursor.close();

        return profilePageList;
    }

    /**
     * Returns post_ID when PROFILE already holds a row with it, otherwise null, so a non-null
     * result means the post is stored. If there are several matches, the loop keeps the last,
     * which has the same value.
     */
    public String checkPostID(String post_ID) {
        openDB();
        String postID = null;
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT "+
                "POST_ID " +
                "FROM PROFILE WHERE POST_ID = ? " , new String[]{post_ID});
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
     * Soft delete: sets DELETESTATUS to "DELETE" on matching PROFILE rows so the list queries skip
     * them; RECEIVER rows are left unchanged.
     */
    public void updateDeleteStatus(String postID) {
        openDB();
        ContentValues contentValues = new ContentValues();
        contentValues.put("DELETESTATUS", "DELETE");
        sqLiteDatabase.update("PROFILE", contentValues, "POST_ID = ? ", new String[]{postID});
        closeDB();
    }
    /**
     * Collects the POST_ID of every PROFILE row marked by updateDeleteStatus; with no marked rows
     * the list is empty.
     */
    public List<String> getDeleteMessageList() {
        openDB();
        List<String> unSentList = new ArrayList<>();

        Cursor cursor = sqLiteDatabase.rawQuery(
                "SELECT " +
                        "POST_ID" +
                        " FROM PROFILE WHERE DELETESTATUS = ?", new String[]{"DELETE"}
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
     * Removes the post and its receivers by POST_ID, whether or not it was marked; an unknown id
     * changes nothing.
     */
    public void deleteMessage(String post_id) {
        openDB();
        sqLiteDatabase.delete("PROFILE", "POST_ID = ? ", new String[]{post_id});
        sqLiteDatabase.delete("RECEIVER", "POST_ID = ? ", new String[]{post_id});
        closeDB();
    }
    /**
     * Empties PROFILE and RECEIVER, including marked rows; the temp tables are untouched.
     */
    public void clearTable( ) {
        openDB();
        sqLiteDatabase.delete("PROFILE", null, null);
        sqLiteDatabase.delete("RECEIVER", null, null);
        closeDB();
    }
}
