/*
 * Holds a local SQLite store of recorded errors, each with a url, an error text and a data string.
 * Items are appended with addItem, read back together with getAll and counted with count. They are
 * removed one at a time by row id with delete, using the ids that getAll sets on each item.
 */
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

public class ExceptionDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes onUpgrade drop and recreate the table, losing every stored error entry.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Exception.db";

    private static final String COMMA_SEP = ",";
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";

    /**
     * _ID is an INTEGER PRIMARY KEY, so SQLite assigns it on each insert.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + ExceptionEntry.TABLE_NAME + " (" +
                    ExceptionEntry._ID + " INTEGER PRIMARY KEY," +
                    ExceptionEntry.COLUMN_URL + TEXT_TYPE + COMMA_SEP +
                    ExceptionEntry.COLUMN_ERROR + TEXT_TYPE + COMMA_SEP +
                    ExceptionEntry.COLUMN_DATA + TEXT_TYPE +
                    " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + ExceptionEntry.TABLE_NAME;

    public ExceptionDbHelper(Context context) {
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
    public static abstract class ExceptionEntry implements BaseColumns {

        public static final String TABLE_NAME = "location";
        public static final String COLUMN_URL = "url";
        public static final String COLUMN_ERROR = "error";
        public static final String COLUMN_DATA = "data";
    }

    /**
     * Counts rows with DatabaseUtils.queryNumEntries, which runs a COUNT over the table; the
     * result is 0 when it is empty.
     */
    public long count() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), ExceptionEntry.TABLE_NAME);
    }

    /**
     * Always appends a new row. The item's id is ignored, and the database assigns the row id.
     */
    public void addItem(ExceptionItem item) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(ExceptionEntry.COLUMN_URL, item.getUrl());
        values.put(ExceptionEntry.COLUMN_ERROR, item.getError());
        // The data goes in as the item's string form and comes back through setDataString in
        // getAll.
        values.put(ExceptionEntry.COLUMN_DATA, item.getDataString());

        db.insert(ExceptionEntry.TABLE_NAME, null, values);
    }

    private static final String[] fieldNames = {
            ExceptionEntry._ID,
            ExceptionEntry.COLUMN_URL,
            ExceptionEntry.COLUMN_ERROR,
            ExceptionEntry.COLUMN_DATA
    };

    /**
     * Returns all rows in SQLite's natural order, since no sort is given, or an empty list when
     * none are stored.
     */
    public List<ExceptionItem> getAll() {
        List<ExceptionItem> items = new ArrayList<ExceptionItem>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(
                ExceptionEntry.TABLE_NAME,  // The table to query
                fieldNames,               // The columns to return
                null,                        // The columns for the WHERE clause
                null,                    // The values for the WHERE clause
                null,                        // don't group the rows
                null,                        // don't filter by row groups
                null                         // The sort order
        );
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ExceptionItem exceptionItem = new ExceptionItem();
                exceptionItem.setId(cursor.getLong(cursor.getColumnIndex(ExceptionEntry._ID)));
                exceptionItem.setUrl(cursor.getString(cursor.getColumnIndex(ExceptionEntry.COLUMN_URL)));
                exceptionItem.setError(cursor.getString(cursor.getColumnIndex(ExceptionEntry.COLUMN_ERROR)));
                exceptionItem.setDataString(cursor.getString(cursor.getColumnIndex(ExceptionEntry.COLUMN_DATA)));
                items.add(exceptionItem);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return items;
    }

    /**
     * Removes the row with this _ID; an id that is not present deletes nothing.
     */
    public void delete(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(ExceptionEntry.TABLE_NAME, ExceptionEntry._ID + " = ?", new String[]{String.valueOf(id)});
    }
}
