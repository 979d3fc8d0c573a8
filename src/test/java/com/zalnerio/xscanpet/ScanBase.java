package com.zalnerio.xscanpet;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnerio.tools.market.MarketMenuActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Shared setup of the scanning tests: storage, camera, template and current sheet whose row 2 holds KNOWN, and the main screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScanBase {
    static final String KNOWN = "4006381333931", NEW = "9780201379624";
    XScanPetMainActivity main;

    @Before
    public void sheetAndMainScreen() throws Exception {
        File folder = Host.pickFolder();
        Host.registerCamera();
        for (String name : new String[]{"template.xls", "scan.xls"}) {
            WritableWorkbook book = Workbook.createWorkbook(new File(folder, name));
            WritableSheet sheet = book.createSheet("Sheet1", 0);
            sheet.addCell(new Label(0, 0, "Barcode"));
            sheet.addCell(new Label(1, 0, "Number"));
            sheet.addCell(new Label(0, 1, KNOWN));
            sheet.addCell(new Label(1, 1, "7"));
            book.write();
            book.close();
        }
        AppConfig.setFichActual(Host.context(), "scan.xls");
        main = Robolectric.buildActivity(XScanPetMainActivity.class).setup().get();
        // On top of the main screen: the day's market menu (unpaid app), where the user goes on with the
        // trial, and under it the first-launch wizard, which the user leaves.
        started(MarketMenuActivity.class).findViewById(R.id.market_first_try).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** The screen the last one started, checked for its class, built and shown. */
    static <T extends Activity> T started(Class<T> type) throws InterruptedException {
        Intent i = nextStarted();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    /** "Continue file" on the main screen: the scan screen of the configured mode. */
    <T extends Activity> T continueFile(Class<T> type) throws InterruptedException {
        main.findViewById(R.id.cont_pet).performClick();
        return started(type);
    }

    /** The system has made the preview surface: the camera opens. */
    static void surface(CaptureActivity capture) {
        capture.surfaceCreated(((SurfaceView) capture.findViewById(R.id.preview_view)).getHolder());
    }

    /** Runs the main thread until a screen is started (decode and lookup run on threads of their own). */
    static Intent nextStarted() throws InterruptedException {
        for (int n = 0; n < 1000; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null) return i;
            Thread.sleep(10);
        }
        throw new AssertionError("nothing started");
    }

    /** The item form the scan opened (new row: menu_position 1003, found row: 1004); returns the text of its field n. */
    static String formField(Intent form, int menuPosition, int n) {
        assertEquals(MenuOptionActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(menuPosition, form.getIntExtra("menu_position", 0));
        MenuOptionActivity screen = Robolectric.buildActivity(MenuOptionActivity.class, form).setup().get();
        return ((TextView) screen.findViewById(n)).getText().toString();
    }

    /** The view under root showing text, null if none does. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        for (int n = 0; root instanceof ViewGroup && n < ((ViewGroup) root).getChildCount(); n++) {
            View found = withText(((ViewGroup) root).getChildAt(n), text);
            if (found != null) return found;
        }
        return null;
    }
}
