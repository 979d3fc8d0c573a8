package com.zalnerio.xscanpet.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalnerio.xscanpet.R;

/**
 * Table "columns" on an open database; DatabaseHelper.onCreate uses it to seed a fresh install.
 */
public class ColumnDAO {
    private final SQLiteDatabase db;

    public ColumnDAO(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Default form: the barcode in column A (the lookup key, not editable) and a quantity in B.
     * Names and types are the localized db_type_* texts, as the code compares them.
     */
    public void insertDefaultRows(Context ctx) {
        insert(0, ctx.getString(R.string.db_type_barcode), "A", ctx.getString(R.string.db_type_barcode), "", true, false);
        insert(1, ctx.getString(R.string.db_type_number), "B", ctx.getString(R.string.db_type_number), "1", false, true);
    }

    private void insert(int order, String name, String col, String type, String def, boolean needed, boolean editable) {
        ContentValues v = new ContentValues();
        v.put(DatabaseHelper.COLUMNS_ORDER, order);
        v.put(DatabaseHelper.COLUMNS_NAME, name);
        v.put(DatabaseHelper.COLUMNS_EXCEL_COL, col);
        v.put(DatabaseHelper.COLUMNS_DATA_TYPE, type);
        v.put(DatabaseHelper.COLUMNS_DEFAULT_VALUE, def);
        v.put(DatabaseHelper.COLUMNS_VISIBLE, 1);
        v.put(DatabaseHelper.COLUMNS_NEEDED, needed ? 1 : 0);
        v.put(DatabaseHelper.COLUMNS_EDITABLE, editable ? 1 : 0);
        db.insert(DatabaseHelper.TABLE_COLUMNS, null, v);
    }
}
