package org.calnenia.android.common.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.calnenia.android.common.R;
import org.calnenia.android.common.util.SdkUtil;
import org.holoeverywhere.preference.DialogPreference;
import org.holoeverywhere.widget.DatePicker;
import org.holoeverywhere.widget.DatePicker.OnDateChangedListener;

/**
 * A {@link DialogPreference} that displays a date selection, using a
 * {@link DatePicker}.
 * 
 */
public class DatePreference extends DialogPreference implements SummaryRefreshable, OnDateChangedListener {

	private DatePicker datePicker;
	private String pendingDate;

	private String dateValue;

	private static final int licenseTextId = R.string.license_datepreference;

	/**
	 * Storage format for persisted values; month and day are zero-padded, so the default date is
	 * stored as "1992.01.01". A new instance per call, since SimpleDateFormat must not be shared
	 * across threads.
	 */
	public static SimpleDateFormat createDateFormat() {
		return new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
	}

	/**
	 * Fallback when no value is held or the stored string does not parse; a fresh object each
	 * call, so callers may change it.
	 */
	public static Calendar getDefaultCalendar() {
		return new GregorianCalendar(1992, Calendar.JANUARY, 1);
	}

	/**
	 * Creates the date picker dialog preference.
	 * @param context the current context of the application
	 * @param attrs the preference XML element
	 * @param defStyle the resource ID of the default style
	 */
	public DatePreference(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Creates the date picker dialog preference.
	 * @param context the current context of the application
	 * @param attrs the preference XML element
	 */
	public DatePreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		this.datePicker = new DatePicker(getContext());
		// set the datePicker to spinner mode if possible
		if (SdkUtil.getSdkInt() >= 11) {
			// Looked up by reflection; any failure is only logged and the dialog is still built.
			try {
				final Method setCalendarViewShown = DatePicker.class
						.getMethod("setCalendarViewShown", boolean.class);
				setCalendarViewShown.invoke(this.datePicker, false);
			} catch (final Exception e) {
				Log.e("DatePreference.onCreateDialogView()",
						"Reflection failed!", e);
			}
		}

		try {
			final Calendar cal = getCalendar();
			// Registers this preference as listener, so every picker change updates pendingDate.
			this.datePicker.init(cal.get(Calendar.YEAR), cal
					.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), this);
		} catch (final IllegalArgumentException e) {
			// ignored, the picker keeps its current date
		}

		return this.datePicker;
	}

	/**
	 * getDateString may first store the default date; a string that does not parse also yields the
	 * default.
	 */
	private Calendar getCalendar() {
		Calendar cal;
		try {
			// try to set the date from date string
			final Date date = createDateFormat().parse(getDateString());
			cal = Calendar.getInstance();
			cal.setTime(date);
		} catch (final ParseException e) {
			// if the date string can't be parsed, use the default date
			cal = getDefaultCalendar();

		}
		return cal;
	}

	/**
	 * Null is rejected with IllegalArgumentException; this only changes the in-memory value,
	 * nothing is persisted.
	 */
	private void setDate(final String dateString) {
		if (dateString == null) {
			throw new IllegalArgumentException("dateString was null");
		} else {
			this.dateValue = dateString;
		}
	}

	@Override
	protected Object onGetDefaultValue(final TypedArray a, final int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(final boolean restoreValue,
			final Object defaultValue) {
		if (restoreValue) {
			// getDateString supplies the default as fallback, filling dateValue first if it was
			// empty; saveDate then persists it and sets the summary.
			this.dateValue = getPersistedString(getDateString());
			setDate(this.dateValue);
			saveDate(this.dateValue);
		} else {
			// Read before setDate overwrites it; a null default makes setDate throw. The default
			// is persisted only when a value was already held, otherwise it stays in memory
			// without a summary.
			final boolean dateNotSet = this.dateValue == null;

			setDate((String) defaultValue);

			if (!dateNotSet) {
				saveDate(this.dateValue);
			}
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		/*
		 * Suppose a client uses this preference type without persisting. We
		 * must save the instance state so it is able to, for example,
		 * survive orientation changes.
		 */

		if (isPersistent()) {
			// No need to save instance state
			return super.onSaveInstanceState();
		} else {
			// Save the instance state
			return new SavedState(super.onSaveInstanceState(), getDateString());
		}
	}

	@Override
	protected void onRestoreInstanceState(final Parcelable state) {
		// Persistent instances save a plain state, which goes straight to the superclass.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		// restore instance
		final SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		setDate(savedState.getDate());
		saveDate(savedState.getDate());
	}

	@Override
	public void onDateChanged(final DatePicker view, final int year,
			final int monthOfYear, final int dayOfMonth) {
		// monthOfYear is zero-based like Calendar, so (1992, 0, 1) becomes "1992.01.01".
		final Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
		this.pendingDate = createDateFormat().format(cal.getTime());
	}

	@Override
	protected void onDialogClosed(final boolean positiveResult) {
		// Cleared after saving, so a repeated call after the same click does nothing; a negative
		// result leaves it untouched.
		if (positiveResult && this.pendingDate != null) {
			setDate(this.pendingDate);
			saveDate(this.pendingDate);
			this.pendingDate = null;
		}
	}

	/**
	 * The summary comes from getCalendar, which reads dateValue rather than this argument, so
	 * callers run setDate first.
	 */
	private void saveDate(final String dateString) {
		if (dateString == null) {
			throw new IllegalArgumentException("string was null");
		} else {
			// persist the value
			persistString(dateString);

			// set dateTitle
			final SimpleDateFormat dateTitle = new SimpleDateFormat(
					"MMMM dd, yyyy", Locale.getDefault());
			setSummary(dateTitle.format(getCalendar().getTime()));
		}
	}

	/**
	 * Lazily fills in the default date, so this never returns null.
	 */
	private String getDateString() {
		if (this.dateValue == null) {
			// set default value, if value is not available
			final SimpleDateFormat dateFormat = createDateFormat();
			setDate(dateFormat.format(getDefaultCalendar().getTime()));
		}
		return this.dateValue;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		super.onClick(dialog, which);

		// Remove focus from the day of month.
		this.datePicker.clearFocus();
		// save on clicking ok
		onDateChanged(this.datePicker, this.datePicker.getYear(), this.datePicker
				.getMonth(), this.datePicker.getDayOfMonth());
		// The picker is re-read on every button, so pendingDate holds its final state even without
		// a change event; only the positive button saves it.
		onDialogClosed(which == DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Saves the preference state (selected date).
	 * 
	 */
	static class SavedState extends BaseSavedState {

		private final String date;

		/**
		 * Reads in the order writeToParcel writes: superclass state first, then the date.
		 */
		public SavedState(final Parcel source) {
			super(source);
			this.date = source.readString();
		}

		public SavedState(final Parcelable superState) {
			super(superState);
			final SimpleDateFormat dateFormat = createDateFormat();
			// set default value, if value is not available
			this.date = dateFormat.format(getDefaultCalendar().getTime());
		}

		private SavedState(final Parcelable superState, final String date) {
			super(superState);
			this.date = date;
		}

		public final String getDate() {
			return this.date;
		}

		@Override
		public void writeToParcel(final Parcel source, final int flags) {
			super.writeToParcel(source, flags);
			source.writeString(this.date);
		}

		public static final Parcelable.Creator CREATOR = new SavedStateCreator();

	}
	
	/**
	 * Rebuilds the summary from the current value without persisting; month names follow the
	 * default locale.
	 */
	@Override
	public final void refreshSummary() {
		// set dateTitle
		final SimpleDateFormat dateTitle = new SimpleDateFormat(
				"MMMM dd, yyyy", Locale.getDefault());
		setSummary(dateTitle.format(getCalendar().getTime()));
	}


}
