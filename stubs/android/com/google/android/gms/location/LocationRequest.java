/*
 * Stand-in for Google Play services (maps and location), which is not on these machines: only the
 * members the app calls. It draws nothing; it keeps what the app gives it.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public long interval;
    public int priority;

    public static LocationRequest create() { return new LocationRequest(); }
    public LocationRequest setInterval(long millis) { interval = millis; return this; }
    public LocationRequest setPriority(int priority) { this.priority = priority; return this; }
}
