/*
 * Builds a value list on the column editor's lists screen, ties column B to it, picks a value in
 * the new item form, and reads the saved cell back from the current file. The steps must run in
 * this order. The list and its values must exist before the column form offers them, and the
 * column must be set before the item form shows the picker.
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
import com.zalnerio.xscanpet.excel.ExcelFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;

/** Value lists: from the column editor's list button (menu_position 1001) to a pick in the item form. */
public class ListEditFragmentTest extends SettingsBase {

    private MenuOptionActivity screen;

    private View content() {
        return screen.findViewById(R.id.content_frame);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** "+" on the list screen, types the text and presses OK. */
    private void add(String text) {
        views(content(), ImageButton.class).get(0).performClick();
        idle();
        views(dialog().getWindow().getDecorView(), EditText.class).get(0).setText(text);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aValueListIsEditedAndPickedInTheItemForm() throws Exception {
        start();
        WizardTools.createMode3B_B(main);                               // A Barcode, B Number
        AppConfig.createExcelCols(main);
        AppConfig.createExcelsFromWizard(main);
        screen = open(new Intent(main, MenuOptionActivity.class).putExtra("menu_position", 6));
        views(content(), ImageButton.class).get(1).performClick();       // the lists
        idle();
        add("Colours");
        ListView lists = views(content(), ListView.class).get(0);
        lists.performItemClick(null, 1, 1);                              // the seeded list is first
        add("Red");
        add("Blue");
        add("Gren");
        // Positions 0 to 2 hold Red, Blue and Gren in the order they were added, so position 2 is
        // the misspelt value being corrected.
        lists.performItemClick(null, 2, 2);                              // edit a value
        views(dialog().getWindow().getDecorView(), EditText.class).get(0).setText("Green");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        screen.onBackPressed();                                          // leave the list
        screen.onBackPressed();                                          // back to the columns
        idle();

        views(content(), ListView.class).get(0).performItemClick(null, 1, 1);  // column B becomes a list column
        idle();
        View form = dialog().getWindow().getDecorView();
        // The first spinner gets index 13 and the second the Colours list, in that order, before
        // OK is pressed.
        views(form, Spinner.class).get(0).setSelection(13);
        views(form, Spinner.class).get(1).setSelection(2);               // none, the seeded list, Colours
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Opens the item form for the current file with edit mode 0, action 2 and the barcode 777
        // passed as barcode_contents.
        MenuOptionActivity item = open(new Intent(main, MenuOptionActivity.class).putExtra("menu_position", 1003)
                .putExtra("excel_file", AppConfig.getFichActual(main)).putExtra("excel_edit_mode", 0)
                .putExtra("action", 2).putExtra("barcode_contents", "777"));
        Spinner pick = item.findViewById(1);
        // Three entries match the three values, and entry 2 reading Green shows that the edit was
        // saved rather than the typed Gren.
        assertEquals(3, pick.getAdapter().getCount());
        assertEquals("Green", pick.getAdapter().getItem(2));
        // Index 1 is Blue; the add button saves the row and the screen finishes, which waitFor
        // polls for.
        pick.setSelection(1);
        idle();
        item.findViewById(R.id.newitem_button_addfile).performClick();
        waitFor(item::isFinishing);
        // The cell the helper reads at (2, 2) is expected to hold the picked value.
        assertEquals("Blue", new ExcelFactory().createExcelHelper(new File(folder, AppConfig.getFichActual(main)))
                .getCellValue(2, 2, main));
    }
}
