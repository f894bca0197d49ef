// Stand-in for Google Play services (com.google.android.gms.location.Geofence): a circular region the
// app wants to hear about (the real transition codes).
package com.google.android.gms.location;

public final class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;

    private String requestId;
    private double latitude;
    private double longitude;
    private float radius;
    private int loiteringDelay;
    private long expirationDuration;
    private int transitionTypes;

    private Geofence() {
    }

    String getRequestId() {
        return requestId;
    }

    public static final class Builder {
        private final Geofence fence = new Geofence();

        public Builder setRequestId(String requestId) {
            fence.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            fence.latitude = latitude;
            fence.longitude = longitude;
            fence.radius = radius;
            return this;
        }

        public Builder setLoiteringDelay(int millis) {
            fence.loiteringDelay = millis;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            fence.expirationDuration = millis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            fence.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Checks nothing and returns the builder's own Geofence, so later setters change it; the
         * real build() throws IllegalArgumentException when the request id, region or transitions
         * are unset.
         */
        public Geofence build() {
            return fence;
        }
    }
}
