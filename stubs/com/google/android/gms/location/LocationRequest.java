// Stand-in for com.google.android.gms.location.LocationRequest (Play services).
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private int priority = 102;
    private long interval = 3600000, fastestInterval = 600000;

    public static LocationRequest create() { return new LocationRequest(); }
    public LocationRequest setPriority(int p) { priority = p; return this; }
    /**
     * Unlike Play services, doesn't reset an unset fastest interval to a sixth of this.
     */
    public LocationRequest setInterval(long millis) { interval = millis; return this; }
    public LocationRequest setFastestInterval(long millis) { fastestInterval = millis; return this; }
    public long getFastestInterval() { return fastestInterval; }
}
