/*
 * Stores the GPS points of a single trip in a local SQLite table, one row per point with trip id,
 * latitude, longitude and time. SQLiteOpenHelper creates the table on first open and, on a version
 * change, drops and recreates it, so stored points are lost. addItem keeps the table limited to
 * one trip by clearing it whenever a point from a different trip arrives. getAll reads the rows
 * back in insertion order, and deleteAll or delete remove them.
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

public class LocationDbHelper extends SQLiteOpenHelper {

    /**
     * Column names for the location table; _ID comes from BaseColumns and is the primary key.
     */
    public abstract static class LocationEntry implements BaseColumns {
        public static final String TABLE_NAME = "location";
        public static final String TRIP_ID = "trip_id";
        public static final String LAT = "lat";
        public static final String LNG = "lng";
        public static final String TIME = "time";
    }

    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String REAL_TYPE = " REAL";
    private static final String COMMA_SEP = ",";
    public static final String DATABASE_NAME = "Location.db";
    public static final int DATABASE_VERSION = 2;
    /**
     * Because _ID is declared INTEGER PRIMARY KEY, SQLite uses it as the rowid and assigns it on
     * insert, which is why addItem never sets it.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + LocationEntry.TABLE_NAME + " (" +
                    LocationEntry._ID + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                    LocationEntry.TRIP_ID + INTEGER_TYPE + COMMA_SEP + " " +
                    LocationEntry.LAT + REAL_TYPE + COMMA_SEP + " " +
                    LocationEntry.LNG + REAL_TYPE + COMMA_SEP + " " +
                    LocationEntry.TIME + INTEGER_TYPE +
            " )";
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + LocationEntry.TABLE_NAME;

    /**
     * Projection shared by both queries; its order does not matter because every read looks
     * columns up by name with getColumnIndex.
     */
    private static final String fieldNames[] = { LocationEntry._ID, LocationEntry.TRIP_ID, LocationEntry.LAT, LocationEntry.LNG, LocationEntry.TIME };

    public LocationDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }
    /**
     * Any version change discards all stored points instead of migrating them.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_ENTRIES);
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    public void addItem(LocationItem locationItem) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Stored locations belong to a single trip; clear them when a new trip starts
        Cursor c = db.query(LocationDbHelper.LocationEntry.TABLE_NAME, fieldNames,null, null, null,null, LocationDbHelper.LocationEntry._ID);
        // Only the first row, the lowest _ID, is compared, which suffices because clearing on
        // every trip change leaves all rows with one trip id. For example, with rows of trip 7
        // stored and a point of trip 8 arriving, every row is deleted and then the trip 8 point is
        // inserted; an empty table skips the check.
        if (c != null && c.moveToFirst()) {
            long storedTripId = c.getLong(c.getColumnIndex(LocationEntry.TRIP_ID));
            if (storedTripId != locationItem.getTripId()) {
                db.delete(LocationEntry.TABLE_NAME, null, null);
            }
        }
        // The cursor is closed before the insert whether or not a row was found.
        if (c != null) {
            c.close();
        }

        ContentValues values = new ContentValues();
        values.put(LocationDbHelper.LocationEntry.TRIP_ID, locationItem.getTripId());
        values.put(LocationDbHelper.LocationEntry.LAT, locationItem.getLat());
        values.put(LocationDbHelper.LocationEntry.LNG, locationItem.getLng());
        values.put(LocationDbHelper.LocationEntry.TIME, locationItem.getTime());
        // The new row id returned by insert is not passed back to the caller.
        db.insert(LocationDbHelper.LocationEntry.TABLE_NAME, null, values);
    }


    /**
     * Returns every stored point ordered by _ID ascending, which is insertion order; an empty
     * table yields an empty list, never null.
     */
    public List<LocationItem> getAll() {
        List<LocationItem> locationItemList = new ArrayList();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(LocationDbHelper.LocationEntry.TABLE_NAME, fieldNames,null, null, null,null, LocationDbHelper.LocationEntry._ID);

        if (c != null && c.moveToFirst()) {
            do {
                LocationItem locationItem= new LocationItem();

                locationItem.setId(c.getLong(c.getColumnIndex(LocationEntry._ID)));
                locationItem.setTripId(c.getLong(c.getColumnIndex(LocationEntry.TRIP_ID)));
                locationItem.setLat(c.getDouble(c.getColumnIndex(LocationEntry.LAT)));
                locationItem.setLng(c.getDouble(c.getColumnIndex(LocationEntry.LNG)));
                locationItem.setTime(c.getLong(c.getColumnIndex(LocationEntry.TIME)));

                locationItemList.add(locationItem);
            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }

        return locationItemList;
    }

    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(LocationEntry.TABLE_NAME, null, null);
    }

    /**
     * Removes the row with this local _ID; an id with no row deletes nothing.
     */
    public void delete(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(LocationEntry.TABLE_NAME, LocationEntry._ID + " = ?",
                new String[]{ String.valueOf(id) });
    }
}
