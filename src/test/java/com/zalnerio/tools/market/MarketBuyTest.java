/*
 * Exercises the purchase screen that the market menu and the buy-warning screen open for a result,
 * where no purchase can succeed. A shared helper clicks the opener's buy button and builds the buy
 * screen from the exact intent requested. It checks the no-licence toast, presses back, then hands
 * the buy screen's result code and intent back to the opener. After every test the app must still
 * report neither kind of full purchase.
 */
package com.zalnerio.tools.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.xscanpet.Host;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.XScanPetMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The buy screen, opened for a result by the market screens: no store here, so it answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class MarketBuyTest {
    /**
     * Shared by the buy helper and the after-test check.
     */
    private final Context ctx = Host.context();

    @After
    public void stillUnpaid() {
        // Runs after each test. Both purchase flags must be false, so no test can leave the app
        // marked as bought.
        assertFalse(InAppConfig.getFullPurchasedAppWithDisk(ctx) || AdsConfig.getFullApp(ctx));
    }

    /** "Buy" on that screen: the buy screen's purchase fails, back answers not 1, that screen stays. */
    private void buyAnswersUnpaid(Activity from) {
        from.findViewById(R.id.market_first_buy).performClick();
        // Reading from the for-result queue proves the opener used startActivityForResult. The
        // same intent is passed to receiveResult later, so the result is matched to this request.
        Intent asked = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(MarketBuyMenuActivity.class.getName(), asked.getComponent().getClassName());
        Activity buy = Robolectric.buildActivity(MarketBuyMenuActivity.class, asked).setup().get();
        buy.findViewById(R.id.market_first_buy).performClick();
        assertEquals(ctx.getString(R.string.buylicence_nolicence_title), ShadowToast.getTextOfLatestToast());
        assertFalse(buy.isFinishing());
        buy.findViewById(R.id.market_buymenu_back).performClick();
        assertTrue(buy.isFinishing());
        // The only check on the code is that it differs from RESULT_PURCHASED; whatever code the
        // back button set is forwarded unchanged.
        assertNotEquals(MarketBuyMenuActivity.RESULT_PURCHASED, shadowOf(buy).getResultCode());
        shadowOf(from).receiveResult(asked, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
        assertFalse(from.isFinishing());
    }

    @Test
    public void theLicencesOptionOfTheMainScreenOffersABuyThatAnswersUnpaid() {
        XScanPetMainActivity main = Robolectric.buildActivity(XScanPetMainActivity.class).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ; // the hourly market menu
        // The queue has just been emptied, so the menu intent found next comes from this menu
        // item.
        shadowOf(main).clickMenuItem(R.id.market_licences);
        Intent menu = Host.started(main, MarketMenuActivity.class);
        buyAnswersUnpaid(Robolectric.buildActivity(MarketMenuActivity.class, menu).setup().get());
    }

    @Test
    public void theBuyWarningsVideoEarnsNothingItsBuyAnswersUnpaidAndTryCloses() {
        Activity warning = Robolectric.buildActivity(MarketWarningBuyActivity.class).setup().get();
        warning.findViewById(R.id.market_first_todaylicence).performClick();
        // Idling the main looper runs the posted fragment transaction, so the ASK_VIDEO dialog can
        // be looked up. The second idle lets the confirm button's work finish before the licence
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment ask = (DialogFragment) warning.getFragmentManager().findFragmentByTag("ASK_VIDEO");
        ask.getDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AdsLicences.isTodayLicenceGranted(ctx));

        buyAnswersUnpaid(warning);
        // After the buy round, back must not close the warning; only its try button finishes it.
        warning.onBackPressed();
        assertFalse(warning.isFinishing());
        warning.findViewById(R.id.market_first_try).performClick();
        assertTrue(warning.isFinishing());
    }
}
