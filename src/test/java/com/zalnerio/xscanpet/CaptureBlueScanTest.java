/*
 * Switches the compatibility mode to the keyboard-scanner screen and checks that text in its
 * barcode field is held until a line terminator arrives, then looked up as a new code.
 */
package com.zalnerio.xscanpet;

import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CaptureBlueScanTest extends ScanBase {

    /** The keyboard scanner types the code, then the terminator (ENTER by default): only then is it looked up. */
    @Test
    public void typedCodeEndingInTerminatorIsTaken() throws Exception {
        AppConfig.setModoCompatibilidad(main, main.getString(R.string.compat_mode_bluescan));
        CaptureBlueScan screen = continueFile(CaptureBlueScan.class);
        EditText field = screen.findViewById(R.id.ed_barcode);
        field.setText(NEW);
        // A full second passes with the code typed but no terminator, and still nothing starts, so
        // a pause alone does not submit the code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // "\n" stands for the ENTER terminator; appending it makes the screen take the code and
        // open the add form.
        field.append("\n");
        assertEquals(NEW, formField(nextStarted(), 1003, 0));
    }
}
