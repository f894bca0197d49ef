/*
 * Keeps per-setting flags in the SERVERSETTINGS table through HoloDB, keyed by setting_id. Each
 * method opens the database, runs one statement and closes it. createSettings only inserts and
 * updateFlag only updates, so checkID tells whether a row for an id already exists.
 */
package com.evdevel.hifi.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevel.hifi.model.ProfileSettings;

public class ServerSettingsDAO {

    private HoloDB mHoloDB;
    private SQLiteDatabase sqLiteDatabase;

    public ServerSettingsDAO(Context context) {
        mHoloDB = new HoloDB(context);

    }

    private void openDB() {
        sqLiteDatabase = mHoloDB.getWritableDatabase();
    } // get writable database
    private void closeDB() {
        sqLiteDatabase.close();
    } // closing database

    public void createSettings(ProfileSettings profileSettings) {
        openDB(); //open database
        sqLiteDatabase.insert("SERVERSETTINGS", null, ProfileSettings.addSettingsContentValues( profileSettings)); //insert
        closeDB(); //close database
    }

    /**
     * Returns the flag of the row matching id, or null when there is none; if several rows share
     * the id, the last one read is returned.
     */
    public String getFlag(String id) {
        openDB();
        String flag = null;
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT "+
                "flag " +
                "FROM SERVERSETTINGS WHERE setting_id = ? " , new String[]{id});
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    flag = cursor.getString(cursor.getColumnIndex("flag"));
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        closeDB();
        return flag;
    }
    /**
     * Returns id itself when a row with that setting_id exists and null otherwise, serving as an
     * existence test.
     */
    public String checkID(String id) {
        openDB();
        String setting_id = null;
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT "+
                "setting_id " +
                "FROM SERVERSETTINGS WHERE setting_id = ? " , new String[]{id});
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    setting_id = cursor.getString(cursor.getColumnIndex("setting_id"));
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        closeDB();
        return setting_id;
    }
    /**
     * Changes flag on every row with this setting_id; with no match, nothing is inserted and the
     * call has no effect.
     */
    public void updateFlag(String id, String flag) {
        openDB();
        ContentValues contentValues = new ContentValues();
        contentValues.put("flag", flag);
        sqLiteDatabase.update("SERVERSETTINGS", contentValues, "setting_id = ? ", new String[]{id});
        closeDB();
    }
    /**
     * Deletes every settings row, so any later getFlag returns null until createSettings runs
     * again.
     */
    public void clearSettings( ) {
        openDB();
        sqLiteDatabase.delete("SERVERSETTINGS", null, null);
        closeDB();
    }
}
