/*
 * A ContentProvider that answers contacts queries from a static list of {name, number} rows.
 * install() fills the list and registers the provider under the contacts authority, and each
 * query() builds a fresh cursor from the list. The contacts URI yields ids and names, and any
 * other URI yields phone rows keyed by the same 1-based ids, so a reader joining the two sees each
 * name with its one number. Inserts, updates and deletes change nothing.
 */
package com.evdevel.hifi;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone's address book, as the host's contacts provider answers the app's two queries:
 * contacts with one phone number each, {name, number} in {@link #rows}.
 */
public class HostContacts extends ContentProvider {
    /**
     * Row i becomes contact id i + 1 in both cursors; query() reads the list on every call, so
     * changes made after install() also show.
     */
    public static final List<String[]> rows = new ArrayList<>();

    /** Installs the address book with these {name, number} rows. */
    public static void install(String[]... contacts) {
        rows.clear();
        rows.addAll(Arrays.asList(contacts));
        // Rows are filled before registering, so the very first query already sees them; calling
        // install() with no rows still registers an empty address book.
        Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor c;
        // Any URI other than Contacts.CONTENT_URI gets the phone cursor, and projection,
        // selection, args and sortOrder are ignored, so every query returns every contact.
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            for (int i = 0; i < rows.size(); i++) {
                c.addRow(new Object[]{i + 1, rows.get(i)[0]});
            }
        } else {
            c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_URI});
            for (int i = 0; i < rows.size(); i++) {
                // The ids match the contacts cursor (row 0 is id 1 in both), and PHOTO_URI is
                // always null.
                c.addRow(new Object[]{i + 1, rows.get(i)[1], null});
            }
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
