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

    /** The camera app: writes a w x h JPEG to the EXTRA_OUTPUT of the app's capture Intent and answers OK. */
    public static void answerCamera(Activity act, int w, int h) throws Exception {
        Intent capture = shadowOf(act).getNextStartedActivityForResult().intent;
        Uri out = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream o = context().getContentResolver().openOutputStream(out)) {
            android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(act).receiveResult(capture, Activity.RESULT_OK, new Intent());
    }

    /** The gallery: answers the app's image picker with a w x h JPEG file (a file:// Uri). */
    public static void answerGallery(Activity act, int w, int h) throws Exception {
        Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        File img = File.createTempFile("gallery", ".jpg");
        try (java.io.OutputStream o = new java.io.FileOutputStream(img)) {
            android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
    }

    /** The system's permission dialog: the user allows what the app asked for. */
    public static void allowPermissions(Activity act) {
        Intent ask = shadowOf(act).getNextStartedActivityForResult().intent;
        String[] names = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf((android.app.Application) context()).grantPermissions(names);
        shadowOf(act).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
    }

    /**
     * The phone's libcore duplicates file descriptors for ExifInterface(FileDescriptor); Robolectric's
     * Os.dup gives null. This reads and writes the descriptor's file by its path instead.
     */
    @org.robolectric.annotation.Implements(android.media.ExifInterface.class)
    public static class ExifOnDescriptor {
        @org.robolectric.annotation.RealObject
        android.media.ExifInterface real;

        @org.robolectric.annotation.Implementation
        protected void __constructor__(java.io.FileDescriptor fd) throws Exception {
            java.lang.reflect.Field f = java.io.FileDescriptor.class.getDeclaredField("fd");
            f.setAccessible(true);
            String path = Files.readSymbolicLink(new File("/proc/self/fd/" + f.getInt(fd)).toPath()).toString();
            org.robolectric.shadow.api.Shadow.invokeConstructor(android.media.ExifInterface.class, real,
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, path));
        }
    }

    public static android.content.Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
