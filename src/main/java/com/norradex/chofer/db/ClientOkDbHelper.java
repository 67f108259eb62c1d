/*
 * Stores one client acceptance and signature record per trip in a local SQLite table and offers
 * read-modify-write helpers around it. The trip-level setters each load the row with getForTrip.
 * When no row exists they build a fresh item that carries only the trip id. They then change a few
 * fields and hand the item to addUpdateItem, which updates by row id or inserts when the id is 0.
 * Booleans are kept as 1/0 integers and the timestamp as epoch milliseconds, and reads convert
 * both back.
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

public class ClientOkDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database file,
     * which drops the table. Moving from 3 to 4, for example, empties every stored trip record.
     */
    public static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = "ClientOk.db";

    private static final String COMMA_SEP = ",";
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";

    /**
     * The _ID column is an INTEGER PRIMARY KEY, so SQLite assigns it on insert. That is why
     * addUpdateItem treats an item id of 0 as a new row.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + ClientOkEntry.TABLE_NAME + " (" +
                    ClientOkEntry._ID + " INTEGER PRIMARY KEY," +
                    ClientOkEntry.TRIP_ID + INTEGER_TYPE + COMMA_SEP +
                    ClientOkEntry.DATETIME + INTEGER_TYPE + COMMA_SEP +
                    ClientOkEntry.ACCEPTED + INTEGER_TYPE + COMMA_SEP +
                    ClientOkEntry.SIGNED + INTEGER_TYPE + COMMA_SEP +
                    ClientOkEntry.SIGN_NAME + TEXT_TYPE + COMMA_SEP +
                    ClientOkEntry.COMMENTS + TEXT_TYPE + COMMA_SEP +
                    ClientOkEntry.ACCEPTED_DATA + TEXT_TYPE +
                    " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + ClientOkEntry.TABLE_NAME;

    public ClientOkDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs when the database file has no schema yet, and again from onUpgrade right after the
     * table is dropped.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade policy: discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    /* Inner class that defines the table contents */
    public static abstract class ClientOkEntry implements BaseColumns {

        public static final String TABLE_NAME = "location";

        public static final String TRIP_ID = "trip_id";
        public static final String DATETIME = "datetime";
        public static final String ACCEPTED = "accepted";
        public static final String SIGNED = "signed";
        public static final String SIGN_NAME = "sign_name";
        public static final String COMMENTS = "comments";
        public static final String ACCEPTED_DATA = "accepted_data";
    }

    /**
     * Writes every column from the item. A nonzero id updates the row with that _ID, and nothing
     * changes if no such row exists. An id of 0 inserts, and the new row id is not set back on the
     * item, so saving the same new item twice gives two rows for the trip.
     */
    public void addUpdateItem(ClientOkItem item) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(ClientOkEntry.TRIP_ID, item.getTripId());
        // The date is stored as epoch milliseconds and is dereferenced directly, so the item must
        // carry a non-null date.
        values.put(ClientOkEntry.DATETIME, item.getDatetime().getTime());
        // Booleans are written as 1 or 0 because SQLite has no boolean type; the readers treat
        // only 1 as true.
        values.put(ClientOkEntry.ACCEPTED, item.isAccepted() ? 1 : 0);
        values.put(ClientOkEntry.SIGNED, item.isSigned() ? 1 : 0);
        values.put(ClientOkEntry.SIGN_NAME, item.getSignName());
        values.put(ClientOkEntry.COMMENTS, item.getComments());
        values.put(ClientOkEntry.ACCEPTED_DATA, item.getAcceptedData());

        if (item.getId() != 0) {
            // update
            db.update(ClientOkEntry.TABLE_NAME, values, ClientOkEntry._ID + " = ?", new String[]{String.valueOf(item.getId())});
        } else {
            // insert
            db.insert(ClientOkEntry.TABLE_NAME, null, values);
        }
    }

    /**
     * Projection shared by both queries. Columns are then read by name, so the order here does not
     * affect parsing.
     */
    private static final String[] fieldNames = {
            ClientOkEntry._ID,
            ClientOkEntry.TRIP_ID,
            ClientOkEntry.DATETIME,
            ClientOkEntry.ACCEPTED,
            ClientOkEntry.SIGNED,
            ClientOkEntry.SIGN_NAME,
            ClientOkEntry.COMMENTS,
            ClientOkEntry.ACCEPTED_DATA
    };

    /**
     * Returns every row in whatever order SQLite yields, since no sort is given, or an empty list
     * when the table is empty.
     */
    public List<ClientOkItem> getAll() {
        List<ClientOkItem> items = new ArrayList<ClientOkItem>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(
                ClientOkEntry.TABLE_NAME,  // The table to query
                fieldNames,               // The columns to return
                null,                        // The columns for the WHERE clause
                null,                    // The values for the WHERE clause
                null,                        // don't group the rows
                null,                        // don't filter by row groups
                null                         // The sort order
        );
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ClientOkItem item = new ClientOkItem();
                item.setId(cursor.getLong(cursor.getColumnIndex(ClientOkEntry._ID)));
                item.setTripId(cursor.getLong(cursor.getColumnIndex(ClientOkEntry.TRIP_ID)));
                item.setDatetime(new Date(cursor.getLong(cursor.getColumnIndex(ClientOkEntry.DATETIME))));
                // Only a stored 1 reads as true, which matches the 1/0 written by addUpdateItem.
                item.setAccepted(cursor.getInt(cursor.getColumnIndex(ClientOkEntry.ACCEPTED)) == 1);
                item.setSigned(cursor.getInt(cursor.getColumnIndex(ClientOkEntry.SIGNED)) == 1);
                item.setSignName(cursor.getString(cursor.getColumnIndex(ClientOkEntry.SIGN_NAME)));
                item.setComments(cursor.getString(cursor.getColumnIndex(ClientOkEntry.COMMENTS)));
                item.setAcceptedData(cursor.getString(cursor.getColumnIndex(ClientOkEntry.ACCEPTED_DATA)));
                items.add(item);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return items;
    }

    /**
     * Looks up by trip id, not row id, and returns null when nothing matches. If several rows
     * share the trip id, only the first one the cursor yields is used.
     */
    public ClientOkItem getForTrip(long tripId) {
        ClientOkItem item = null;

        SQLiteDatabase db = this.getReadableDatabase();

        String selection = ClientOkEntry.TRIP_ID + " = ?";
        String[] selectionArgs = {String.valueOf(tripId)};

        Cursor cursor = db.query(
                ClientOkEntry.TABLE_NAME,  // The table to query
                fieldNames,               // The columns to return
                selection,                        // The columns for the WHERE clause
                selectionArgs,                    // The values for the WHERE clause
                null,                        // don't group the rows
                null,                        // don't filter by row groups
                null                         // The sort order
        );
        if (cursor != null && cursor.moveToFirst()) {
            item = new ClientOkItem();
            item.setId(cursor.getLong(cursor.getColumnIndex(ClientOkEntry._ID)));
            item.setTripId(cursor.getLong(cursor.getColumnIndex(ClientOkEntry.TRIP_ID)));
            item.setDatetime(new Date(cursor.getLong(cursor.getColumnIndex(ClientOkEntry.DATETIME))));
            item.setAccepted(cursor.getInt(cursor.getColumnIndex(ClientOkEntry.ACCEPTED)) == 1);
            item.setSigned(cursor.getInt(cursor.getColumnIndex(ClientOkEntry.SIGNED)) == 1);
            item.setSignName(cursor.getString(cursor.getColumnIndex(ClientOkEntry.SIGN_NAME)));
            item.setComments(cursor.getString(cursor.getColumnIndex(ClientOkEntry.COMMENTS)));
            item.setAcceptedData(cursor.getString(cursor.getColumnIndex(ClientOkEntry.ACCEPTED_DATA)));
        }
        if (cursor != null) {
            cursor.close();
        }

        return item;
    }

    /**
     * Clears acceptance, the signed flag, the signer name and the comments, but keeps the stored
     * timestamp and accepted data. A trip with no row gets a new one with these cleared values.
     */
    public void resetForTrip(long tripId) {
        ClientOkItem item = getForTrip(tripId);
        if (item == null) {
            item = new ClientOkItem();
            item.setTripId(tripId);
        }
        item.setAccepted(false);
        item.setSigned(false);
        item.setSignName("");
        item.setComments("");

        addUpdateItem(item);
    }

    // devuelve item actualizado
    public ClientOkItem setForTrip(long tripId, boolean accepted, String name, String comment) {
        // The item is read again after saving so that the returned copy carries the row id
        // assigned by an insert. The signed flag, timestamp and accepted data are left as they
        // were.
        ClientOkItem item = getForTrip(tripId);
        if (item == null) {
            item = new ClientOkItem();
            item.setTripId(tripId);
        }
        item.setAccepted(accepted);
        item.setSignName(name);
        item.setComments(comment);

        addUpdateItem(item);

        return getForTrip(tripId);
    }

    /**
     * Clears acceptance and the signer name and replaces comments and accepted data. The signed
     * flag and timestamp are left untouched.
     */
    public void unsignTrip(long tripId, String comment, String acceptedData) {
        ClientOkItem item = getForTrip(tripId);
        if (item == null) {
            item = new ClientOkItem();
            item.setTripId(tripId);
        }
        item.setAccepted(false);
        item.setSignName("");
        item.setComments(comment);
        item.setAcceptedData(acceptedData);
        addUpdateItem(item);
    }

    /**
     * Stamps the current time as the signing time.
     */
    public void signTrip(long tripId, boolean isOk) {
        // Only the timestamp and the signed flag change here; acceptance, name, comments and
        // accepted data keep their stored values.
        ClientOkItem item = getForTrip(tripId);
        if (item == null) {
            item = new ClientOkItem();
            item.setTripId(tripId);
        }
        item.setDatetime(new Date());
        item.setSigned(isOk);
        addUpdateItem(item);
    }

    /**
     * A trip counts as signed when the flag is set or its comments are non-empty, and a missing
     * row gives false. For example, unsignTrip with comment "late" leaves this true even when the
     * flag is false, while resetForTrip makes it false.
     */
    public boolean isSigned(long tripId) {
        ClientOkItem item = getForTrip(tripId);
        return item != null && (item.isSigned() || !item.getComments().equals(""));
    }

    /**
     * Only the accepted data changes; a trip with no row gets one created.
     */
    public void setAcceptedData(long tripId, String text) {
        ClientOkItem item = getForTrip(tripId);
        if (item == null) {
            item = new ClientOkItem();
            item.setTripId(tripId);
        }
        item.setAcceptedData(text);
        addUpdateItem(item);
    }

    /**
     * Deletes by row id, not trip id; an unknown id deletes nothing.
     */
    public void delete(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(ClientOkEntry.TABLE_NAME, ClientOkEntry._ID + " = ?", new String[]{String.valueOf(id)});
    }
}
