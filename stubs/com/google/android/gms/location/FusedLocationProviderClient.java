/*
 * Stand-in for Google Play services location (com.google.android.gms.location, which needs the
 * Play services app on the phone): only the members gps/v4/*.kt call. Location fixes come from
 * android.location.LocationManager instead of the fused provider.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks LocationManager for fixes: for high accuracy from GPS and the network, otherwise from the
 * network (or GPS where there is no network provider). The library's Task results are not kept:
 * both calls return nothing and throw SecurityException without the location permission.
 */
public class FusedLocationProviderClient {

    private final Context context;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        Looper target = looper != null ? looper : Looper.getMainLooper();
        boolean hasNetwork = lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
        boolean hasGps = lm.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        boolean high = request.getPriority() == Priority.PRIORITY_HIGH_ACCURACY;
        if (hasGps && (high || !hasNetwork)) {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, listener, target);
        }
        if (hasNetwork) {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.getInterval(), 0f, listener, target);
        }
        listeners.put(callback, listener);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            lm.removeUpdates(listener);
        }
    }
}
