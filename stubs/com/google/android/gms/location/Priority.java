/*
 * Stand-in for Google Play services location (com.google.android.gms.location, which needs the
 * Play services app on the phone): only the members gps/v4/*.kt call. Location fixes come from
 * android.location.LocationManager instead of the fused provider.
 */
package com.google.android.gms.location;

public final class Priority {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private Priority() {
    }
}
