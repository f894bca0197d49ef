package com.evdevel.hifi.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevel.hifi.model.Comments;

import java.util.ArrayList;
import java.util.List;

/**
 * Purpose - make connection to the local db for comments
 */
public class CommentsDAO {

    /**
     * Must have the columns of COMMENTS, because rows are copied both ways by the names in
     * COPY_COLUMNS. ID is left out of the copies, so each table numbers its own rows.
     */
    private static final String COPY_COLUMNS = "COMMENT_ID, COMMENT_MESSAGE, POST_ID, CREATED_AT, AVATAR, LAST_SEEN, USERNAME, USER_ID, USR_ID, DIGITSID, UPDATE_AT, FULLNAME, VERSION, STATUS, NEXT_PAGE";
    private static final String TEMP_TABLE_COMMENTS = "CREATE TABLE COMMENTSTEMP ( ID INTEGER PRIMARY KEY AUTOINCREMENT, COMMENT_ID TEXT NULL, COMMENT_MESSAGE TEXT NULL, POST_ID TEXT NULL, CREATED_AT TEXT NULL, AVATAR TEXT NULL, LAST_SEEN TEXT NULL, USERNAME TEXT NULL, USER_ID TEXT NULL, USR_ID TEXT NULL, DIGITSID TEXT NULL, UPDATE_AT TEXT NULL, FULLNAME TEXT NULL, VERSION TEXT NULL, STATUS TEXT NULL ,NEXT_PAGE TEXT NULL )";
    private HoloDB mHoloDB;
    private SQLiteDatabase sqLiteDatabase;

    public CommentsDAO(Context context) {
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
     * creates a single comments
     *
     * @param comments has all the comments
     */
    public void createComment(Comments comments) {
        openDB();
        sqLiteDatabase.insert("COMMENTS", null, Comments.createComments(comments));
        closeDB();
    }

    /**
     * creates the list of comments
     *
     * @param commentsList has multiple list of comments
     */
    public void createComments(List<Comments> commentsList) {
        int listSize = commentsList.size();
        openDB();
        for (int i = 0; i < listSize; i++) {
            Comments comments = commentsList.get(i);
            sqLiteDatabase.insert("COMMENTS", null, Comments.createComments(comments));
        }
        closeDB();
    }

    /**
     * create the list of comments from the server
     *
     * @param commentsList has all the comments
     */
    public void createReceiverComments(List<Comments> commentsList) {
        openDB();
        // Dropping and recreating the table makes the staging table start empty on every call.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS COMMENTSTEMP");
        sqLiteDatabase.execSQL(TEMP_TABLE_COMMENTS);
        int listSize = commentsList.size();
        for (int i = 0; i < listSize; i++) {
            Comments comments = commentsList.get(i);
            // checkCommentsID returns the stored COMMENT_ID or null. getmCommentsID() must be
            // non-null here, since equals is called on it.
            String id = checkCommentsID(comments.getmCommentsID());
            if (comments.getmCommentsID().equals(id)) {
                // The local copy is removed so the server copy staged next replaces it instead of
                // duplicating it.
                deleteMessage(comments.getmCommentsID());
            }
            sqLiteDatabase.insert("COMMENTSTEMP", null, Comments.createComments(comments));
        }

        // The server comments are staged first, then the remaining local rows are appended.
        // COMMENTS is then emptied and rebuilt from the staging table in that order.
        sqLiteDatabase.execSQL("INSERT INTO  COMMENTSTEMP ( " + COPY_COLUMNS + " ) SELECT " + COPY_COLUMNS + " FROM  COMMENTS");
        sqLiteDatabase.delete("COMMENTS", null, null);
        sqLiteDatabase.execSQL("INSERT INTO  COMMENTS ( " + COPY_COLUMNS + " ) SELECT " + COPY_COLUMNS + " FROM  COMMENTSTEMP");
        closeDB();
    }

    /**
     * updates the comments list
     */
    public void updateComment(Comments comments, String msdID) {
        openDB();
        // Every row whose COMMENT_ID equals msdID is overwritten. If none match, nothing changes.
        sqLiteDatabase.update("COMMENTS", Comments.createComments(comments), "COMMENT_ID = ? ", new String[]{msdID});
        closeDB();
    }

    /**
     * This is method used to get the list of comment by using the post ID
     *
     * @return comments list
     */
    public List<Comments> getMainList(String postID, String nextPage) {
        openDB();
        List<Comments> commentsList = new ArrayList<>();
        // Only one post's comments on one page are returned, ordered by CREATED_AT as epoch
        // seconds, e.g. '1970-01-01 00:01:40' gives '100'. Values strftime cannot parse give NULL
        // and sort first.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT COMMENT_ID , COMMENT_MESSAGE , POST_ID , CREATED_AT , AVATAR , LAST_SEEN , USERNAME , USER_ID , USR_ID , DIGITSID , UPDATE_AT , FULLNAME , VERSION , NEXT_PAGE , STATUS FROM COMMENTS WHERE POST_ID =? AND NEXT_PAGE = ?  ORDER BY strftime('%s', CREATED_AT )", new String[]{postID, nextPage});
        if (cursor.moveToFirst()) {
            do {
                commentsList.add(Comments.fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return commentsList;
    }

    /**
     * This is used to check the comment ID from the local database
     */
    private String checkCommentsID(String id) {
        String getId = null;
        // Uses the handle the caller opened, so this may only run between openDB and closeDB. It
        // returns null for no match and the last match if there are several.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT COMMENT_ID FROM COMMENTS WHERE COMMENT_ID = ? ", new String[]{id});
        if (cursor.moveToFirst()) {
            do {
                getId = cursor.getString(cursor.getColumnIndex("COMMENT_ID"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return getId;
    }

    /**
     * This is used to get the auto complete list for the database
     */
    public List<Comments> getAutoCompleteList(String s) {
        openDB();
        List<Comments> commentsList = new ArrayList<>();
        // Distinct rows over the five columns give one entry per unique user record. Rows with
        // USERNAME equal to s are excluded, and rows with a NULL USERNAME are excluded too, since
        // NULL <> ? is never true.
        Cursor cursor = sqLiteDatabase.query(true, "COMMENTS", new String[]{"AVATAR", "USERNAME", "USER_ID", "FULLNAME", "VERSION"}, "USERNAME <> ?", new String[]{s}, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                commentsList.add(Comments.fromAutoCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return commentsList;

    }

    /**
     * This is used to get the list of pending comments
     */
    public List<Comments> getUploadPendingList() {
        openDB();
        List<Comments> commentsList = new ArrayList<>();
        // Only rows whose STATUS is exactly "ONLINE" are returned.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT COMMENT_ID , COMMENT_MESSAGE , POST_ID , CREATED_AT , AVATAR , LAST_SEEN , USERNAME , USER_ID , USR_ID , DIGITSID , UPDATE_AT , FULLNAME , VERSION , NEXT_PAGE , STATUS FROM COMMENTS WHERE STATUS = ?", new String[]{"ONLINE"});
        if (cursor.moveToFirst()) {
            do {
                commentsList.add(Comments.fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return commentsList;
    }


    /**
     * This is used to delete the particular record
     */
    private void deleteMessage(String id) {
        // Runs on the caller's open handle and does not open or close it.
        sqLiteDatabase.delete("COMMENTS", "COMMENT_ID = ? ", new String[]{id});
    }

    public void clearMainTable() {
        openDB();
        sqLiteDatabase.delete("COMMENTS", null, null);
        closeDB();
    }
}
