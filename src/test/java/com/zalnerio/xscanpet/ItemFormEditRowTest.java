/*
 * Checks saving from the item form opened for a scanned code: editing a found row writes only that
 * row, and a save that finds no empty row to write into is refused with a toast while the form
 * stays open.
 */
package com.zalnerio.xscanpet;

import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ItemFormEditRowTest extends ItemFormBase {

    @Test
    public void foundRowEditedChangesOnlyThatRow() throws Exception {
        setUpFiles(new Object[]{"code", R.string.db_type_barcode, ""}, new Object[]{"name", R.string.db_type_string, ""},
                new Object[]{"qty", R.string.db_type_number, ""});
        addRows(new String[]{"111", "nut", "1"}, new String[]{"222", "bolt", "2"}, new String[]{"333", "pin", "3"});
        scan("222");
        assertEquals("bolt", ((EditText) view(1)).getText().toString());
        ((EditText) view(2)).setText("7");
        // view(2) is the qty field of row 222, so only cell C3 should change, while its neighbours
        // in row 3 and column C stay as they were.
        view(R.id.edititem_save_button).performClick();
        waitFor(() -> form.isFinishing());
        assertEquals("7", cell(3, 3));
        assertEquals("bolt", cell(2, 3));
        assertEquals("1", cell(3, 2));
        assertEquals("3", cell(3, 4));
    }

    @Test
    public void additiveSaveIntoASheetWithNoEmptyRowIsReportedAsNotSaved() throws Exception {
        setUpFiles(new Object[]{"code", R.string.db_type_barcode, ""}, new Object[]{"qty", R.string.db_type_number, ""});
        // Both files are filled down to row 65535, leaving no empty row for the save.
        fillUp(AppConfig.getFichActual(Host.context()));
        fillUp(AppConfig.getFichPlantilla(Host.context())); // additive mode finds codes in the template
        AppConfig.setAdditiveMode(Host.context(), true);
        scan("222");
        saveRefused(R.id.edititem_save_button, R.string.error_nosave_output);
    }
}
