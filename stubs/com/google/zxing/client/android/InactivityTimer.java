/*
 * Stand-in for the zxing Android client's InactivityTimer (the client app is not published as a
 * library). Takes any Activity where the client takes its own CaptureActivity: the capture screen
 * closes itself after five minutes without a scan while it is in the foreground.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finisher = new Runnable() {
        @Override
        public void run() {
            activity.finish();
        }
    };
    private boolean running;

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        onActivity();
    }

    /** A scan happened: the five minutes start again. */
    public synchronized void onActivity() {
        handler.removeCallbacks(finisher);
        running = true;
        handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
    }

    public synchronized void onPause() {
        handler.removeCallbacks(finisher);
        running = false;
    }

    public synchronized void onResume() {
        if (!running) {
            onActivity();
        }
    }

    public synchronized void shutdown() {
        onPause();
    }
}
