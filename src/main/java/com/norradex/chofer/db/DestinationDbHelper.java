/*
 * Keeps a local SQLite list of destinations, each with a code, a name, a title and a database row
 * id. addItem always inserts, so nothing prevents two rows from sharing a code. getForConversation
 * finds a destination by code and yields null unless exactly one row matches. getAll reads
 * everything through the shared getFromCursor mapping, and deleteAll clears the rows while keeping
 * the table.
 */
package com.norradex.chofer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public class DestinationDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes onUpgrade drop and recreate the table, discarding all stored
     * destinations.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Destination.db";

    private static final String COMMA_SEP = ",";
    private static final String TEXT_TYPE = " TEXT";

    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + DestinationEntry.TABLE_NAME + " (" +
                    DestinationEntry._ID + " INTEGER PRIMARY KEY," +
                    DestinationEntry.COLUMN_CODE + TEXT_TYPE + COMMA_SEP +
                    DestinationEntry.COLUMN_NAME + TEXT_TYPE + COMMA_SEP +
                    DestinationEntry.COLUMN_TITLE + TEXT_TYPE +
                    " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + DestinationEntry.TABLE_NAME;

    public DestinationDbHelper(Context context) {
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
    public static abstract class DestinationEntry implements BaseColumns {

        public static final String TABLE_NAME = "destination";
        public static final String COLUMN_CODE = "code";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_TITLE = "title";
    }

    /**
     * Always inserts, and the item's id is neither used nor updated. Adding the same item twice
     * gives two rows with the same code, after which getForConversation returns null for that
     * code.
     */
    public void addItem(DestinationItem item) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DestinationEntry.COLUMN_CODE, item.getCode());
        values.put(DestinationEntry.COLUMN_NAME, item.getName());
        values.put(DestinationEntry.COLUMN_TITLE, item.getTitle());

        db.insert(DestinationEntry.TABLE_NAME, null, values);
    }

    private static final String[] fieldNames = {
            DestinationEntry._ID,
            DestinationEntry.COLUMN_CODE,
            DestinationEntry.COLUMN_NAME,
            DestinationEntry.COLUMN_TITLE
    };

    /**
     * Returns every row in SQLite's natural order, since no sort is given, or an empty list when
     * there are none.
     */
    public List<DestinationItem> getAll() {
        List<DestinationItem> items = new ArrayList<DestinationItem>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                DestinationEntry.TABLE_NAME,  // The table to query
                fieldNames,               // The columns to return
                null,                        // The columns for the WHERE clause
                null,                    // The values for the WHERE clause
                null,                        // don't group the rows
                null,                        // don't filter by row groups
                null                         // The sort order
        );
        if (cursor != null && cursor.moveToFirst()) {
            do {
                DestinationItem item = getFromCursor(cursor);
                items.add(item);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return items;
    }

    /**
     * Maps the row at the cursor's current position by column name, so the cursor must already be
     * on a row.
     */
    private DestinationItem getFromCursor(Cursor cursor) {
        DestinationItem item = new DestinationItem();
        item.setId(cursor.getLong(cursor.getColumnIndex(DestinationEntry._ID)));
        item.setCode(cursor.getString(cursor.getColumnIndex(DestinationEntry.COLUMN_CODE)));
        item.setName(cursor.getString(cursor.getColumnIndex(DestinationEntry.COLUMN_NAME)));
        item.setTitle(cursor.getString(cursor.getColumnIndex(DestinationEntry.COLUMN_TITLE)));
        return item;
    }

    /**
     * Matches on the code column. Exceptions while opening or querying are swallowed and give
     * null, and the cursor is closed either way.
     */
    public DestinationItem getForConversation(String code) {
        DestinationItem item = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selection = DestinationEntry.COLUMN_CODE + " = ?";
            String[] selectionArgs = {code};
            cursor = db.query(
                    DestinationEntry.TABLE_NAME,  // The table to query
                    fieldNames,               // The columns to return
                    selection,                        // The columns for the WHERE clause
                    selectionArgs,                    // The values for the WHERE clause
                    null,                        // don't group the rows
                    null,                        // don't filter by row groups
                    null         // The sort order
            );
            if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
                item = getFromCursor(cursor);
            }
        } catch (Exception ignored) {
        }

        if (cursor != null) {
            cursor.close();
        }
        return item;
    }

    /**
     * A null where clause deletes all rows but keeps the table.
     */
    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(DestinationEntry.TABLE_NAME, null, null);
    }
}
