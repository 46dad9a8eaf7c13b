/*
 * Rebuilds Enhancement objects from a Parcel through Enhancement's Parcel constructor, and makes
 * arrays of them whose elements start as null.
 */
package com.belbelix.avocarrotsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Re-creates {@link Enhancement}s from parcels.
 */
class EnhancementCreator implements Parcelable.Creator<Enhancement> {

    @Override
    public Enhancement createFromParcel(final Parcel in) {
        return new Enhancement(in);
    }

    @Override
    public Enhancement[] newArray(final int size) {
        return new Enhancement[size];
    }
}
