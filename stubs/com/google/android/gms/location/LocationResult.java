/*
 * Stand-in for Google Play services location (com.google.android.gms.location, which needs the
 * Play services app on the phone): only the members gps/v4/*.kt call. Location fixes come from
 * android.location.LocationManager instead of the fused provider.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.Collections;
import java.util.List;

/** The fixes of one delivery, oldest first. */
public final class LocationResult {

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = Collections.unmodifiableList(locations);
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    public List<Location> getLocations() {
        return locations;
    }
}
