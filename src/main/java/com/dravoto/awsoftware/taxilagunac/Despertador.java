package com.dravoto.awsoftware.taxilagunac;

import android.app.KeyguardManager;
import android.os.PowerManager;

/**
 * What a screen took to wake the phone for a status change (its wake lock and, once a change
 * came, its keyguard lock), given back when the screen is destroyed.
 */
final class Despertador {

    private Despertador() {
    }

    static void devolver(PowerManager.WakeLock wakeLock, KeyguardManager.KeyguardLock kl) {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (kl != null) {
            kl.reenableKeyguard();
        }
    }
}
