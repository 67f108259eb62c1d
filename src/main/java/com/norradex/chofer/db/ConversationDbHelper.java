/*
 * Caches conversation message items in a local SQLite table, one row per item, with booleans as
 * 1/0 and the send time as epoch milliseconds. Writes go through addUpdateItem, which updates by
 * row id or inserts and returns the row id; addAll simply repeats it for each item. Every read
 * builds items through getFromCursor, so all queries map columns the same way. getTime and getDate
 * pair up so that a missing date is stored as 0 and read back as null. The single-row lookups
 * swallow exceptions and return null instead of failing.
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

public class ConversationDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes onUpgrade drop and recreate the table, losing every cached message.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "Conversation.db";

    private static final String COMMA_SEP = ",";
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";

    /**
     * UNREAD stores the item's integer as given rather than a 1/0 flag, while the other status
     * columns are 1/0 flags.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + ConversationEntry.TABLE_NAME + " (" +

                    ConversationEntry._ID + " INTEGER PRIMARY KEY," +
                    ConversationEntry.MESSAGE_ITEM_ID + INTEGER_TYPE + COMMA_SEP +
                    ConversationEntry.USER_NAME + TEXT_TYPE + COMMA_SEP +
                    ConversationEntry.CONVERSATION_CODE + TEXT_TYPE + COMMA_SEP +
                    ConversationEntry.CONVERSATION_TITLE + TEXT_TYPE + COMMA_SEP +
                    ConversationEntry.MESSAGE + TEXT_TYPE + COMMA_SEP +
                    ConversationEntry.DATETIME_SENT + INTEGER_TYPE + COMMA_SEP +
                    ConversationEntry.UNREAD + INTEGER_TYPE + COMMA_SEP +
                    ConversationEntry.ITS_FROM_ME + INTEGER_TYPE + COMMA_SEP +
                    ConversationEntry.ATTACHMENT_TYPE + TEXT_TYPE + COMMA_SEP +
                    ConversationEntry.RECEIVED_SOME + INTEGER_TYPE + COMMA_SEP +
                    ConversationEntry.RECEIVED_ALL + INTEGER_TYPE + COMMA_SEP +
                    ConversationEntry.READ_SOME + INTEGER_TYPE + COMMA_SEP +
                    ConversationEntry.READ_ALL + INTEGER_TYPE +
                    " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + ConversationEntry.TABLE_NAME;

    public ConversationDbHelper(Context context) {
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
    public static abstract class ConversationEntry implements BaseColumns {

        public static final String TABLE_NAME = "message";

        public static final String MESSAGE_ITEM_ID = "message_item_id";
        public static final String USER_NAME = "user_name";
        public static final String CONVERSATION_CODE = "conversation_code";
        public static final String CONVERSATION_TITLE = "conversation_title";
        public static final String MESSAGE = "message";
        public static final String DATETIME_SENT = "datetime_sent";
        public static final String UNREAD = "unread";
        public static final String ITS_FROM_ME = "its_from_me";
        public static final String ATTACHMENT_TYPE = "attachment_type";
        public static final String RECEIVED_SOME = "received_some";
        public static final String RECEIVED_ALL = "received_all";
        public static final String READ_SOME = "read_some";
        public static final String READ_ALL = "read_all";

    }

    /**
     * Saves items one at a time, each as its own write. The ids returned by addUpdateItem are not
     * set on the items, so new items in the list keep id 0.
     */
    public void addAll(ArrayList<ConversationItem> items) {
        for(ConversationItem item : items) {
            addUpdateItem(item);
        }
    }

    /**
     * Returns the row id: the item's own id on update, or the id from insert for a new row.
     * Android's insert returns -1 when the insert fails.
     */
    public long addUpdateItem(ConversationItem item) {
        long id = item.getId();
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(ConversationEntry.MESSAGE_ITEM_ID, item.getMessageItemId());
        values.put(ConversationEntry.USER_NAME, item.getUserName());
        values.put(ConversationEntry.CONVERSATION_CODE, item.getConversationCode());
        values.put(ConversationEntry.CONVERSATION_TITLE, item.getConversationTitle());
        values.put(ConversationEntry.MESSAGE, item.getMessage());
        // A null send date is stored as 0, which getDate turns back into null on read.
        values.put(ConversationEntry.DATETIME_SENT, getTime(item.getDatetimeSent()));
        // Stored as the raw integer count, not collapsed to 1/0.
        values.put(ConversationEntry.UNREAD, item.getUnread());
        values.put(ConversationEntry.ITS_FROM_ME, item.isItsFromMe() ? 1 : 0);
        values.put(ConversationEntry.ATTACHMENT_TYPE, item.getAttachmentType());
        values.put(ConversationEntry.RECEIVED_SOME, item.isReceivedSome() ? 1 : 0);
        values.put(ConversationEntry.RECEIVED_ALL, item.isReceivedAll() ? 1 : 0);
        values.put(ConversationEntry.READ_SOME, item.isReadSome() ? 1 : 0);
        values.put(ConversationEntry.READ_ALL, item.isReadAll() ? 1 : 0);

        // Insert the new row, returning the primary key value of the new row
        if (item.getId() != 0) {
            // update
            db.update(ConversationEntry.TABLE_NAME, values, ConversationEntry._ID + " = ?", new String[]{String.valueOf(item.getId())});
        } else {
            // insert
            id = db.insert(ConversationEntry.TABLE_NAME, null, values);
        }
        return id;
    }

    /**
     * 0 marks "no date". A real date at the epoch itself also becomes 0 and so reads back as null.
     */
    private long getTime(Date dt) {
        return dt != null ? dt.getTime() : 0;
    }

    private static final String[] fieldNames = {
            ConversationEntry._ID,
            ConversationEntry.MESSAGE_ITEM_ID,
            ConversationEntry.USER_NAME,
            ConversationEntry.CONVERSATION_CODE,
            ConversationEntry.CONVERSATION_TITLE,
            ConversationEntry.MESSAGE,
            ConversationEntry.DATETIME_SENT,
            ConversationEntry.UNREAD,
            ConversationEntry.ITS_FROM_ME,
            ConversationEntry.ATTACHMENT_TYPE,
            ConversationEntry.RECEIVED_SOME,
            ConversationEntry.RECEIVED_ALL,
            ConversationEntry.READ_SOME,
            ConversationEntry.READ_ALL };

    /**
     * Sorted by message_item_id descending, so the highest id comes first. For example, ids 5, 9
     * and 7 come back as 9, 7, 5. The list is empty when the table has no rows.
     */
    public List<ConversationItem> getAll() {
        List<ConversationItem> items = new ArrayList<ConversationItem>();

        SQLiteDatabase db = this.getReadableDatabase();

        // How you want the results sorted in the resulting Cursor
        String sortOrder = ConversationEntry.MESSAGE_ITEM_ID + " desc";
        Cursor cursor = db.query(
                ConversationEntry.TABLE_NAME,  // The table to query
                fieldNames,               // The columns to return
                null,                        // The columns for the WHERE clause
                null,                    // The values for the WHERE clause
                null,                        // don't group the rows
                null,                        // don't filter by row groups
                sortOrder         // The sort order
        );
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ConversationItem item = getFromCursor(cursor);
                items.add(item);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return items;
    }

    /**
     * Returns null unless exactly one row has this _ID. Any exception while opening or querying is
     * swallowed and also gives null. The cursor is closed after the try, so it is released on both
     * paths.
     */
    public ConversationItem get(long id) {
        ConversationItem item = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selection = ConversationEntry._ID + " = ?";
            String[] selectionArgs = {String.valueOf(id)};
            cursor = db.query(
                    ConversationEntry.TABLE_NAME,  // The table to query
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
     * Same pattern keyed on the conversation code. Two or more rows with the same code make
     * getCount differ from 1, so the result is null, just as when nothing matches.
     */
    public ConversationItem getForConversation(String conversationCode) {
        ConversationItem item = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selection = ConversationEntry.CONVERSATION_CODE + " = ?";
            String[] selectionArgs = {conversationCode};
            cursor = db.query(
                    ConversationEntry.TABLE_NAME,  // The table to query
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
     * Reads the row at the cursor's current position by column name, so the caller must already
     * have moved the cursor onto a row.
     */
    private ConversationItem getFromCursor(Cursor cursor) {
        ConversationItem item = new ConversationItem();
        item.setId(cursor.getLong(cursor.getColumnIndex(ConversationEntry._ID)));
        item.setMessageItemId(cursor.getLong(cursor.getColumnIndex(ConversationEntry.MESSAGE_ITEM_ID)));
        item.setUserName(cursor.getString(cursor.getColumnIndex(ConversationEntry.USER_NAME)));
        item.setConversationCode(cursor.getString(cursor.getColumnIndex(ConversationEntry.CONVERSATION_CODE)));
        item.setConversationTitle(cursor.getString(cursor.getColumnIndex(ConversationEntry.CONVERSATION_TITLE)));
        item.setMessage(cursor.getString(cursor.getColumnIndex(ConversationEntry.MESSAGE)));
        item.setDatetimeSent(getDate(cursor.getLong(cursor.getColumnIndex(ConversationEntry.DATETIME_SENT))));
        item.setUnread(cursor.getInt(cursor.getColumnIndex(ConversationEntry.UNREAD)));
        item.setItsFromMe(cursor.getInt(cursor.getColumnIndex(ConversationEntry.ITS_FROM_ME)) == 1);
        item.setAttachmentType(cursor.getString(cursor.getColumnIndex(ConversationEntry.ATTACHMENT_TYPE)));
        item.setReceivedSome(cursor.getInt(cursor.getColumnIndex(ConversationEntry.RECEIVED_SOME)) == 1);
        item.setReceivedAll(cursor.getInt(cursor.getColumnIndex(ConversationEntry.RECEIVED_ALL)) == 1);
        item.setReadSome(cursor.getInt(cursor.getColumnIndex(ConversationEntry.READ_SOME)) == 1);
        item.setReadAll(cursor.getInt(cursor.getColumnIndex(ConversationEntry.READ_ALL)) == 1);
        return item;
    }

    /**
     * Non-positive times, including the 0 written for a null date, map to null. For example, 0
     * gives null and 1000 gives a date one second after the epoch.
     */
    private static Date getDate(long time) {
        return time > 0 ? new Date(time) : null;
    }

    /**
     * Deletes by row id; an unknown id deletes nothing.
     */
    public void delete(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(ConversationEntry.TABLE_NAME, ConversationEntry._ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * A null where clause makes SQLiteDatabase.delete match every row, so the table is emptied but
     * still exists.
     */
    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(ConversationEntry.TABLE_NAME, null, null);
    }
}
