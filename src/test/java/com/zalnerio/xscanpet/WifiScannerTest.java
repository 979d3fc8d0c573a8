/*
 * Each test starts an RfbPeer on loopback, stores its host, port and a password in the default
 * preferences, opens MenuOptionActivity at position 5, and taps connect. tapConnect waits until
 * the connection fragment stops and the progress view is hidden. The tests then check the status
 * title, the toast, the keys the peer received, and that the peer thread ends. A second tap on
 * connect closes the session.
 */
package com.zalnerio.xscanpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Scan to a PC over Wi-Fi: the Wi-Fi screen against a VNC server of the test's own on loopback. */
@RunWith(RobolectricTestRunner.class)
public class WifiScannerTest {
    /**
     * open sets this field, and tapConnect and status read it.
     */
    private Activity screen;

    @Before
    public void wifiOn() throws Exception {
        Host.wifiUp();
    }

    /** Opens the Wi-Fi screen (menu_position 5) with the PC's address and the given password set. */
    private void open(RfbPeer pc, String pwd) {
        // The preferences are written before the screen is built, so the screen starts with this
        // port and password.
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putString("wifi_host", "127.0.0.1")
                .putString("wifi_port", "" + pc.port()).putString("wifi_pwd", pwd).apply();
        screen = Robolectric.buildActivity(MenuOptionActivity.class,
                new Intent(Host.context(), MenuOptionActivity.class).putExtra("menu_position", 5)).setup().get();
    }

    private void tapConnect(BooleanSupplier alsoDone) throws Exception {
        screen.findViewById(R.id.connect_wifi).performClick();
        // The fragment is looked up right after the click, because the wait below calls
        // getIsRunning on it.
        AsyncFragmentBase task = (AsyncFragmentBase) screen.getFragmentManager().findFragmentByTag("FRAGMENT_WifiScannerAsyncConnection");
        // alsoDone lets a test also wait on the peer side; for example, the reconnect test waits
        // until the peer has counted two sessions.
        Host.waitFor(() -> alsoDone.getAsBoolean() && !task.getIsRunning()
                && screen.findViewById(R.id.progressContainer_netmenu).getVisibility() != View.VISIBLE);
    }

    private String status() {
        return ((TextView) screen.findViewById(R.id.connection_title)).getText().toString();
    }

    @Test
    public void connectScanACodeIntoThePcAndDisconnect() throws Exception {
        RfbPeer pc = new RfbPeer("secret", false);
        // The bluescan compatibility mode is stored before the screen opens, which is why the scan
        // button below starts CaptureBlueScan.
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit()
                .putString("modo_compatibilidad", Host.context().getString(R.string.compat_mode_bluescan)).apply();
        open(pc, "secret");
        tapConnect(() -> true);
        assertEquals(screen.getString(R.string.vnc_ok), status());

        screen.findViewById(R.id.scan_wifi).performClick();
        Intent scan = Host.started(screen, CaptureBlueScan.class);
        assertEquals(4, scan.getIntExtra("action", 0));
        Activity scanner = Robolectric.buildActivity(CaptureBlueScan.class, scan).setup().get();
        ((EditText) scanner.findViewById(R.id.ed_barcode)).setText("AB12\n"); // the keyboard scanner types
        // The main looper runs 300 ms ahead, so posted or delayed work on the typed text can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The peer should receive five keys: the four characters, plus the trailing newline, which
        // arrives as 0xff0d.
        Host.waitFor(() -> pc.keys.size() >= 5);
        assertEquals(Arrays.asList((int) 'A', (int) 'B', (int) '1', (int) '2', 0xff0d), pc.keys);

        // This second tap ends the session, so the status reads no_connect and the peer thread
        // finishes within 5 s.
        tapConnect(() -> true);
        assertEquals(screen.getString(R.string.no_connect), status());
        pc.join(5000);
        assertFalse(pc.isAlive());
    }

    @Test
    public void aWrongPasswordIsReportedAsTheServerRefusedIt() throws Exception {
        RfbPeer pc = new RfbPeer("secret", false);
        open(pc, "wrong");
        tapConnect(() -> true);
        assertEquals(screen.getString(R.string.vnc_fail), status());
        // The toast is the app's password error string followed by "= Authentication failed".
        assertEquals(screen.getString(R.string.vnc_error_password_ko) + "= Authentication failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDroppedSessionIsOpenedAgain() throws Exception {
        // The second argument is true, and the wait requires the peer to count two sessions before
        // the status is checked, which shows the dropped session was opened again.
        RfbPeer pc = new RfbPeer("secret", true);
        open(pc, "secret");
        tapConnect(() -> pc.sessions == 2);
        assertEquals(screen.getString(R.string.vnc_ok), status());
        tapConnect(() -> true);
        pc.join(5000);
        assertFalse(pc.isAlive());
    }
}
