/*
 * Tests the settings profiles screen: saving the current settings and columns as an XML file under
 * conf in the folder, and loading one back whole or in part. It also covers renaming, e-mailing
 * and deleting a profile, and refusing broken ones. openProfiles opens MenuOptionActivity at 1002
 * and waits until the list holds the expected number of files. card, load and action then drive
 * one entry through its click, its dialogs and its long-press popup.
 */
package com.zalnerio.xscanpet;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.zalnerio.tools.wizard.WizardTools;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings profiles screen, as the settings' "save settings" header opens it (menu_position 1002). */
public class PreferencesSaveSettingsFragmentTest extends SettingsBase {

    private MenuOptionActivity profiles;

    private void openProfiles(int files) throws Exception {
        profiles = open(new Intent(main, MenuOptionActivity.class).putExtra("menu_position", 1002));
        // The list fills in after the screen opens, so waiting on the count keeps later card
        // lookups from running on an empty or partial adapter.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == files);
    }

    private ListView list() {
        return profiles.findViewById(R.id.lista_items);
    }

    private View card(int n) {
        // getView builds a fresh card for position n; clicking it fires the listeners the adapter
        // set on it.
        return list().getAdapter().getView(n, null, list());
    }

    /** Loads the profile of card n: "all" (BUTTON_POSITIVE), "columns only" (NEGATIVE) or "all but columns" (NEUTRAL). */
    private void load(int n, int button) {
        card(n).performClick();
        idle();
        // The load confirmation is answered with no text, then a second AlertDialog asks which
        // part to load.
        answer(profiles, "DIALOG_LOAD_FILE", null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** Long-presses card n and picks the popup action (1 delete, 2 rename, 3 e-mail). */
    private void action(int n, int actionId) {
        card(n).performLongClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(actionId, 0);
        idle();
    }

    @Test
    public void aSavedProfileLoadsBackItsSettingsAndColumns() throws Exception {
        start();
        WizardTools.createMode3B_B(main);                // code and quantity
        AppConfig.setFilaInicio(main, "3");
        openProfiles(0);
        profiles.findViewById(R.id.save_button).performClick();
        idle();
        answer(profiles, "DIALOG_SAVE_RECORD", "shop.xml");
        assertTrue(new File(folder, "conf/shop.xml").exists());

        AppConfig.setFilaInicio(main, "9");
        WizardTools.createMode3B_A(main);                // code only
        // Waiting for one entry makes sure the saved file is listed before card 0 is used.
        waitFor(() -> list().getAdapter().getCount() == 1);
        load(0, AlertDialog.BUTTON_POSITIVE);
        assertEquals("3", AppConfig.getFilaInicio(main));
        // Loading everything brings back fila_inicio 3 and the two columns of createMode3B_B over
        // the later 9 and single column.
        assertEquals(2, AppConfig.excelCols.size());
    }

    @Test
    public void columnsOnlyOrAllButColumnsLoadsThatPartAlone() throws Exception {
        start();
        WizardTools.createMode3B_B(main);
        AppConfig.setFilaInicio(main, "3");
        openProfiles(0);
        profiles.findViewById(R.id.save_button).performClick();
        idle();
        answer(profiles, "DIALOG_SAVE_RECORD", "shop.xml");
        waitFor(() -> list().getAdapter().getCount() == 1);

        AppConfig.setFilaInicio(main, "9");
        WizardTools.createMode3B_A(main);
        load(0, AlertDialog.BUTTON_NEGATIVE);
        // Columns only: fila_inicio keeps the 9 set after saving while the two saved columns come
        // back.
        assertEquals("9", AppConfig.getFilaInicio(main));
        assertEquals(2, AppConfig.excelCols.size());

        // Going back to one column first lets the next check show that the columns are left alone.
        WizardTools.createMode3B_A(main);
        load(0, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("3", AppConfig.getFilaInicio(main));
        assertEquals(1, AppConfig.excelCols.size());
    }

    @Test
    public void aProfileIsRenamedEMailedAndDeleted() throws Exception {
        start();
        new File(folder, "conf").mkdirs();
        Files.write(new File(folder, "conf/a.xml").toPath(), "<scanpet_settings/>".getBytes());
        openProfiles(1);
        action(0, 2);
        answer(profiles, "DIALOG_RENAME_RECORD", "b.xml");
        assertTrue(new File(folder, "conf/b.xml").exists());
        assertFalse(new File(folder, "conf/a.xml").exists());

        // The e-mail must use the new name, so the test waits until the adapter's first card shows
        // b.xml.
        waitFor(() -> ((PreferencesSaveSettingsFragment.MyCard) list().getAdapter().getItem(0)).vo.mainTitle.equals("b.xml"));
        shadowOf(profiles).clearNextStartedActivities();
        action(0, 3);
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does, and the
        // file travels as a stream Uri.
        Intent mail = shadowOf(profiles).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/xml", mail.getType());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(files.get(0).toString().endsWith("b.xml"));

        action(0, 1);
        answer(profiles, "DIALOG_DELETE_RECORD", null);
        assertFalse(new File(folder, "conf/b.xml").exists());
    }

    @Test
    public void aBrokenProfileOrOneWithAnUnknownKeyIsReportedAndChangesNothing() throws Exception {
        start();
        AppConfig.setFilaInicio(main, "3");
        new File(folder, "conf").mkdirs();
        // An unclosed document cannot be parsed.
        Files.write(new File(folder, "conf/broken.xml").toPath(), "<scanpet_settings><preferences>".getBytes());
        // This file parses but has an unknown key; its valid fila_inicio 7 must not be applied
        // either, as the later check for 3 shows.
        Files.write(new File(folder, "conf/unknown.xml").toPath(), ("<scanpet_settings><preferences>"
                + "<pref key=\"fila_inicio\" type=\"string\">7</pref><pref key=\"nokey\" type=\"string\">1</pref>"
                + "</preferences></scanpet_settings>").getBytes());
        openProfiles(2);
        for (int n = 0; n < 2; n++) {
            load(n, AlertDialog.BUTTON_POSITIVE);
            // Only the text before the first % of the message is compared, since the rest is
            // filled in from a format argument.
            assertTrue(toast(), toast().startsWith(main.getString(R.string.savesettings_err_loading).split("%")[0]));
            assertEquals("3", AppConfig.getFilaInicio(main));
        }
        // Errors are reported as toasts while the profiles screen stays open.
        assertFalse(profiles.isFinishing());
    }
}
