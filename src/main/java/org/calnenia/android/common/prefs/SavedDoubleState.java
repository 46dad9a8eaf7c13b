package org.calnenia.android.common.prefs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.preference.Preference;

/**
 * Helper class for saving and restoring the state of a preference.
 * 
 */
public class SavedDoubleState extends Preference.BaseSavedState {

    /** Creator for creating and unparceling a new {@link SavedDoubleState}. */
    public static final Parcelable.Creator<SavedDoubleState> CREATOR = new Parcelable.Creator<SavedDoubleState>() {
        /**
         * {@inheritDoc}
         */
        @Override
        public SavedDoubleState createFromParcel(final Parcel in) {
            return new SavedDoubleState(in);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SavedDoubleState[] newArray(final int size) {
            return new SavedDoubleState[size];
        }
    };

    private double value;

    /**
     * Constructs a new {@link SavedDoubleState}.
     * 
     * @param superState
     *        The parcelable super instance.
     */
    public SavedDoubleState(final Parcelable superState) {
        // The value stays 0.0 until setValue is called.
        super(superState);
    }

    /**
     * Constructs a new {@link SavedDoubleState}.
     * 
     * @param source
     *        The parcel source repository.
     */
    public SavedDoubleState(final Parcel source) {
        super(source);
        // Reads the double only after the superclass state, matching the order writeToParcel
        // writes them. Reordering either side mixes up the fields.
        this.value = source.readDouble();
    }

    /**
     * @return Returns the value.
     */
    public double getValue() {
        return this.value;
    }

    /**
     * @param value
     *        The value to set.
     */
    public void setValue(final double value) {
        this.value = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        // Written after the superclass data, so the Parcel constructor can read it last. Keep both
        // sides in the same order.
        dest.writeDouble(this.value);
    }
}
