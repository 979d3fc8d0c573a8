package com.zalnerio.xscanpet;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ExternalScannerTest extends ScanBase {

    /** The scanner app's SCAN_RESULT is looked up like a scanned code; the saved form (result 10) scans again. */
    @Test
    public void scanResultIsUsedAsScannedCode() throws Exception {
        AppConfig.setModoCompatibilidad(main, main.getString(R.string.ExternalScanner));
        ExternalScanner screen = continueFile(ExternalScanner.class);
        Host.scannerApp(screen, KNOWN);
        Intent form = nextStarted();
        assertEquals(1004, form.getIntExtra("menu_position", 0));
        assertEquals(KNOWN, form.getStringExtra("barcode_contents"));
        shadowOf(screen).receiveResult(form, 10, null);
        Host.scannerApp(screen, NEW);
    }
}
