package com.zalnerio.xscanpet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;
import com.zalnerio.tools.ASFwizard.ASFFolderWizardStepB;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/** The host's part in tests: what the system and the user's other programs do for the app. */
public class Host {

    /** Registers the phone's document provider (a stand-in over a temporary folder), as the system does. */
    public static File registerStorage() throws Exception {
        ExternalStorageProvider.baseDir = Files.createTempDirectory("storage").toFile();
        new File(ExternalStorageProvider.baseDir, "Documents/scanpet").mkdirs();
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        return new File(ExternalStorageProvider.baseDir, "Documents/scanpet");
    }

    /** Runs the folder wizard's last step and answers the system folder picker with Documents/scanpet. */
    public static File pickFolder() throws Exception {
        File folder = registerStorage();
        ActivityController<ASFFolderWizardStepB> step = Robolectric.buildActivity(ASFFolderWizardStepB.class).setup();
        step.get().findViewById(R.id.wizard_button).performClick();
        Intent picker = shadowOf(step.get()).getNextStartedActivityForResult().intent;
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY,
                ExternalStorageProvider.ROOT_DOC_ID + "Documents/scanpet");
        Intent answer = new Intent(picker.getAction()).setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(step.get()).receiveResult(picker, Activity.RESULT_OK, answer);
        return folder;
    }

    /** The system folder picker that step opened: the user picks Documents/scanpet (RESULT_OK) or backs out. */
    public static void answerFolderPicker(Activity step, int resultCode) {
        Intent picker = shadowOf(step).getNextStartedActivityForResult().intent;
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY,
                ExternalStorageProvider.ROOT_DOC_ID + "Documents/scanpet");
        shadowOf(step).receiveResult(picker, resultCode, resultCode != Activity.RESULT_OK ? null : new Intent(picker.getAction())
                .setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
    }

    public static android.content.Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
