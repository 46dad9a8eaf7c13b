/*
 * Builds an alert dialog of two stacked platform date pickers, starts them on millisecond times
 * kept in the fragment arguments, and on OK passes both chosen days to a listener. For a given
 * range to show, setCalendars must run before the dialog is created; without it both pickers open
 * on today. The listener comes from newInstance or else from a host activity that implements the
 * interface. Nothing checks that the end day falls on or after the start day.
 */
package ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;

/**
 * A dialog to pick a range of days: a date picker for the first and one for the last day.
 */
public class DateRangePickerFragment extends DialogFragment {

	/**
	 * Receives the chosen range.
	 */
	public interface OnDateRangeSelectedListener {
		void onDateRangeSelected(Calendar startDate, Calendar endDate);
	}

	private static final String ARG_START = "startDate";
	private static final String ARG_END = "endDate";

	private OnDateRangeSelectedListener listener;

	private DatePicker startPicker;
	private DatePicker endPicker;

	public static DateRangePickerFragment newInstance(final OnDateRangeSelectedListener listener) {
		final DateRangePickerFragment fragment = new DateRangePickerFragment();
		fragment.listener = listener;
		return fragment;
	}

	/**
	 * Sets the range that the pickers show first.
	 */
	public void setCalendars(final Calendar startDate, final Calendar endDate) {
		// Reuses the existing arguments so that other keys survive; call this before the fragment
		// is shown, as setArguments throws once its state has been saved.
		final Bundle args = getArguments() == null ? new Bundle() : getArguments();
		args.putLong(ARG_START, startDate.getTimeInMillis());
		args.putLong(ARG_END, endDate.getTimeInMillis());
		setArguments(args);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
		final FragmentActivity activity = requireActivity();
		// Only fills a missing listener; the one given to newInstance sits in a plain field that
		// recreation does not restore, so then only the activity can serve.
		if (this.listener == null && activity instanceof OnDateRangeSelectedListener) {
			this.listener = (OnDateRangeSelectedListener) activity;
		}
		final Bundle args = getArguments();
		final Calendar start = Calendar.getInstance();
		final Calendar end = Calendar.getInstance();
		if (args != null) {
			// Each default is the current time, so a missing key leaves that picker on today.
			start.setTimeInMillis(args.getLong(ARG_START, start.getTimeInMillis()));
			end.setTimeInMillis(args.getLong(ARG_END, end.getTimeInMillis()));
		}
		this.startPicker = new DatePicker(activity);
		this.startPicker.init(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), null);
		this.endPicker = new DatePicker(activity);
		this.endPicker.init(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), null);
		final LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(this.startPicker);
		layout.addView(this.endPicker);
		return new AlertDialog.Builder(activity)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> deliverRange())
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	private void deliverRange() {
		if (this.listener == null) {
			return;
		}
		final Calendar start = Calendar.getInstance();
		// Calendar.set keeps the current time of day, and months count from zero as in the picker,
		// so May is read back as 4.
		start.set(this.startPicker.getYear(), this.startPicker.getMonth(), this.startPicker.getDayOfMonth());
		final Calendar end = Calendar.getInstance();
		end.set(this.endPicker.getYear(), this.endPicker.getMonth(), this.endPicker.getDayOfMonth());
		this.listener.onDateRangeSelected(start, end);
	}
}
