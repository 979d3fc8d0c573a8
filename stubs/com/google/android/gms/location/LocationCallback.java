/*
 * Stand-in for Google Play services location (com.google.android.gms.location, which needs the
 * Play services app on the phone): only the members gps/v4/*.kt call. Location fixes come from
 * android.location.LocationManager instead of the fused provider.
 */
package com.google.android.gms.location;

/** Receives fixes; the callers override onLocationResult. */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
