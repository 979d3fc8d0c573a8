/*
 * Drives the item form's two field helpers end to end under Robolectric. A click on a field's
 * helper view must start an activity for result. The test builds that activity from the captured
 * intent, works its UI, and hands the result back with receiveResult so the form writes it into
 * the field. Both tests first set up a barcode column plus one helper column and scan "123" to
 * open the form.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zalnerio.tools.customviews.calculatorinputview.activities.CalculatorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The field helpers: the calculator and scanning a code into a field. */
public class ItemFormHelpersTest extends ItemFormBase {

    /**
     * Walks the whole view tree depth first and clicks every Button whose label equals key; other
     * views are skipped, so a key with no matching button does nothing.
     */
    private static void press(View v, String key) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(key)) v.performClick();
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) press(((ViewGroup) v).getChildAt(i), key);
    }

    @Test
    public void calculatorResultFillsNumberField() throws Exception {
        setUpFiles(new Object[]{"code", R.string.db_type_barcode, ""}, new Object[]{"qty", R.string.db_type_number, "3"});
        scan("123");
        view(1001).performClick();
        Intent calc = shadowOf(form).getNextStartedActivityForResult().intent;
        CalculatorActivity c = Robolectric.buildActivity(CalculatorActivity.class, calc).setup().get();
        View keys = c.getWindow().getDecorView();
        // With the field's 3 as the starting value, these keys give 3 * 4 - 5 = 7, the value the
        // field is expected to hold.
        for (String k : new String[]{"*", "4", "-", "5", "OK"}) press(keys, k);
        // Passing back the same intent lets Robolectric match the result to the form's pending
        // request code.
        shadowOf(form).receiveResult(calc, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals("7", ((EditText) view(1)).getText().toString());
    }

    @Test
    public void scannedCodeFillsField() throws Exception {
        setUpFiles(new Object[]{"code", R.string.db_type_barcode, ""}, new Object[]{"box", R.string.db_type_other_barcode, ""});
        scan("123");
        view(301).performClick();
        Intent scan = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(6, scan.getIntExtra("action", 0));
        CaptureBlueScan s = Robolectric.buildActivity(CaptureBlueScan.class, scan).setup().get();
        ((EditText) s.findViewById(R.id.ed_barcode)).setText("BOX-9");
        s.findViewById(R.id.wzd_button_finish).performClick();
        shadowOf(form).receiveResult(scan, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        // The code typed into the scan screen's text box and confirmed with finish comes back as
        // the field's text.
        assertEquals("BOX-9", ((EditText) view(1)).getText().toString());
    }
}
