package com.zalnerio.xscanpet;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.zalnerio.tools.wizard.WizardTools;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The main screen on a granted folder, past the first-run wizard, and what the tests read off it. */
@RunWith(RobolectricTestRunner.class)
public abstract class MainBase {
    protected File folder;
    protected XScanPetMainActivity main;

    protected XScanPetMainActivity start() throws Exception {
        folder = Host.pickFolder();
        WizardTools.setWasShown(Host.context());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main = Robolectric.buildActivity(XScanPetMainActivity.class).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ; // the market menu of the unpaid app
        return main;
    }

    protected static void pref(String key, Object value) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(Host.context()).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putString(key, (String) value);
        e.commit();
    }

    protected void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the shown password (or user ID) dialog and presses OK. */
    protected static void answer(String text) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types a stem (null: keeps the proposed one) into the app dialog with that tag and presses its first button. */
    protected void answerDialog(String tag, String text) {
        DialogFragment d = (DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
        if (text != null) ((EditText) d.getDialog().findViewById(android.R.id.edit)).setText(text);
        d.getDialog().findViewById(android.R.id.button1).performClick();
        idle();
    }

    /** The next screen the main screen started, waiting for its worker thread up to 5 s. */
    protected Intent next() throws InterruptedException {
        Intent i = null;
        for (int n = 0; n < 100 && (i = shadowOf(main).getNextStartedActivity()) == null; n++) {
            Thread.sleep(50);
            idle();
        }
        return i;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
