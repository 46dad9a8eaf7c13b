// Stand-in for Google Fit (play-services-fitness, not served): only the members the app calls.
package com.google.android.gms.fitness.data;

/**
 * The kind of a data point.
 */
public final class DataType {

    public static final DataType TYPE_WEIGHT = new DataType("com.google.weight");
    public static final DataType TYPE_BODY_FAT_PERCENTAGE = new DataType("com.google.body.fat.percentage");

    private final String name;

    private DataType(final String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
