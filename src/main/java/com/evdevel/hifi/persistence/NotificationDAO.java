/*
 * Stores pairs of a post id and a unique id in the NOTIFICAITONID table, so the ids stored for a
 * post can be listed and removed one by one. Each public method opens a writable handle through
 * HoloDB, runs one insert, query or delete, and closes the handle.
 */
package com.evdevel.hifi.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to retrieve data and save data
 * from and to the dataBase.
 */
public class NotificationDAO {

    private HoloDB mHoloDB;
    private SQLiteDatabase sqLiteDatabase;

    public NotificationDAO(Context mContext) {
        mHoloDB = new HoloDB(mContext);
    }

    private void openDB() {
        sqLiteDatabase = mHoloDB.getWritableDatabase();
    }

    private void closeDB() {
        sqLiteDatabase.close();
    }

    public void createNotificationID(String postID, String id) {
        openDB();
        ContentValues mV = new ContentValues();
        mV.put("POSTID", postID);
        mV.put("UNIQUEID", id);
        sqLiteDatabase.insert("NOTIFICAITONID", null, mV);

        closeDB();
    }

    /**
     * Returns every UNIQUEID stored for the post, in the order read, or an empty list when there
     * are none.
     */
    public List<String> getUniqueID(String postID) {
        openDB();
        List<String> id = new ArrayList<>();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT UNIQUEID FROM "
                + "NOTIFICAITONID WHERE POSTID = ? ", new String[] { postID });
        if (cursor.moveToFirst()) {
            do {
                id.add(cursor.getString(cursor.getColumnIndex("UNIQUEID")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return  id;
    }

    /**
     * Removes the rows with this UNIQUEID, whatever post they belong to.
     */
    public void deleteMessage(String id) {
        openDB();
        sqLiteDatabase.delete("NOTIFICAITONID", "UNIQUEID = ? ", new String[]{id});
        closeDB();
    }
}
