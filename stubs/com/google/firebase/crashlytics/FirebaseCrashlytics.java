/*
 * A stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), for the build and
 * Robolectric: the real one needs a FirebaseApp made from the project's Google service keys, which
 * this build does not have. It sends nothing: it writes the reported exceptions and the custom keys to
 * the log while collection is enabled.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private boolean collectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(final Throwable throwable) {
        if (this.collectionEnabled) {
            Log.w(TAG, "Recorded exception (not sent)", throwable);
        }
    }

    public void log(final String message) {
        if (this.collectionEnabled) {
            Log.i(TAG, message);
        }
    }

    public void setCustomKey(final String key, final String value) {
        log(key + " = " + value);
    }

    public void setCustomKey(final String key, final boolean value) {
        log(key + " = " + value);
    }

    public void setCustomKey(final String key, final double value) {
        log(key + " = " + value);
    }

    public void setCustomKey(final String key, final float value) {
        log(key + " = " + value);
    }

    public void setCustomKey(final String key, final int value) {
        log(key + " = " + value);
    }

    public void setCustomKey(final String key, final long value) {
        log(key + " = " + value);
    }

    public boolean isCrashlyticsCollectionEnabled() {
        return this.collectionEnabled;
    }

    public void setCrashlyticsCollectionEnabled(final boolean enabled) {
        this.collectionEnabled = enabled;
    }
}
