/*
 * Walks two ways that put the stored consent status back to IAB_STATUS_UNKNOWN: the options menu
 * item 2124, and the enable-ads button of the dialog the scan-test button shows. The status is set
 * to IAB_STATUS_REQUIRED before each way, so the reset can be seen. Once the status is unknown,
 * the scan-test button opens MenuOptionActivity with no dialog.
 */
package com.zalnerio.xscanpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.zalnerio.tools.market.MarketBuyMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Consent asked again: the privacy option, and the lack-of-ads dialog's "enable ads" (its "buy" opens the buy screen). */
@RunWith(RobolectricTestRunner.class)
public class ConsentResetTest {

    @Test
    public void askingForConsentAgainReachesNoConsentServiceSoTheStatusIsUnknown() {
        XScanPetMainActivity main = Robolectric.buildActivity(XScanPetMainActivity.class).setup().get();
        AppConfig.setIABStatus(main, "IAB_STATUS_REQUIRED"); // as a reachable consent service had answered
        RoboMenu options = new RoboMenu(main);
        main.onCreateOptionsMenu(options); // the unpaid app's options offer the privacy item
        assertEquals(main.getString(R.string.RGPD_title), options.findItem(2124).getTitle());
        // Clicking the menu item and idling the looper is enough for the status to change, with no
        // consent answer supplied.
        shadowOf(main).clickMenuItem(2124);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("IAB_STATUS_UNKNOWN", AppConfig.getIABStatus(main));

        AppConfig.setIABStatus(main, "IAB_STATUS_REQUIRED");
        // With the status REQUIRED and 151 recorded ad failures, the scan-test button shows the
        // lack-of-ads dialog instead of opening the menu.
        AppConfig.setIABAdsFailsCounter(main, 151);
        main.findViewById(R.id.test_scan).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // buy
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Host.started(main, MarketBuyMenuActivity.class));
        // The dialog comes back on the next press, because buying left the test here with no
        // change to the status.
        main.findViewById(R.id.test_scan).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // enable ads
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("IAB_STATUS_UNKNOWN", AppConfig.getIABStatus(main));
        // The failure counter is still 151, but with the status now unknown the button goes
        // straight to the option menu.
        main.findViewById(R.id.test_scan).performClick();
        assertNotNull(Host.started(main, MenuOptionActivity.class));
    }
}
