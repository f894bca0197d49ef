package com.evdevel.hifi.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevel.hifi.model.CreateMessage;

/**
 * Purpose - communicates with the local database
 */
public class CreateMessageDAO {

    /**
     * Each public method opens and closes its own writable handle, so no connection stays open
     * between calls.
     */
    private HoloDB mHoloDB;
    private SQLiteDatabase sqLiteDatabase;

    public CreateMessageDAO(Context context) {
        //initialize the holo db object
        mHoloDB = new HoloDB(context);
    }

    /**
     * This is the method that is used to open the database connection
     */
    private void openDB() {
        sqLiteDatabase = mHoloDB.getWritableDatabase();
    }

    /**
     * This is the method that is used to close the database connection
     */
    private void closeDB() {
        sqLiteDatabase.close();
    }

    /**
     * This method inserts the message id in the local db
     *
     * @return always true
     */
    public boolean insertId() {
        openDB();
        ContentValues contentValues = new ContentValues();
        // The row is keyed by CreateMessage.MESSAGE_ID, and every update method below targets rows
        // by ID. insert's result is ignored, so a true return does not prove a row was added.
        contentValues.put("ID", CreateMessage.MESSAGE_ID);
        sqLiteDatabase.insert("HYDEPOST", null, contentValues);
        closeDB();
        return true;
    }

    /**
     * updates the latlng of the message by using the same ID
     *
     * @param createMessage it has LatLng values
     * @param id            the id associated with the LatLng values
     */
    public void updateLatLng(CreateMessage createMessage, String id) {
        openDB();
        // Each update writes only its own group of columns, so values set by the other update
        // methods are kept. An ID with no row is silently ignored.
        sqLiteDatabase.update("HYDEPOST", createMessage.addLatLngContentValues(), "ID =?", new String[]{id});
        closeDB();
    }

    /**
     * updates the address of the message by using the same ID
     *
     * @param createMessage it has the address
     * @param id            the id associated with the message
     */
    public void updateAddress(CreateMessage createMessage, String id) {
        openDB();
        sqLiteDatabase.update("HYDEPOST", createMessage.addAddressContentValues(), "ID =?", new String[]{id});
        closeDB();
    }

    /**
     * updates the message associated with the ID
     *
     * @param createMessage it has the message
     * @param id            the id associated with the message
     */
    public void updatePost(CreateMessage createMessage, String id) {
        openDB();
        sqLiteDatabase.update("HYDEPOST", createMessage.addPostContentValues(), "ID =?", new String[]{id});
        closeDB();
    }

    /**
     * updates the contact values of the ID
     *
     * @param createMessage it has the contact values
     * @param id            the id associated with the message
     */
    public void updateContact(CreateMessage createMessage, String id) {
        openDB();
        sqLiteDatabase.update("HYDEPOST", createMessage.addContactContentValues(), "ID =?", new String[]{id});
        closeDB();
    }

    /**
     * updates the hifi id from the server
     *
     * @param hfId from the server
     * @param id   the id associated with the message
     */
    public void updateHfID(String hfId, String id) {
        openDB();
        ContentValues contentValues = new ContentValues();
        contentValues.put("HFID", hfId);
        sqLiteDatabase.update("HYDEPOST", contentValues, "ID =?", new String[]{id});
        closeDB();
    }

    /**
     * updates the image URI of the post
     *
     * @param imageUri image URI associated with the message
     * @param id       the id associated with the message
     */
    public void updateImageURI(String imageUri, String id) {
        openDB();
        ContentValues contentValues = new ContentValues();
        contentValues.put("URI", imageUri);
        sqLiteDatabase.update("HYDEPOST", contentValues, "ID =?", new String[]{id});
        closeDB();
    }

    /**
     * updates weather the message is online or offline
     *
     * @param condition offline or online
     * @param id        the id associated with the message
     */
    public void updateCondition(String condition, String id) {
        openDB();
        ContentValues contentValues = new ContentValues();
        contentValues.put("CONDITION", condition);
        sqLiteDatabase.update("HYDEPOST", contentValues, "ID =?", new String[]{id});
        closeDB();
    }

    /**
     * This get the post associated with the ID
     *
     * @param id associated with the message
     * @return the whole message associated with the ID
     */
    public CreateMessage getPost(String id) {
        openDB();
        // Starts non-null, so a missing ID returns an empty CreateMessage rather than null. If
        // several rows match, the last one wins.
        CreateMessage createMessage = new CreateMessage();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT CLAT , CLNG , ADDRESS , SAYSOMETHING , HFID , REPEAT , DATETIME , REVEALNAME , URI , CONDITION FROM HYDEPOST WHERE ID =? ", new String[]{id});
        if (cursor.moveToFirst()) {
            do {
                createMessage = CreateMessage.fromCursor(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return createMessage;
    }

    /**
     * This also removes the row created by insertId, so updates change nothing until insertId runs
     * again.
     */
    public void clearTable() {
        openDB();
        sqLiteDatabase.delete("HYDEPOST", null, null);
        closeDB();
    }
}
