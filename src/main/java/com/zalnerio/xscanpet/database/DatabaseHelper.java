/*
 * Defines and creates the app's SQLite schema of three tables (column definitions, named lists and
 * the values of each list) and seeds them with default rows the first time the database is opened.
 * The table and field name constants are public so the content provider and the DAOs build their
 * SQL from the same strings. Rows are linked through the shared field name id_list: a columns row
 * and a listvalues row each hold the id of a lists row.
 */
package com.zalnerio.xscanpet.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper; raising the version above 1 makes the framework call onUpgrade
     * with the stored and new versions on the next open.
     */
    private static final String DATABASE_NAME = "xscanpet.db";
    private static final int DATABASE_VERSION = 1;


    /**
     * Kept so onCreate, which the framework calls later from getWritableDatabase or
     * getReadableDatabase, can hand a Context to the default-row inserts.
     */
    public Context ctx;

    // CONSTRUCTOR =====
    public DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.ctx = context;
    }


    // MÉTODOS SOBREESCRITOS =====
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String TAG = "DatabaseHelper";
        // creación de la tabla
        String sql = "create table " + TABLE_COLUMNS + " ( "
                + COLUMNS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMNS_ORDER + " INTEGER, "
                + COLUMNS_NAME + " TEXT, "
                + COLUMNS_EXCEL_COL + " TEXT, "
                + COLUMNS_DATA_TYPE + " TEXT, "
                + COLUMNS_DEFAULT_VALUE + " TEXT, "
                + COLUMNS_ID_LIST + " INTEGER,"
                + COLUMNS_VISIBLE + " INTEGER,"
                + COLUMNS_NEEDED + " INTEGER,"
                + COLUMNS_EDITABLE + " INTEGER); ";

        Log.d(TAG, "onCreate: " + sql);
        // SQLiteOpenHelper runs onCreate inside a transaction, so if any statement here throws,
        // none of the tables is kept.
        db.execSQL(sql);

        sql = "create table " + TABLE_LISTS + " ( "
                + LISTS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LISTS_NAME + " TEXT ); ";

        Log.d(TAG, "onCreate: " + sql);
        db.execSQL(sql);

        sql = "create table " + TABLE_LISTVALUES + " ( "
                + LISTVALUES_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LISTVALUES_LIST + " INTEGER, "
                + LISTVALUES_VALUE + " TEXT, "
                + LISTVALUES_ORDER + " INTEGER); ";

        Log.d(TAG, "onCreate: " + sql);
        // The last table is created before any default rows are inserted so the DAOs find all
        // three tables; they get this db handle because calling getWritableDatabase on this helper
        // from inside onCreate is rejected by the framework.
        db.execSQL(sql);

        // Datos por defecto
        new ColumnDAO(db).insertDefaultRows(ctx);
        new ListDAO(db).insertDefaultRows(ctx);
        new ValueListDAO(db).insertDefaultRows(ctx);


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        String TAG = "EventsData";
        // Returns without action when the version did not rise; otherwise the upgrade only logs,
        // so bumping the version changes no schema.
        if (oldVersion >= newVersion)
            return;

        Log.d(TAG, "onUpgrade\t: no sql to execute");


    }

    // TABLA COLUMNS ===============================================================================
    public static final String TABLE_COLUMNS = "columns";
    // nombres de los campos
    public static final String COLUMNS_ID = "id_column";
    public static final String COLUMNS_ORDER = "order_column";
    public static final String COLUMNS_NAME = "name_column";
    public static final String COLUMNS_EXCEL_COL = "excel_col";
    public static final String COLUMNS_DATA_TYPE = "data_type";
    public static final String COLUMNS_DEFAULT_VALUE = "default_value";
    /**
     * Same field name as LISTS_ID and LISTVALUES_LIST; it holds the id of a lists row.
     */
    public static final String COLUMNS_ID_LIST = "id_list";
    public static final String COLUMNS_VISIBLE = "visible";
    public static final String COLUMNS_NEEDED = "needed";
    /**
     * Each projection array renames the table's key to _id, the column name Android's
     * CursorAdapter needs, and MyProvider uses these arrays as the list of accepted projection
     * strings.
     */
    public static final String COLUMNS_EDITABLE = "editable";
    // lista de todos los campos
    public static final String[] COLUMNS_ALL_PROJECTION = {
            COLUMNS_ID + " as _id",
            COLUMNS_ORDER,
            COLUMNS_NAME,
            COLUMNS_EXCEL_COL,
            COLUMNS_DATA_TYPE,
            COLUMNS_DEFAULT_VALUE,
            COLUMNS_ID_LIST,
            COLUMNS_VISIBLE,
            COLUMNS_NEEDED,
            COLUMNS_EDITABLE
    };



    // TABLA LIST ==================================================================================
    public static final String TABLE_LISTS = "lists";
    // nombres de los campos
    public static final String LISTS_ID = "id_list";
    public static final String LISTS_NAME = "name_list";
    // lista de todos los campos
    public static final String[] LISTS_ALL_PROJECTION = {
            LISTS_ID + " as _id",
            LISTS_NAME
    };



    // TABLA LIST VALUES ===========================================================================
    public static final String TABLE_LISTVALUES = "listvalues";
    // nombres de los campos
    public static final String LISTVALUES_ID = "id_value";
    /**
     * Same name as LISTS_ID, so a value row stores the id of its list; MyProvider deletes values
     * by this field when a list is removed.
     */
    public static final String LISTVALUES_LIST = "id_list";
    public static final String LISTVALUES_VALUE = "value";
    public static final String LISTVALUES_ORDER = "order_value";
    // lista de todos los campos
    public static final String[] LISTVALUES_ALL_PROJECTION = {
            LISTVALUES_ID + " as _id",
            LISTVALUES_LIST,
            LISTVALUES_VALUE,
            LISTVALUES_ORDER
    };

}
