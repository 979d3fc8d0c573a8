/*
 * Checks the hourly ad licence. None is granted at first. After GrantTodayLicence it is granted
 * and its mode string is shown. Once its stored start moves back past LICENCE_DURATION_TIME it
 * expires, and the mode falls back to the app subtitle.
 */
package com.zalnerio.tools.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.zalnerio.xscanpet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AdsLicencesTest {

    @Test
    public void theLicenceHourIsGrantedAndExpiresAnHourLater() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertFalse(AdsLicences.isTodayLicenceGranted(ctx));

        AdsLicences.GrantTodayLicence(ctx);
        assertTrue(AdsLicences.isTodayLicenceGranted(ctx));
        assertEquals(ctx.getString(R.string.market_buy_licencetoday), AdsLicences.getLicenceMode(ctx));

        // Backdating by one minute more than LICENCE_DURATION_TIME puts the stored start just
        // outside the licence window.
        AdsConfig.setMarketToday(ctx, new Date(System.currentTimeMillis() - AdsConfig.LICENCE_DURATION_TIME - 60000));
        assertFalse(AdsLicences.isTodayLicenceGranted(ctx));
        assertEquals(AdsConfig.getAppSubtitle(ctx), AdsLicences.getLicenceMode(ctx));
    }
}
