// Stand-in for com.github.ajalt.reprint.core.Reprint (fingerprint reader): a device with no fingerprint sensor.
package com.github.ajalt.reprint.core;

import android.content.Context;

public class Reprint {

    public static void initialize(Context context) {
    }

    public static boolean isHardwarePresent() {
        return false;
    }

    public static boolean hasFingerprintRegistered() {
        return false;
    }
}
