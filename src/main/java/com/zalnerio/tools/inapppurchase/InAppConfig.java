package com.zalnerio.tools.inapppurchase;

import android.content.Context;

/**
 * Purchase state of the full app. The flag is kept in memory for the UI-thread checks and is
 * loaded from the stored purchase record by getFullPurchasedAppWithDisk on background threads.
 * Only a completed store purchase may write that record; no store is linked in this build, so
 * nothing writes it and the app stays unpaid.
 */
public class InAppConfig {

    /** Debug menu entries and market-screen behaviour for testing purchases; off in release. */
    public static final boolean debug = false;

    /** Private preferences file of the purchase record, apart from the user settings. */
    private static final String PURCHASE_STORE = "inapp_purchase";
    private static final String KEY_FULL_APP = "full_app_purchased";

    private static volatile boolean fullPurchased = false;

    /** In-memory flag only, no I/O: safe on the UI thread. */
    public static boolean getFullPurchasedAppOnlyMemory(Context context) {
        return fullPurchased;
    }

    /** Reloads the flag from the stored purchase record; call it off the UI thread. */
    public static boolean getFullPurchasedAppWithDisk(Context context) {
        try {
            fullPurchased = context.getApplicationContext()
                    .getSharedPreferences(PURCHASE_STORE, Context.MODE_PRIVATE)
                    .getBoolean(KEY_FULL_APP, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fullPurchased;
    }
}
