// Stand-in for com.github.flavienlaurent.datetimepicker (not usable here): only the members the app calls.
package com.fourmob.datetimepicker.date;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * A dialog fragment showing the platform's android.app.DatePickerDialog. After
 * {@link #initialize(OnDateSetListener, int, int, int, boolean)} the picked date goes to the
 * listener (month 0-based, as in Calendar). Years outside the year range (1902..2037 unless
 * {@link #setYearRange(int, int)} says otherwise) can't be picked.
 */
public class DatePickerDialog extends DialogFragment {

    /** Receives the date the user has set. */
    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth);
    }

    private static final String KEY_MIN_YEAR = "datepicker_min_year";
    private static final String KEY_MAX_YEAR = "datepicker_max_year";

    private OnDateSetListener onDateSetListener;
    private int year;
    private int month;
    private int day;
    private int minYear = 1902;
    private int maxYear = 2037;

    /**
     * The vibrate flag is ignored in this stub, unlike the library, whose picker vibrates on each
     * selection when the flag is true.
     */
    public void initialize(final OnDateSetListener listener, final int year, final int month, final int day,
                           final boolean vibrate) {
        this.onDateSetListener = listener;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setYearRange(final int minYear, final int maxYear) {
        if (maxYear <= minYear) {
            throw new IllegalArgumentException("Year end must be larger than year start");
        }
        this.minYear = minYear;
        this.maxYear = maxYear;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.minYear = savedInstanceState.getInt(KEY_MIN_YEAR, this.minYear);
            this.maxYear = savedInstanceState.getInt(KEY_MAX_YEAR, this.maxYear);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_MIN_YEAR, this.minYear);
        outState.putInt(KEY_MAX_YEAR, this.maxYear);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        if (this.onDateSetListener == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        // This stub wraps the platform date picker dialog, while the library draws its own picker
        // views, including a scrolling year list.
        final android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(requireContext(),
                (view, pickedYear, pickedMonth, pickedDay) ->
                        this.onDateSetListener.onDateSet(this, pickedYear, pickedMonth, pickedDay),
                this.year, this.month, this.day);
        final Calendar bound = Calendar.getInstance();
        bound.clear();
        bound.set(this.minYear, Calendar.JANUARY, 1);
        dialog.getDatePicker().setMinDate(bound.getTimeInMillis());
        bound.clear();
        bound.set(this.maxYear, Calendar.DECEMBER, 31);
        dialog.getDatePicker().setMaxDate(bound.getTimeInMillis());
        return dialog;
    }
}
