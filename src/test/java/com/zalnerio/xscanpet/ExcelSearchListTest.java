/*
 * Opens a sheet's row in the row editor and taps field 4 (column E), which starts ExcelSearchList
 * for a result over the excel_list file holding A, B and C. Picking the third value returns result
 * -99, and after saving, cell E2 holds "C".
 */
package com.zalnerio.xscanpet;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Picking a value from the lookup list (excel_list.xls/.xlsx) in the row editor. */
public class ExcelSearchListTest extends SheetBase {

    @Test
    public void pickedValueIsSaved() throws Exception {
        String f = makeSheet(new String[]{"111", "bolt", "3", "", "A"});
        // The lookup list for this format: one value per row in column A.
        write("excel_list" + ext, false, new String[]{"A"}, new String[]{"B"}, new String[]{"C"});
        openFile(f);
        search();
        card(0).performClick();
        waitFor(() -> screen() instanceof ItemFormFragment);
        act.findViewById(4).performClick();
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        ExcelSearchList search = Robolectric.buildActivity(ExcelSearchList.class, pick).setup().get();
        ListView values = search.findViewById(R.id.list);
        // Position 2 is the third value, "C".
        values.performItemClick(values.getAdapter().getView(2, null, values), 2, 2);
        assertEquals(-99, shadowOf(search).getResultCode());
        // The result is handed back to the editor by hand, with no data Intent. The picked value
        // still reaches the form before it is saved.
        shadowOf(act).receiveResult(pick, -99, null);
        act.findViewById(R.id.edititem_save_button).performClick();
        waitForRows();
        assertEquals("C", cell(f, "E", 2));
    }
}
