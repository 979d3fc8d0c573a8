package com.zalnerio.xscanpet.database;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * One row of table "columns": the definition of one Excel column of the form. The fields carry the
 * table's column names; data_type holds the localized R.string.db_type_* text.
 */
public class ColumnVO {
    public int id_column;
    public int order_column;
    public String name_column;
    public String excel_col;
    public String data_type;
    /** Default value; for formula columns the exp4j expression over column letters. */
    public String default_value;
    /** lists.id_list for list columns, the sheet of excel_list for excellist columns. */
    public Integer id_list;
    public Boolean visible;
    public Boolean needed;
    public Boolean editable;
    /** Values of the list of a list column, in order; not stored in the table. */
    public ArrayList<String> listValues;

    public ColumnVO() {
    }

    /** Reads a row queried with DatabaseHelper.COLUMNS_ALL_PROJECTION. */
    public ColumnVO(Cursor c) {
        id_column = c.getInt(0);
        order_column = c.getInt(1);
        name_column = c.getString(2);
        excel_col = c.getString(3);
        data_type = c.getString(4);
        default_value = c.getString(5);
        id_list = c.isNull(6) ? null : c.getInt(6);
        visible = flag(c, 7);
        needed = flag(c, 8);
        editable = flag(c, 9);
    }

    private static Boolean flag(Cursor c, int i) {
        return c.isNull(i) ? null : c.getInt(i) != 0;
    }

    public int getOrder_column() { return order_column; }
    public void setOrder_column(int order_column) { this.order_column = order_column; }
    public String getName_column() { return name_column; }
    public String getExcel_col() { return excel_col; }
    public String getData_type() { return data_type; }
    public String getDefault_value() { return default_value; }
    public Integer getId_list() { return id_list; }
    public Boolean getVisible() { return visible; }
    public Boolean getNeeded() { return needed; }
    public Boolean getEditable() { return editable; }
}
