/*
 * Keeps a local copy of the home message feed in the HOME table of HoloDB, and records actions on
 * each message (like, report, block, vote, delete) in status columns that the getNotSync methods
 * read back. Every public method opens a writable handle through openDB, runs its statements on
 * the shared sqLiteDatabase field and then closes it with closeDB. getMsgID and syncMessageList
 * use that field without opening it, so they must only run between those two calls. updateMessage
 * and updateMessageList rebuild HOME: they write the new messages into the scratch table HOMETEMP,
 * append the old HOME rows after them, empty HOME and copy HOMETEMP back. The remaining setters
 * change rows keyed by MSG_ID, POST_ID or SENDER_USERID.
 */
package com.evdevel.hifi.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evdevel.hifi.model.MessageForYou;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to retrieve the
 * data which is saved inside the HoloDB
 * database.
 */
public class MessagesForYouDAO {

    /**
     * Only builds handles: each public method gets a fresh writable database from it through
     * openDB.
     */
    private HoloDB mHoloDB;
    /**
     * Null until the first openDB, replaced by every openDB and closed by closeDB, so it is only
     * usable between those two calls.
     */
    private SQLiteDatabase sqLiteDatabase;

    /**
     * Every column is nullable TEXT. INSERT INTO HOME SELECT * FROM HOMETEMP copies by position,
     * so this column list must match HOME's columns in count and order, or the copy fails or puts
     * values into the wrong columns.
     */
    private final static String TEMP_TABLE = "CREATE TABLE HOMETEMP"
            + " ( ID TEXT NULL, "
            + " COLOR TEXT NULL, "
            + "RECEIVER_ID TEXT NULL, "
            + "CREATED TEXT NULL, "
            + "LAT TEXT NULL, "
            + "TO_USERS TEXT NULL, "
            + "TYPE TEXT NULL, "
            + "SENDER_NAME TEXT NULL, "
            + "SENDER_VERSION TEXT NULL, "
            + "SENDER_BLOCK TEXT NULL, "
            + "SENDER_AVATAR TEXT NULL, "
            + "SENDER_USERID TEXT NULL, "
            + "SENDER_EMAIL TEXT NULL, "
            + "SENDER_EMAIL_VERIFIED TEXT NULL, "
            + "SENDER_DIGITSID TEXT NULL, "
            + "SENDER_PHONE TEXT NULL, "
            + "ATTACHMENT TEXT NULL, "
            + "POST TEXT NULL, "
            + "LNG TEXT NULL, "
            + "CREATED_AT TEXT NULL, "
            + "TAG_IMAGE TEXT NULL, "
            + "POST_ID TEXT NULL, "
            + "LOCATION TEXT NULL, "
            + "MAP_IMAGE TEXT NULL, "
            + "MSG_ID TEXT NULL, "
            + "RECEIVED TEXT NULL, "
            + "FLAG TEXT NULL, "
            + "LIKESTATUS TEXT NULL, "
            + "DELETESTATUS TEXT NULL, "
            + "REPORTSTATUS TEXT NULL, "
            + "BLOCKEDSTATUS TEXT NULL, "
            + "LIKE TEXT NULL, "
            + "SENDER_PUBLIC TEXT NULL, "
            + "SENDER_COUNT TEXT NULL, "
            + "SENDER_STATE TEXT NULL, "
            + "VOTESTATUS TEXT NULL, "
            + "COUPON TEXT NULL, "
            + "COMMENTCOUNT TEXT NULL, "
            + "LIKECOUNT TEXT NULL, "
            + "ISREPORTED TEXT NULL, "
            + "INTERESTNAME TEXT NULL, "
            + "BARCODE TEXT NULL )";

    public MessagesForYouDAO(Context mContext) {
        mHoloDB = new HoloDB(mContext);
    }

    private void openDB() {
        sqLiteDatabase = mHoloDB.getWritableDatabase();
    }

    private void closeDB() {
        sqLiteDatabase.close();
    }

    /**
     * Puts one message first in HOME when its MSG_ID is not there yet; if it is, HOME is left
     * untouched, old values and statuses included. Example: with HOME holding 7 and 9, adding 8
     * rebuilds HOME as 8, 7, 9, while adding 9 again changes nothing.
     */
    public void updateMessage(MessageForYou messageForYou) {
        openDB();
        // getMsgID gives back the stored id when a row matches and null otherwise, so the equals
        // below is true only when HOME already has the id, and a null result starts the rebuild.
        String mID = getMsgID(messageForYou.getmMsgID());
        if (!messageForYou.getmMsgID().equals(mID)){
            // HOMETEMP keeps its rows after each rebuild, so it is dropped and recreated here;
            // otherwise those old rows would be copied into HOME again.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS HOMETEMP");
            sqLiteDatabase.execSQL(TEMP_TABLE);
            sqLiteDatabase.insert("HOMETEMP", null,
                    MessageForYou.createMessage(messageForYou));

            // Appends the current HOME rows to HOMETEMP after the new message, with their statuses,
            // so actions not yet sent to the server survive the rebuild.
            syncMessageList();

            // Without this delete, every old row would be in HOME twice: once from before and once
            // from HOMETEMP.
            sqLiteDatabase.delete("HOME", null, null);

            sqLiteDatabase.execSQL("INSERT INTO  HOME"
                    + "  SELECT * FROM  HOMETEMP");
        }

        // Reached on both paths, the rebuild and the no-op.
        closeDB();
    }

    /**
     * Rebuilds HOME with the given messages first, in list order, followed by the remaining old
     * rows. An incoming message whose MSG_ID is already in HOME replaces the old row, unless that
     * row has a like, delete, report, block or vote not yet sent: it is kept with its own values
     * and statuses, so the sync still sends them. Duplicates inside the list are all inserted.
     */
    public void updateMessageList(List<MessageForYou> messageForYou) {
        openDB();
        // Drop the temp table name if is exist from previous operation.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS HOMETEMP");
        sqLiteDatabase.execSQL(TEMP_TABLE);

        // An empty list skips the loop, and HOME is then rebuilt from its own rows in their
        // current order.
        int length = messageForYou.size();

        // Insert the first batch of data into the
        // Temporary table
        for (int i = 0; i < length; i++) {
            MessageForYou mFY = messageForYou.get(i);
            // Counts rows with this id that carry any pending status. BLOCKEDSTATUS <> '' is false
            // for NULL as well as for '', so only a non-empty block status counts. VOTESTATUS
            // matches only the text 1 or -1, so the text null written by updateVoteStatus(String)
            // does not count. Example: HOME holds A with LIKESTATUS WAITING, so the incoming A is
            // skipped and syncMessageList carries the old A over.
            if (DatabaseUtils.queryNumEntries(sqLiteDatabase, "HOME", "MSG_ID = ? AND (LIKESTATUS = ? "
                    + "OR DELETESTATUS = ? OR REPORTSTATUS = ? OR BLOCKEDSTATUS <> '' OR VOTESTATUS IN (?, ?))",
                    new String[]{mFY.getmMsgID(), "WAITING", "DELETE", "REPORT", "1", "-1"}) > 0)
                continue;
            // Incoming messages are inserted before any old row, so they come first in the rebuilt
            // HOME, in list order.
            sqLiteDatabase.insert("HOMETEMP", null,
                    MessageForYou.createMessage(mFY));
            // Deletes every row with this id, so syncMessageList does not carry the old copy over
            // next to the new one. A second copy of the same id later in the list finds nothing
            // here and is inserted again.
            String mID = getMsgID(mFY.getmMsgID());
            if (mFY.getmMsgID().equals(mID))
                    sqLiteDatabase.delete("HOME", "MSG_ID = ? ", new
                            String[]{mID});
        }

        // Sync message list from
        // the home table into the temporary
        // home table
        syncMessageList();

        // Emptied so that the copy back holds each surviving row once.
        sqLiteDatabase.delete("HOME", null, null);

        // Example: the list is [B, A] and HOME holds A, with no pending status, and C. HOMETEMP
        // gets B, A, then C, and HOME becomes B, A, C.
        sqLiteDatabase.execSQL("INSERT INTO  HOME"
                + "  SELECT * FROM  HOMETEMP");

        closeDB();
    }

    /**
     * Existence check on the already open handle. Returns the MSG_ID read for a matching HOME row
     * (the last one if several match), or null when none does. checkMsgID is the form that opens
     * its own handle.
     */
    private String getMsgID (String msgID) {
        List<String> idList = new ArrayList<>();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT MSG_ID FROM "
                + "HOME WHERE MSG_ID = ? ", new String[] { msgID });
        if (cursor.moveToFirst()) {
            do {
                idList.add(cursor.getString(cursor.getColumnIndex("MSG_ID")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return (idList.size() != 0) ? idList.get(idList.size() - 1) : null;
    }

    /**
     * Copies every HOME row into HOMETEMP, rows with DELETESTATUS set too, so their delete is
     * still sent. Needs an open handle and an existing HOMETEMP.
     */
    private void syncMessageList () {
        // Every column but ID is copied, so the rebuilt HOME numbers the rows in their new order
        // and keeps the statuses of actions not yet sent.
        Cursor msgCur = sqLiteDatabase.rawQuery("SELECT COLOR , "
                        + "RECEIVER_ID , CREATED"
                        + " , LAT , TO_USERS , "
                        + "TYPE , SENDER_NAME , "
                        + "SENDER_VERSION , SENDER_BLOCK"
                        + " , SENDER_AVATAR , SENDER_USERID"
                        + " , SENDER_EMAIL , SENDER_EMAIL_VERIFIED"
                        + " , SENDER_DIGITSID , SENDER_PHONE , "
                        + "ATTACHMENT , POST"
                        + " , LNG , CREATED_AT , "
                        + "TAG_IMAGE , POST_ID , "
                        + "LOCATION , MAP_IMAGE , "
                        + "MSG_ID , RECEIVED"
                        + " , FLAG , LIKE , COUPON"
                        + " , SENDER_PUBLIC , SENDER_COUNT"
                        + " , SENDER_STATE , COMMENTCOUNT"
                        + " , LIKECOUNT , ISREPORTED , "
                        + "INTERESTNAME , BARCODE"
                        + " , LIKESTATUS , DELETESTATUS , REPORTSTATUS"
                        + " , BLOCKEDSTATUS , VOTESTATUS"
                        + " FROM HOME", null);

        // cursorRowToContentValues keys each value by its selected column name. Each row therefore
        // lands in the HOMETEMP columns of the same name, and ID is left NULL.
        List<ContentValues> mList = new ArrayList<>();
        // An empty HOME skips both loops, leaving HOMETEMP with only the messages inserted before
        // this call.
        if (msgCur.moveToFirst()) {
            do {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(msgCur, row);
                mList.add(row);
            } while (msgCur.moveToNext());
            int length = mList.size();
            for (int i = 0; i < length; i++) {
                sqLiteDatabase.insert("HOMETEMP", null, mList.get(i));
            }
        }
        msgCur.close();
    }

    /**
     * Appends every message straight to HOME after the existing rows, with no duplicate check and
     * no rebuild. An empty list still opens and closes the database.
     */
    public void createMessageList(List<MessageForYou> messageForYou) {
        int length = messageForYou.size();
        openDB();
        for (int i = 0; i < length; i++)
            sqLiteDatabase.insert("HOME", null, MessageForYou.createMessage(messageForYou.get(i)));
        closeDB();
    }

    /**
     * Appends a single message after the existing rows, also without a duplicate check.
     */
    public void createLoadMoreMessageList(MessageForYou messageForYou) {
        openDB();
        sqLiteDatabase.insert("HOME", null, MessageForYou.createMessage(messageForYou));
        closeDB();
    }

    /**
     * Returns the visible feed: rows whose DELETESTATUS is NULL, each built by
     * MessageForYou.getHomeMessage from the selected columns, which leave out every status column.
     * An empty HOME gives an empty list, not null.
     */
    public List<MessageForYou> getMessageList() {
        openDB();
        List<MessageForYou> mList = new ArrayList<>();
        Cursor msgCur = sqLiteDatabase.rawQuery("SELECT COLOR , "
                + "RECEIVER_ID , CREATED"
                + " , LAT , TO_USERS , "
                + "TYPE , SENDER_NAME , "
                + "SENDER_VERSION , SENDER_BLOCK"
                + " , SENDER_AVATAR , SENDER_USERID"
                + " , SENDER_EMAIL , SENDER_EMAIL_VERIFIED"
                + " , SENDER_DIGITSID , SENDER_PHONE , "
                + "ATTACHMENT , POST"
                + " , LNG , CREATED_AT , "
                + "TAG_IMAGE , POST_ID , "
                + "LOCATION , MAP_IMAGE , "
                + "MSG_ID , RECEIVED"
                + " , FLAG , LIKE , COUPON"
                + " , SENDER_PUBLIC , SENDER_COUNT"
                + " , SENDER_STATE , COMMENTCOUNT"
                + " , LIKECOUNT , ISREPORTED , "
                + "INTERESTNAME , BARCODE"
                + " FROM HOME"
                + " WHERE  DELETESTATUS IS NULL", null);

        if (msgCur.moveToFirst()) {
            do {
                mList.add(MessageForYou.getHomeMessage(msgCur));
            } while (msgCur.moveToNext());
        }
        msgCur.close();
        closeDB();
        return mList;
    }

    /**
     * Keeps the last visible row whose POST_ID matches. When none matches it returns a freshly
     * constructed MessageForYou rather than null, so a null check cannot detect a miss.
     */
    public MessageForYou getMessage(String postID) {
        openDB();
        MessageForYou message = new MessageForYou();
        Cursor msgCur = sqLiteDatabase.rawQuery("SELECT COLOR , "
                + "RECEIVER_ID , CREATED"
                + " , LAT , TO_USERS , "
                + "TYPE , SENDER_NAME , "
                + "SENDER_VERSION , SENDER_BLOCK"
                + " , SENDER_AVATAR , SENDER_USERID"
                + " , SENDER_EMAIL , SENDER_EMAIL_VERIFIED"
                + " , SENDER_DIGITSID , SENDER_PHONE , "
                + "ATTACHMENT , POST"
                + " , LNG , CREATED_AT , "
                + "TAG_IMAGE , POST_ID , "
                + "LOCATION , MAP_IMAGE , "
                + "MSG_ID , RECEIVED"
                + " , FLAG , LIKE , COUPON"
                + " , SENDER_PUBLIC , SENDER_COUNT"
                + " , SENDER_STATE , COMMENTCOUNT"
                + " , LIKECOUNT , ISREPORTED , "
                + "INTERESTNAME , BARCODE"
                + " FROM HOME"
                + " WHERE POST_ID = ? AND "
                + "DELETESTATUS IS NULL", new String[] { postID });

        if (msgCur.moveToFirst()) {
            do {
                message = MessageForYou.getHomeMessage(msgCur);
            } while (msgCur.moveToNext());
        }
        msgCur.close();
        closeDB();
        return message;
    }

    /**
     * The same lookup as getMsgID, but it opens and closes its own handle: it returns the matching
     * MSG_ID, or null when HOME lacks it.
     */
    public String checkMsgID(String msg_id) {
        openDB();
        List<String> idList = new ArrayList<>();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT MSG_ID FROM "
                + "HOME WHERE MSG_ID = ? ", new String[] { msg_id });
        if (cursor.moveToFirst()) {
            do {
                idList.add(cursor.getString(cursor.getColumnIndex("MSG_ID")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return (idList.size() != 0) ? idList.get(idList.size() - 1) : null;
    }

    /**
     * Returns COMMENTCOUNT of the last row with this MSG_ID. It is null both when no row matches
     * and when the column itself is NULL.
     */
    public String getCommentCount(String msg_id) {
        openDB();
        List<String> countList = new ArrayList<>();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT COMMENTCOUNT FROM "
                + "HOME WHERE MSG_ID = ? ", new String[] { msg_id });
        if (cursor.moveToFirst()) {
            do {
                countList.add(cursor.getString(cursor.getColumnIndex("COMMENTCOUNT")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return (countList.size() != 0) ? countList.get(countList.size() - 1) : null;
    }

    /**
     * Changes every row with this MSG_ID; an unknown id updates nothing and raises no error.
     */
    public void updateCommentCount(String count, String msgID) {
        openDB();
        ContentValues values = new ContentValues();
        values.put("COMMENTCOUNT", count);
        sqLiteDatabase.update("HOME", values, "MSG_ID = ? ",
                new String[]{msgID});

        closeDB();
    }

    /**
     * Follows the same pattern as getCommentCount, for the LIKE column.
     */
    public String getLike(String msg_id) {
        openDB();
        List<String> likeList = new ArrayList<>();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT LIKE FROM "
                + "HOME WHERE MSG_ID = ? ", new String[] { msg_id });
        if (cursor.moveToFirst()) {
            do {
                likeList.add(cursor.getString(cursor.getColumnIndex("LIKE")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return (likeList.size() != 0) ? likeList.get(likeList.size() - 1) : null;
    }

    /**
     * Sets LIKE on all rows with this MSG_ID; LIKESTATUS is set separately by updateLikeStatus.
     */
    public void updateLike(String msg_id, String like) {
        openDB();
        ContentValues values = new ContentValues();
        values.put("LIKE", like);
        sqLiteDatabase.update("HOME", values, "MSG_ID = ? ",
                new String[]{msg_id});

        closeDB();
    }

    /**
     * Writing WAITING here puts the row into getNotSyncLikeList, and makes updateMessageList keep
     * the local row in place of the incoming copy.
     */
    public void updateLikeStatus(String msg_id, String updateStatus) {
        openDB();
        ContentValues values = new ContentValues();
        values.put("LIKESTATUS", updateStatus);
        sqLiteDatabase.update("HOME", values, "MSG_ID = ? ",
                new String[] {msg_id});

        closeDB();
    }

    /**
     * Returns partial objects holding only MSG_ID, POST_ID and LIKE, for rows whose LIKESTATUS is
     * exactly WAITING.
     */
    public List<MessageForYou> getNotSyncLikeList() {
        openDB();
        List<MessageForYou> unSentList = new ArrayList<>();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT MSG_ID"
                + " , POST_ID , LIKE FROM "
                + "HOME WHERE LIKESTATUS = ?", new String[] {
                "WAITING" });

        if (cursor.moveToFirst()) {
            do {
                MessageForYou mfy = new MessageForYou();
                mfy.setmMsgID(cursor.getString(cursor.getColumnIndex("MSG_ID")));
                mfy.setmPostID(cursor.getString(cursor.getColumnIndex("POST_ID")));
                mfy.setmLike(cursor.getString(cursor.getColumnIndex("LIKE")));
                unSentList.add(mfy);
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return unSentList;
    }

    /**
     * REPORT is the value that getNotSyncReportList and updateMessageList look for.
     */
    public void updateReportStatus(String msg_id, String updateReport) {
        openDB();
        ContentValues values = new ContentValues();
        values.put("REPORTSTATUS", updateReport);
        sqLiteDatabase.update("HOME", values, "MSG_ID = ? ",
                new String[] {msg_id});

        closeDB();
    }

    /**
     * Returns the MSG_IDs of rows whose REPORTSTATUS is exactly REPORT, or an empty list when
     * there are none.
     */
    public List<String> getNotSyncReportList() {
        openDB();
        List<String> unSentList = new ArrayList<>();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT MSG_ID"
                + " FROM HOME WHERE REPORTSTATUS = ?", new String[] {
                "REPORT" });

        if (cursor.moveToFirst()) {
            do {
                unSentList.add(cursor.getString(cursor.getColumnIndex("MSG_ID")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return unSentList;
    }

    /**
     * Returns SENDER_BLOCK of the last row with this MSG_ID, or null when none matches.
     */
    public String getBlock(String msg_id) {
        openDB();
        List<String> blockList = new ArrayList<>();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT SENDER_BLOCK FROM "
                + "HOME WHERE MSG_ID = ? ", new String[] { msg_id });
        if (cursor.moveToFirst()) {
            do {
                blockList.add(cursor.getString(cursor.getColumnIndex("SENDER_BLOCK")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return (blockList.size() != 0) ? blockList.get(blockList.size() - 1) : null;
    }

    /**
     * The first result column is SENDER_USERID aliased as MSG_ID, so each item's message id holds
     * the sender's user id. DISTINCT applies to the whole row, giving one item per sender and
     * BLOCKEDSTATUS pair. Rows with a NULL or empty BLOCKEDSTATUS are left out.
     */
    public List<MessageForYou> getBlockedList() {
        List<MessageForYou> mList = new ArrayList<>();
        openDB();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT DISTINCT( "
                + "SENDER_USERID ) MSG_ID , "
                + "SENDER_USERID , BLOCKEDSTATUS"
                + " FROM HOME WHERE "
                + "BLOCKEDSTATUS <>" + "'' ", null);
        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            do {
                MessageForYou messageForYou = new MessageForYou();
                messageForYou.setmMsgID(cursor.getString(cursor.getColumnIndex("MSG_ID")));
                messageForYou.setmUsersID(cursor.getString(cursor.getColumnIndex("SENDER_USERID")));
                messageForYou.setmBlock(cursor.getString(cursor.getColumnIndex("BLOCKEDSTATUS")));
                mList.add(messageForYou);
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return mList;
    }

    /**
     * Updates every HOME row from this sender, so all of their messages share one block state. A
     * non-empty updateStatus also makes updateMessageList keep those rows.
     */
    public void updateBlockedStatus(String usrID, String status, String updateStatus) {
        openDB();
        ContentValues values = new ContentValues();
        values.put("SENDER_BLOCK", status);
        values.put("BLOCKEDSTATUS", updateStatus);
        sqLiteDatabase.update("HOME", values, "SENDER_USERID = ? ",
                new String[] {usrID});

        closeDB();
    }

    /**
     * Performs the same update as updateBlockedStatus.
     */
    public void updateBlockedUsrID(String usrID, String status, String updateStatus) {
        openDB();
        ContentValues values = new ContentValues();
        values.put("SENDER_BLOCK", status);
        values.put("BLOCKEDSTATUS", updateStatus);
        sqLiteDatabase.update("HOME", values, "SENDER_USERID = ? ",
                new String[] {usrID});

        closeDB();
    }

    /**
     * Returns the vote state and count of the last row with this POST_ID. When none matches, it
     * returns a fresh MessageForYou with neither value set.
     */
    public MessageForYou getVoteCount(String postID) {
        openDB();
        MessageForYou mFY = new MessageForYou();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT SENDER_STATE , "
                + "SENDER_COUNT FROM HOME"
                + " WHERE POST_ID = ? ", new String[] { postID });

        if (cursor.moveToFirst()) {
            do {
                mFY.setmState(cursor.getString(cursor.getColumnIndex("SENDER_STATE")));
                mFY.setmCount(cursor.getString(cursor.getColumnIndex("SENDER_COUNT")));
            } while (cursor.moveToNext());
        }
        cursor.close();

        closeDB();

        return mFY;
    }

    /**
     * Same as getVoteCount, but keyed by MSG_ID.
     */
    public MessageForYou getVote(String msg_id) {
        openDB();
        MessageForYou mFY = new MessageForYou();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT SENDER_STATE , "
                + "SENDER_COUNT FROM HOME"
                + " WHERE MSG_ID = ? ", new String[] { msg_id });

        if (cursor.moveToFirst()) {
            do {
                mFY.setmState(cursor.getString(cursor.getColumnIndex("SENDER_STATE")));
                mFY.setmCount(cursor.getString(cursor.getColumnIndex("SENDER_COUNT")));
            } while (cursor.moveToNext());
        }
        cursor.close();

        closeDB();

        return mFY;
    }


    /**
     * A vote of 1 or -1 marks the row pending: getNotSyncVoteList with that value returns it, and
     * updateMessageList keeps it.
     */
    public void updateVoteStatus(String msgID, String status, String count, String vote) {
        openDB();
        ContentValues values = new ContentValues();
        values.put("SENDER_STATE", status);
        values.put("SENDER_COUNT", count);
        values.put("VOTESTATUS", vote);
        sqLiteDatabase.update("HOME", values, "MSG_ID = ? ",
                new String[] {msgID});

        closeDB();
    }

    /**
     * Updates every row sharing this POST_ID, unlike the setters keyed by MSG_ID.
     */
    public void updateVoteCount(String postID, String count) {
        openDB();
        ContentValues values = new ContentValues();
        values.put("SENDER_COUNT", count);
        sqLiteDatabase.update("HOME", values, "POST_ID = ? ",
                new String[] {postID});

        closeDB();
    }

    /**
     * Stores the text null, not SQL NULL, so the row leaves the 1 and -1 values that
     * updateMessageList and getNotSyncVoteList look for.
     */
    public void updateVoteStatus(String msgID) {
        openDB();
        ContentValues values = new ContentValues();
        values.put("VOTESTATUS", "null");
        sqLiteDatabase.update("HOME", values, "MSG_ID = ? ",
                new String[] {msgID});

        closeDB();
    }

    /**
     * Returns partial objects with MSG_ID, POST_ID and SENDER_STATE, for rows whose VOTESTATUS
     * equals vote exactly.
     */
    public List<MessageForYou> getNotSyncVoteList(String vote) {
        List<MessageForYou> mList = new ArrayList<>();
        openDB();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT MSG_ID"
                + " , POST_ID , SENDER_STATE FROM "
                + "HOME WHERE VOTESTATUS=? ",
                new String[] { vote });

        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            do {
                MessageForYou mfy = new MessageForYou();
                mfy.setmMsgID(cursor.getString(cursor.getColumnIndex("MSG_ID")));
                mfy.setmPostID(cursor.getString(cursor.getColumnIndex("POST_ID")));
                mfy.setmState(cursor.getString(cursor.getColumnIndex("SENDER_STATE")));
                mList.add(mfy);
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return mList;
    }

    /**
     * Soft delete: the row stays but drops out of getMessageList and getMessage. The rebuilds in
     * updateMessage and updateMessageList keep it, so getNotSyncDeleteList lists it until
     * deleteMessage removes it.
     */
    public void updateDeleteStatus(String msg_id) {
        openDB();
        ContentValues values = new ContentValues();
        values.put("DELETESTATUS", "DELETE");
        sqLiteDatabase.update("HOME", values, "MSG_ID = ? ",
                new String[] {msg_id});

        closeDB();
    }

    /**
     * Returns the MSG_IDs of soft-deleted rows; both rebuilds keep these rows.
     */
    public List<String> getNotSyncDeleteList() {
        openDB();
        List<String> unSentList = new ArrayList<>();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT MSG_ID"
                + " FROM HOME WHERE DELETESTATUS = ?", new String[] {
                "DELETE" });

        if (cursor.moveToFirst()) {
            do {
                unSentList.add(cursor.getString(cursor.getColumnIndex("MSG_ID")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return unSentList;
    }

    /**
     * Hard-deletes every row with this MSG_ID, statuses included, so the id also leaves
     * getNotSyncDeleteList.
     */
    public void deleteMessage(String msg_id) {
        openDB();
        sqLiteDatabase.delete("HOME", "MSG_ID = ? ", new String[]{msg_id});
        closeDB();
    }

    /**
     * Removes all HOME rows, pending ones included; HOMETEMP is not touched.
     */
    public void clearMainTable(){
        openDB();
        sqLiteDatabase.delete("HOME", null, null);
        closeDB();
    }
}
