/*
 * Covers the unpaid app's market flows. The main screen opens the market menu at most once per
 * licence duration. The rewarded video grants nothing when no ad loads. The capture screen acts on
 * the stored use count. The count is written to the "adstick" preference and pushed through
 * Ads.syncTicks, and each test resets it to zero afterwards, so the next test starts as a new
 * install.
 */
package com.zalnerio.tools.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.ads.LoadAdError;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.CaptureActivity;
import com.zalnerio.xscanpet.Host;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.XScanPetMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** The free app's market: hourly menu, rewarded video, life stage (the app is unpaid here). */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    private final Context ctx = Host.context();

    /** The stored use count, as the screens' background sync reads it. */
    private void ticks(int n) {
        // The count is stored as a string and committed synchronously, so syncTicks reads the new
        // value at once.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("adstick", "" + n).commit();
        Ads.syncTicks(ctx);
    }

    @After
    public void newInstall() {
        ticks(0);
    }

    @Test
    public void theMarketMenuOpensOnceAnHourForAnUnpaidUser() {
        ActivityController<XScanPetMainActivity> main = Robolectric.buildActivity(XScanPetMainActivity.class).setup();
        Intent menu = Host.started(main.get(), MarketMenuActivity.class);
        assertNotNull(menu);
        // Pressing try on the first menu records it as shown, so the following pause and resume
        // must not start it again.
        Robolectric.buildActivity(MarketMenuActivity.class, menu).setup().get().findViewById(R.id.market_first_try).performClick();
        main.pause().resume();
        assertNull(Host.started(main.get(), MarketMenuActivity.class));

        // Moving the shown time back one minute beyond LICENCE_DURATION_TIME makes the next resume
        // open the menu again.
        AdsConfig.setMarketMenuShown(ctx, new Date(System.currentTimeMillis() - AdsConfig.LICENCE_DURATION_TIME - 60000));
        main.pause().resume();
        assertNotNull(Host.started(main.get(), MarketMenuActivity.class));
    }

    @Test
    public void theRewardedVideoEarnsNothingWhenNoAdLoads() {
        MarketMenuActivity menu = Robolectric.buildActivity(MarketMenuActivity.class).setup().get();
        menu.findViewById(R.id.market_first_todaylicence).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment ask = (DialogFragment) menu.getFragmentManager().findFragmentByTag("ASK_VIDEO");
        ask.getDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AdsLicences.isTodayLicenceGranted(ctx));
        // The failed load is reported in a toast, and the menu's ad layout stays visible.
        assertEquals(LoadAdError.unreachable().toString(), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.adlayout_market_menu_activity).getVisibility());
    }

    @Test
    public void theLifeStageSendsACaptureScreenToTheEndOrTheBuyScreen() {
        // Action 2 is put on every capture intent here, and the screens are only created, not
        // started or resumed.
        Intent capture = AppConfig.getCaptureActivityIntent(ctx).putExtra("action", 2);
        // At endLiveAt the capture screen finishes during create and starts the market menu.
        ticks(AdsConfig.endLiveAt);
        Activity ended = Robolectric.buildActivity(CaptureActivity.class, capture).create().get();
        assertTrue(ended.isFinishing());
        assertNotNull(Host.started(ended, MarketMenuActivity.class));

        ticks(AdsConfig.stages[0]); // then 1 start in 5 shows the buy warning
        boolean warned = false;
        // Up to 60 creations are tried; each must stay open, and at least one must start the
        // warning. At a one-in-five chance per start, missing all 60 has odds of 0.8^60, about 1.5
        // in a million.
        for (int i = 0; i < 60 && !warned; i++) {
            Activity started = Robolectric.buildActivity(CaptureActivity.class, capture).create().get();
            assertFalse(started.isFinishing());
            warned = Host.started(started, MarketWarningBuyActivity.class) != null;
        }
        assertTrue(warned);
    }
}
