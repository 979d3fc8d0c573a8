package com.zalnerio.xscanpet;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.BitMatrix;
import com.zalnerio.tools.ASFwizard.ASFFolderWizardStepB;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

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
        answerFolderPicker(step.get(), Activity.RESULT_OK);
        return folder;
    }

    /** The phone's Wi-Fi is on and joined to a network (this machine's loopback address). */
    public static void wifiUp() throws Exception {
        android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) context().getSystemService(android.content.Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(android.net.wifi.SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(java.net.InetAddress.getLoopbackAddress());
        shadowOf(wm).setConnectionInfo(info);
    }

    /** The screen the app asked the system to start from activity, of class cls; null if none. */
    public static Intent started(Activity activity, Class<?> cls) {
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        return null;
    }

    /** Lets the app's threads and the main looper run until done (at most 10 s), then checks it. */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        org.junit.Assert.assertTrue(done.getAsBoolean());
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

    /**
     * The browser and Dropbox's sign-in page: the app's sign-in URL is open, the user allows the
     * app, Dropbox sends the browser back to the app's db-<key> scheme (AuthActivity), and the
     * screen that asked comes to the front again.
     */
    public static void answerDropboxSignIn(ActivityController<? extends Activity> screen) {
        Intent browser = shadowOf(screen.get()).getNextStartedActivity();
        while (browser != null && !Intent.ACTION_VIEW.equals(browser.getAction()))
            browser = shadowOf(screen.get()).getNextStartedActivity();
        if (browser == null || !browser.getDataString().startsWith("https://www.dropbox.com/oauth2/authorize"))
            throw new AssertionError("no Dropbox sign-in was opened: " + browser);
        screen.pause();
        Robolectric.buildActivity(com.dropbox.core.android.AuthActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("db-xscanpetappkey://1/connect?code=anything"))).setup();
        screen.resume();
    }

    /** The system's account chooser (request 1041): the user picks the Google account. */
    public static void answerAccountChooser(ActivityController<? extends Activity> screen, String account) {
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(screen.get()).getNextStartedActivityForResult();
        if (chooser == null || chooser.requestCode != 1041)
            throw new AssertionError("no account chooser was opened");
        screen.pause();
        shadowOf(screen.get()).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, account));
        screen.resume();
    }

    /** The phone's back camera (Robolectric's shadow camera), as the system lists it, and the user's leave to use it. */
    public static void registerCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** The camera shows one NV21 preview frame: white, with a CODE_128 of code drawn in its middle (none when null). */
    public static void cameraFrame(CameraManager manager, String code) throws Exception {
        Camera camera = ReflectionHelpers.getField(manager, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width;
        byte[] frame = new byte[w * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xff);
        Arrays.fill(frame, w * size.height, frame.length, (byte) 128);
        if (code != null) {
            BitMatrix m = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, w / 2, size.height / 4);
            int x0 = (w - m.getWidth()) / 2, y0 = (size.height - m.getHeight()) / 2;
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    if (m.get(x, y)) frame[(y0 + y) * w + x0 + x] = 0;
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** The external scanner app answers the SCAN intent the activity sent with code. */
    public static void scannerApp(Activity activity, String code) {
        Intent scan = shadowOf(activity).getNextStartedActivity();
        if (!"com.google.zxing.client.android.SCAN".equals(scan.getAction())) throw new AssertionError(scan);
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
    }
}
