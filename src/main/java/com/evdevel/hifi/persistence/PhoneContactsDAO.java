/*
 * Reads and writes the CONTACTS table through HoloDB and builds a contact list from the device
 * address book. Each database method opens a writable handle with openDB, runs its statement, and
 * closes it with closeDB before returning. readContacts walks two ContentResolver cursors in step,
 * both sorted by contact id, to pair each contact's name with its data rows. It drops numbers
 * already seen in digit-only form and returns one Contact carrying the new entries and a
 * comma-joined number string.
 */
package com.evdevel.hifi.persistence;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;

import com.evdevel.hifi.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class PhoneContactsDAO {

    private Context mContext;
    private HoloDB mHoloDB;
    private SQLiteDatabase sqLiteDatabase;



    public PhoneContactsDAO(Context context) {
        mContext = context;
        mHoloDB = new HoloDB(context);

    }

    private void openDB() {
        sqLiteDatabase = mHoloDB.getWritableDatabase();
    }

    private void closeDB() {
        sqLiteDatabase.close();
    }

    public void insertContacts(Contact contact) {
        openDB();
        sqLiteDatabase.insert("CONTACTS",null,contact.contentValues());
        closeDB();

    }
    public List<Contact> getContacts(String usrID) {
        List<Contact> contactList = new ArrayList<>();
        openDB();
        // NOT IN with a single bound value excludes only rows whose USRID equals usrID; every
        // other row is returned, and an empty table gives an empty list.
        Cursor cursor = sqLiteDatabase.rawQuery(
                "SELECT " +
                        "version , " +
                        "name , " +
                        "USRID , " +
                        "phone , " +
                        "avatar , " +
                        "DIGITSID , " +
                        "LISTTYPE " +
                       "FROM CONTACTS WHERE USRID NOT IN" + "(?) " , new String[]{ usrID }
        );
        if (cursor.moveToFirst()) {
            do {
                contactList.add( Contact.fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return contactList;
    }
    public void clearContact() {
        openDB();
        sqLiteDatabase.delete("CONTACTS", null, null);
        closeDB();
    }
    public Contact readContacts() {
        Contact contact = new Contact();


        List<Contact> mListViewItems = new ArrayList<>();
        List<String> mPhoneNumberList = new ArrayList<>();
        Cursor contacts, data;
        int idIndex, contactNameIndex;
        int cidIndex, phoneNumberIndex, photoContactIndex;
        long id;

        ContentResolver resolver = mContext.getContentResolver();

        // Only contacts with a phone number, in ascending _ID order; the loop below relies on this
        // order matching the data cursor's.
        contacts = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.HAS_PHONE_NUMBER + " != 0", null, ContactsContract.Contacts._ID + " ASC");
        // Email and phone rows, ascending by CONTACT_ID, so both cursors can be advanced together
        // like a merge join.
        data = resolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Contacts.Data.MIMETYPE + "=? OR " + ContactsContract.Contacts.Data.MIMETYPE + "=?", new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, ContactsContract.Data.CONTACT_ID + " ASC");

        idIndex = contacts.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
        contactNameIndex = contacts.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);

        cidIndex = data.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
        phoneNumberIndex = data.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
        photoContactIndex = data.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);

        boolean hasData = data.moveToNext();

        while (contacts.moveToNext()) {  //Cursor to move thru the results of where the CONTACT_ID and _ID are the same

            id = contacts.getLong(idIndex);

            if (hasData) {
                long cid = data.getLong(cidIndex);  //so we don't keep getting the value

                // Example: contact ids 3 and 5, data ids 2, 3, 3, 7. For 3, the row with 2 is
                // skipped, both 3 rows are checked, and the loop stops at 7. For 5, 7 is greater,
                // so nothing is read.
                while (cid <= id && hasData) {
                    if (cid == id) {  //skips data rows whose contact is not in the contacts cursor

                        // The length test uses the raw string, while the duplicate test strips
                        // every character but digits, '^' and ','. So "+1 (555) 123-4567" and
                        // "15551234567" both become 15551234567 and count once.
                        if (data.getString(phoneNumberIndex).length() >= 9 && !mPhoneNumberList.contains(data.getString(phoneNumberIndex).replaceAll("[^0-9^,]", ""))) {
                            mPhoneNumberList.add(data.getString(phoneNumberIndex).replaceAll("[^0-9^,]", ""));
                            mListViewItems.add
                                    (new Contact
                                            (contacts.getString(contactNameIndex),
                                                    data.getString(photoContactIndex),
                                                    data.getString(phoneNumberIndex), "NEW"));

                        }
                    }

                    hasData = data.moveToNext();

                    if (hasData) {
                        cid = data.getLong(cidIndex);
                    }
                }
            }
        }
        contacts.close();
        data.close();

        //Construct the comma-separated list of phone numbers
        StringBuilder mNumberSB = new StringBuilder();
        // Each number gets a trailing comma, so 111 and 222 give "111,222," and the substring
        // below drops the last comma to give "111,222".
        int size = mPhoneNumberList.size();
        if(size > 0) {
            for (int i = 0; i < size; i++) {
                String phoneNumber = mPhoneNumberList.get(i).replaceAll("[^0-9^,]", "");
                if (phoneNumber.length() != 0) {
                    mNumberSB.append(phoneNumber.replaceAll("[^0-9^,]", ""));
                    mNumberSB.append(",");
                }
            }
            // If every stored number stripped to nothing, the Contact is returned without its list
            // or numbers set.
            if (mNumberSB.length() != 0) {
                String numbers = mNumberSB.toString();
                String joinedNumbers = numbers.substring(0, numbers.length() - 1);
                contact.setmNewContactList(mListViewItems);
                contact.setmPhoneNumber(joinedNumbers);
            }
            return contact;
        }else{
            // No number passed the filters, so the caller gets null rather than an empty Contact.
            return null;
        }
    }
}
