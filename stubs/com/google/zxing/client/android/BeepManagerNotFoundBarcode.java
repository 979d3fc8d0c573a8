/*
 * Stand-in for the app's addition to the zxing Android client, BeepManagerNotFoundBarcode (not
 * published anywhere). The item form plays it when a scanned code is not in the sheet: the same
 * settings as BeepManager, with a longer error tone.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.media.ToneGenerator;

public final class BeepManagerNotFoundBarcode extends BeepManager {

    public BeepManagerNotFoundBarcode(Activity activity) {
        super(activity, ToneGenerator.TONE_SUP_ERROR, 600);
    }
}
