/*
 * Makes sheets with SheetBase's makeSheet in either format, opens them in the row editor, and
 * checks listing, filtering, back navigation, editing, adding and deleting against both the screen
 * and the saved file. A listed row shows columns A, B, C and E; the photo name in column D is not
 * part of the text. After each save the test waits until the list shows the expected rows, and
 * only then reads the file.
 */
package com.zalnerio.xscanpet;

import android.widget.EditText;
import android.widget.PopupMenu;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The row editor of a file: browse, filter, edit, add and delete rows, in both formats. */
public class EditExcelFragmentTest extends SheetBase {

    /**
     * One row for makeSheet, columns A to E; D names a photo file kept in the sheet's PHOTOS_
     * folder.
     */
    private final String[] bolt = {"111", "bolt", "3", "p1.jpg", "A"};
    private final String[] nut = {"222", "nut", "5", "p2.jpg", "B"};

    @Test
    public void listsTheRowsOfTheSheet() throws Exception {
        openFile(makeSheet(bolt, nut));
        search();
        assertEquals(Arrays.asList("111,bolt,3,A", "222,nut,5,B"), rows());
    }

    @Test
    public void filterKeepsMatchingRows() throws Exception {
        openFile(makeSheet(bolt, nut));
        // Filtering column index 1 with "NUT" keeps "nut", so the match ignores case.
        filterValue(1).setText("NUT");
        search();
        assertEquals(Collections.singletonList("222,nut,5,B"), rows());
    }

    @Test
    public void backKeyOnTheRowsShowsTheFilterAgain() throws Exception {
        openFile(makeSheet(bolt, nut));
        search();
        // Back on the row list returns to the filter fragment and does not close the activity.
        act.onBackPressed();
        idle();
        assertTrue(screen() instanceof FilterFragment);
        assertFalse(act.isFinishing());
    }

    @Test
    public void editedRowIsSaved() throws Exception {
        String f = makeSheet(bolt, nut);
        openFile(f);
        search();
        card(1).performClick();
        waitFor(() -> screen() instanceof ItemFormFragment);
        ((EditText) act.findViewById(1)).setText("washer");
        act.findViewById(R.id.edititem_save_button).performClick();
        waitForRows();
        // Data rows start at sheet row 2, so card 1 (nut) is row 3.
        assertEquals("washer", cell(f, "B", 3));
        assertEquals(Arrays.asList("111,bolt,3,A", "222,washer,5,B"), rows());
    }

    @Test
    public void editedNumberLeavesTheFormatOfTheOtherRows() throws Exception {
        String f = makeSheet(bolt, nut);
        File file = new File(folder, f);
        Workbook w;
        try (InputStream in = new FileInputStream(file)) {
            w = WorkbookFactory.create(in);
        }
        // Both qty cells share one style object. The check at the end reads row index 1, the
        // untouched bolt row, to show the edit of the nut row left that shared format in place.
        CellStyle twoDecimals = w.createCellStyle(); // one style that both qty cells share
        twoDecimals.setDataFormat((short) 2); // 0.00
        for (int r = 1; r <= 2; r++) w.getSheetAt(0).getRow(r).getCell(2).setCellStyle(twoDecimals);
        try (OutputStream out = new FileOutputStream(file)) {
            w.write(out);
        }
        openFile(f);
        search();
        card(1).performClick();
        waitFor(() -> screen() instanceof ItemFormFragment);
        ((EditText) act.findViewById(2)).setText("7");
        act.findViewById(R.id.edititem_save_button).performClick();
        waitForRows();
        // The new number is read back as "7" with no decimals.
        assertEquals("7", cell(f, "C", 3));
        try (InputStream in = new FileInputStream(file)) {
            assertEquals(2, WorkbookFactory.create(in).getSheetAt(0).getRow(1).getCell(2).getCellStyle().getDataFormat());
        }
    }

    @Test
    public void addedRowIsSaved() throws Exception {
        String f = makeSheet(bolt, nut);
        openFile(f);
        search();
        act.findViewById(R.id.add_button).performClick();
        waitFor(() -> screen() instanceof ItemFormFragment);
        ((EditText) act.findViewById(0)).setText("333");
        ((EditText) act.findViewById(1)).setText("screw");
        act.findViewById(R.id.edititem_save_button).performClick();
        // The test waits for three rows on the list, so the save has reached the file before it is
        // read.
        waitFor(() -> screen() instanceof EditExcelFragment && list().getAdapter() != null && list().getAdapter().getCount() == 3);
        // The added row goes after the last one, at sheet row 4.
        assertEquals("333", cell(f, "A", 4));
        assertEquals("screw", cell(f, "B", 4));
    }

    @Test
    public void deletedRowGoesWithItsPhotos() throws Exception {
        String f = makeSheet(bolt, nut);
        File photos = new File(folder, "PHOTOS_" + f);
        photos.mkdirs();
        for (String p : new String[]{"p1.jpg", "thumb_p1.jpg", "p2.jpg"}) new File(photos, p).createNewFile();
        openFile(f);
        search();
        card(0).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Index 1 of the card's long-click popup is Delete; the listener is called directly.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1)); // Delete
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == 1);
        // With bolt gone, nut moves up to sheet row 2.
        assertEquals("222", cell(f, "A", 2));
        assertEquals(Collections.singletonList("222,nut,5,B"), rows());
        // The deleted row's photo p1.jpg and its thumb_p1.jpg go with it, and p2.jpg of the
        // remaining row stays.
        assertEquals(Collections.singletonList("p2.jpg"), Arrays.asList(photos.list()));
    }

    @Test
    public void damagedFileIsReported() throws Exception {
        makeSheet(bolt);
        // The file holds plain text, so opening it fails: a toast reports it and the activity
        // stays open.
        Files.write(new File(folder, "broken" + ext).toPath(), "not a workbook".getBytes());
        openFile("broken" + ext);
        search();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(ctx.getString(R.string.error_no_open2), ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());
    }
}
