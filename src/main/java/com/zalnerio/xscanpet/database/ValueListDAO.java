package com.zalnerio.xscanpet.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Table "listvalues" on an open database; DatabaseHelper.onCreate uses it to seed a fresh install.
 */
public class ValueListDAO {
    private final SQLiteDatabase db;

    public ValueListDAO(SQLiteDatabase db) {
        this.db = db;
    }

    /** Values of the sample list that ListDAO inserted (the first list). */
    public void insertDefaultRows(Context ctx) {
        Cursor c = db.query(DatabaseHelper.TABLE_LISTS, new String[]{DatabaseHelper.LISTS_ID},
                null, null, null, null, DatabaseHelper.LISTS_ID, "1");
        try {
            if (!c.moveToFirst()) return;
            long list = c.getLong(0);
            String[] values = {"A", "B", "C"};
            for (int i = 0; i < values.length; i++) {
                ContentValues v = new ContentValues();
                v.put(DatabaseHelper.LISTVALUES_LIST, list);
                v.put(DatabaseHelper.LISTVALUES_VALUE, values[i]);
                v.put(DatabaseHelper.LISTVALUES_ORDER, i);
                db.insert(DatabaseHelper.TABLE_LISTVALUES, null, v);
            }
        } finally {
            c.close();
        }
    }
}
