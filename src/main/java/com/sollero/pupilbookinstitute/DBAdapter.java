/*
 * Wraps a SQLite database with two tables: one holds the mobile numbers the app watches, and one
 * holds received messages keyed by the id they arrive with. Callers build the adapter, call open()
 * before any query or insert, and call close() when done. Every method works on the single handle
 * that open() stores. Cursors returned here belong to the caller, who must close them.
 */
package com.sollero.pupilbookinstitute;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBAdapter {

    private static final String DATABASE_NAME = "PupilBookInstitute.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_MOBILE_NO = "mobile_no";
    private static final String TABLE_MESSAGES = "messages";

    private final DatabaseHelper myDBHelper;
    /**
     * Stays null until open() runs, so any method called before that throws NullPointerException.
     */
    private SQLiteDatabase db;

    public DBAdapter(Context ctx) {
        myDBHelper = new DatabaseHelper(ctx);
    }

    public DBAdapter open() {
        db = myDBHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        myDBHelper.close();
    }

    public Cursor getAllRowsMobileNo() {
        // Rows come back in id order, which is insertion order because id autoincrements.
        return db.query(TABLE_MOBILE_NO, new String[]{"id", "mobile_no"}, null, null, null, null, "id");
    }

    public int getRowCountMobileNo() {
        return (int) DatabaseUtils.queryNumEntries(db, TABLE_MOBILE_NO);
    }

    public int getRowMobileNoExists(String mobile_no) {
        // Returns how many rows equal the given number, so 0 means absent. The value is bound as
        // an argument rather than concatenated into the SQL.
        return (int) DatabaseUtils.queryNumEntries(db, TABLE_MOBILE_NO, "mobile_no=?", new String[]{mobile_no});
    }

    public long insertRowMobileNo(String mobile_no) {
        ContentValues values = new ContentValues();
        values.put("mobile_no", mobile_no);
        return db.insert(TABLE_MOBILE_NO, null, values);
    }

    public boolean deleteRowMobileNo(int id) {
        // True only when at least one row matched and was removed; an unknown id gives false.
        return db.delete(TABLE_MOBILE_NO, "id=?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * The caller supplies id; it is not generated. A repeated id breaks the primary key, and
     * insert then returns -1 instead of throwing.
     */
    public long insertRowMessages(int id, String poston, String numbers, String message) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("poston", poston);
        values.put("numbers", numbers);
        values.put("message", message);
        return db.insert(TABLE_MESSAGES, null, values);
    }

    public int getRowCountMessages() {
        return (int) DatabaseUtils.queryNumEntries(db, TABLE_MESSAGES);
    }

    public int getLastMessageId() {
        return (int) DatabaseUtils.longForQuery(db, "SELECT MAX(id) FROM " + TABLE_MESSAGES, null);
    }

    public Cursor getAllRowsMessages() {
        // Newest first by id. Callers read columns by position, so this projection order fixes
        // which index holds which field.
        return db.query(TABLE_MESSAGES, new String[]{"id", "poston", "numbers", "message"}, null, null, null, null, "id DESC");
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase _db) {
            _db.execSQL("CREATE TABLE " + TABLE_MOBILE_NO + " (id INTEGER PRIMARY KEY AUTOINCREMENT, mobile_no TEXT NOT NULL)");
            _db.execSQL("CREATE TABLE " + TABLE_MESSAGES + " (id INTEGER PRIMARY KEY, poston TEXT, numbers TEXT, message TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
        }
    }
}
