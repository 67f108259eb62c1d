/*
 * Keeps application log records in a local SQLite table, each row holding a millisecond timestamp,
 * a type, a source, a function name, a message and a pending flag. onUpgrade turns a version 1
 * table into version 2 by adding the pending column with default 0 and keeps its rows; any other
 * version pair drops and recreates the table. addItem writes one LogItem, getAll reads every row
 * back, and delete and deleteOld remove rows by id or by age.
 */
package com.norradex.chofer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogDbHelper extends SQLiteOpenHelper {

    public abstract static class LogEntry implements BaseColumns {
        public static final String TABLE_NAME = "log";
        public static final String COLUMN_DATETIME = "datetime";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_SOURCE = "source";
        public static final String COLUMN_FUNCTION = "function";
        public static final String COLUMN_MESSAGE = "message";
        public static final String COLUMN_PENDING = "pending";
    }

    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    /**
     * Used only by the 1 to 2 migration; tables made by onCreate declare pending without a
     * default, and addItem always supplies a value for it.
     */
    private static final String INTEGER_DEFAULT = " DEFAULT 0";
    private static final String COMMA_SEP = ",";
    public static final String DATABASE_NAME = "Log.db";
    public static final int DATABASE_VERSION = 2;
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + LogEntry.TABLE_NAME + " (" +
                    LogEntry._ID + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                    LogEntry.COLUMN_DATETIME + INTEGER_TYPE + COMMA_SEP + " " +
                    LogEntry.COLUMN_TYPE + TEXT_TYPE + COMMA_SEP + " " +
                    LogEntry.COLUMN_SOURCE + TEXT_TYPE + COMMA_SEP + " " +
                    LogEntry.COLUMN_FUNCTION + TEXT_TYPE + COMMA_SEP + " " +
                    LogEntry.COLUMN_MESSAGE + TEXT_TYPE + COMMA_SEP + " " +
                    LogEntry.COLUMN_PENDING + INTEGER_TYPE +
                    " )";
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + LogEntry.TABLE_NAME;

    private static final String fieldNames[] = {
            LogEntry._ID, LogEntry.COLUMN_DATETIME, LogEntry.COLUMN_TYPE, LogEntry.COLUMN_SOURCE,
            LogEntry.COLUMN_FUNCTION, LogEntry.COLUMN_MESSAGE, LogEntry.COLUMN_PENDING };

    public LogDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Adds the pending column to an existing version 1 table, giving every existing row pending =
     * 0 instead of dropping the log.
     */
    private static final String SQL_UPDATE_ENTRIES_01_TO_02 = "ALTER TABLE " + LogEntry.TABLE_NAME +
            " ADD COLUMN " + LogEntry.COLUMN_PENDING + INTEGER_TYPE + INTEGER_DEFAULT;

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }
    /**
     * Only the exact step from version 1 to 2 keeps the stored rows; every other pair rebuilds an
     * empty table.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion == 2 && oldVersion == 1) {
            db.execSQL(SQL_UPDATE_ENTRIES_01_TO_02);
        } else {
            db.execSQL(SQL_DELETE_ENTRIES);
            db.execSQL(SQL_CREATE_ENTRIES);
        }
    }

    public void addItem(LogItem logItem) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The date is stored as epoch milliseconds, so the item's datetime must be set; reading
        // turns it back into a Date.
        values.put(LogEntry.COLUMN_DATETIME, logItem.getDatetime().getTime());
        values.put(LogEntry.COLUMN_TYPE, logItem.getType());
        values.put(LogEntry.COLUMN_SOURCE, logItem.getSource());
        values.put(LogEntry.COLUMN_FUNCTION, logItem.getFunction());
        values.put(LogEntry.COLUMN_MESSAGE, logItem.getMessage());
        values.put(LogEntry.COLUMN_PENDING, logItem.getPending());
        db.insert(LogEntry.TABLE_NAME, null, values);
    }

    public List<LogItem> getAll() {
        List<LogItem> logItemList = new ArrayList();

        SQLiteDatabase db = this.getReadableDatabase();
        // No ORDER BY is given, so rows come back in whatever order SQLite returns them.
        Cursor c = db.query(LogEntry.TABLE_NAME, fieldNames,null, null, null,null, null);

        if (c != null && c.moveToFirst()) {
            do {
                LogItem logItem = new LogItem();

                logItem.setId(c.getLong(c.getColumnIndex(LogEntry._ID)));
                // Rebuilds the Date from the stored milliseconds; a null column is read as 0, the
                // epoch.
                logItem.setDatetime(new Date(c.getLong(c.getColumnIndex(LogEntry.COLUMN_DATETIME))));
                logItem.setType(c.getString(c.getColumnIndex(LogEntry.COLUMN_TYPE)));
                logItem.setSource(c.getString(c.getColumnIndex(LogEntry.COLUMN_SOURCE)));
                logItem.setFunction(c.getString(c.getColumnIndex(LogEntry.COLUMN_FUNCTION)));
                logItem.setMessage(c.getString(c.getColumnIndex(LogEntry.COLUMN_MESSAGE)));
                // Read back as a long, matching the INTEGER column written by addItem.
                logItem.setPending(c.getLong(c.getColumnIndex(LogEntry.COLUMN_PENDING)));

                logItemList.add(logItem);
            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }

        return logItemList;
    }

    public void delete(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(LogEntry.TABLE_NAME, LogEntry._ID + " = ?", new String[]{ String.valueOf(id) });
    }

    /**
     * Deletes rows whose datetime lies more than the given number of days before now. The cutoff
     * is the current time minus days times 86,400,000 ms, so 7 days gives a cutoff 604,800,000 ms
     * earlier, and any row stamped strictly before it is removed; 0 days removes every row stamped
     * before the current millisecond.
     */
    public void deleteOld(int olderThanDays) {
        long dateFilterMilliseconds = System.currentTimeMillis() - olderThanDays * 24*60*60*1000L;

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(LogEntry.TABLE_NAME, LogEntry.COLUMN_DATETIME + " < ?", new String[]{ String.valueOf(dateFilterMilliseconds) });
    }
}
