package com.norradex.chofer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the "Post.db" file, the queue of posts waiting to be sent: ServerPost adds each post here
 * and ServerPostQueue sends them in the order they were added, deleting each one once sent.
 */
public class PostDbHelper extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Post.db";

    private static final String COMMA_SEP = ",";
    private static final String TEXT_TYPE = " TEXT";

    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + PostEntry.TABLE_NAME + " (" +
                    PostEntry._ID + " INTEGER PRIMARY KEY," +
                    PostEntry.COLUMN_URL + TEXT_TYPE + COMMA_SEP +
                    PostEntry.COLUMN_DATA + TEXT_TYPE +
                    " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + PostEntry.TABLE_NAME;

    public PostDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade policy: discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    /* Inner class that defines the table contents */
    public static abstract class PostEntry implements BaseColumns {

        public static final String TABLE_NAME = "post";
        public static final String COLUMN_URL = "url";
        public static final String COLUMN_DATA = "data";
    }

    /**
     * Always appends; the new row gets the highest id, so it is sent after every post queued
     * before it. Returns the new row id, or -1 if the insert fails.
     */
    public long insert(PostItem item) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(PostEntry.COLUMN_URL, item.getUrl());
        values.put(PostEntry.COLUMN_DATA, item.getDataString());

        return db.insert(PostEntry.TABLE_NAME, null, values);
    }

    private static final String[] fieldNames = {
            PostEntry._ID,
            PostEntry.COLUMN_URL,
            PostEntry.COLUMN_DATA
    };

    /**
     * Returns the queued posts oldest first (by id), the order they must be sent in.
     */
    public List<PostItem> getAll() {
        List<PostItem> items = new ArrayList<PostItem>();

        SQLiteDatabase db = this.getReadableDatabase();

        // How you want the results sorted in the resulting Cursor
        String sortOrder = PostEntry._ID + " ASC";
        Cursor cursor = db.query(
                PostEntry.TABLE_NAME,  // The table to query
                fieldNames,               // The columns to return
                null,                        // The columns for the WHERE clause
                null,                    // The values for the WHERE clause
                null,                        // don't group the rows
                null,                        // don't filter by row groups
                sortOrder                    // The sort order
        );
        if (cursor != null && cursor.moveToFirst()) {
            do {
                PostItem item = new PostItem();
                item.setId(cursor.getLong(cursor.getColumnIndex(PostEntry._ID)));
                item.setUrl(cursor.getString(cursor.getColumnIndex(PostEntry.COLUMN_URL)));
                item.setDataString(cursor.getString(cursor.getColumnIndex(PostEntry.COLUMN_DATA)));
                items.add(item);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return items;
    }

    /**
     * Counts the queued posts without loading them. The context is the callers' form; the
     * database is the one this helper was built with.
     */
    public long count(Context context) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), PostEntry.TABLE_NAME);
    }

    /**
     * Removes one sent post by id; an unknown id deletes nothing and raises no error.
     */
    public void delete(Context context, long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(PostEntry.TABLE_NAME, PostEntry._ID + " = ?", new String[]{String.valueOf(id)});
    }
}
