package com.norradex.chofer.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.norradex.chofer.db.MessageDbHelper.MessageEntry;

/**
 * Read-only view of the "Message.db" messages for the chat screen's loader. Cursors it returns
 * watch CONTENT_URI, so a notifyChange after MessageDbHelper writes makes an open chat reload.
 */
public class MessageProvider extends ContentProvider {
    private static final String TAG = "MessageProvider";

    public static final String AUTHORITY = "com.norradex.chofer.messages";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + MessageEntry.TABLE_NAME);

    private static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + MessageEntry.TABLE_NAME;

    private MessageDbHelper mMessageDbHelper;

    /**
     * The messages of one conversation, every column MessageDbHelper.getFromCursor reads, newest
     * first (highest local id), as the chat's reversed list shows position 0 at the bottom.
     */
    public static Loader<Cursor> getCursorLoader(Context context, String conversationCode) {
        return new CursorLoader(context, CONTENT_URI, MessageDbHelper.fieldNames,
                MessageEntry.CONVERSATION_CODE + " = ?", new String[]{ conversationCode },
                MessageEntry._ID + " DESC");
    }

    /**
     * Tells the loaders watching the messages that rows were added or changed.
     */
    public static void notifyChange(Context context) {
        context.getContentResolver().notifyChange(CONTENT_URI, null);
    }

    @Override
    public boolean onCreate() {
        mMessageDbHelper = new MessageDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        SQLiteDatabase db = mMessageDbHelper.getReadableDatabase();
        Cursor cursor = db.query(MessageEntry.TABLE_NAME, projection, selection, selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        checkUri(uri);
        return CONTENT_TYPE;
    }

    /**
     * Messages are written through MessageDbHelper only.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException(TAG + " is read-only: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(TAG + " is read-only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(TAG + " is read-only: " + uri);
    }

    private static void checkUri(Uri uri) {
        if (!CONTENT_URI.equals(uri)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
