/*
 * Stand-in for Google Play services location (com.google.android.gms.location, which needs the
 * Play services app on the phone): only the members gps/v4/*.kt call. Location fixes come from
 * android.location.LocationManager instead of the fused provider.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    /** Takes an Activity or any other Context. */
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
