/*
 * Drives XScanPetMainActivity through the MainBase helpers: the new-file flow, additive mode, file
 * name checks, continue, the password guard, the camera permission, the user id, help, about and
 * projects. Each test stores its preferences before start(), then taps a button or menu item and
 * answers the dialog. It then checks the next started intent, the current file kept in AppConfig,
 * a toast, or a sheet header read with jxl.
 */
package com.zalnerio.xscanpet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.zalnerio.xscanpet.projects.DropboxProjectsSelector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import jxl.Workbook;

public class XScanPetMainActivityTest extends MainBase {

    /**
     * Joins the first row of sheet 0 with '|' after each cell, so "Barcode" and "Number" give
     * "Barcode|Number|", and an empty row gives "".
     */
    private static String header(File xls) throws Exception {
        StringBuilder s = new StringBuilder();
        for (jxl.Cell c : Workbook.getWorkbook(xls).getSheet(0).getRow(0)) s.append(c.getContents()).append('|');
        return s.toString();
    }

    @Test
    public void newFileIsACopyOfTheTemplateAndBecomesCurrent() throws Exception {
        start();
        // One file is placed in the template's PHOTOS_ folder; the new file must get its own copy,
        // which is checked at the end.
        File photos = new File(folder, "PHOTOS_" + AppConfig.getFichPlantilla(main));
        photos.mkdir();
        new File(photos, "p.jpg").createNewFile();
        click(R.id.new_pet);
        answerDialog(XScanPetMainActivity.TAG_DIALOG_NEWFILE, null);
        Intent capture = next();
        String name = AppConfig.getFichActual(main);
        // With a null answer, no name is typed, and the file is named by this pattern: eight
        // digits, then four digits, then .xls.
        assertTrue(name, name.matches("scanpet_\\d{8}_\\d{4}\\.xls"));
        // New file starts capture with action 1; continue gives action 2 further down.
        assertEquals(1, capture.getIntExtra("action", 0));
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        String templateHeader = header(new File(folder, AppConfig.getFichPlantilla(main)));
        // Requiring more than three characters keeps an empty template from passing the comparison
        // with an equally empty copy.
        assertTrue(templateHeader, templateHeader.length() > 3);
        assertEquals(templateHeader, header(new File(folder, name)));
        assertTrue(new File(folder, "PHOTOS_" + name + "/p.jpg").isFile());
    }

    @Test
    public void additiveModeStartsTheNewFileEmpty() throws Exception {
        pref("additive_mode", true);
        start();
        // The template is overwritten with the single cell "X", whose header would be "X|"; the
        // new sheet must have a longer header that differs, so it was not copied from the
        // template.
        jxl.write.WritableWorkbook template = Workbook.createWorkbook(new File(folder, AppConfig.getFichPlantilla(main)));
        template.createSheet("s", 0).addCell(new jxl.write.Label(0, 0, "X"));
        template.write();
        template.close();
        click(R.id.new_pet);
        answerDialog(XScanPetMainActivity.TAG_DIALOG_NEWFILE, "stock");
        assertEquals(1, next().getIntExtra("action", 0));
        // The typed name "stock" gets ".xls" added and becomes the current file.
        assertEquals("stock.xls", AppConfig.getFichActual(main));
        String header = header(new File(folder, "stock.xls"));
        assertTrue(header, header.length() > 3 && !header.equals("X|"));
    }

    @Test
    public void blankOrInvalidNameIsRefused() throws Exception {
        start();
        // The names are a blank one, one with a colon and one with a slash; the toast is reset
        // each round, so each name is checked on its own.
        for (String bad : new String[] {" ", "a:b", "a/b"}) {
            ShadowToast.reset();
            click(R.id.new_pet);
            answerDialog(XScanPetMainActivity.TAG_DIALOG_NEWFILE, bad);
            assertEquals(main.getString(R.string.error_invalid_filename), toast());
        }
        assertNull(next());
        // After all three refusals nothing has started and the current file is still "".
        assertEquals("", AppConfig.getFichActual(main));
    }

    @Test
    public void continueNeedsTheCurrentFile() throws Exception {
        start();
        click(R.id.cont_pet);
        assertEquals(main.getString(R.string.button_disabled_why), toast());
        assertNull(next());
        // The file is created and made current, and the screen is resumed by hand so it takes up
        // the change before the second tap.
        new File(folder, "stock.xls").createNewFile();
        AppConfig.setFichActual(main, "stock.xls");
        main.onResume();
        click(R.id.cont_pet);
        assertEquals(2, next().getIntExtra("action", 0));
    }

    @Test
    public void guardedButtonAsksThePasswordAndRefusesAWrongOne() throws Exception {
        // With pwd2 set, new_pet asks for a password: a wrong one shows an error and no new-file
        // dialog, and the right one opens it.
        pref("pwd2", "secret");
        start();
        click(R.id.new_pet);
        answer("nope");
        assertEquals(main.getString(R.string.pwd_dialog_error), toast());
        assertNull(main.getFragmentManager().findFragmentByTag(XScanPetMainActivity.TAG_DIALOG_NEWFILE));
        click(R.id.new_pet);
        answer("secret");
        assertNotNull(main.getFragmentManager().findFragmentByTag(XScanPetMainActivity.TAG_DIALOG_NEWFILE));
        // pwd2 does not guard "continue" by default: no password is asked
        new File(folder, "a.xls").createNewFile();
        AppConfig.setFichActual(main, "a.xls");
        main.onResume();
        // The dialog record is cleared, so any dialog seen later must have come from the continue
        // tap.
        ShadowDialog.reset();
        click(R.id.cont_pet);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(2, next().getIntExtra("action", 0));
    }

    @Test
    public void theCameraIsAskedOnResumeAndADenialClosesTheMainScreen() throws Exception {
        start();
        // The camera is denied before resuming; the request must list only CAMERA, and reporting
        // it as denied finishes the main screen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        main.onResume();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(main.isFinishing());
    }

    @Test
    public void userIdIsStored() throws Exception {
        start();
        shadowOf(main).clickMenuItem(R.id.userid);
        answer("ana");
        assertEquals("ana", AppConfig.getUserID(main));
    }

    @Test
    public void helpOpensThePagesTheTutorialsAndThePrivacyPolicy() throws Exception {
        start();
        shadowOf(main).clickMenuItem(R.id.helppet);
        Intent pages = next();
        assertEquals(FirstTimeActivity.class.getName(), pages.getComponent().getClassName());
        FirstTimeActivity site = Robolectric.buildActivity(FirstTimeActivity.class, pages).setup().get();
        WebView web = site.findViewById(R.id.firsttime_contents);
        // The first help page is loaded from the html folder of the app's assets.
        assertEquals("file:///android_asset/html/" + FirstTimeActivity.getMainPage(), shadowOf(web).getLastLoadedUrl());
        // The site's client must take over an external https link and start an intent whose data
        // is that same address.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://support.example/"));
        assertEquals("https://support.example/", shadowOf(site).getNextStartedActivity().getDataString());

        shadowOf(main).clickMenuItem(R.id.action_help);
        idle();
        DialogFragment help = (DialogFragment) main.getFragmentManager().findFragmentByTag("DIALOG_HELP");
        ArrayList<View> video = new ArrayList<View>();
        // The tutorial button is found by a content description equal to the tutorial address.
        help.getDialog().getWindow().getDecorView().findViewsWithText(video,
                AppConfig.getURLQuickStartTutorial(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        video.get(0).performClick();
        assertEquals(AppConfig.getURLQuickStartTutorial(), next().getDataString());
        shadowOf(main).clickMenuItem(2123);
        Intent privacy = next();
        // The last started intent must be ACTION_VIEW with "privacy" in its data string.
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(privacy.getDataString().contains("privacy"));
    }

    @Test
    public void aboutSendsTheSupportMailAndTheShareText() throws Exception {
        start();
        click(R.id.config_pet);
        PreferencesHeaders settings = Robolectric.buildActivity(PreferencesHeaders.class, next()).setup().get();
        Fragment pane = settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        PreferenceScreen heads = ((PreferenceFragmentCompat) pane.getChildFragmentManager().getFragments().get(0)).getPreferenceScreen();
        // Every header whose fragment class name ends in "$AboutFragment" is clicked, and it opens
        // in the preferences_detail pane.
        for (int i = 0; i < heads.getPreferenceCount(); i++)
            if (heads.getPreference(i).getFragment().endsWith("$AboutFragment")) heads.getPreference(i).performClick();
        idle();
        PreferenceFragmentCompat about = (PreferenceFragmentCompat) pane.getChildFragmentManager()
                .findFragmentById(androidx.preference.R.id.preferences_detail);
        about.findPreference("pref_title_zalnerio_email").performClick();
        // The started intent carries the mail intent in EXTRA_INTENT, so the type and recipients
        // are read from that inner intent.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertNotNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        about.findPreference("pref_title_zalnerio_share").performClick();
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.zalnerio_share_app), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void projectsRowOpensTheChosenCloudSelector() throws Exception {
        pref("projects_active", true);
        start();
        // Setting projects_active before start makes the projects row visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.projectsRow_mainAct).getVisibility());
        click(R.id.projectsRow_mainAct);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing item 1 and pressing the positive button must start the selector class checked
        // below.
        shadowOf(choice).clickOnItem(1);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(DropboxProjectsSelector.class.getName(), next().getComponent().getClassName());
    }
}
