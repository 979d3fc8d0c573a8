/*
 * Checks how AppConfig builds its static column model from column rows stored through MyProvider,
 * and how it evaluates formulas. Each test calls createExcelCols to fill excelCols, rowData,
 * rowCond and colCond, and the @After hook sets all four back to null. The formula test inserts
 * its extra columns through the content resolver before it calls createExcelCols, so the columns
 * must be added first and the model built second.
 */
package com.zalnerio.xscanpet;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.database.DatabaseHelper;
import com.zalnerio.xscanpet.database.MyProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

/** The column model (table columns through MyProvider) and the formula rules the sheets rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    private final Context ctx = Host.context();

    /**
     * JUnit runs this after every test, including a failed one, so an assertion error still leaves
     * the static fields cleared.
     */
    @After
    public void columnsNotBuilt() { // as in a new process: the next test's install has other columns
        AppConfig.excelCols = null;
        AppConfig.rowData = AppConfig.rowCond = AppConfig.colCond = null;
    }

    @Test
    public void aNewInstallHasTheDefaultColumns() {
        AppConfig.createExcelCols(ctx);
        assertEquals(2, AppConfig.excelCols.size());
        assertEquals("A", AppConfig.excelCols.get(0).excel_col);
        assertEquals(ctx.getString(R.string.db_type_barcode), AppConfig.excelCols.get(0).data_type);
        assertEquals("B", AppConfig.excelCols.get(1).excel_col);
        assertEquals(ctx.getString(R.string.db_type_number), AppConfig.excelCols.get(1).data_type);
        // Each of the three lists holds one entry per default column, and there are two of them
        // here.
        assertEquals(Arrays.asList(2, 2, 2), Arrays.asList(AppConfig.rowData.size(), AppConfig.rowCond.size(), AppConfig.colCond.size()));
    }

    @Test
    public void aFormulaOverTwoNumberColumnsIsComputedForARowAndABadOneGivesAnErrorMark() {
        // Columns C (number, no default) and D (formula) are added at orders 2 and 3, after the
        // default A and B, and the test expects D at index 3 of excelCols.
        add(2, "C", R.string.db_type_number, "");
        add(3, "D", R.string.db_type_formula, "(B+C)*2");
        AppConfig.createExcelCols(ctx);
        ArrayList<ColumnVO> numeric = new ArrayList<>();
        HashSet<String> letters = new HashSet<>();
        // Only number-typed columns go into numeric, each tagged through setOrder_column with its
        // index in excelCols; their letters go into letters.
        for (int i = 0; i < AppConfig.excelCols.size(); i++) { // as the list and export loaders prepare them
            ColumnVO col = AppConfig.excelCols.get(i);
            if (!AppConfig.isNumericDataType(ctx, col.data_type)) continue;
            col.setOrder_column(i);
            numeric.add(col);
            letters.add(col.excel_col);
        }
        ColumnVO formula = AppConfig.excelCols.get(3);
        // Values sit by column index: A holds a barcode, B "2", C "3,5" with a decimal comma, and
        // D is empty. (B+C)*2 = (2+3.5)*2 = 11, so the comma counts as a decimal point and the
        // whole result prints with no fraction.
        Vector<String> row = new Vector<>(Arrays.asList("8412345678905", "2", "3,5", ""));
        assertEquals("11", AppConfig.calculateFormulaValue(formula, row, numeric, letters, ctx));
        // generateFormula adds the row number to each column letter, so (B+C)*2 at row 7 becomes
        // (B7+C7)*2.
        assertEquals("(B7+C7)*2", AppConfig.generateFormula(formula.default_value, 7));

        // An unbalanced expression does not throw: the result is the unknown-error text between
        // two '#' marks.
        formula.default_value = "(B+C*";
        assertEquals("#" + ctx.getString(R.string.unkown_error) + "#", AppConfig.calculateFormulaValue(formula, row, numeric, letters, ctx));
    }

    /**
     * Inserts one visible column row through the provider, using the letter as both its name and
     * its sheet column, and the localized text of the type resource as its data type.
     */
    private void add(int order, String letter, int type, String value) {
        ContentValues v = new ContentValues();
        v.put(DatabaseHelper.COLUMNS_ORDER, order);
        v.put(DatabaseHelper.COLUMNS_NAME, letter);
        v.put(DatabaseHelper.COLUMNS_EXCEL_COL, letter);
        v.put(DatabaseHelper.COLUMNS_DATA_TYPE, ctx.getString(type));
        v.put(DatabaseHelper.COLUMNS_DEFAULT_VALUE, value);
        v.put(DatabaseHelper.COLUMNS_VISIBLE, 1);
        ctx.getContentResolver().insert(MyProvider.CONTENT_URI_COLUMNS, v);
    }
}
