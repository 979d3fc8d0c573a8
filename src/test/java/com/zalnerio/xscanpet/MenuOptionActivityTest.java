/*
 * Checks that MenuOptionActivity shows the right fragment for each menu_position extra, that its
 * drawer rows open their screens, and that a wrong password closes it. open builds the activity
 * with the position and idles the looper so fragment transactions finish. shown reads the class of
 * the fragment placed in content_frame. Each test first runs start from MainBase on a fresh
 * folder.
 */
package com.zalnerio.xscanpet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.widget.ListView;

import com.zalnerio.tools.wizard.ExcelImportFragment;
import com.zalnerio.xscanpet.cloud.CloudMenuFragment;
import com.zalnerio.xscanpet.columns.ColumnEditFragment;
import com.zalnerio.xscanpet.columns.ListEditFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class MenuOptionActivityTest extends MainBase {

    private MenuOptionActivity open(int position) {
        Intent i = new Intent(Host.context(), MenuOptionActivity.class).putExtra("menu_position", position);
        MenuOptionActivity a = Robolectric.buildActivity(MenuOptionActivity.class, i).setup().get();
        idle();
        return a;
    }

    private static Class<?> shown(MenuOptionActivity a) {
        return a.getFragmentManager().findFragmentById(R.id.content_frame).getClass();
    }

    @Test
    public void everyMenuPositionOpensItsFragment() throws Exception {
        start();
        Object[][] map = {{3, CloudMenuFragment.class}, {4, FileFragment.class}, {5, WifiScannerFragment.class},
                {6, ColumnEditFragment.class}, {100, ExcelImportFragment.class}, {1001, ListEditFragment.class},
                {1002, PreferencesSaveSettingsFragment.class}, {1003, ItemFormFragment.class}, {1004, ItemFormFragment.class}};
        // Positions 1003 and 1004 both show ItemFormFragment.
        for (Object[] m : map) assertEquals("position " + m[0], m[1], shown(open((Integer) m[0])));
    }

    @Test
    public void drawerRowsOpenTheirScreens() throws Exception {
        start();
        MenuOptionActivity a = open(5);
        ListView rows = a.getDrawerList();
        // getNextStartedActivity takes each started intent off the queue, so every assertion below
        // reads what the row clicked just before it started.
        rows.performItemClick(null, 4, 4);
        idle();
        assertEquals(FileFragment.class, shown(a));
        rows.performItemClick(null, 0, 0);
        assertEquals(XScanPetMainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        rows.performItemClick(null, 2, 2);
        assertEquals(2, shadowOf(a).getNextStartedActivity().getIntExtra("action", 0));
        rows.performItemClick(null, 7, 7);
        assertEquals(PreferencesHeaders.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        rows.performItemClick(null, 1, 1);
        // Idling lets the new-file DialogFragment be added before it is looked up by tag.
        idle();
        DialogFragment d = (DialogFragment) a.getFragmentManager().findFragmentByTag("TAG_DIALOG_NEWFILE");
        d.getDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("action", 0));
        // Confirming the dialog both creates the current file in the folder and starts an activity
        // with action 1.
        assertTrue(new File(folder, AppConfig.getFichActual(a)).isFile());
    }

    @Test
    public void aWrongPasswordClosesTheDrawerScreen() throws Exception {
        pref("pwd1", "secret");
        start();
        MenuOptionActivity a = open(4);
        // With pwd1 set, opening position 4 asks for the password first; answer types into that
        // dialog.
        answer("nope");
        assertEquals(a.getString(R.string.pwd_dialog_error), toast());
        assertTrue(a.isFinishing());
    }
}
