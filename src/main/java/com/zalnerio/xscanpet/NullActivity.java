package com.zalnerio.xscanpet;

import android.app.Activity;
import android.os.Bundle;

/**
 * Empty screen started after a code was sent over Wi-Fi or Bluetooth. It closes at once, which
 * takes the capture screen through onPause/onResume and re-arms the camera for the next scan.
 */
public class NullActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
