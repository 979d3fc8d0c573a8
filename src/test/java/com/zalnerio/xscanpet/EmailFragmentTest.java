/*
 * Opens the file manager, picks popup entry 4 of a file's card, fills the e-mail form and sends
 * it. The form gets two addresses joined by ';', a subject, a text, a config spinner choice, and a
 * ticked send-photos box. The tests check the Intent inside the chooser: config 0 attaches the
 * file and its photos, and config 1 attaches a cleaned copy named with a _bis suffix. When that
 * copy cannot be made, the form is shown again.
 */
package com.zalnerio.xscanpet;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.wizard.WizardTools;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** E-mail from the file popup: the form, then the Intent handed to the e-mail app. */
public class EmailFragmentTest extends FileFragmentBase {

    /** Fills the form for file and sends it; returns the Intent inside the chooser. */
    private Intent send(String file, int config) throws Exception {
        fill(file, config);
        // The share goes out wrapped in an ACTION_CHOOSER Intent, and the real send is its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(act.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void fill(String file, int config) throws Exception {
        open();
        popup(file, 4);
        ((EditText) act.findViewById(R.id.ed_email_address)).setText("a@x.org;b@x.org");
        ((EditText) act.findViewById(R.id.ed_email_subject)).setText("stock");
        ((EditText) act.findViewById(R.id.ed_email_text)).setText("see file");
        ((Spinner) act.findViewById(R.id.ed_email_config)).setSelection(config);
        ((CheckBox) act.findViewById(R.id.send_photo_files)).setChecked(true);
        act.findViewById(R.id.ok_button).performClick();
        // Waits for the worker to finish, or for a dialog, before the started activity is read.
        idle();
    }

    private String names(Intent send) {
        StringBuilder s = new StringBuilder();
        // Joins the display names of the attachments with commas, in stream order.
        for (Uri u : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM))
            s.append(s.length() > 0 ? "," : "").append(ASFFileHelper.getFileName(ctx, u));
        return s.toString();
    }

    @Test
    public void emailCarriesFileAndPhotos() throws Exception {
        // Adds a photo column C, then calls createExcelCols again so the model includes it and the
        // sheet's photos are attached.
        WizardTools.addColumn(ctx, "C", "Pic", ctx.getString(R.string.db_type_photo), "", true);
        AppConfig.createExcelCols(ctx);
        sheet("m.xls", HEAD, new String[]{"111", "1"});
        photo("m.xls");
        Intent send = send("m.xls", 0);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("[a@x.org, b@x.org]", Arrays.toString(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("m.xls,p1.jpg", names(send));
    }

    @Test
    public void emailCleanedCopy() throws Exception {
        sheet("m.xls", HEAD, new String[]{"111", "1"}, new String[]{"222", ""});
        // The row end is set to 3, so the copy covers sheet rows 1 to 3.
        AppConfig.setFilaFin(ctx, "3");
        Intent send = send("m.xls", 1);
        assertEquals("m_bis.xls", names(send));
        // In the copy, the header Code/Qty becomes "Barcode Number" and the 111/1 row stays. The
        // 222 row with an empty B is gone, so both cells of row 3 are missing.
        assertEquals("Barcode Number,111 1,null null", rows("m_bis.xls", 3));
    }

    @Test
    public void damagedFileGivesItsFormBackWhenTheCopyFails() throws Exception {
        Files.write(new File(folder, "broken.xls").toPath(), "not a workbook".getBytes());
        fill("broken.xls", 1);
        // The unreadable file makes the copy fail; the toast shows the copy_imgs_no_space text,
        // and the form and OK button are visible again.
        assertEquals(ctx.getString(R.string.copy_imgs_no_space), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, act.findViewById(R.id.formContainer_email).getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.ok_button).getVisibility());
    }
}
