// Stand-in for Google Fit (play-services-fitness, not served): only the members the app calls.
package com.google.android.gms.fitness.data;

/**
 * A value field of a data point.
 */
public final class Field {

    public static final Field FIELD_WEIGHT = new Field("weight");
    public static final Field FIELD_PERCENTAGE = new Field("percentage");

    private final String name;

    private Field(final String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
