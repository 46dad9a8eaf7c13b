// Stand-in for Google Fit (play-services-fitness, not served): only the members the app calls.
package com.google.android.gms.fitness.data;

/**
 * The value of one field of a data point.
 */
public final class Value {

    private final float value;

    Value(final float value) {
        this.value = value;
    }

    public float asFloat() {
        return this.value;
    }
}
