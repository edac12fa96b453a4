/*
 * Stand-in for Google Play services (maps and location), which is not on these machines: only the
 * members the app calls. It draws nothing; it keeps what the app gives it.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {
    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
