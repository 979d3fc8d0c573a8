/*
 * Walks the column editor through adding, renaming, reordering and deleting columns, and checks
 * that AppConfig.excelCols follows, as does the first row of both the template and the current
 * file. The wizard sets up two columns and the files before the editor opens. Each dialog is
 * worked through the latest shown AlertDialog.
 */
package com.zalnerio.xscanpet.columns;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.zalnerio.tools.wizard.WizardTools;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.MenuOptionActivity;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.SettingsBase;
import com.zalnerio.xscanpet.database.ColumnVO;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The column editor, as the settings' columns header opens it (menu_position 6). */
public class ColumnEditFragmentTest extends SettingsBase {

    private MenuOptionActivity screen;

    private ListView list() {
        return views(screen.findViewById(R.id.content_frame), ListView.class).get(0);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the name into the shown column form, picks the data type at that index (-1 keeps it) and presses OK. */
    private static void form(String name, int type) {
        View v = dialog().getWindow().getDecorView();
        views(v, EditText.class).get(0).setText(name);
        if (type >= 0) views(v, Spinner.class).get(0).setSelection(type);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static List<String> names() {
        // Each entry pairs the column's letter with its name, so the asserts see the order and the
        // letters together.
        List<String> out = new ArrayList<>();
        for (ColumnVO c : AppConfig.excelCols) out.add(c.getExcel_col() + "=" + c.getName_column());
        return out;
    }

    @Test
    public void addEditReorderAndDeleteAColumnAndTheTemplateHeaderFollows() throws Exception {
        start();
        WizardTools.createMode3B_B(main);                               // A Barcode, B Number
        AppConfig.createExcelCols(main);
        AppConfig.createExcelsFromWizard(main);
        String template = AppConfig.getFichPlantilla(main);
        assertEquals(asList("Barcode", "Number"), header(template));

        screen = open(new Intent(main, MenuOptionActivity.class).putExtra("menu_position", 6));
        views(screen.findViewById(R.id.content_frame), ImageButton.class).get(0).performClick();  // "+"
        idle();
        form("Price", 2);                                                // C, a number
        // Position 0 is column A; only its name changes.
        list().performItemClick(null, 0, 0);
        idle();
        form("Code", -1);
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 2, 2);  // Price one place up
        // The letters stay with the columns after the move: Price keeps C and moves ahead of
        // Number, which keeps B.
        assertEquals(asList("A=Code", "C=Price", "B=Number"), names());
        // Position 2 now holds Number, so the delete removes column B; the dialog that follows it
        // is accepted with its positive button.
        list().performItemClick(null, 2, 2);
        idle();
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();  // delete Number
        idle();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(asList("A=Code", "C=Price"), names());

        screen.onBackPressed();                                          // writes the header, then leaves
        waitFor(() -> screen.isFinishing());
        assertTrue(screen.isFinishing());
        // The header follows the list order, not the letters, and is written to both the template
        // and the current file.
        assertEquals(asList("Code", "Price"), header(template));
        assertEquals(asList("Code", "Price"), header(AppConfig.getFichActual(main)));
    }
}
