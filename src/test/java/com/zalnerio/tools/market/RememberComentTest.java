package com.zalnerio.tools.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.XScanPetMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rate-the-app reminder of the main screen: one tick per day it is shown, asked on the 11th. */
@RunWith(RobolectricTestRunner.class)
public class RememberComentTest {
    private final ActivityController<XScanPetMainActivity> main = Robolectric.buildActivity(XScanPetMainActivity.class).setup();

    /** The main screen comes back on another day, after counted days: the reminder asked, or null. */
    private AlertDialog anotherDay(int counted) {
        RememberComent.setRemenberLastDate(main.get(), "01/01/2001");
        RememberComent.setRemenberTicks(main.get(), counted);
        main.pause().resume();
        while (shadowOf(main.get()).getNextStartedActivity() != null) ; // the market menu, the wizards
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The user presses that button of the reminder. */
    private static void press(AlertDialog ask, int button) {
        ask.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onTheEleventhDayLaterPutsItOffAndNowOpensTheStoreOnce() {
        main.pause().resume(); // again the same day
        assertEquals(1, RememberComent.getRemenberTicks(main.get()));
        assertNull(anotherDay(9));

        AlertDialog ask = anotherDay(10);
        assertEquals(main.get().getString(R.string.rate_app_title), shadowOf(ask).getTitle());
        press(ask, AlertDialog.BUTTON_NEUTRAL); // later
        assertEquals(0, RememberComent.getRemenberTicks(main.get()));

        press(anotherDay(10), AlertDialog.BUTTON_NEGATIVE); // now
        Intent store = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.zalnerio.scanpet", store.getDataString());
        assertNull(anotherDay(30));
    }

    @Test
    public void neverStopsTheAsking() {
        press(anotherDay(10), AlertDialog.BUTTON_POSITIVE); // never
        assertNull(anotherDay(10));
    }
}
