/*
 * Drives the storage-folder wizard end to end under Robolectric. The main screen starts step A,
 * and a click on step A's first card starts step B with action 1. Step B's button opens a folder
 * picker. A canceled answer leaves step B open, shows the not-granted toast and records no grant.
 * An OK answer finishes step B, grants the folder and creates the conf and sys subfolders in it.
 * Back on the main screen, a resume must no longer start step A, and the new-pet control is
 * enabled.
 */
package com.zalnerio.tools.ASFwizard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.zalnerio.scanpet.R;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.wizard.WizardTools;
import com.zalnerio.xscanpet.Host;
import com.zalnerio.xscanpet.XScanPetMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ASFFolderWizardTest {

    @Test
    public void mainScreenSendsToTheWizardUntilAFolderIsGranted() throws Exception {
        // Later assertions check this folder on disk for the conf and sys subfolders.
        File folder = Host.registerStorage();
        // The wizard-shown flag and the camera permission are set before the main screen is built,
        // so its setup already sees them.
        WizardTools.setWasShown(Host.context());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        XScanPetMainActivity main = Robolectric.buildActivity(XScanPetMainActivity.class).setup().get();
        // Started intents are drained in order until one targets step A. If step A is never
        // started, getNextStartedActivity returns null and the loop fails with a
        // NullPointerException.
        Intent toA = shadowOf(main).getNextStartedActivity();
        while (!toA.getComponent().getClassName().equals(ASFFolderWizardStepA.class.getName()))
            toA = shadowOf(main).getNextStartedActivity();

        // Step A is built from the very intent the main screen started, so it gets the same
        // extras.
        ASFFolderWizardStepA stepA = Robolectric.buildActivity(ASFFolderWizardStepA.class, toA).setup().get();
        ListView cards = stepA.findViewById(R.id.lista_items_stepA);
        // Clicking the view the adapter builds for position 0 fires the first card's click handler
        // without laying out the list.
        cards.getAdapter().getView(0, null, cards).performClick();
        Intent toB = shadowOf(stepA).getNextStartedActivity();
        // The default of 0 makes a missing extra fail this check instead of passing by chance.
        assertEquals(1, toB.getIntExtra("action", 0));

        ASFFolderWizardStepB stepB = Robolectric.buildActivity(ASFFolderWizardStepB.class, toB).setup().get();
        stepB.findViewById(R.id.wizard_button).performClick();
        // First round: the picker is canceled, and the step must stay open with no grant, so the
        // button can be pressed again.
        Host.answerFolderPicker(stepB, Activity.RESULT_CANCELED);
        assertEquals(stepB.getString(R.string.asf_wizard_stepB_access_not_granted), ShadowToast.getTextOfLatestToast());
        assertFalse(stepB.isFinishing());
        assertFalse(ASFFileHelper.isScanpetFolderGranted(stepB));

        stepB.findViewById(R.id.wizard_button).performClick();
        // Second round: the picker answers OK, which must finish the step and create both
        // subfolders.
        Host.answerFolderPicker(stepB, Activity.RESULT_OK);
        assertTrue(stepB.isFinishing());
        assertTrue(ASFFileHelper.isScanpetFolderGranted(stepB));
        assertTrue(new File(folder, ASFFileHelper.confScanpetFolder).isDirectory());
        assertTrue(new File(folder, ASFFileHelper.sysScanpetFolder).isDirectory());

        // onResume is called directly to rerun the main screen's resume logic. Every intent it
        // starts is drained, and none may target step A.
        main.onResume();
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            assertNotEquals(new ComponentName(main, ASFFolderWizardStepA.class), i.getComponent());
        assertTrue(main.findViewById(com.zalnerio.xscanpet.R.id.new_pet).isEnabled());
    }
}
