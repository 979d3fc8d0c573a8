/*
 * Drives CaptureActivity through ScanBase's helpers. A fake camera frame or a typed code is
 * decoded and looked up in the open file, and each test reads the Intent the scanner starts next.
 * A new code leads to an add form carrying the code in field 1003/0, and a known code leads to its
 * row at excel_pos 2. Further tests follow the return from the item form into a new decode, the
 * scan-test screen, and the help screen's switch to the external-scanner mode.
 */
package com.zalnerio.xscanpet;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CaptureActivityTest extends ScanBase {

    /** Main screen "New file" -> name dialog OK -> the scanner; a new code opens the add form on the new file. */
    @Test
    public void frameOfNewCodeOpensAddForm() throws Exception {
        main.findViewById(R.id.new_pet).performClick();
        // Runs the queued main-looper work so the new-file dialog fragment is showing before it is
        // looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) main.getFragmentManager().findFragmentByTag(XScanPetMainActivity.TAG_DIALOG_NEWFILE))
                .getDialog().findViewById(android.R.id.button1).performClick();
        CaptureActivity capture = started(CaptureActivity.class);
        // On the new-file path the scanner is started with action 1.
        assertEquals(1, capture.getIntent().getIntExtra("action", 0));
        // The preview surface is set up before any frame is fed to the camera manager.
        surface(capture);
        Host.cameraFrame(capture.getCameraManager(), NEW);
        Intent form = nextStarted();
        // The new file's generated name starts with scanpet_.
        assertTrue(form.getStringExtra("excel_file").startsWith("scanpet_"));
        assertEquals(NEW, formField(form, 1003, 0));
    }

    @Test
    public void frameOfKnownCodeOpensFoundRow() throws Exception {
        CaptureActivity capture = continueFile(CaptureActivity.class);
        surface(capture);
        Host.cameraFrame(capture.getCameraManager(), KNOWN);
        Intent form = nextStarted();
        // KNOWN is found at excel_pos 2, and field 1004/1 holds its value 7.
        assertEquals(2, form.getIntExtra("excel_pos", 0));
        assertEquals("7", formField(form, 1004, 1));
    }

    /**
     * The decode loop: frames are decoded in turn, a blank one starts nothing. Back from the item
     * form (saved: 10) the camera opens again on the new surface and the next code is read.
     */
    @Test
    public void frameWithNoCodeDecodesNothing() throws Exception {
        main.findViewById(R.id.cont_pet).performClick();
        // Built by hand through a controller so the test can later pause, stop, restart and resume
        // this same instance.
        ActivityController<CaptureActivity> scanner = Robolectric.buildActivity(CaptureActivity.class, nextStarted()).setup();
        CaptureActivity capture = scanner.get();
        surface(capture);
        // This frame holds no code. Nothing is started for it, and the next frame is still
        // decoded.
        Host.cameraFrame(capture.getCameraManager(), null);
        Host.cameraFrame(capture.getCameraManager(), KNOWN);
        Intent form = nextStarted();
        assertEquals(KNOWN, form.getStringExtra("barcode_contents"));
        // Two frames started only one activity, so the blank frame started none.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Mimics leaving for the form: the scanner is paused and stopped and its surface
        // destroyed, then the form's result 10 arrives before the restart.
        scanner.pause().stop();
        capture.surfaceDestroyed(null);
        shadowOf(capture).receiveResult(form, 10, null);
        scanner.restart().start().resume();
        // A fresh surface after resume. Reading NEW from the next frame shows the camera opened
        // again.
        surface(capture);
        Host.cameraFrame(capture.getCameraManager(), NEW);
        assertEquals(NEW, nextStarted().getStringExtra("barcode_contents"));
    }

    @Test
    public void typedCodeIsLookedUp() throws Exception {
        CaptureActivity capture = continueFile(CaptureActivity.class);
        ((View) ReflectionHelpers.getField(capture, "key_button")).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(KNOWN);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent form = nextStarted();
        // The typed code takes the same lookup as a scanned one and lands on the known row.
        assertEquals(1004, form.getIntExtra("menu_position", 0));
        assertEquals(2, form.getIntExtra("excel_pos", 0));
    }

    /** Main screen "Scan test" -> Wi-Fi scanner screen "test" -> the read code shown; "Close" closes the scanner too. */
    @Test
    public void scanTestShowsCodeAndCloses() throws Exception {
        main.findViewById(R.id.test_scan).performClick();
        started(MenuOptionActivity.class).findViewById(R.id.scan_test).performClick();
        CaptureActivity capture = started(CaptureActivity.class);
        surface(capture);
        Host.cameraFrame(capture.getCameraManager(), NEW);
        Intent read = nextStarted();
        TestReadActivity screen = Robolectric.buildActivity(TestReadActivity.class, read).setup().get();
        View root = screen.getWindow().getDecorView();
        assertNotNull(withText(root, NEW));
        // The read screen shows both the code and its barcode format.
        assertNotNull(withText(root, "Format: CODE_128"));
        withText(root, screen.getString(R.string.test_read_close)).performClick();
        // The read screen's own result code is passed back to the scanner, which then finishes.
        shadowOf(capture).receiveResult(read, shadowOf(screen).getResultCode(), null);
        assertTrue(capture.isFinishing());
    }

    /** Help on the scanner -> "external scanner": the scanner closes and "Continue file" then opens the external-scanner mode. */
    @Test
    public void helpScreenSwitchesToExternalScanner() throws Exception {
        CaptureActivity capture = continueFile(CaptureActivity.class);
        capture.findViewById(R.id.help_button).performClick();
        Intent helpIntent = shadowOf(capture).getNextStartedActivity();
        CaptureFailsHelp help = Robolectric.buildActivity(CaptureFailsHelp.class, helpIntent).setup().get();
        help.findViewById(R.id.external_scanner).performClick();
        help.findViewById(R.id.button_finish).performClick();
        // The help screen's result reaches the scanner, which closes; then "Continue file" is
        // expected to open ExternalScanner.
        shadowOf(capture).receiveResult(helpIntent, shadowOf(help).getResultCode(), null);
        assertTrue(capture.isFinishing());
        continueFile(ExternalScanner.class);
    }
}
