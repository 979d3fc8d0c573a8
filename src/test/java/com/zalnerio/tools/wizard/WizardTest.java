/*
 * Walks the setup wizard from the main screen's options menu through its pages in several
 * scenarios. Each path must end on the expected last page, with the expected column data types in
 * AppConfig.excelCols. Those types must also form the header row of both the template and the
 * current output file. Further tests check that back on P2, P3B and P5 returns to the previous
 * page. Another checks that P3E's mobile button opens settings with the Wi-Fi fragment in the open
 * sliding pane.
 */
package com.zalnerio.tools.wizard;

import android.app.Activity;
import android.widget.CheckBox;

import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.MenuOptionActivity;
import com.zalnerio.xscanpet.PreferencesHeaders;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.database.ColumnVO;

import androidx.preference.PreferenceHeaderFragmentCompat;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WizardTest extends WizardBase {

    /**
     * Resource ids of the data-type names; the expected columns are compared as the strings these
     * ids resolve to.
     */
    private static final int CODE = R.string.db_type_barcode, TEXT = R.string.db_type_string, NUM = R.string.db_type_number,
            PHOTO = R.string.db_type_photo, DATE = R.string.db_type_date_now, HOUR = R.string.db_type_hour_now,
            LAT = R.string.db_type_latitude, LON = R.string.db_type_longitude;

    /** P2 card, P3 card (-1: the page's finish button), P5 options ticked (null: no P5), last page, columns. */
    private static final Object[][] SCENARIOS = {
            {0, 0, "", P6A_Activity.class, new int[]{CODE, TEXT, NUM}},
            {0, 1, "", P6A_Activity.class, new int[]{CODE, NUM}},
            {1, 0, "abc", P6B_Activity.class, new int[]{CODE, DATE, HOUR, LAT, LON}},
            {1, 1, "", P6B_Activity.class, new int[]{CODE, NUM}},
            {1, 2, "b", P6B_Activity.class, new int[]{CODE, NUM, TEXT, HOUR}},
            {2, 0, null, P6C_Activity.class, new int[]{CODE, TEXT, NUM, PHOTO}},
            {2, 1, null, P6C_Activity.class, new int[]{CODE, TEXT, NUM, PHOTO}},
            {5, -1, null, MenuOptionActivity.class, new int[]{CODE, DATE, HOUR, LAT, LON}},
    };

    @Test
    public void eachScenarioEndsWithItsColumnsAndATemplateWithThemAsHeader() throws Exception {
        start();
        // All scenarios run after a single start(), and each one begins again at the main screen's
        // wizard menu item.
        for (Object[] s : SCENARIOS) {
            String name = "P2 card " + s[0] + ", P3 card " + s[1] + ", P5 " + s[2];
            Activity page = toP2();
            card(page, (Integer) s[0]);
            // The P3 page's class is not checked; whatever the next started intent targets is
            // opened.
            page = open(next(page));
            if ((Integer) s[1] < 0) page.findViewById(R.id.finish_button).performClick();
            else card(page, (Integer) s[1]);
            if (s[2] != null) {
                page = page(page, P5_Activity.class);
                // Any letter other than a or b ticks option c. An empty string ticks nothing but
                // still presses next.
                for (char o : ((String) s[2]).toCharArray())
                    ((CheckBox) page.findViewById(o == 'a' ? R.id.wzd_p5_opc_a : o == 'b' ? R.id.wzd_p5_opc_b : R.id.wzd_p5_opc_c)).setChecked(true);
                page.findViewById(R.id.next_button).performClick();
            }
            // The unchecked cast is safe only because the table's fourth entries are all activity
            // classes; page then asserts the started class.
            page(page, (Class<? extends Activity>) s[3]);

            List<String> want = new ArrayList<>();
            for (int type : (int[]) s[4]) want.add(main.getString(type));
            List<String> got = new ArrayList<>();
            for (ColumnVO c : AppConfig.excelCols) got.add(c.getData_type());
            assertEquals(name, want, got);
            // Both the template and the current output file must carry the expected types as their
            // header row.
            assertEquals(name, want, header(AppConfig.getFichPlantilla(main)));
            assertEquals(name, want, header(AppConfig.getFichActual(main)));
        }
    }

    @Test
    public void backFromAPageReturnsToThePreviousPage() throws Exception {
        start();
        P2_Activity p2 = toP2();
        // Back on P2 must start P1, which page asserts through the next started intent.
        p2.onBackPressed();
        page(p2, P1_Activity.class);
        card(p2 = toP2(), 1);
        P3B_Activity p3 = page(p2, P3B_Activity.class);
        p3.onBackPressed();
        page(p3, P2_Activity.class);
        card(p2 = toP2(), 1);
        card(p3 = page(p2, P3B_Activity.class), 2);
        P5_Activity p5 = page(p3, P5_Activity.class);
        p5.findViewById(R.id.back_button).performClick();
        page(p5, P3B_Activity.class);
        // P5's back button must both start P3B and finish P5 itself.
        assertTrue(p5.isFinishing());
    }

    @Test
    public void theScanIntoAComputerPageOpensTheWifiSettings() throws Exception {
        start();
        P2_Activity p2 = toP2();
        card(p2, 4);
        P3E_Activity p3 = page(p2, P3E_Activity.class);
        p3.findViewById(R.id.wzd_p3e_button_movil).performClick();
        PreferencesHeaders settings = page(p3, PreferencesHeaders.class);
        // The settings screen holds a PreferenceHeaderFragmentCompat in R.id.settings. Its detail
        // pane must show the Wi-Fi fragment, and the sliding pane must be open so that detail is
        // in view.
        PreferenceHeaderFragmentCompat headers = (PreferenceHeaderFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        assertTrue(headers.getChildFragmentManager().findFragmentById(androidx.preference.R.id.preferences_detail)
                instanceof PreferencesHeaders.PreferenceHead.WifiFragment);
        assertTrue(headers.getSlidingPaneLayout().isOpen());
    }
}
