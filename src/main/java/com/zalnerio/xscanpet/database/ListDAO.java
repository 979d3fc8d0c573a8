package com.zalnerio.xscanpet.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalnerio.xscanpet.R;

/**
 * Table "lists" on an open database; DatabaseHelper.onCreate uses it to seed a fresh install.
 */
public class ListDAO {
    private final SQLiteDatabase db;

    public ListDAO(SQLiteDatabase db) {
        this.db = db;
    }

    /** One sample list for list columns; ValueListDAO fills its values. */
    public void insertDefaultRows(Context ctx) {
        ContentValues v = new ContentValues();
        v.put(DatabaseHelper.LISTS_NAME, ctx.getString(R.string.db_type_list));
        db.insert(DatabaseHelper.TABLE_LISTS, null, v);
    }
}
