package com.zalnerio.tools.wizard;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.database.DatabaseHelper;
import com.zalnerio.xscanpet.database.MyProvider;

/**
 * Entry of the set-up wizard and the column sets of its working modes. Each createMode* replaces
 * the rows of the columns table with the mode's columns and returns the next free Excel column
 * letter, which addDateCol/addHourCol/addGPSCol take and return in turn. The header names are the
 * data type names. The caller rebuilds AppConfig.excelCols afterwards (createExcelCols).
 */
public class WizardTools {

    private static final String KEY_WAS_SHOWN = "wizard_was_shown";

    public static void startWizard(Activity act) {
        act.startActivity(new Intent(act, P1_Activity.class));
    }

    public static boolean getWasShown(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(KEY_WAS_SHOWN, false);
    }

    public static void setWasShown(Context ctx) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(KEY_WAS_SHOWN, true).commit();
    }

    /** Lookup mode (not additive): the sheet lists the items; a scan finds the item's row. */
    public static String createMode3A(Context ctx, boolean editAfterScan) {
        String res = newSheet(ctx);
        if (editAfterScan) {
            res = addCol(ctx, res, R.string.db_type_string, "", true);
        }
        return addCol(ctx, res, R.string.db_type_number, "1", true);
    }

    /** Additive mode: every scan adds a row with the code. */
    public static String createMode3B_A(Context ctx) {
        return newSheet(ctx);
    }

    /** Additive mode: code and quantity. */
    public static String createMode3B_B(Context ctx) {
        return addCol(ctx, newSheet(ctx), R.string.db_type_number, "1", true);
    }

    /** Additive mode: code, quantity and a note. */
    public static String createMode3B_C(Context ctx) {
        return addCol(ctx, createMode3B_B(ctx), R.string.db_type_string, "", true);
    }

    /** Additive mode with a description, a quantity and a photo of each item. */
    public static String createMode3C(Context ctx) {
        String res = addCol(ctx, newSheet(ctx), R.string.db_type_string, "", true);
        res = addCol(ctx, res, R.string.db_type_number, "1", true);
        return addCol(ctx, res, R.string.db_type_photo, "", true);
    }

    /** Additive mode that records where and when each code was read. */
    public static String createMode3F(Context ctx) {
        return addGPSCol(ctx, addHourCol(ctx, addDateCol(ctx, newSheet(ctx))));
    }

    public static String addDateCol(Context ctx, String res) {
        return addCol(ctx, res, R.string.db_type_date_now, "", false);
    }

    public static String addHourCol(Context ctx, String res) {
        return addCol(ctx, res, R.string.db_type_hour_now, "", false);
    }

    public static String addGPSCol(Context ctx, String res) {
        return addCol(ctx, addCol(ctx, res, R.string.db_type_latitude, "", false), R.string.db_type_longitude, "", false);
    }

    /** Empties the columns table and adds the barcode column "A"; returns "B". */
    private static String newSheet(Context ctx) {
        ctx.getContentResolver().delete(MyProvider.CONTENT_URI_COLUMNS, null, null);
        return addCol(ctx, "A", R.string.db_type_barcode, "", false);
    }

    private static String addCol(Context ctx, String letter, int typeRes, String defaultValue, boolean editable) {
        String type = ctx.getString(typeRes);
        return addColumn(ctx, letter, type, type, defaultValue, editable);
    }

    /**
     * Appends a visible, not required column after the existing ones and returns the letter
     * after its own ("" or a bad letter means "A").
     */
    public static String addColumn(Context ctx, String letter, String name, String dataType, String defaultValue, boolean editable) {
        int index = Math.max(0, colIndex(letter));
        int order = 0;
        Cursor c = ctx.getContentResolver().query(MyProvider.CONTENT_URI_COLUMNS,
                new String[]{DatabaseHelper.COLUMNS_ORDER}, null, null, DatabaseHelper.COLUMNS_ORDER + " DESC");
        if (c != null) {
            if (c.moveToFirst()) {
                order = c.getInt(0) + 1;
            }
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put(DatabaseHelper.COLUMNS_ORDER, order);
        v.put(DatabaseHelper.COLUMNS_NAME, name);
        v.put(DatabaseHelper.COLUMNS_EXCEL_COL, colLetter(index));
        v.put(DatabaseHelper.COLUMNS_DATA_TYPE, dataType);
        v.put(DatabaseHelper.COLUMNS_DEFAULT_VALUE, defaultValue);
        v.put(DatabaseHelper.COLUMNS_ID_LIST, 0);
        v.put(DatabaseHelper.COLUMNS_VISIBLE, 1);
        v.put(DatabaseHelper.COLUMNS_NEEDED, 0);
        v.put(DatabaseHelper.COLUMNS_EDITABLE, editable ? 1 : 0);
        ctx.getContentResolver().insert(MyProvider.CONTENT_URI_COLUMNS, v);
        return colLetter(index + 1);
    }

    /** 0 gives "A", 25 "Z", 26 "AA". */
    public static String colLetter(int index) {
        String s = "";
        for (int i = index + 1; i > 0; i = (i - 1) / 26) {
            s = (char) ('A' + (i - 1) % 26) + s;
        }
        return s;
    }

    /** "A" gives 0, "AA" 26; -1 for anything that is not a column letter. */
    public static int colIndex(String letter) {
        if (letter == null || !letter.trim().matches("[A-Za-z]{1,3}")) {
            return -1;
        }
        int n = 0;
        for (char ch : letter.trim().toUpperCase().toCharArray()) {
            n = n * 26 + (ch - 'A' + 1);
        }
        return n - 1;
    }
}
