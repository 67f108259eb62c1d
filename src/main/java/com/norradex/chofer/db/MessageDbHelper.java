/*
 * Keeps chat messages in a local SQLite table and derives conversation summaries from them. Each
 * MessageItem maps to one row, with dates stored as epoch milliseconds and 0 for a missing date,
 * and booleans stored as 1 or 0; getFromCursor performs the reverse mapping for every reading
 * method. addUpdateItem inserts or updates depending on whether the item already carries a local
 * id. getAllConversations groups rows by conversation code to find each conversation's latest
 * message and its unread count, while the updateConversationItem variants refresh one
 * ConversationItem from a single message and adjust its unread count step by step. A version
 * change drops and recreates the table, discarding stored messages.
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
import java.util.Date;
import java.util.List;

public class MessageDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "Message.db";
    /**
     * Raising this number makes onUpgrade drop every stored message, since there is no migration
     * step.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Column names for the message table. _ID is the local row key assigned by SQLite, separate
     * from ID_MESSAGE, which getForIdMessage looks up.
     */
    public abstract static class MessageEntry implements BaseColumns {
        public static final String TABLE_NAME = "message";
        public static final String ID_MESSAGE = "id_message";
        public static final String ID_MESSAGE_USER = "id_message_user";
        public static final String ID_USER = "id_user";
        public static final String USER_NAME = "user_name";
        public static final String DATETIME = "datetime";

        public static final String CONVERSATION_CODE = "conversation_code";
        public static final String CONVERSATION_TITLE = "conversation_title";
        public static final String MESSAGE = "message";

        public static final String DATETIME_SENT = "datetime_sent";
        public static final String DATETIME_RECEIVED = "datetime_received";
        public static final String DATETIME_READ = "datetime_read";
        public static final String READ = "read";

        public static final String ITS_FROM_MY_TEAM = "its_from_my_team";

        public static final String ATTACHMENT_TYPE = "attachment_type";
        public static final String ATTACHMENT_NAME = "attachment_name";
        public static final String ATTACHMENT_DOWNLOADED = "attachment_downloaded";

        public static final String RECEIVED_SOME = "received_some";
        public static final String RECEIVED_ALL = "received_all";
        public static final String READ_SOME = "read_some";
        public static final String READ_ALL = "read_all";

        public static final String SENT_FROM = "sent_from";

        public static final String ONGOING_ID_VIAJE = "ongoing_id_viaje";
    }

    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";
    /**
     * Date columns are INTEGER milliseconds and flag columns are INTEGER 1 or 0, matching the
     * conversions in addUpdateItem and getFromCursor.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + MessageEntry.TABLE_NAME + " (" +
                    MessageEntry._ID + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                    MessageEntry.ID_MESSAGE + INTEGER_TYPE + COMMA_SEP + " " +
                    MessageEntry.ID_MESSAGE_USER + INTEGER_TYPE + COMMA_SEP + " " +
                    MessageEntry.ID_USER + INTEGER_TYPE + COMMA_SEP + " " +
                    MessageEntry.USER_NAME + TEXT_TYPE + COMMA_SEP + " " +
                    MessageEntry.DATETIME + INTEGER_TYPE + COMMA_SEP + " " +
                    MessageEntry.CONVERSATION_CODE + TEXT_TYPE + COMMA_SEP + " " +
                    MessageEntry.CONVERSATION_TITLE + TEXT_TYPE + COMMA_SEP + " " +
                    MessageEntry.MESSAGE + TEXT_TYPE + COMMA_SEP + " " +
                    MessageEntry.DATETIME_SENT + INTEGER_TYPE + COMMA_SEP + " " +
                    MessageEntry.DATETIME_RECEIVED + INTEGER_TYPE + COMMA_SEP + " " +
                    MessageEntry.DATETIME_READ + INTEGER_TYPE + COMMA_SEP + " " +
                    MessageEntry.READ + INTEGER_TYPE + COMMA_SEP + " " +
                    MessageEntry.ITS_FROM_MY_TEAM + INTEGER_TYPE + COMMA_SEP + " " +
                    MessageEntry.ATTACHMENT_TYPE + TEXT_TYPE + COMMA_SEP + " " +
                    MessageEntry.ATTACHMENT_NAME + TEXT_TYPE + COMMA_SEP + " " +
                    MessageEntry.ATTACHMENT_DOWNLOADED + INTEGER_TYPE + COMMA_SEP + " " +
                    MessageEntry.RECEIVED_SOME + INTEGER_TYPE + COMMA_SEP + " " +
                    MessageEntry.RECEIVED_ALL + INTEGER_TYPE + COMMA_SEP + " " +
                    MessageEntry.READ_SOME + INTEGER_TYPE + COMMA_SEP + " " +
                    MessageEntry.READ_ALL + INTEGER_TYPE + COMMA_SEP + " " +
                    MessageEntry.SENT_FROM + TEXT_TYPE + COMMA_SEP + " " +
                    MessageEntry.ONGOING_ID_VIAJE + TEXT_TYPE +
                    " )";
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + MessageEntry.TABLE_NAME;

    /**
     * Projection for every full-row query; getFromCursor reads each of these columns by name, so
     * any cursor passed to it must include all of them.
     */
    static final String fieldNames[] = {
            MessageEntry._ID, MessageEntry.ID_MESSAGE, MessageEntry.ID_MESSAGE_USER,
            MessageEntry.ID_USER, MessageEntry.USER_NAME, MessageEntry.DATETIME,
            MessageEntry.CONVERSATION_CODE, MessageEntry.CONVERSATION_TITLE,  MessageEntry.MESSAGE,
            MessageEntry.DATETIME_SENT, MessageEntry.DATETIME_RECEIVED, MessageEntry.DATETIME_READ,
            MessageEntry.READ, MessageEntry.ITS_FROM_MY_TEAM,
            MessageEntry.ATTACHMENT_TYPE, MessageEntry.ATTACHMENT_NAME, MessageEntry.ATTACHMENT_DOWNLOADED,
            MessageEntry.RECEIVED_SOME, MessageEntry.RECEIVED_ALL, MessageEntry.READ_SOME,
            MessageEntry.READ_ALL, MessageEntry.SENT_FROM, MessageEntry.ONGOING_ID_VIAJE };

    public MessageDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_ENTRIES);
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * When the item's id is 0 it is treated as new: the row is inserted and the id assigned by
     * SQLite is returned, or -1 if SQLite's insert fails. Any other id updates the row with that
     * _ID and returns the same id, even when no row matched. The item itself is not changed, so
     * saving a new item again without storing the returned id inserts a second row.
     */
    public long addUpdateItem(MessageItem messageItem) {
        long messageItemId = messageItem.getId();
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(MessageEntry.ID_MESSAGE, messageItem.getIdMessage());
        values.put(MessageEntry.ID_MESSAGE_USER, messageItem.getIdMessageUser());
        values.put(MessageEntry.ID_USER, messageItem.getIdUser());
        values.put(MessageEntry.USER_NAME, messageItem.getUserName());
        // getTime stores a null date as 0, which getDate later turns back into null.
        values.put(MessageEntry.DATETIME, getTime(messageItem.getDatetime()));

        values.put(MessageEntry.CONVERSATION_CODE, messageItem.getConversationCode());
        values.put(MessageEntry.CONVERSATION_TITLE, messageItem.getConversationTitle());
        values.put(MessageEntry.MESSAGE, messageItem.getMessage());

        values.put(MessageEntry.DATETIME_SENT, getTime(messageItem.getDatetimeSent()));
        values.put(MessageEntry.DATETIME_RECEIVED, getTime(messageItem.getDatetimeReceived()));
        values.put(MessageEntry.DATETIME_READ, getTime(messageItem.getDatetimeRead()));
        // Booleans become 1 or 0; getFromCursor treats only 1 as true.
        values.put(MessageEntry.READ, messageItem.isRead() ? 1 : 0);

        values.put(MessageEntry.ITS_FROM_MY_TEAM, messageItem.isItsFromMyTeam() ? 1 : 0);

        values.put(MessageEntry.ATTACHMENT_TYPE, messageItem.getAttachmentType());
        values.put(MessageEntry.ATTACHMENT_NAME, messageItem.getAttachmentName());
        values.put(MessageEntry.ATTACHMENT_DOWNLOADED, messageItem.isAttachmentDownloaded() ? 1 : 0);

        values.put(MessageEntry.RECEIVED_SOME, messageItem.isReceivedSome() ? 1 : 0);
        values.put(MessageEntry.RECEIVED_ALL, messageItem.isReceivedAll() ? 1 : 0);
        values.put(MessageEntry.READ_SOME, messageItem.isReadSome() ? 1 : 0);
        values.put(MessageEntry.READ_ALL, messageItem.isReadAll() ? 1 : 0);

        values.put(MessageEntry.SENT_FROM, messageItem.getSentFrom());
        values.put(MessageEntry.ONGOING_ID_VIAJE, messageItem.getOngoingIdViaje());

        // The id is read from the item again here; it equals messageItemId, which the update
        // branch returns unchanged.
        if (messageItem.getId() != 0) {
            db.update(MessageEntry.TABLE_NAME, values, MessageEntry._ID + " = ?",
                    new String[]{ String.valueOf(messageItem.getId()) });
        } else {
            messageItemId = db.insert(MessageEntry.TABLE_NAME, null, values);
        }

        return messageItemId;
    }

    /**
     * Maps null to 0 so a missing date still fits the INTEGER column; a date before the epoch is
     * stored as a negative number, which getDate then reads back as null.
     */
    private long getTime(Date date) {
        return date != null ? date.getTime() : 0;
    }

    /**
     * Number of stored messages across all conversations, counted with
     * DatabaseUtils.queryNumEntries.
     */
    public long count() {
        SQLiteDatabase db = this.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, MessageEntry.TABLE_NAME);
    }

    /**
     * Every stored message with no ORDER BY, so the order is whatever SQLite returns; an empty
     * table gives an empty list.
     */
    public List<MessageItem> getAll() {
        List<MessageItem> messageItemList = new ArrayList();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(MessageEntry.TABLE_NAME, fieldNames,null, null, null,null, null);

        if (c != null && c.moveToFirst()) {
            do {
                messageItemList.add(getFromCursor(c));
            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }

        return messageItemList;
    }

    /**
     * Messages whose conversation code equals the argument exactly, in unspecified order; a code
     * with no rows gives an empty list.
     */
    public List<MessageItem> getAllForConversation(String conversationCode) {
        List<MessageItem> messageItemList = new ArrayList();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(MessageEntry.TABLE_NAME, fieldNames,MessageEntry.CONVERSATION_CODE + " = ?",
                new String[]{ conversationCode },null, null, null);

        if (c != null && c.moveToFirst()) {
            do {
                messageItemList.add(getFromCursor(c));
            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }

        return messageItemList;
    }

    /**
     * Builds one summary per conversation, newest first, for the user with the given id. Each
     * grouped row gives the highest _ID in the conversation, taken as its latest message, plus how
     * many messages it has and how many are read; the full latest message is then fetched with
     * get, one extra query per conversation.
     */
    public ArrayList<ConversationItem> getAllConversations(long userId) {
        ArrayList<ConversationItem> conversationItemList = new ArrayList();

        SQLiteDatabase db = this.getReadableDatabase();
        // One row per conversation: latest message id, message count and read count
        Cursor c = db.query(MessageEntry.TABLE_NAME,
                new String[] {MessageEntry.CONVERSATION_CODE, "MAX(" + MessageEntry._ID + ") AS show_id", "COUNT(" + MessageEntry._ID + ") AS count_id", "SUM(" + MessageEntry.READ + ") AS sum_read"}
                ,null, null, MessageEntry.CONVERSATION_CODE,null, "show_id desc");

        if (c != null && c.moveToFirst()) {
            do {
                // Ordering by show_id descending puts the conversation holding the most recently
                // inserted row first.
                long showId = c.getLong(c.getColumnIndex("show_id"));
                int countId = c.getInt(c.getColumnIndex("count_id"));
                // Because READ holds 1 or 0, its sum is the number of read messages, so unread is
                // count minus sum: 5 messages with 3 read gives 2 unread.
                int sumRead = c.getInt(c.getColumnIndex("sum_read"));
                ConversationItem conversationItem = newConversationItem(userId, get(showId), countId - sumRead);

                conversationItemList.add(conversationItem);
            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }

        return conversationItemList;
    }

    /**
     * Fills a fresh ConversationItem from the given message with an unread count already known, as
     * computed by getAllConversations.
     */
    public ConversationItem newConversationItem(long userId, MessageItem messageItem, int unread) {
        return updateConversationItem(new ConversationItem(), userId, messageItem, unread);
    }

    /**
     * Used when a message joins an existing conversation: the unread count rises by one only if
     * the message is unread, so 2 becomes 3 for an unread message and stays 2 for a read one.
     */
    public ConversationItem updateConversationItem(ConversationItem conversationItem, long userId, MessageItem messageItem) {
        int unread = conversationItem.getUnread() + (! messageItem.isRead() ? 1 : 0);
        return updateConversationItem(conversationItem, userId, messageItem, unread);
    }

    /**
     * Lowers the unread count by one, floored at zero, so 3 becomes 2 and 0 stays 0; the message's
     * own read flag is not checked.
     */
    public ConversationItem updateConversationItemRead(ConversationItem conversationItem, long userId, MessageItem messageItem) {
        int unread = conversationItem.getUnread() > 0 ? conversationItem.getUnread() - 1 : 0;
        return updateConversationItem(conversationItem, userId, messageItem, unread);
    }

    /**
     * Overwrites the summary fields with those of the given message and returns the same object.
     * itsFromMe is true when the message's sender id equals userId, and the four delivery and read
     * flags are copied as they are.
     */
    public ConversationItem updateConversationItem(ConversationItem conversationItem, long userId, MessageItem messageItem, int unread) {
        conversationItem.setMessageItemId(messageItem.getId());
        conversationItem.setUserName(messageItem.getUserName());
        conversationItem.setConversationCode(messageItem.getConversationCode());
        conversationItem.setConversationTitle(messageItem.getConversationTitle());
        conversationItem.setMessage(messageItem.getMessage());
        conversationItem.setDatetimeSent(messageItem.getDatetimeSent());
        conversationItem.setUnread(unread);
        conversationItem.setItsFromMe(messageItem.getIdUser() == userId);
        conversationItem.setAttachmentType(messageItem.getAttachmentType());

        conversationItem.setReceivedSome(messageItem.isReceivedSome());
        conversationItem.setReceivedAll(messageItem.isReceivedAll());
        conversationItem.setReadSome(messageItem.isReadSome());
        conversationItem.setReadAll(messageItem.isReadAll());

        return conversationItem;
    }

    /**
     * Looks up one message by local _ID and returns null unless exactly one row matches. Any
     * exception raised while opening or querying is caught and also gives null, and the cursor is
     * closed afterwards in both cases because the close sits outside the try.
     */
    public MessageItem get(long id) {
        MessageItem messageItem = null;
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            c = db.query(MessageEntry.TABLE_NAME, fieldNames
                    , MessageEntry._ID + " = ?",
                    new String[]{ String.valueOf(id) },null, null, null);

            // getCount must be exactly 1, so zero rows or several rows both leave the result null.
            if (c != null && c.getCount() == 1 && c.moveToFirst()) {
                messageItem = getFromCursor(c);
            }
        } catch (Exception exception) {
            messageItem = null;
        }

        if (c != null) {
            c.close();
        }

        return messageItem;
    }

    /**
     * Same lookup as get, but keyed on the ID_MESSAGE column instead of the local _ID; if two rows
     * share that value, getCount is 2 and null is returned.
     */
    public MessageItem getForIdMessage(long idMessage) {
        MessageItem messageItem = null;
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            c = db.query(MessageEntry.TABLE_NAME, fieldNames
                    , MessageEntry.ID_MESSAGE + " = ?",
                    new String[]{ String.valueOf(idMessage) },null, null, null);

            if (c != null && c.getCount() == 1 && c.moveToFirst()) {
                messageItem = getFromCursor(c);
            }
        } catch (Exception exception) {
            messageItem = null;
        }

        if (c != null) {
            c.close();
        }

        return messageItem;
    }

    /**
     * Builds a MessageItem from the cursor's current row without moving the cursor, so the caller
     * must position it first. Dates of 0 come back as null and flags are true only when stored as
     * 1.
     */
    public static MessageItem getFromCursor(Cursor c) {
        MessageItem messageItem = new MessageItem();

        messageItem.setId(c.getLong(c.getColumnIndex(MessageEntry._ID)));
        messageItem.setIdMessage(c.getLong(c.getColumnIndex(MessageEntry.ID_MESSAGE)));
        messageItem.setIdMessageUser(c.getLong(c.getColumnIndex(MessageEntry.ID_MESSAGE_USER)));
        messageItem.setIdUser(c.getLong(c.getColumnIndex(MessageEntry.ID_USER)));
        messageItem.setUserName(c.getString(c.getColumnIndex(MessageEntry.USER_NAME)));
        // A stored 0 from a missing date becomes null through getDate.
        messageItem.setDatetime(getDate(c.getLong(c.getColumnIndex(MessageEntry.DATETIME))));

        messageItem.setConversationCode(c.getString(c.getColumnIndex(MessageEntry.CONVERSATION_CODE)));
        messageItem.setConversationTitle(c.getString(c.getColumnIndex(MessageEntry.CONVERSATION_TITLE)));
        messageItem.setMessage(c.getString(c.getColumnIndex(MessageEntry.MESSAGE)));

        messageItem.setDatetimeSent(getDate(c.getLong(c.getColumnIndex(MessageEntry.DATETIME_SENT))));
        messageItem.setDatetimeReceived(getDate(c.getLong(c.getColumnIndex(MessageEntry.DATETIME_RECEIVED))));
        messageItem.setDatetimeRead(getDate(c.getLong(c.getColumnIndex(MessageEntry.DATETIME_READ))));
        // Only a stored 1 counts as read; 0 or any other value reads as false.
        messageItem.setRead(c.getInt(c.getColumnIndex(MessageEntry.READ)) == 1);

        messageItem.setItsFromMyTeam(c.getInt(c.getColumnIndex(MessageEntry.ITS_FROM_MY_TEAM)) == 1);

        messageItem.setAttachmentType(c.getString(c.getColumnIndex(MessageEntry.ATTACHMENT_TYPE)));
        messageItem.setAttachmentName(c.getString(c.getColumnIndex(MessageEntry.ATTACHMENT_NAME)));
        messageItem.setAttachmentDownloaded(c.getInt(c.getColumnIndex(MessageEntry.ATTACHMENT_DOWNLOADED)) == 1);

        messageItem.setReceivedSome(c.getInt(c.getColumnIndex(MessageEntry.RECEIVED_SOME)) == 1);
        messageItem.setReceivedAll(c.getInt(c.getColumnIndex(MessageEntry.RECEIVED_ALL)) == 1);
        messageItem.setReadSome(c.getInt(c.getColumnIndex(MessageEntry.READ_SOME)) == 1);
        messageItem.setReadAll(c.getInt(c.getColumnIndex(MessageEntry.READ_ALL)) == 1);

        messageItem.setSentFrom(c.getString(c.getColumnIndex(MessageEntry.SENT_FROM)));

        messageItem.setOngoingIdViaje(c.getString(c.getColumnIndex(MessageEntry.ONGOING_ID_VIAJE)));

        return messageItem;
    }

    /**
     * Reverses getTime: any value of 0 or below becomes null, so a null date survives a save and
     * load.
     */
    private static Date getDate(long time) {
        return time > 0 ? new Date(time) : null;
    }

    /**
     * Removes the message with this local _ID; conversation summaries built earlier are not
     * adjusted.
     */
    public void delete(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(MessageEntry.TABLE_NAME, MessageEntry._ID + " = ?",
                new String[]{ String.valueOf(id) });
    }

    /**
     * Removes every message, after which getAllConversations returns an empty list.
     */
    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(MessageEntry.TABLE_NAME, null, null);
    }
}
