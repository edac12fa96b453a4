/*
 * Stand-in for Google Play services (maps and location), which is not on these machines: only the
 * members the app calls. It draws nothing; it keeps what the app gives it.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    public LocationRequest request;
    public LocationListener listener;

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.callbacks = callbacks;
    }

    /** Connects at once and reports it on the main thread, as the service does. */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callbacks.onConnected(null);
            }
        });
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        this.request = request;
        this.listener = listener;
    }

    /** Ends the connection, and with it the location updates. */
    public void disconnect() {
        request = null;
        listener = null;
    }
}
