/*
 * Builds a five-column stock sheet in both .xls and .xlsx, using the app's own column setup and
 * Excel helpers. It then drives MenuOptionActivity from the file list to the filter screen and the
 * row list, and reads them back as plain text. makeSheet must run first because it sets folder and
 * ctx, which write, cell and openFile use. openFile sets act, which filterValue, search, rows,
 * card, screen and list all read. Work on other threads is awaited by polling the main looper.
 */
package com.zalnerio.xscanpet;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.wizard.WizardTools;
import com.zalnerio.xscanpet.database.DatabaseHelper;
import com.zalnerio.xscanpet.database.MyProvider;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * A small sheet (.xls and .xlsx) made with the app's own helpers in the scanpet folder, opened as
 * the user does: file list (drawer row 4), tap on the file, Yes on the warning, filter screen.
 * Columns: code (A, barcode), name (B), qty (C, number), photo (D), kind (E, lookup list sheet 1).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class SheetBase {

    /**
     * Every subclass test runs once per returned row, so each scenario is checked against both
     * formats, and "{0}" puts the extension into the test name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> formats() {
        return Arrays.asList(new Object[][]{{".xls"}, {".xlsx"}});
    }

    /**
     * The runner injects ext before each test; makeSheet appends it to "stock", and write picks
     * the workbook format from that suffix.
     */
    @Parameter
    public String ext;

    protected File folder;
    protected Context ctx;
    protected MenuOptionActivity act;

    protected String makeSheet(String[]... rows) throws Exception {
        folder = Host.pickFolder();
        ctx = Host.context();
        // Every stored column definition is deleted first, so columns from an earlier test cannot
        // mix with the five added below.
        ctx.getContentResolver().delete(MyProvider.CONTENT_URI_COLUMNS, null, null);
        String l = "A";
        String[] names = {"code", "name", "qty", "photo", "kind"};
        int[] types = {R.string.db_type_barcode, R.string.db_type_string, R.string.db_type_number,
                R.string.db_type_photo, R.string.db_type_excellist};
        // names and types are parallel arrays, so names[i] gets types[i]; the letter each
        // addColumn call returns is passed into the next call, starting from "A".
        for (int i = 0; i < names.length; i++)
            l = WizardTools.addColumn(ctx, l, names[i], ctx.getString(types[i]), "", true);
        // Only the row named "kind" is updated, and its list id is set to 1.
        ContentValues sheet1 = new ContentValues();
        sheet1.put(DatabaseHelper.COLUMNS_ID_LIST, 1);
        ctx.getContentResolver().update(MyProvider.CONTENT_URI_COLUMNS, sheet1, DatabaseHelper.COLUMNS_NAME + "=?", new String[]{"kind"});
        // These AppConfig statics are reset before createExcelCols reads the new column rows, so
        // values cached by an earlier test are not reused.
        AppConfig.excelCols = null;
        AppConfig.rowCond = AppConfig.colCond = null;
        AppConfig.createExcelCols(ctx);
        write("stock" + ext, true, rows);
        return "stock" + ext;
    }

    /** Writes a new workbook through ExcelFactory/ExcelHelper: the header row, then the rows. */
    protected void write(String name, boolean header, String[]... rows) throws Exception {
        // The format follows the suffix: "stock.xlsx" gives FORMAT_XLSX, and any other name gives
        // FORMAT_XLS.
        ExcelHelper h = new ExcelFactory().createExcelHelper(name.endsWith(".xlsx") ? ExcelFactory.FORMAT_XLSX : ExcelFactory.FORMAT_XLS);
        h.createNewExcel(ctx, ASFFileHelper.findOrCreateFile(ctx, ASFFileHelper.getScanpetFolder(ctx), name).fileUri);
        if (header) h.createHeader(AppConfig.excelCols);
        // Rows are 1-based: with a header, rows[0] is written to row 2, and without one it goes to
        // row 1; each column index goes through WizardTools.colLetter.
        int first = header ? 2 : 1;
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length; c++)
                h.setCellValueText(rows[r][c], WizardTools.colLetter(c), r + first);
        // The workbook is closed here, before openFile or cell read the same file back.
        h.closeWritableExcel();
    }

    /** Opens the filter screen of the file from the file list. */
    protected void openFile(String name) throws Exception {
        // The activity is built directly at drawer position 4, without going through the drawer.
        act = Robolectric.buildActivity(MenuOptionActivity.class,
                new Intent(ctx, MenuOptionActivity.class).putExtra("menu_position", 4)).setup().get();
        // The file list fills on a worker, so the adapter is polled until it exists and has at
        // least one card.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() > 0);
        ListAdapter a = list().getAdapter();
        // There is no break, so every card whose title equals name is clicked; if none matches, no
        // DIALOG_EDIT_FILE fragment exists and the dialog lookup below fails with a
        // NullPointerException.
        for (int i = 0; i < a.getCount(); i++) {
            // Passing null as convertView builds a fresh card for each position instead of reusing
            // a shown one.
            View card = a.getView(i, null, list());
            if (name.equals(((TextView) card.findViewById(R.id.main_inner_title)).getText().toString())) card.performClick();
        }
        // Idling commits the warning dialog fragment, so the tag lookup below can find it.
        idle();
        ((DialogFragment) act.getFragmentManager().findFragmentByTag("DIALOG_EDIT_FILE")).getDialog()
                .findViewById(android.R.id.button1).performClick();
        // Idling lets the Yes press take effect and the filter screen come up.
        idle();
    }

    /** The value field of the filter screen for column i (the visible columns in order). */
    protected EditText filterValue(int i) {
        // collect walks depth-first from content_frame, so field i is the i-th EditText in layout
        // order; an index past the last field throws IndexOutOfBoundsException.
        List<EditText> fields = new ArrayList<>();
        collect(act.findViewById(R.id.content_frame), EditText.class, fields);
        return fields.get(i);
    }

    /** Presses the filter screen's button and waits for the rows. */
    protected void search() throws Exception {
        List<Button> buttons = new ArrayList<>();
        collect(act.findViewById(R.id.content_frame), Button.class, buttons);
        // The search button is taken to be the first Button in layout order under content_frame.
        buttons.get(0).performClick();
        waitForRows();
    }

    protected void waitForRows() throws Exception {
        // An adapter with zero rows also ends the wait, so an empty search result returns at once
        // instead of running out the 10 s.
        waitFor(() -> screen() instanceof EditExcelFragment && list().getAdapter() != null);
    }

    /** The cards of the row list, each as its values joined by ",". */
    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListAdapter a = list().getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            List<TextView> lines = new ArrayList<>();
            collect(a.getView(i, null, list()).findViewById(R.id.photo_lines_container), TextView.class, lines);
            StringBuilder row = new StringBuilder();
            for (TextView t : lines) {
                String s = t.getText().toString();
                // Each line keeps only the text after its first double space, so "qty  7" gives
                // "7", and a card reading "code  123", "name  Box", "qty  7" becomes "123,Box,7".
                row.append(row.length() == 0 ? "" : ",").append(s.substring(s.indexOf("  ") + 2));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /**
     * Each call builds a new card view from the adapter, so clicks on it go through the adapter's
     * own listeners.
     */
    protected View card(int i) {
        return list().getAdapter().getView(i, null, list());
    }

    /**
     * Returns whichever fragment currently fills content_frame; waitForRows uses it to tell the
     * row list from the filter screen.
     */
    protected Fragment screen() {
        return act.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected ListView list() {
        return act.findViewById(R.id.lista_items);
    }

    /**
     * The raw List parameter lets callers pass lists typed as EditText, Button or TextView;
     * matches are added in depth-first preorder.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void collect(View v, Class<?> type, List out) {
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the workers are done or 10 s pass. */
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds with 50 ms sleeps, about 10 s in all; a timeout does not fail, so
        // callers see whatever state was reached.
        for (int k = 0; k < 200 && !done.getAsBoolean(); k++) {
            idle();
            Thread.sleep(50);
        }
        // One more idle runs the work that the finishing thread posted after the last check.
        idle();
    }

    /**
     * Opens a new helper on the file in folder each time, so it reads what is now on disk; col is
     * a letter, and row uses the same numbering as write.
     */
    protected String cell(String name, String col, int row) throws Exception {
        return new ExcelFactory().createExcelHelper(new File(folder, name)).getCellValue(col, row, ctx);
    }
}
