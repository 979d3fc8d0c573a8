/*
 * Exposes the three tables of DatabaseHelper through a ContentProvider, giving each table a
 * content URI plus a second form ending in a numeric row id. Every operation first resolves the
 * URI through the shared static UriMatcher, picks the table and, for the id form, adds an id
 * condition before running SQL on the helper's writable database. query checks the requested
 * projection against the table's projection array and registers the URI for change notification,
 * while insert, update and delete call notifyChange on the URI they were given so observers
 * reload. onCreate must run first, since it creates the helper every other method uses.
 */
package com.zalnerio.xscanpet.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;

public class MyProvider extends ContentProvider {
    /**
     * ContentResolver routes the URIs below to this provider only when its declared authority
     * equals this string.
     */
    private static final String AUTHORITY = "com.zalnerio.scanpet.database";

    // BASE PATHS ==================================================================================
    private static final String BASE_PATH_COLUMNS = "columns";
    public static final Uri CONTENT_URI_COLUMNS = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_COLUMNS);
    private static final String BASE_PATH_LISTS = "lists";
    public static final Uri CONTENT_URI_LISTS = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_LISTS);
    private static final String BASE_PATH_LISTVALUES = "listvalues";
    public static final Uri CONTENT_URI_LISTVALUES = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_LISTVALUES);

    // CONSTANTES PARA FILTROS =====================================================================
    private static final int NO_FILTER_COLUMNS = 10;
    /**
     * Each base path has two codes, one for the whole table and one for a single row; the values
     * only need to differ from each other and from UriMatcher.NO_MATCH, which is -1.
     */
    private static final int FILTER_BY_ID_COLUMNS = 20;
    private static final int NO_FILTER_LISTS = 30;
    private static final int FILTER_BY_ID_LISTS = 40;
    private static final int NO_FILTER_LISTVALUES = 50;
    private static final int FILTER_BY_ID_LISTVALUES = 60;

    // VARIABLES ===================================================================================
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Created in onCreate and shared by all operations; SQLiteOpenHelper opens the file lazily, so
     * the schema and default rows are made on the first query, insert, update or delete.
     */
    private DatabaseHelper database;


    // CONSTRUCTOR =================================================================================
    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_COLUMNS, NO_FILTER_COLUMNS);
        // The # wildcard matches only a segment of digits, so in the id cases getLastPathSegment
        // is numeric: lists/7 gives code 40 and id 7, while lists/abc matches nothing.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_COLUMNS + "/#", FILTER_BY_ID_COLUMNS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_LISTS, NO_FILTER_LISTS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_LISTS + "/#", FILTER_BY_ID_LISTS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_LISTVALUES, NO_FILTER_LISTVALUES);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_LISTVALUES + "/#", FILTER_BY_ID_LISTVALUES);
    }

    public MyProvider() {
    }

    @Override
    public boolean onCreate() {
        database = new DatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // An unmatched URI reaches the default case and throws IllegalArgumentException before the
        // database is opened.
        int type = sURIMatcher.match(uri);
        switch (type) {
            case NO_FILTER_COLUMNS:
                // A null projection skips this check and returns every field under its stored
                // name, so the key then comes back as id_column rather than _id.
                checkColumns(projection, DatabaseHelper.COLUMNS_ALL_PROJECTION);

                queryBuilder.setTables(DatabaseHelper.TABLE_COLUMNS);
                break;
            case FILTER_BY_ID_COLUMNS:
                checkColumns(projection, DatabaseHelper.COLUMNS_ALL_PROJECTION);

                queryBuilder.setTables(DatabaseHelper.TABLE_COLUMNS);
                // appendWhere puts id_column=<id> first in the WHERE clause and the builder ANDs
                // the caller's selection after it, so columns/5 with selection visible=1 returns
                // row 5 only if it is visible.
                queryBuilder.appendWhere(DatabaseHelper.COLUMNS_ID + "=" + uri.getLastPathSegment());
                break;
            case NO_FILTER_LISTS:
                checkColumns(projection, DatabaseHelper.LISTS_ALL_PROJECTION);

                queryBuilder.setTables(DatabaseHelper.TABLE_LISTS);
                break;
            case FILTER_BY_ID_LISTS:
                checkColumns(projection, DatabaseHelper.LISTS_ALL_PROJECTION);

                queryBuilder.setTables(DatabaseHelper.TABLE_LISTS);
                queryBuilder.appendWhere(DatabaseHelper.LISTS_ID + "=" + uri.getLastPathSegment());
                break;
            case NO_FILTER_LISTVALUES:
                checkColumns(projection, DatabaseHelper.LISTVALUES_ALL_PROJECTION);

                queryBuilder.setTables(DatabaseHelper.TABLE_LISTVALUES);
                break;
            case FILTER_BY_ID_LISTVALUES:
                checkColumns(projection, DatabaseHelper.LISTVALUES_ALL_PROJECTION);

                queryBuilder.setTables(DatabaseHelper.TABLE_LISTVALUES);
                queryBuilder.appendWhere(DatabaseHelper.LISTVALUES_ID + "=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // CONSULTA
        // generar el objeto SQLiteDatabase en modo escritura (así podremos consultar y editar)
        SQLiteDatabase db = database.getWritableDatabase();

        // ejecuta la consulta
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // asocia el cursor creado con el historial de modificaciones de la url que se le pasó de parámetro
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        // setNotificationUri observes descendants too, so a cursor from columns is also refreshed
        // by a change notified on columns/5.
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int type = sURIMatcher.match(uri);
        long id = 0;

        SQLiteDatabase db = database.getWritableDatabase();

        // Only the whole-table URIs accept inserts; an id URI such as columns/3 falls to the
        // default case and throws.
        switch (type) {
            case NO_FILTER_COLUMNS:
                id = db.insert(DatabaseHelper.TABLE_COLUMNS, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                // The returned Uri is only the base path and new row id, e.g. columns/12, with no
                // scheme or authority; db.insert returns -1 on failure, giving columns/-1.
                return Uri.parse(BASE_PATH_COLUMNS + "/" + id);
            case NO_FILTER_LISTS:
                id = db.insert(DatabaseHelper.TABLE_LISTS, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return Uri.parse(BASE_PATH_LISTS + "/" + id);
            case NO_FILTER_LISTVALUES:
                id = db.insert(DatabaseHelper.TABLE_LISTVALUES, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return Uri.parse(BASE_PATH_LISTVALUES + "/" + id);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int type = sURIMatcher.match(uri);
        int rowsDeleted;

        SQLiteDatabase db = database.getWritableDatabase();
        // For whole-table URIs this segment is the table name; it is used only in the id cases.
        String strId = uri.getLastPathSegment();

        switch (type) {
            case NO_FILTER_COLUMNS:
                // A null selection deletes every row of the table.
                rowsDeleted = db.delete(DatabaseHelper.TABLE_COLUMNS, selection, selectionArgs);
                break;
            case FILTER_BY_ID_COLUMNS:
                if (TextUtils.isEmpty(selection)) {
                    // With no selection only the row id limits the delete; otherwise the caller's
                    // selection is wrapped in parentheses and ANDed with the id, so an OR inside
                    // it cannot reach other rows.
                    rowsDeleted = db.delete(DatabaseHelper.TABLE_COLUMNS, DatabaseHelper.COLUMNS_ID + "=" + strId, null);
                } else {
                    rowsDeleted = db.delete(DatabaseHelper.TABLE_COLUMNS, DatabaseHelper.COLUMNS_ID + "=" + strId + " and (" + selection + ")", selectionArgs);
                }
                break;
            case NO_FILTER_LISTS:
                rowsDeleted = db.delete(DatabaseHelper.TABLE_LISTS, selection, selectionArgs);
                break;
            case FILTER_BY_ID_LISTS:
                try {
                    // Removes the list's values first, matched by their id_list field, so deleting
                    // a list leaves no value rows pointing at it; any exception here is swallowed
                    // and the list delete still runs.
                    db.delete(DatabaseHelper.TABLE_LISTVALUES, DatabaseHelper.LISTVALUES_LIST + "=" + strId, null);
                } catch (Exception e) {
                }

                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete(DatabaseHelper.TABLE_LISTS, DatabaseHelper.LISTS_ID + "=" + strId, null);
                } else {
                    rowsDeleted = db.delete(DatabaseHelper.TABLE_LISTS, DatabaseHelper.LISTS_ID + "=" + strId + " and (" + selection + ")", selectionArgs);
                }
                break;
            case NO_FILTER_LISTVALUES:
                rowsDeleted = db.delete(DatabaseHelper.TABLE_LISTVALUES, selection, selectionArgs);
                break;
            case FILTER_BY_ID_LISTVALUES:
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete(DatabaseHelper.TABLE_LISTVALUES, DatabaseHelper.LISTVALUES_ID + "=" + strId, null);
                } else {
                    rowsDeleted = db.delete(DatabaseHelper.TABLE_LISTVALUES, DatabaseHelper.LISTVALUES_ID + "=" + strId + " and (" + selection + ")", selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Runs for every matched URI, even when rowsDeleted is 0; only the given URI and the
        // cursors observing it or its ancestors are notified.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int type = sURIMatcher.match(uri);
        int rowsUpdated;

        // Follows the same scheme as delete: whole-table URIs pass the caller's selection through,
        // id URIs AND it with the row id, and updating a list touches no value rows.
        SQLiteDatabase db = database.getWritableDatabase();
        String strId = uri.getLastPathSegment();

        switch (type) {
            case NO_FILTER_COLUMNS:
                rowsUpdated = db.update(DatabaseHelper.TABLE_COLUMNS, values, selection, selectionArgs);
                break;
            case FILTER_BY_ID_COLUMNS:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update(DatabaseHelper.TABLE_COLUMNS, values, DatabaseHelper.COLUMNS_ID + "=" + strId, null);
                } else {
                    rowsUpdated = db.update(DatabaseHelper.TABLE_COLUMNS, values, DatabaseHelper.COLUMNS_ID + "=" + strId + " and (" + selection + ")", selectionArgs);
                }
                break;
            case NO_FILTER_LISTS:
                rowsUpdated = db.update(DatabaseHelper.TABLE_LISTS, values, selection, selectionArgs);
                break;
            case FILTER_BY_ID_LISTS:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update(DatabaseHelper.TABLE_LISTS, values, DatabaseHelper.LISTS_ID + "=" + strId, null);
                } else {
                    rowsUpdated = db.update(DatabaseHelper.TABLE_LISTS, values, DatabaseHelper.LISTS_ID + "=" + strId + " and (" + selection + ")", selectionArgs);
                }
                break;
            case NO_FILTER_LISTVALUES:
                rowsUpdated = db.update(DatabaseHelper.TABLE_LISTVALUES, values, selection, selectionArgs);
                break;
            case FILTER_BY_ID_LISTVALUES:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update(DatabaseHelper.TABLE_LISTVALUES, values, DatabaseHelper.LISTVALUES_ID + "=" + strId, null);
                } else {
                    rowsUpdated = db.update(DatabaseHelper.TABLE_LISTVALUES, values, DatabaseHelper.LISTVALUES_ID + "=" + strId + " and (" + selection + ")", selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Notifies even when rowsUpdated is 0.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsUpdated;
    }

    private void checkColumns(String[] projection, String[] availableProjection) {
        // Entries are compared as exact strings, so for the columns table "id_column as _id" and
        // "name_column" pass, while "_id" or "id_column" on its own makes the query throw
        // IllegalArgumentException.
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<>(Arrays.asList(availableProjection));

            // check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }

}
