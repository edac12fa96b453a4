/*
 * Stand-in for Google Play services (maps and location), which is not on these machines: only the
 * members the app calls. It draws nothing; it keeps what the app gives it.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) { this.resourceId = resourceId; }
}
