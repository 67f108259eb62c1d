/*
 * Stores trip records in a single SQLite table named "trips". Each row holds an open flag, a
 * bit-packed type value and several text values copied from a TripItem. Callers write rows with
 * addItem, then read back the one open trip with getOpen or the one trip awaiting signature with
 * getToSign; both return null unless exactly one row matches. updatePriceLists rewrites the price
 * list columns of every row, deleteToSign removes the to-sign rows, and closeAll empties the
 * table.
 */
package com.norradex.chofer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class TripsDbHelper extends SQLiteOpenHelper {

    // Database Version
    public static final int DATABASE_VERSION = 9;
    // Database Name
    public static final String DATABASE_NAME = "Trips.db";

    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";
    /**
     * The column for COLUMN_TYPE is named "test" in SQL, and the raw where clauses in getToSign
     * and deleteToSign use that literal name, so renaming the constant alone would break those
     * queries.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TripsEntry.TABLE_NAME + " (" +
                    TripsEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    TripsEntry.COLUMN_OPEN + INTEGER_TYPE + COMMA_SEP +
                    TripsEntry.COLUMN_TYPE + INTEGER_TYPE + COMMA_SEP +
                    TripsEntry.COLUMN_TRIP_OBJ + TEXT_TYPE + COMMA_SEP +
                    TripsEntry.COLUMN_ROUTE_OBJ + TEXT_TYPE + COMMA_SEP +
                    TripsEntry.COLUMN_PARAMS_OBJ + TEXT_TYPE + COMMA_SEP +
                    TripsEntry.COLUMN_PRICELIST_STR + TEXT_TYPE + COMMA_SEP +
                    TripsEntry.COLUMN_PRICELIST2_STR + TEXT_TYPE + " " +
            ")";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + TripsEntry.TABLE_NAME;

    public TripsDbHelper(Context context) {
        // The database file is opened lazily by the first getWritableDatabase or
        // getReadableDatabase call, and that call is what triggers onCreate or onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase sqlite) {
        sqlite.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * Every upgrade discards all existing rows instead of migrating them, whatever oldVersion is.
     */
    public void onUpgrade(SQLiteDatabase sqlite, int oldVersion, int newVersion) {
        sqlite.execSQL(SQL_DELETE_ENTRIES);
        onCreate(sqlite);
    }

    public long addItem (TripItem item) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Packs the flags into one integer, so a test trip that must be signed stores 1 | 2 = 3
        // and a plain trip stores 0.
        int typeValue = 0;
        if (item.isTest()) typeValue = typeValue | TYPE_TEST;
        if (item.isToSign()) typeValue = typeValue | TYPE_TO_SIGN;

        ContentValues values = new ContentValues();
        // Stored as 1 or 0 so that the "open > 0" filter in getOpen matches open trips.
        values.put(TripsEntry.COLUMN_OPEN, item.isOpen()?1:0);
        values.put(TripsEntry.COLUMN_TYPE, typeValue);
        values.put(TripsEntry.COLUMN_TRIP_OBJ, item.getTripObj());
        values.put(TripsEntry.COLUMN_ROUTE_OBJ, item.getRouteObj());
        values.put(TripsEntry.COLUMN_PARAMS_OBJ, item.getParamsObj());
        values.put(TripsEntry.COLUMN_PRICELIST_STR, item.getPriceList());
        values.put(TripsEntry.COLUMN_PRICELIST2_STR, item.getPriceList2());
        // Returns the new row id that SQLite assigns to the INTEGER PRIMARY KEY, or -1 if the
        // insert fails.
        return db.insert(TripsEntry.TABLE_NAME, null, values);
    }

    public void updatePriceLists(TripItem item) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues newValues = new ContentValues();
        newValues.put(TripsEntry.COLUMN_PRICELIST_STR, item.getPriceList());
        newValues.put(TripsEntry.COLUMN_PRICELIST2_STR, item.getPriceList2());
        // With a null where clause this updates every row in the table, not just one trip, since
        // no row id is passed.
        db.update(TripsEntry.TABLE_NAME, newValues, null, null);
    }

    public TripItem getOpen() {
        String [] fields = { TripsEntry._ID, TripsEntry.COLUMN_OPEN, TripsEntry.COLUMN_TYPE, TripsEntry.COLUMN_TRIP_OBJ
                , TripsEntry.COLUMN_ROUTE_OBJ, TripsEntry.COLUMN_PARAMS_OBJ
                , TripsEntry.COLUMN_PRICELIST_STR, TripsEntry.COLUMN_PRICELIST2_STR };
        Cursor cursor = null;
        TripItem tripItem = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.query(TripsEntry.TABLE_NAME, fields, "open > 0", null, null, null, null);
            // Zero matches and several matches both leave tripItem null; for example, two open
            // rows give a count of 2 and the method returns null.
            if (cursor != null && cursor.getCount() == 1) if (cursor.moveToFirst()) {
                tripItem = new TripItem();
                // If a column read throws, the partly filled item is still returned because
                // tripItem was already assigned.
                try {
                    tripItem.setOpen(cursor.getLong(cursor.getColumnIndex(TripsEntry.COLUMN_OPEN))!=0);
                    tripItem.setTest((cursor.getLong(cursor.getColumnIndex(TripsEntry.COLUMN_TYPE)) & TYPE_TEST) != 0);
                    tripItem.setToSign((cursor.getLong(cursor.getColumnIndex(TripsEntry.COLUMN_TYPE)) & TYPE_TO_SIGN) != 0);
                    tripItem.setTripObj(cursor.getString(cursor.getColumnIndex(TripsEntry.COLUMN_TRIP_OBJ)));
                    tripItem.setRouteObj(cursor.getString(cursor.getColumnIndex(TripsEntry.COLUMN_ROUTE_OBJ)));
                    tripItem.setParamsObj(cursor.getString(cursor.getColumnIndex(TripsEntry.COLUMN_PARAMS_OBJ)));
                    tripItem.setPriceList(cursor.getString(cursor.getColumnIndex(TripsEntry.COLUMN_PRICELIST_STR)));
                    tripItem.setPriceList2(cursor.getString(cursor.getColumnIndex(TripsEntry.COLUMN_PRICELIST2_STR)));
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

        // The cursor is closed after both try blocks, so it is released even when reading a row
        // failed.
        if (cursor != null) cursor.close();
        return tripItem;
    }

    public TripItem getToSign() {
        String [] fields = { TripsEntry._ID, TripsEntry.COLUMN_OPEN, TripsEntry.COLUMN_TYPE, TripsEntry.COLUMN_TRIP_OBJ
                , TripsEntry.COLUMN_ROUTE_OBJ, TripsEntry.COLUMN_PARAMS_OBJ
                , TripsEntry.COLUMN_PRICELIST_STR, TripsEntry.COLUMN_PRICELIST2_STR };
        Cursor cursor = null;
        TripItem tripItem = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // In SQLite, & binds tighter than =, so this selects rows whose to-sign bit is set,
            // whatever their open flag or test bit; a stored 3 gives 3 & 2 = 2 and matches, while
            // a stored 1 does not.
            cursor = db.query(TripsEntry.TABLE_NAME, fields, "test & 2 = 2", null, null, null, null);
            if (cursor != null && cursor.getCount() == 1) if (cursor.moveToFirst()) {
                tripItem = new TripItem();
                try {
                    tripItem.setOpen(cursor.getLong(cursor.getColumnIndex(TripsEntry.COLUMN_OPEN)) != 0);
                    tripItem.setTest((cursor.getLong(cursor.getColumnIndex(TripsEntry.COLUMN_TYPE)) & TYPE_TEST) != 0);
                    tripItem.setToSign((cursor.getLong(cursor.getColumnIndex(TripsEntry.COLUMN_TYPE)) & TYPE_TO_SIGN) != 0);
                    tripItem.setTripObj(cursor.getString(cursor.getColumnIndex(TripsEntry.COLUMN_TRIP_OBJ)));
                    tripItem.setRouteObj(cursor.getString(cursor.getColumnIndex(TripsEntry.COLUMN_ROUTE_OBJ)));
                    tripItem.setParamsObj(cursor.getString(cursor.getColumnIndex(TripsEntry.COLUMN_PARAMS_OBJ)));
                    tripItem.setPriceList(cursor.getString(cursor.getColumnIndex(TripsEntry.COLUMN_PRICELIST_STR)));
                    tripItem.setPriceList2(cursor.getString(cursor.getColumnIndex(TripsEntry.COLUMN_PRICELIST2_STR)));
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

        if (cursor != null) cursor.close();
        return tripItem;
    }

    public void deleteToSign() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Uses the same filter as getToSign, so it removes every to-sign row, including rows that
        // getToSign would not return because there were several.
        db.delete(TripsEntry.TABLE_NAME, "test & 2 = 2", null);
    }

    public void closeAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes all rows, open or closed, but keeps the table itself.
        db.delete(TripsEntry.TABLE_NAME, null, null);
    }

    /**
     * Each flag must be a distinct power of two so that both can be tested independently in one
     * integer; the literal 2 in the SQL filters must stay equal to TYPE_TO_SIGN.
     */
    private static final int TYPE_TEST = 1;
    private static final int TYPE_TO_SIGN = 2;


    /**
     * _ID comes from BaseColumns and becomes the INTEGER PRIMARY KEY that SQLite fills in on
     * insert.
     */
    public static abstract class TripsEntry implements BaseColumns {
        public static final String TABLE_NAME = "trips";
        public static final String COLUMN_OPEN = "open";
        public static final String COLUMN_TYPE = "test";
        public static final String COLUMN_TRIP_OBJ = "trip_obj";
        public static final String COLUMN_ROUTE_OBJ = "route_obj";
        public static final String COLUMN_PARAMS_OBJ = "params_obj";
        public static final String COLUMN_PRICELIST_STR = "pricelist_str";
        public static final String COLUMN_PRICELIST2_STR = "pricelist2_str";
    }

    private static final String[] fieldNames = {
            TripsEntry._ID, TripsEntry.COLUMN_OPEN, TripsEntry.COLUMN_TYPE
            , TripsEntry.COLUMN_TRIP_OBJ, TripsEntry.COLUMN_ROUTE_OBJ, TripsEntry.COLUMN_PARAMS_OBJ
            , TripsEntry.COLUMN_PRICELIST_STR, TripsEntry.COLUMN_PRICELIST2_STR
    };

}
