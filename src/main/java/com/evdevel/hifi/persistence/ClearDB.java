package com.evdevel.hifi.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Purpose - clear the local database
 */
public class ClearDB {

    /**
     * Opens its own writable handle for the clear and closes it afterwards.
     */
    private HoloDB mHoloDB;
    private SQLiteDatabase sqLiteDatabase;

    public ClearDB(Context context) {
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
     * clears the whole database
     */
    public void clear() {
        openDB();
        // A delete with a null where clause removes every row but keeps the table. Each name must
        // match the schema exactly, including "NOTIFICAITONID".
        sqLiteDatabase.delete("CONTACTS", null, null);
        sqLiteDatabase.delete("HYDEPOST", null, null);
        sqLiteDatabase.delete("HOME", null, null);
        sqLiteDatabase.delete("PROFILE", null, null);
        sqLiteDatabase.delete("RECEIVER", null, null);
        sqLiteDatabase.delete("PROFILETEMP", null, null);
        sqLiteDatabase.delete("RECEIVERTEMP", null, null);
        sqLiteDatabase.delete("PROFILEPUBLIC", null, null);
        sqLiteDatabase.delete("RECEIVERPUBLIC", null, null);
        sqLiteDatabase.delete("PROFILEPUBLICTEMP", null, null);
        sqLiteDatabase.delete("RECEIVERPUBLICTEMP", null, null);
        sqLiteDatabase.delete("INTEREST", null, null);
        sqLiteDatabase.delete("STORE", null, null);
        sqLiteDatabase.delete("SERVERSETTINGS", null, null);
        sqLiteDatabase.delete("COMMENTS", null, null);
        sqLiteDatabase.delete("NOTIFICAITONID", null, null);
        closeDB();
    }
}
