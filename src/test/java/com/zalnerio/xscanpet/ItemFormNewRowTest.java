/*
 * Covers saving a freshly scanned code as a new row, either into the current sheet or into the
 * template and then the sheet, and the refusal when the target has no empty row. The shared setUp
 * builds six columns of different types, scans "123" and fills every editable field through fill,
 * so each save test starts from the same filled form.
 */
package com.zalnerio.xscanpet;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ItemFormNewRowTest extends ItemFormBase {

    private void fill() {
        ((EditText) view(1)).setText("bolt");
        view(2).performClick();
        // The click on the date field's view shows a DatePickerDialog; its months count from zero,
        // so month 2 is stored as 03 in the sheet.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(2024, 2, 5);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's callback write the date into the field before
        // the next step.
        shadowOf(Looper.getMainLooper()).idle();
        ((RatingBar) view(3)).setRating(4);
        ((EditText) view(4)).setText("3");
    }

    private void setUp() throws Exception {
        setUpFiles(new Object[]{"code", R.string.db_type_barcode, ""}, new Object[]{"name", R.string.db_type_string, ""},
                new Object[]{"day", R.string.db_type_date, ""}, new Object[]{"stars", R.string.db_type_5stars, ""},
                new Object[]{"qty", R.string.db_type_number, "1"}, new Object[]{"total", R.string.db_type_formula, "E*2+D"});
        scan("123");
        fill();
    }

    @Test
    public void newRowLandsInSheet() throws Exception {
        setUp();
        // The formula E*2+D over qty (column E) and stars (column D) gives 3 * 2 + 4 = 10.
        assertEquals("10", ((EditText) view(5)).getText().toString());
        view(R.id.newitem_button_addfile).performClick();
        waitFor(() -> form.isFinishing());
        String[] want = {"123", "bolt", "05/03/2024", "4", "3"};
        for (int c = 0; c < 5; c++) assertEquals(want[c], cell(c + 1, 2));
        // Saved into row 2, the formula's column letters get the row number and the constant
        // becomes 2.0, in column 6 (F).
        assertEquals("E2*2.0+D2", sheet(AppConfig.getFichActual(Host.context())).getCellFormula(6, 2, Host.context()));
    }

    @Test
    public void newRowToTemplateThenFile() throws Exception {
        setUp();
        view(R.id.newitem_button_addtemplatefile).performClick();
        waitFor(() -> form.isFinishing());
        String tpl = AppConfig.getFichPlantilla(Host.context());
        assertEquals("123", sheet(tpl).getCellValue(1, 2, Host.context()));
        assertEquals("", sheet(tpl).getCellValue(2, 2, Host.context())); // editable columns stay out of the template
        assertEquals("bolt", cell(2, 2));
    }

    @Test
    public void newRowIntoASheetWithNoEmptyRowIsReportedAsNotSaved() throws Exception {
        setUpFiles(new Object[]{"code", R.string.db_type_barcode, ""}, new Object[]{"qty", R.string.db_type_number, "1"});
        // fillUp leaves the current sheet with no empty row, so the new row has nowhere to go.
        fillUp(AppConfig.getFichActual(Host.context()));
        scan("new");
        saveRefused(R.id.newitem_button_addfile, R.string.error_nosave_output);
    }

    @Test
    public void newRowIntoATemplateWithNoEmptyRowIsReportedAndTheFileLeftAlone() throws Exception {
        setUpFiles(new Object[]{"code", R.string.db_type_barcode, ""}, new Object[]{"qty", R.string.db_type_number, "1"});
        fillUp(AppConfig.getFichPlantilla(Host.context()));
        scan("new");
        saveRefused(R.id.newitem_button_addtemplatefile, R.string.error_nosave_template);
        // The data row stays empty, so a refused template save writes nothing to the file either.
        assertEquals(null, cell(1, 2));
    }
}
