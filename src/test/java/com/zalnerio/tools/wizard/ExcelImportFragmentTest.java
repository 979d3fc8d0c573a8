/*
 * Tests the wizard's Excel import page. Spreadsheets are written into the scanpet folder, and the
 * import screen is reached through wizard P2 card 3 and P3H's PC button. A file is imported by
 * tapping the card whose title matches its name. An .xls yields one column per non-blank header
 * cell, keeping that cell's column letter, plus a new output file with those headers. A sheet with
 * no header is refused with a toast. An .xlsx is first converted to an .xls of the same base name.
 */
package com.zalnerio.tools.wizard;

import android.widget.ListView;

import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.MenuOptionActivity;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.columns.ColumnEditFragment;
import com.zalnerio.xscanpet.database.ColumnVO;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class ExcelImportFragmentTest extends WizardBase {

    /**
     * Set by openImport; list() and the assertions read it.
     */
    private MenuOptionActivity screen;

    private ListView list() {
        return screen.findViewById(R.id.lista_items);
    }

    /** Writes a sheet in the scanpet folder: rows of cells, "" left blank. */
    private void sheet(String name, String[]... rows) throws Exception {
        // jxl writes the older .xls format. Empty strings add no cell at all, so in stock.xls
        // column B has no header.
        WritableWorkbook book = Workbook.createWorkbook(new File(folder, name));
        WritableSheet s = book.createSheet("Sheet1", 0);
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length; c++)
                if (rows[r][c].length() > 0) s.addCell(new Label(c, r, rows[r][c]));
        book.write();
        book.close();
    }

    /** Taps the card of that file in the import list. */
    private void importFile(String name) throws InterruptedException {
        // Waits for a non-empty adapter before searching, since the card loop below reads the
        // adapter's count.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() > 0);
        // Every card whose title equals the name is clicked. If none matches, nothing is clicked,
        // and the waits that follow expose it.
        for (int n = 0; n < list().getAdapter().getCount(); n++)
            if (((ExcelImportFragment.MyCard) list().getAdapter().getItem(n)).vo.mainTitle.equals(name))
                list().getAdapter().getView(n, null, list()).performClick();
        idle();
    }

    /** The import screen, from the wizard's "import an Excel file" page. */
    private void openImport() throws Exception {
        P2_Activity p2 = toP2();
        card(p2, 3);
        P3H_Activity p3 = page(p2, P3H_Activity.class);
        p3.findViewById(R.id.wzd_p3e_button_pc).performClick();
        screen = page(p3, MenuOptionActivity.class);
    }

    @Test
    public void anExistingSheetsColumnsAreImportedAndANewOutputFileMade() throws Exception {
        start();
        // The header is Ref, blank, Name, Qty, followed by two data rows. That makes three rows,
        // hence an end row of "3", and columns A, C and D, with B skipped.
        sheet("stock.xls", new String[]{"Ref", "", "Name", "Qty"}, new String[]{"1", "", "bolt", "5"}, new String[]{"2", "", "nut", "7"});
        openImport();
        importFile("stock.xls");
        waitFor(() -> screen.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ColumnEditFragment);

        List<String> cols = new ArrayList<>();
        for (ColumnVO c : AppConfig.excelCols) cols.add(c.getExcel_col() + "=" + c.getName_column());
        assertEquals(asList("A=Ref", "C=Name", "D=Qty"), cols);
        assertEquals("stock.xls", AppConfig.getFichPlantilla(screen));
        assertEquals("3", AppConfig.getFilaFin(screen));
        String out = AppConfig.getFichActual(screen);
        // The output file must differ from the template and exist, so the import never writes into
        // the source sheet.
        assertNotEquals("stock.xls", out);
        assertTrue(out, new File(folder, out).exists());
        assertEquals(asList("Ref", "Name", "Qty"), header(out));
    }

    @Test
    public void aSheetWithoutHeaderIsReportedAndAnXlsxSheetIsConvertedFirst() throws Exception {
        start();
        // The first row holds only an empty cell, so there is no header; only the second row has a
        // value.
        sheet("empty.xls", new String[]{""}, new String[]{"1"});
        // Apache POI writes the .xlsx with the header cells Code and Price.
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(new File(folder, "new.xlsx"))) {
            Row head = book.createSheet("Sheet1").createRow(0);
            head.createCell(0).setCellValue("Code");
            head.createCell(1).setCellValue("Price");
            book.write(out);
        }
        openImport();
        importFile("empty.xls");
        // The toast is awaited first, because the import reports the empty sheet only after its
        // work finishes.
        waitFor(() -> main.getString(R.string.excelimport_emptyfile).equals(toast()));
        assertEquals(main.getString(R.string.excelimport_emptyfile), toast());

        importFile("new.xlsx");
        // Answering the conversion dialog by its tag leads to the column editor. The template
        // becomes new.xls with the same two headers.
        answer(screen, ExcelImportFragment.TAG_DialogTramformToXLS, null);   // convert to xls
        waitFor(() -> screen.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ColumnEditFragment);
        assertEquals("new.xls", AppConfig.getFichPlantilla(screen));
        assertEquals(asList("Code", "Price"), header("new.xls"));
        assertEquals(2, AppConfig.excelCols.size());
    }
}
