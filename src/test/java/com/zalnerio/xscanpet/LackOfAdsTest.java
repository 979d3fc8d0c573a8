/*
 * Checks the block on the main screen's test_scan button. Once more than 150 ads have failed to
 * load and consent is required, the button stops opening MenuOptionActivity and shows the RGPD_err
 * alert. A licence for the day lifts the block.
 */
package com.zalnerio.xscanpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zalnerio.tools.market.AdsLicences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LackOfAdsTest {

    @Test
    public void pastA150AdsThatCouldNotLoadTheMainButtonsAreBlocked() throws Exception {
        XScanPetMainActivity main = Robolectric.buildActivity(XScanPetMainActivity.class).setup().get();
        // Waiting until the counter moves shows the real ad loading ran before the counter is
        // forced.
        Host.waitFor(() -> AppConfig.getIABAdsFailsCounter(main) > 0); // its banner could not load
        AppConfig.setIABStatus(main, "IAB_STATUS_REQUIRED"); // as the consent service answers where it is reachable
        AppConfig.setIABAdsFailsCounter(main, 150);
        View wifi = main.findViewById(R.id.test_scan);
        wifi.performClick();
        Intent screen = Host.started(main, MenuOptionActivity.class);
        assertNotNull(screen);
        Robolectric.buildActivity(MenuOptionActivity.class, screen).setup(); // its banner and interstitial fail too
        // This second screen's failures push the counter past 150, which the next click must see.
        Host.waitFor(() -> AppConfig.getIABAdsFailsCounter(main) > 150);

        wifi.performClick();
        // Blocked, the click starts nothing and shows an alert instead.
        assertNull(Host.started(main, MenuOptionActivity.class));
        assertEquals(main.getString(R.string.RGPD_err), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        AdsLicences.GrantTodayLicence(main); // a rewarded video's licence hour lifts the block
        wifi.performClick();
        assertNotNull(Host.started(main, MenuOptionActivity.class));
    }
}
