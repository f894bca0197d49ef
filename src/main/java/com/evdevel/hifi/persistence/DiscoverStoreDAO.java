/*
 * Stores and reads interests and stores in the local INTEREST and STORE tables through the HoloDB
 * helper. Every public method opens the writable database, does its inserts, queries or deletes,
 * then closes it, so no connection stays open between calls. Interests are saved as given, while
 * each store is expanded into one STORE row per interest it lists, which getStoreDetails later
 * filters by INTEREST_ID. Query results are turned back into DiscoversInterests objects by that
 * class's cursor factory methods.
 */
package com.evdevel.hifi.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevel.hifi.model.DiscoversInterests;

import java.util.ArrayList;
import java.util.List;

public class DiscoverStoreDAO {

    private HoloDB mHoloDB;
    /**
     * Shared handle, reassigned by openDB at the start of each public method and closed at its
     * end.
     */
    private SQLiteDatabase sqLiteDatabase;

    public DiscoverStoreDAO(Context mContext) {
        this.mHoloDB = new HoloDB(mContext);
    }

    private void openDB(){
        sqLiteDatabase = mHoloDB.getWritableDatabase();
    }

    /**
     * Relies on openDB having set the handle earlier in the same call.
     */
    private void closeDB(){
        sqLiteDatabase.close();
    }

    /**
     * Inserts one INTEREST row per list element, in list order; an empty list opens and closes the
     * database without writing.
     */
    public void createInterest(List<DiscoversInterests> discoversInterestsList) {
        openDB();
        for (int i = 0, size = discoversInterestsList.size(); i < size; i++) {
            DiscoversInterests discoversInterests = discoversInterestsList.get(i);
            sqLiteDatabase.insert("INTEREST", null, discoversInterests.interestContentValues());
        }
        closeDB();
    }

    public void createStore(List<DiscoversInterests> discoversStoreList) {
        openDB();
        for (int i = 0, discoversStoreListSize = discoversStoreList.size(); i < discoversStoreListSize; i++) {
            DiscoversInterests store = discoversStoreList.get(i);
            List<DiscoversInterests> discoversInterestsStoreList = store.getmDiscoversInterestses();

            // One STORE row is written per interest the store belongs to
            for (int j = 0; j < discoversInterestsStoreList.size(); j++) {
                DiscoversInterests discoversInterests = discoversInterestsStoreList.get(j);
                // Mutates the caller's store object, so after the loop it keeps the last
                // interest's ID; a store with interests A and B yields two rows differing only in
                // INTEREST_ID, and a store with no interests writes nothing.
                store.setmInterestID(discoversInterests.getmInterestID());
                sqLiteDatabase.insert("STORE", null, store.contentStoreValues());
            }

        }
        closeDB();
    }

    public List<DiscoversInterests> getInterest() {
        openDB();
        List<DiscoversInterests> discoversInterestsList = new ArrayList<>();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT ID , NAME FROM  INTEREST", null);
        // moveToFirst returns false on an empty table, leaving the returned list empty rather than
        // null.
        if (cursor.moveToFirst()) {
            do {
                discoversInterestsList.add(DiscoversInterests.fromInterestCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return discoversInterestsList;
    }

    /**
     * Loops over every match and keeps the last one's ID; returns null when no interest has that
     * name.
     */
    public String getInterestID(String name) {
        openDB();
        String ID = null;
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT ID FROM  INTEREST WHERE NAME =? ", new String[]{name});
        if (cursor.moveToFirst()) {
            do {
                ID = cursor.getString(cursor.getColumnIndex("ID"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return ID;
    }

    /**
     * Returns the last matching name, or null if the ID is unknown.
     */
    public String getInterestName(String id) {
        openDB();
        String name = null;
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT NAME FROM  INTEREST WHERE ID =? ", new String[]{id});
        if (cursor.moveToFirst()) {
            do {
                name = cursor.getString(cursor.getColumnIndex("NAME"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return name;
    }

    public List<DiscoversInterests> getStore() {
        openDB();
        List<DiscoversInterests> storeList = new ArrayList<>();
        // The first argument requests DISTINCT rows; because INTEREST_ID is selected, a store
        // filed under two interests still comes back twice.
        Cursor cursor = sqLiteDatabase.query(true, "STORE",
                new String[]{"INTEREST_ID", "ID", "ADDRESS", "FOLLOWED", "AVATAR", "BRANDINTEREST", "NAME", "VERSION", "LNG", "BUSINESS", "DESCRIPTION", "LAT"}, null, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                storeList.add(DiscoversInterests.fromStoreCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return storeList;
    }

    public List<DiscoversInterests> getStoreDetails(String interestID) {
        openDB();
        List<DiscoversInterests> discoversInterestsList = new ArrayList<>();
        // DISTINCT removes exact duplicate rows, such as those left by saving the same store
        // twice.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT DISTINCT INTEREST_ID , ID , ADDRESS , " +
                "FOLLOWED , AVATAR , BRANDINTEREST , NAME , " +
                "VERSION , LNG , BUSINESS , DESCRIPTION , LAT FROM " +
                "STORE WHERE INTEREST_ID =? ", new String[]{interestID});

        if (cursor.moveToFirst()) {
            do {
                discoversInterestsList.add(DiscoversInterests.fromStoreCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return discoversInterestsList;
    }

    /**
     * Empties both tables; the schema stays, so later create calls can refill them.
     */
    public void clear() {
        openDB();
        sqLiteDatabase.delete("INTEREST", null, null);
        sqLiteDatabase.delete("STORE", null, null);
        closeDB();
    }
}
