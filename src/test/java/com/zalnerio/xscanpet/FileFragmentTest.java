/*
 * Drives each job of the file popup end to end: every test writes sheets into the picked folder
 * with sheet, sometimes adds a photo folder with photo, opens the popup for one file with open and
 * popup, whose number selects the job, answers any dialog with press or a dialog button, and then
 * checks the files on disk, the photo folders and the settings in AppConfig. The tests after the
 * divider cover the edge cases of those same jobs.
 */
package com.zalnerio.xscanpet;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.zalnerio.tools.wizard.WizardTools;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The file popup's jobs, each from the main screen's file button. */
public class FileFragmentTest extends FileFragmentBase {

    @Test
    public void setTemplateSyncsHeaderAndSuggestsRows() throws Exception {
        // Three data rows sit under the header, the middle one with an empty quantity, so the
        // suggested range runs from row 2 to row 4.
        sheet("t.xls", HEAD, new String[]{"111", "1"}, new String[]{"222", ""}, new String[]{"333", "3"});
        open();
        popup("t.xls", 2);
        // The positive button accepts the suggested start and end rows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("t.xls", AppConfig.getFichPlantilla(ctx));
        assertEquals("2", AppConfig.getFilaInicio(ctx));
        assertEquals("4", AppConfig.getFilaFin(ctx));
        // The header now reads Barcode Number, where untouched files below still read Code Qty,
        // and every data row is kept, including 222 with its empty quantity.
        assertEquals("Barcode Number,111 1,222 ,333 3", rows("t.xls", 4));
    }

    @Test
    public void setCurrentFile() throws Exception {
        sheet("c.xls", HEAD);
        open();
        popup("c.xls", 3);
        assertEquals("c.xls", AppConfig.getFichActual(ctx));
    }

    @Test
    public void renameMovesFileAndPhotos() throws Exception {
        sheet("a.xls", HEAD, new String[]{"111", "1"});
        photo("a.xls");
        // Marks a.xls as current, so the rename must move that setting to b.xls as well.
        AppConfig.setFichActual(ctx, "a.xls");
        open();
        popup("a.xls", 1);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText("b");
        // The typed name has no extension; the rename adds .xls and carries PHOTOS_a.xls along as
        // PHOTOS_b.xls.
        press(android.R.id.button1);
        assertEquals("Code Qty,111 1", rows("b.xls", 2));
        assertTrue(new File(folder, "PHOTOS_b.xls/p1.jpg").exists());
        assertFalse(new File(folder, "a.xls").exists() || new File(folder, "PHOTOS_a.xls").exists());
        assertEquals("b.xls", AppConfig.getFichActual(ctx));
    }

    @Test
    public void renameToInvalidNameIsRefused() throws Exception {
        sheet("a.xls", HEAD);
        open();
        popup("a.xls", 1);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText("b:c");
        // A colon in the name is refused with a toast, leaving a.xls in place and no b:c.xls
        // behind.
        press(android.R.id.button1);
        assertEquals(ctx.getString(R.string.error_invalid_filename), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(folder, "a.xls").exists());
        assertFalse(new File(folder, "b:c.xls").exists());
    }

    @Test
    public void deleteRemovesFileAndPhotos() throws Exception {
        sheet("d.xls", HEAD);
        photo("d.xls");
        open();
        popup("d.xls", 0);
        press(android.R.id.button1);
        assertFalse(new File(folder, "d.xls").exists() || new File(folder, "PHOTOS_d.xls").exists());
    }

    @Test
    public void exportToTextWithSeparator() throws Exception {
        sheet("e.xls", HEAD, new String[]{"111", "1"}, new String[]{"222", "2"});
        // With TAB as separator and end row 3, the header and both data rows go to e.csv beside
        // the sheet, each pair of cells joined by a tab.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("export2file_separator", "TAB").commit();
        AppConfig.setFilaFin(ctx, "3");
        open();
        popup("e.xls", 6);
        assertEquals("[Barcode\tNumber, 111\t1, 222\t2]",
                Files.readAllLines(new File(folder, "e.csv").toPath()).toString());
    }

    @Test
    public void deleteUnchangedRowsInCopy() throws Exception {
        // Adds a photo column C, so row 222 holds a photo name while its quantity is empty.
        WizardTools.addColumn(ctx, "C", "Pic", ctx.getString(R.string.db_type_photo), "", false);
        AppConfig.createExcelCols(ctx);
        sheet("u.xls", HEAD, new String[]{"111", "1"}, new String[]{"222", "", "p1.jpg"}, new String[]{"333", "3"});
        photo("u.xls");
        AppConfig.setFilaFin(ctx, "4");
        open();
        popup("u.xls", 5);
        // button1 writes the result to a u_bis copy; the in-place case below uses button3 instead.
        press(android.R.id.button1);
        // Row 222 is dropped despite its photo, 333 moves up to row 3 and row 4 of the copy is
        // empty, while the source keeps all three rows.
        assertEquals("Barcode Number,111 1,333 3,null null", rows("u_bis.xls", 4));
        assertEquals("Code Qty,111 1,222 ,333 3", rows("u.xls", 4));
        assertTrue(new File(folder, "PHOTOS_u_bis.xls").isDirectory());
        // The copy gets its own photo folder, but p1.jpg, named only in the dropped row, stays in
        // the source's folder alone.
        assertFalse(new File(folder, "PHOTOS_u_bis.xls/p1.jpg").exists());
        assertTrue(new File(folder, "PHOTOS_u.xls/p1.jpg").exists());
    }

    @Test
    public void xlsxToXls() throws Exception {
        sheet("x.xlsx", HEAD, new String[]{"111", "1"}, new String[]{"222", "2"});
        open();
        popup("x.xlsx", 10);
        press(android.R.id.button1);
        // Conversion writes x.xls beside the source and leaves x.xlsx in place.
        assertTrue(new File(folder, "x.xlsx").exists());
        assertEquals("Code Qty,111 1,222 2", rows("x.xls", 3));
    }

    @Test
    public void openInAnotherApp() throws Exception {
        sheet("o.xls", HEAD);
        open();
        popup("o.xls", 7);
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent carries the .xls MIME type and a read grant on the content Uri, which
        // the other app needs to open the file.
        assertEquals("application/vnd.ms-excel", view.getType());
        assertEquals("o.xls", com.zalnerio.tools.storage.ASFFileHelper.getFileName(ctx, view.getData()));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    // Rules under the jobs ----------------------------------------------------------------------

    @Test
    public void renameOntoExistingFileBacksItUpWithItsPhotos() throws Exception {
        sheet("a.xls", HEAD, new String[]{"111", "1"});
        // b.xls already exists with its own row and photo, so renaming a.xls onto it must back the
        // old b up first.
        sheet("b.xls", HEAD, new String[]{"222", "2"});
        photo("b.xls");
        open();
        popup("a.xls", 1);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText("b");
        press(android.R.id.button1);
        assertEquals("Code Qty,111 1", rows("b.xls", 2));
        // The old b.xls content and its photos live on under the _BCK suffix.
        assertEquals("Code Qty,222 2", rows("b_BCK.xls", 2));
        assertTrue(new File(folder, "PHOTOS_b_BCK.xls/p1.jpg").exists());
    }

    @Test
    public void templateWithoutExtensionIsRenamedToItsFormat() throws Exception {
        sheet("t", HEAD, new String[]{"111", "1"});
        photo("t");
        open();
        popup("t", 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("t.xls", AppConfig.getFichPlantilla(ctx));
        assertEquals("2", AppConfig.getFilaFin(ctx));
        assertTrue(new File(folder, "PHOTOS_t.xls/p1.jpg").exists());
        // The template and its photo folder both gain .xls, so no file named t is left.
        assertFalse(new File(folder, "t").exists());
    }

    @Test
    public void deleteUnchangedRowsInPlaceOnXlsx() throws Exception {
        sheet("u.xlsx", HEAD, new String[]{"111", ""}, new String[]{"222", "2"});
        AppConfig.setFilaFin(ctx, "3");
        open();
        popup("u.xlsx", 5);
        press(android.R.id.button3);
        // Row 111 with its empty quantity is removed in place and 222 moves up to row 2; here the
        // trailing blank row reads as empty text, not null as in the .xls copy.
        assertEquals("Barcode Number,222 2, ", rows("u.xlsx", 3));
        // Neither the _bis file nor its .temp_ working file is left behind.
        assertFalse(new File(folder, "u_bis.xlsx").exists() || new File(folder, ".temp_u_bis.xlsx").exists());
    }

    @Test
    public void exportWithoutColumnNames() throws Exception {
        sheet("e.xls", HEAD, new String[]{"111", "1"});
        // Turns off the header row and switches the file type to .txt; the default semicolon
        // separator shows in the result.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("export2file_first_row", "No column names").putString("export2file_type", ".txt").commit();
        open();
        popup("e.xls", 6);
        assertEquals("[111;1]", Files.readAllLines(new File(folder, "e.txt").toPath()).toString());
    }

    @Test
    public void xlsIsNotConverted() throws Exception {
        sheet("x.xls", HEAD);
        open();
        popup("x.xls", 10);
        press(android.R.id.button1);
        // An .xls source is refused with a toast.
        assertEquals(ctx.getString(R.string.switch_excel_format_fail_xls), ShadowToast.getTextOfLatestToast());
    }
}
