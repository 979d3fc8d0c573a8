// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not served by
// any registry): an ad network that cannot be reached. Every load fails through its callback,
// on the main thread; no ad is ever shown and no reward is ever earned.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    /** What every request here answers: code 2, the SDK's network error. */
    public static LoadAdError unreachable() {
        return new LoadAdError(2, "Network error: the ad network cannot be reached");
    }
}
