/*
 * Stand-in for Google Play services location (com.google.android.gms.location, which needs the
 * Play services app on the phone): only the members gps/v4/*.kt call. Location fixes come from
 * android.location.LocationManager instead of the fused provider.
 */
package com.google.android.gms.location;

/** How often and how precisely fixes are wanted. */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = Priority.PRIORITY_HIGH_ACCURACY;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = Priority.PRIORITY_BALANCED_POWER_ACCURACY;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 60 * 60 * 1000L;

    /** @deprecated use {@link Builder}, as in the library. */
    @Deprecated
    public static LocationRequest create() {
        return new LocationRequest();
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long millis) {
        interval = millis;
    }

    public static final class Builder {
        private final LocationRequest request = new LocationRequest();

        public Builder(int priority, long intervalMillis) {
            request.priority = priority;
            request.interval = intervalMillis;
        }

        /** No effect here: LocationManager hands on every fix it gets. */
        public Builder setWaitForAccurateLocation(boolean wait) {
            return this;
        }

        /** No effect here: fixes are asked for at the request's interval. */
        public Builder setMinUpdateIntervalMillis(long millis) {
            return this;
        }

        /** No effect here: fixes are never batched. */
        public Builder setMaxUpdateDelayMillis(long millis) {
            return this;
        }

        public LocationRequest build() {
            return request;
        }
    }
}
