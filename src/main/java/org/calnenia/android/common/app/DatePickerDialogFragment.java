/*
 * Date-picker dialog fragment that opens on the date passed in the "currentDate" argument, in
 * milliseconds. The chosen date is delivered to the hosting activity, which must implement
 * OnDateSetListener.
 */
package org.calnenia.android.common.app;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.util.Calendar;

public class DatePickerDialogFragment extends DatePickerDialog {

    /**
     * Logs only when the activity is an AbstractCalneNiaActivity; otherwise the message is
     * dropped.
     */
    private void devLog(final FragmentActivity activity, final String tag, final String message) {
        if (activity instanceof AbstractCalneNiaActivity) {
            ((AbstractCalneNiaActivity) activity).getAppContext().getDevLog().d(tag, message);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        final FragmentActivity activity = this.getActivity();

        // With no live activity, the base dialog is returned without initialising the picker.
        if (activity == null || activity.isFinishing()) {
            return super.onCreateDialog(savedInstanceState);
        }

        this.devLog(activity, "DatePickerDialogFragment", "onCreateDialog");

        if (!(activity instanceof OnDateSetListener)) {
            throw new IllegalStateException("Surrounding activity has to be a DatePickerDialog.OnDateSetListener!");
        }

        final Bundle args = this.getArguments();

        if (args == null) {
            throw new IllegalStateException("No arguments given");
        }

        long currentDate = args.getLong("currentDate", 0);

        this.devLog(activity, "DatePickerDialogFragment", "KEY_CURRENT_DATE = " + currentDate);

        // A missing argument reads as 0, and any value of 0 or below falls back to the current
        // time.
        if (currentDate <= 0L) {
            currentDate = System.currentTimeMillis();
        }

        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentDate);
        int currentYear = calendar.get(Calendar.YEAR);
        final int currentMonth = calendar.get(Calendar.MONTH);
        final int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        // Keep the year within 1902..2037
        if (currentYear > 2037) {
            currentYear = 2037;
        } else if (currentYear < 1902) {
            currentYear = 1902;
        }

        // Only the year is clamped; month and day are kept, so a year above 2037 opens as 2037
        // with the same month and day.
        this.initialize((OnDateSetListener) activity, currentYear, currentMonth, currentDay, false);

        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // When the base class yields no dialog, showsDialog is turned off so the fragment is not
        // shown as a dialog.
        if (dialog == null) {
            super.setShowsDialog(false);
        }

        return dialog;

    }

}
