/*
 * Drives the settings screens that the main screen's config button opens: every header, a few
 * settings written through their dialogs and read back through AppConfig, and a password that must
 * be typed twice and then guards the button. Each header call builds a fresh PreferencesHeaders
 * from the captured settings intent and clicks one header, so act always points at the latest
 * instance. Headers that open a settings screen return it. Those that start another activity
 * return null and are checked with assertStarted.
 */
package com.zalnerio.xscanpet;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceHeaderFragmentCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreferencesHeadersTest extends SettingsBase {

    /**
     * The intent the config button started; every header call reopens the settings from it.
     */
    private Intent settings;
    private PreferencesHeaders act;

    /** Opens the settings as the config button did and the screen of header n; null if none is shown. */
    private PreferenceFragmentCompat header(int n) throws Exception {
        act = open(settings);
        PreferenceHeaderFragmentCompat headers = (PreferenceHeaderFragmentCompat)
                act.getSupportFragmentManager().findFragmentById(R.id.settings);
        Preference h = ((PreferenceFragmentCompat) headers.getChildFragmentManager()
                .findFragmentById(androidx.preference.R.id.preferences_header)).getPreferenceScreen().getPreference(n);
        h.performClick();
        idle();
        Fragment detail = detail(act);
        // The detail is returned only when its class is the one the header names, so a header that
        // launches an activity yields null rather than whatever fragment is left in the detail
        // pane.
        return detail != null && detail.getClass().getName().equals(h.getFragment()) ? (PreferenceFragmentCompat) detail : null;
    }

    /** The settings screen shown beside (or over) the header list. */
    static Fragment detail(PreferencesHeaders act) {
        return act.getSupportFragmentManager().findFragmentById(R.id.settings).getChildFragmentManager()
                .findFragmentById(androidx.preference.R.id.preferences_detail);
    }

    /** Clicks the preference and answers its dialog: text for a text field, else the list entry at that index. */
    private static void set(PreferenceFragmentCompat screen, String key, Object answer) {
        screen.findPreference(key).performClick();
        idle();
        // Preference dialogs are added under this fixed androidx tag in the screen's parent
        // fragment manager.
        DialogFragment d = (DialogFragment) screen.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        AlertDialog dialog = (AlertDialog) d.getDialog();
        if (answer instanceof String) {
            ((EditText) dialog.findViewById(android.R.id.edit)).setText((String) answer);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            // A list dialog takes the choice on the item click itself, so no OK button is pressed.
            dialog.getListView().performItemClick(null, (Integer) answer, 0);
        }
        idle();
    }

    private void assertStarted(int menuPosition) throws Exception {
        // The header must start MenuOptionActivity at the given position and finish the settings
        // screen.
        Intent i = next(act);
        assertEquals(MenuOptionActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(menuPosition, i.getIntExtra("menu_position", 0));
        assertTrue(act.isFinishing());
    }

    @Test
    public void everyScreenOpensAndAChangedSettingIsWhatAppConfigReads() throws Exception {
        start().findViewById(R.id.config_pet).performClick();
        settings = next(main);
        assertEquals(PreferencesHeaders.class.getName(), settings.getComponent().getClassName());

        PreferenceFragmentCompat basic = header(0);
        set(basic, "fila_inicio", "5");
        set(basic, "fila_fin", "0");                     // refused: not a positive number
        assertEquals("5", AppConfig.getFilaInicio(main));
        // The refused 0 leaves fila_fin at 2.
        assertEquals("2", AppConfig.getFilaFin(main));
        basic.findPreference("additive_mode").performClick();
        // One click on the switch turns additive mode on.
        assertTrue(AppConfig.getAdditiveMode(main));

        header(1);
        assertStarted(6);                                // the column editor

        set(header(2), "modo_compatibilidad", 4);       // keyboard / Bluetooth scanner
        // Entry index 4 of the list makes AppConfig's capture intent point at CaptureBlueScan.
        assertEquals(CaptureBlueScan.class.getName(), AppConfig.getCaptureActivityIntent(main).getComponent().getClassName());

        set(header(3), "wifi_port", "5901");
        assertEquals("5901", AppConfig.getWifiPort(main));

        header(4).findPreference("pwd1_cont_pet").performClick();
        assertTrue(AppConfig.getPwd1_cont_pet(main));

        header(5);
        assertStarted(1002);                             // the settings profiles

        // Headers 6 to 8 must each show a screen with at least one preference; a null from header
        // fails the test with an exception.
        for (int n = 6; n < 9; n++) assertTrue(header(n).getPreferenceScreen().getPreferenceCount() > 0);
    }

    /** Types into the app's own password dialog (android.app.AlertDialog) and presses OK. */
    private static void retype(String text) {
        // This confirmation is the app's own framework dialog, not the androidx one that set
        // answers.
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aPasswordTypedTwiceGuardsTheConfigButton() throws Exception {
        start().findViewById(R.id.config_pet).performClick();
        settings = next(main);
        set(header(4), "pwd1", "1234");
        retype("4321");                                  // the two differ: refused
        assertEquals(main.getString(R.string.msg_pwd_error), toast());
        // A refused pair leaves no password stored.
        assertNull(AppConfig.getPwd1(main));

        set(header(4), "pwd1", "1234");
        retype("1234");
        assertEquals("1234", AppConfig.getPwd1(main));
        // Saving the password restarts the settings, which open again on the users screen.
        assertTrue(detail(open(next(act))) instanceof PreferencesHeaders.PreferenceHead.UsersFragment);  // reopened on its screen

        // Clearing earlier starts lets the assertNull below see only what the wrong password would
        // start.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.config_pet).performClick(); // pwd1_config_pet is on by default
        retype("0000");
        assertEquals(main.getString(R.string.pwd_dialog_error), toast());
        assertNull(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.config_pet).performClick();
        retype("1234");
        settings = next(main);
        assertEquals(PreferencesHeaders.class.getName(), settings.getComponent().getClassName());

        header(4).findPreference("pwd1_config_pet").performClick();     // its switch off: no longer asked
        main.findViewById(R.id.config_pet).performClick();
        assertEquals(PreferencesHeaders.class.getName(), next(main).getComponent().getClassName());
    }
}
