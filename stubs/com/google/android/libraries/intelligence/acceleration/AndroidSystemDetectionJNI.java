// Stand-in for ML Kit internals (not usable here): only the members the app calls.
package com.google.android.libraries.intelligence.acceleration;

/**
 * Asks the native system detection for device and NNAPI information. The native library is not
 * present here, so there is no information: both calls return null.
 */
public final class AndroidSystemDetectionJNI {

    private AndroidSystemDetectionJNI() {
    }

    public static byte[] GetDeviceInfo() {
        return null;
    }

    public static byte[] GetNNAPIInfo() {
        return null;
    }
}
