/*
 * Stand-in for the app's settings screen of its zxing Android client copy (not published
 * anywhere). Opened by the settings button of the capture screen; shows R.xml.zxing30_preferences
 * (keys read by BeepManager, FrontLightMode and CaptureActivity).
 */
package com.google.zxing.client.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zalnerio.xscanpet.R;

public final class PreferencesActivityZXing30 extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.zxing30_preferences);
    }
}
