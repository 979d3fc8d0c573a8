package com.zalnerio.xscanpet.projects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnerio.xscanpet.Host;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.XScanPetMainActivity;
import com.zalnerio.xscanpet.cloud.CloudTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProjectsSelectorTest extends CloudTestBase {

    /** The main screen's projects row, the cloud picked (0 Drive, 1 Dropbox): the selector it opens. */
    private <T extends Activity> ActivityController<T> openSelector(ActivityController<XScanPetMainActivity> main, int cloud, Class<T> type) {
        main.get().findViewById(R.id.projectsRow_mainAct).performClick();
        choose(cloud);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        while (!next.getComponent().getClassName().equals(type.getName()))
            next = shadowOf(main.get()).getNextStartedActivity();
        return Robolectric.buildActivity(type, next).setup();
    }

    private static ListView list(Activity selector) {
        return (ListView) find(selector.getWindow().getDecorView(), ListView.class);
    }

    private static void typeName(String text) {
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText(text);
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void projectRenamedInDriveIsRenamedThere() throws Exception {
        new File(cloud, "gdrive/scanpet/driveProjects/old").mkdirs();
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putBoolean("projects_active", true).commit();
        ActivityController<XScanPetMainActivity> main = Robolectric.buildActivity(XScanPetMainActivity.class).setup();
        ActivityController<GDriveProjectsSelector> selector = openSelector(main, 0, GDriveProjectsSelector.class);
        Host.answerAccountChooser(selector, "user@example.com");
        waitFor(() -> list(selector.get()).getCount() == 2);
        ListView projects = list(selector.get());
        projects.getOnItemLongClickListener().onItemLongClick(projects, null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        typeName("new");
        waitFor(() -> new File(cloud, "gdrive/scanpet/driveProjects/new").isDirectory());
        assertTrue(new File(cloud, "gdrive/scanpet/driveProjects/new").isDirectory());
        assertFalse(new File(cloud, "gdrive/scanpet/driveProjects/old").exists());
    }

    @Test
    public void projectCreatedInDropboxAndPickedShowsOnTheMainScreen() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putBoolean("projects_active", true).commit();
        ActivityController<XScanPetMainActivity> main = Robolectric.buildActivity(XScanPetMainActivity.class).setup();
        ActivityController<DropboxProjectsSelector> selector = openSelector(main, 1, DropboxProjectsSelector.class);
        Host.answerDropboxSignIn(selector);
        shadowOf(selector.get()).clickMenuItem(1);
        typeName("shop");
        waitFor(() -> list(selector.get()).getCount() == 2);
        assertTrue(new File(cloud, "dropbox/dropboxProjects/shop").isDirectory());
        shadowOf(list(selector.get())).performItemClick(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(selector.get().isFinishing());
        main.pause().resume();
        assertEquals("shop", ((TextView) main.get().findViewById(R.id.project_name_mainAct)).getText().toString());
    }
}
