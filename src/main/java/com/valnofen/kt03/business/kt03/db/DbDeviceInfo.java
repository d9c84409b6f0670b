/*
 * Stores the appliance list in a local SQLite table and reads it back as DbDeviceInfoObject rows.
 * Each public method builds its arguments, takes the class-wide lock, opens the database through
 * the instance's helper, runs one statement and closes the helper in a finally block, so no
 * connection stays open between calls. All reads go through query, which sorts by the
 * autoincrement _id. All single-column changes go through updateById, which matches on
 * conditionerId rather than _id.
 */
package com.valnofen.kt03.business.kt03.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.db.obj.DbDeviceInfoObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The local table of appliances, in the database Constant.DB_DEVICE_INFO. Rows are keyed by
 * conditionerId; mark is the sync mark (Constant.DEVICE_NORMAL 0, DEVICE_ADD 1, DEVICE_DELETE 2,
 * DEVICE_UPDATE 3). Every operation opens the database and closes it again.
 */
public class DbDeviceInfo {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which drops the table
     * with all its rows and recreates it empty.
     */
    private static final int DB_VERSION = 1;
    public static final String TABLE = "device_info";
    public static final String COLUMN_ROW_ID = "_id";
    public static final String COLUMN_CONDITIONER_ID = "conditionerId";
    public static final String COLUMN_DEVICE_NAME = "deviceName";
    public static final String COLUMN_DEVICE_TYPE = "deviceType";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_OPEN_CODE = "openCode";
    public static final String COLUMN_CLOSE_CODE = "closeCode";
    public static final String COLUMN_CONDITIONER_STATUS = "conditionerStatus";
    public static final String COLUMN_MARK = "mark";

    // One lock for all instances, as callers make a new DbDeviceInfo for each operation.
    private static final Object LOCK = new Object();

    /**
     * Each instance has its own helper for the same database file; the static lock keeps two
     * helpers from working on it at once.
     */
    private final DbHelper mHelper;

    public DbDeviceInfo(Context context) {
        mHelper = new DbHelper(context);
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, Constant.DB_DEVICE_INFO, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // conditionerId has no unique constraint, so the same id can appear in several rows;
            // mark falls back to the normal state when an insert leaves it out.
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + COLUMN_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_CONDITIONER_ID + " TEXT, "
                    + COLUMN_DEVICE_NAME + " TEXT, "
                    + COLUMN_DEVICE_TYPE + " TEXT, "
                    + COLUMN_STATUS + " TEXT, "
                    + COLUMN_OPEN_CODE + " TEXT, "
                    + COLUMN_CLOSE_CODE + " TEXT, "
                    + COLUMN_CONDITIONER_STATUS + " TEXT, "
                    + COLUMN_MARK + " INTEGER NOT NULL DEFAULT " + Constant.DEVICE_NORMAL + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // There is no migration step, so an upgrade discards every stored device.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }

    /**
     * All devices except those waiting for deletion on the server (mark 2), in insertion order.
     */
    public List<DbDeviceInfoObject> queryAll() {
        // Example: with rows marked 0, 1, 2 and 3, the three marked 0, 1 and 3 come back. SQLite
        // converts the string argument to match the integer column.
        return query(COLUMN_MARK + " != ?", new String[]{String.valueOf(Constant.DEVICE_DELETE)});
    }

    /**
     * The rows with the given mark; an empty list when there are none.
     */
    public List<DbDeviceInfoObject> queryMark(int mark) {
        return query(COLUMN_MARK + " = ?", new String[]{String.valueOf(mark)});
    }

    /**
     * The first row with this conditionerId, or null.
     */
    public DbDeviceInfoObject queryById(String id) {
        // id must not be null, as Android rejects a null bind argument. With duplicate ids, the
        // row with the lowest _id wins because query sorts ascending.
        List<DbDeviceInfoObject> list = query(COLUMN_CONDITIONER_ID + " = ?", new String[]{id});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Adds a new row every time, even when a row with this conditionerId already exists. The
     * object's id field is not stored, and mark is always written because it is a primitive int (0
     * when never set).
     */
    public void insert(DbDeviceInfoObject object) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CONDITIONER_ID, object.getConditionerId());
        values.put(COLUMN_DEVICE_NAME, object.getDeviceName());
        values.put(COLUMN_DEVICE_TYPE, object.getDeviceType());
        values.put(COLUMN_STATUS, object.getStatus());
        values.put(COLUMN_OPEN_CODE, object.getOpenCode());
        values.put(COLUMN_CLOSE_CODE, object.getCloseCode());
        values.put(COLUMN_CONDITIONER_STATUS, object.getConditionerStatus());
        values.put(COLUMN_MARK, object.getMark());
        synchronized (LOCK) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            try {
                db.insert(TABLE, null, values);
            } finally {
                mHelper.close();
            }
        }
    }

    /**
     * Removes every row with this id at once, whatever its mark; an unknown id deletes nothing.
     */
    public void deleteById(String id) {
        synchronized (LOCK) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            try {
                db.delete(TABLE, COLUMN_CONDITIONER_ID + " = ?", new String[]{id});
            } finally {
                mHelper.close();
            }
        }
    }

    public void deleteAll() {
        synchronized (LOCK) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            try {
                // A null where clause deletes all rows, while the table and its autoincrement
                // counter remain.
                db.delete(TABLE, null, null);
            } finally {
                mHelper.close();
            }
        }
    }

    public void updateMark(String id, int mark) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MARK, mark);
        updateById(id, values);
    }

    /**
     * status is "1" (on) or "0" (off).
     */
    public void setStatus(String id, String status) {
        // The string is stored as given, with no check that it is "1" or "0".
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, status);
        updateById(id, values);
    }

    /**
     * Renames the device.
     */
    public void update(String id, String deviceName) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_DEVICE_NAME, deviceName);
        updateById(id, values);
    }

    public void setConditionerStatus(String id, String conditionerStatus) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CONDITIONER_STATUS, conditionerStatus);
        updateById(id, values);
    }

    /**
     * Updates every row with this conditionerId, touching only the columns in values; when nothing
     * matches, nothing changes and no error is raised.
     */
    private void updateById(String id, ContentValues values) {
        synchronized (LOCK) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            try {
                db.update(TABLE, values, COLUMN_CONDITIONER_ID + " = ?", new String[]{id});
            } finally {
                mHelper.close();
            }
        }
    }

    private List<DbDeviceInfoObject> query(String selection, String[] selectionArgs) {
        List<DbDeviceInfoObject> list = new ArrayList<>();
        synchronized (LOCK) {
            // The writable handle is used for reads as well and is closed again in the finally
            // block.
            SQLiteDatabase db = mHelper.getWritableDatabase();
            Cursor cursor = null;
            try {
                // A null column list selects every column; ordering by _id gives insertion order.
                cursor = db.query(TABLE, null, selection, selectionArgs, null, null, COLUMN_ROW_ID + " ASC");
                while (cursor.moveToNext()) {
                    DbDeviceInfoObject object = new DbDeviceInfoObject();
                    object.setConditionerId(cursor.getString(cursor.getColumnIndex(COLUMN_CONDITIONER_ID)));
                    // id is filled from conditionerId, since the table has no column for it; the
                    // _id key is not copied into the object.
                    object.setId(object.getConditionerId());
                    object.setDeviceName(cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_NAME)));
                    object.setDeviceType(cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_TYPE)));
                    object.setStatus(cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)));
                    object.setOpenCode(cursor.getString(cursor.getColumnIndex(COLUMN_OPEN_CODE)));
                    object.setCloseCode(cursor.getString(cursor.getColumnIndex(COLUMN_CLOSE_CODE)));
                    object.setConditionerStatus(cursor.getString(cursor.getColumnIndex(COLUMN_CONDITIONER_STATUS)));
                    object.setMark(cursor.getInt(cursor.getColumnIndex(COLUMN_MARK)));
                    list.add(object);
                }
            } finally {
                // cursor is still null if db.query throws, hence the check before closing.
                if (cursor != null) {
                    cursor.close();
                }
                mHelper.close();
            }
        }
        return list;
    }
}
