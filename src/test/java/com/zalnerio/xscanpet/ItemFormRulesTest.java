/*
 * Checks what can stop a save on the item form: a field that fails validation, and a password
 * asked before a row is added. Both tests use a barcode column and a number column and open the
 * form by scanning "123". In each, cell(1, 2) staying null shows that nothing was written.
 */
package com.zalnerio.xscanpet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** What stands before a save: the fields' checks and the password. */
public class ItemFormRulesTest extends ItemFormBase {

    private void setUp() throws Exception {
        setUpFiles(new Object[]{"code", R.string.db_type_barcode, ""}, new Object[]{"qty", R.string.db_type_number, ""});
        scan("123");
    }

    @Test
    public void invalidNumberRefusedWithFieldError() throws Exception {
        setUp();
        EditText qty = view(1);
        qty.setText("12a");
        view(R.id.newitem_button_addfile).performClick();
        // The error is set on the number field itself, not shown as a toast.
        assertEquals(form.getString(R.string.validation_notnumer_2), qty.getError().toString());
        assertEquals(View.VISIBLE, view(R.id.formContainer_itemform).getVisibility()); // no save started
        assertNull(cell(1, 2));
    }

    /**
     * Clicks save, types into the password dialog that appears and presses OK, then idles the main
     * looper so the check's outcome is shown.
     */
    private void answerPassword(String typed) {
        view(R.id.newitem_button_addfile).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText(typed);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void passwordAskedBeforeSaving() throws Exception {
        AppConfig.setPwd1(Host.context(), "s3cret");
        // The pwd1_additem switch makes the add-item save ask for pwd1 first.
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putBoolean("pwd1_additem", true).commit();
        setUp();
        ((EditText) view(1)).setText("5");
        // The comparison is case sensitive: "S3cret" differs from "s3cret" only in its first
        // letter and is refused.
        answerPassword("S3cret");
        assertEquals(form.getString(R.string.pwd_dialog_error), ShadowToast.getTextOfLatestToast());
        assertNull(cell(1, 2));
        answerPassword("s3cret");
        waitFor(() -> form.isFinishing());
        assertEquals("5", cell(2, 2));
    }
}
